/*
 * Empty Listener implementation that holds no data of its own.
 */
package payment;

import app.model.Listener;

public final class PlainMessage implements Listener {
}
