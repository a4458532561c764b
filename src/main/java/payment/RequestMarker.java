/*
 * Empty Listener implementation with no members of its own.
 */
package payment;

import app.model.Listener;

public final class RequestMarker implements Listener {
}
