/*
 * Four high-contrast theme choices, each usable as an AccessibilityConfig.
 */
package card.reader;

public enum HighContrastTheme implements AccessibilityConfig
{
    HighContrastWhiteOnBlack, HighContrastBlackOnYellow, HighContrastBlackOnWhite, HighContrastWhiteOnBlue
}
