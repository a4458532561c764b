/*
 * The two accessibility features, high contrast and speech, that an ItemsSource can offer.
 */
package card.reader;

public enum AccessibilityFeature
{
    HighContrast, Speech;
}
