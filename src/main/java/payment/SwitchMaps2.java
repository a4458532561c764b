/*
 * Builds three int tables at class initialization that translate enum constants into small case
 * numbers. Entry [e.ordinal()] holds the number assigned to e, counting up from 1 in the order
 * listed, and every slot not assigned keeps 0. Each table is sized from its enum's values length
 * at run time, so it has a slot for every constant the enum has then. Nothing here writes to the
 * arrays after the static block.
 */
package payment;

import app.interaction.MessageType;
import app.model.OperationType;

/* Ordinal lookup tables used by switch statements over these enums. */
public final class SwitchMaps2 {
    /**
     * Indexed by TransactionType2 ordinals despite its name, and sized through
     * TransactionType2.copyValues(). This field initializer runs before the static block, so the
     * array exists when the first assignments use it.
     */
    public static final int[] $SwitchMap$payment$CommandType = new int[TransactionType2.copyValues().length];
    /**
     * Indexed by app.interaction.MessageType ordinals; created inside the static block once the
     * first table is filled.
     */
    public static final int[] $SwitchMap$display$ScreenType;
    /**
     * Indexed by app.model.OperationType ordinals; created last in the static block.
     */
    public static final int[] $SwitchMap$terminal$OperationType;

    static {
        // Each assignment sits in its own try. A constant missing from the enum at run time raises
        // NoSuchFieldError, which is caught, so only that slot stays 0 while the rest of the table
        // and the class still initialize.
        try {
            // LOGIN maps to 1: looking up LOGIN.ordinal() in this table yields 1, whatever that
            // ordinal is.
            $SwitchMap$payment$CommandType[TransactionType2.LOGIN.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$payment$CommandType[TransactionType2.LOGOUT.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$payment$CommandType[TransactionType2.STATUS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$payment$CommandType[TransactionType2.REPORT.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$payment$CommandType[TransactionType2.REPRINTLASTTRS.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$payment$CommandType[TransactionType2.RECONCILIATION.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$payment$CommandType[TransactionType2.REMOTEPARAMETERIZATION.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            // The numbering only follows listing order: DEBIT yields 8, REFUND 9, and so on up to
            // INTERACTION_POSQUESTION at 21.
            $SwitchMap$payment$CommandType[TransactionType2.DEBIT.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$payment$CommandType[TransactionType2.REFUND.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$payment$CommandType[TransactionType2.REVERSAL.ordinal()] = 10;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$payment$CommandType[TransactionType2.ABANDON.ordinal()] = 11;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$payment$CommandType[TransactionType2.LAST_TRANSACTION.ordinal()] = 12;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$payment$CommandType[TransactionType2.INITIAL_RESERVATION.ordinal()] = 13;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$payment$CommandType[TransactionType2.ONE_TIME_RESERVATION.ordinal()] = 14;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$payment$CommandType[TransactionType2.CLOSURE.ordinal()] = 15;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$payment$CommandType[TransactionType2.ADVICE_DEBIT.ordinal()] = 16;
        } catch (NoSuchFieldError e) {}
        try {
            // INTERACTION_EFTDISPLAY to INTERACTION_POSQUESTION take 17 to 21. Since 0 never names
            // a listed constant, a lookup can tell an unlisted constant apart.
            $SwitchMap$payment$CommandType[TransactionType2.INTERACTION_EFTDISPLAY.ordinal()] = 17;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$payment$CommandType[TransactionType2.INTERACTION_POSDISPLAY.ordinal()] = 18;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$payment$CommandType[TransactionType2.INTERACTION_POSENTRY.ordinal()] = 19;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$payment$CommandType[TransactionType2.INTERACTION_POSMENU.ordinal()] = 20;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$payment$CommandType[TransactionType2.INTERACTION_POSQUESTION.ordinal()] = 21;
        } catch (NoSuchFieldError e) {}
        // Five MessageType constants get numbers 1 to 5; any other MessageType constant reads 0
        // from this table.
        $SwitchMap$display$ScreenType = new int[MessageType.values().length];
        try {
            $SwitchMap$display$ScreenType[MessageType.MESSAGE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$display$ScreenType[MessageType.KEYS_ENTRY.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$display$ScreenType[MessageType.MENU.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$display$ScreenType[MessageType.QUESTION.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$display$ScreenType[MessageType.FULL_SCREEN.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        // Twenty-two OperationType constants get 1 to 22 in listing order; unlisted constants read
        // 0.
        $SwitchMap$terminal$OperationType = new int[OperationType.values().length];
        try {
            $SwitchMap$terminal$OperationType[OperationType.CREDIT.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$terminal$OperationType[OperationType.DEBIT.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$terminal$OperationType[OperationType.DEBIT3xCB.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$terminal$OperationType[OperationType.DUPLICATE.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$terminal$OperationType[OperationType.HARDWARE_REPORT.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$terminal$OperationType[OperationType.SUMMARY_REPORT.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$terminal$OperationType[OperationType.RECONCILIATION_REPORT.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$terminal$OperationType[OperationType.VOID.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$terminal$OperationType[OperationType.VOID3xCB.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$terminal$OperationType[OperationType.LAST_TRANSACTION.ordinal()] = 10;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$terminal$OperationType[OperationType.REPORT.ordinal()] = 11;
        } catch (NoSuchFieldError e) {}
        try {
            // VAD_DEBIT and DEBIT_VAD are separate constants with separate numbers, 12 and 13; the
            // same holds for the VOID and CREDIT pairs below.
            $SwitchMap$terminal$OperationType[OperationType.VAD_DEBIT.ordinal()] = 12;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$terminal$OperationType[OperationType.DEBIT_VAD.ordinal()] = 13;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$terminal$OperationType[OperationType.VAD_VOID.ordinal()] = 14;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$terminal$OperationType[OperationType.VOID_VAD.ordinal()] = 15;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$terminal$OperationType[OperationType.VAD_CREDIT.ordinal()] = 16;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$terminal$OperationType[OperationType.CREDIT_VAD.ordinal()] = 17;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$terminal$OperationType[OperationType.CAPTURE.ordinal()] = 18;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$terminal$OperationType[OperationType.CAPTURE_MANUAL.ordinal()] = 19;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$terminal$OperationType[OperationType.ONE_TIME_RESERVATION.ordinal()] = 20;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$terminal$OperationType[OperationType.ADVICE_DEBIT.ordinal()] = 21;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$terminal$OperationType[OperationType.CLOSURE.ordinal()] = 22;
        } catch (NoSuchFieldError e) {}
    }
}
