package payment;

import protocol.TransactionKind;

/**
 * Cette classe fournit les constantes associées aux types de transaction de paiement.
 */
public final class TransactionTypes {
    /**
     * Le délai d'attente.
     */
    public static int timeout = 90000;

    /**
     * La version du protocole.
     */
    public static int protocolVersion = 1;

    static {
        // DEBIT and DEBIT_DIFFERED are touched only through toString. The results are discarded,
        // and no field keeps them.
        TransactionKind.DEBIT.toString();
        TransactionKind.DEBIT_DIFFERED.toString();
    }

    /**
     * Le libellé pour un remboursement.
     */
    public static final String refundLabel = TransactionKind.REFUND.toString();

    /**
     * Le libellé pour une annulation.
     */
    public static final String reversalLabel = TransactionKind.REVERSAL.toString();

    /**
     * Le libellé pour une réservation initiale.
     */
    public static final String initialReservationLabel = TransactionKind.INITIAL_RESERVATION.toString();
}
