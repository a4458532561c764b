/*
 * Supplies a deferred function that yields the accessibility features to offer.
 */
package card.reader;

import java.util.List;

import kotlin.jvm.functions.Function0;

public interface ItemsSource {
    Function0<List<AccessibilityFeature>> getItems();
}
