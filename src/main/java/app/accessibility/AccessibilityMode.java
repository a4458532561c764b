/*
 * The two screen modes that AccessibilityModeResolver chooses between.
 */
package app.accessibility;

public enum AccessibilityMode {
    Accessibility,
    Default
}
