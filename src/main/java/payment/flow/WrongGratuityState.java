/*
 * Immutable error state for a gratuity value that was rejected. It keeps the reader config, the
 * terminal, the PaymentFlow, the gratuity amount type and an app.payment DeviceInfo used as the
 * gratuity config; toString gives WrongGratuityValue.
 */
package payment.flow;

import app.payment.AmountType;
import app.payment.DeviceInfo;
import app.payment.PaymentFlow;
import app.payment.TerminalInfo;
import app.payment.TransactionConfig;

public final class WrongGratuityState implements PaymentContract.State.GratuityAction, PaymentStore.HasTransaction, PaymentContract.State.Tipping, PaymentContract.State.ErrorState, PaymentContract.State.Starting
{
    private final TransactionConfig reader;
    private final TerminalInfo terminal;
    private final PaymentFlow transaction;
    /**
     * The gratuity is kept only as a field; no getter here returns it.
     */
    private final AmountType gratuity;
    private final DeviceInfo gratuityConfig;

    public WrongGratuityState(final TransactionConfig reader,
                              final TerminalInfo terminal,
                              final PaymentFlow transaction,
                              final AmountType gratuity,
                              final DeviceInfo gratuityConfig)
    {
        this.reader = reader;
        this.terminal = terminal;
        this.transaction = transaction;
        this.gratuity = gratuity;
        this.gratuityConfig = gratuityConfig;
    }

    @Override
    public PaymentFlow getTransaction()
    {
        return transaction;
    }


    /**
     * Both this method and getDeviceInfo return the same gratuityConfig object.
     */
    @Override
    public DeviceInfo getGratuityConfig()
    {
        return gratuityConfig;
    }

    @Override
    public DeviceInfo getDeviceInfo()
    {
        return gratuityConfig;
    }

    @Override
    public String toString()
    {
        return "WrongGratuityValue";
    }
}
