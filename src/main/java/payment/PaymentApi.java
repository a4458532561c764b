/*
 * Declares a payment callback type that adds no members to ClientCallback.
 */
package payment;

import app.interaction.ClientCallback;

public interface PaymentApi extends ClientCallback {
}
