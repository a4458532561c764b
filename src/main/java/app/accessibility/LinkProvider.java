/*
 * Supplies a map from each LinkType to its link string.
 */
package app.accessibility;

import java.util.Map;

public interface LinkProvider {
    Map<LinkType, String> getLinks();
}
