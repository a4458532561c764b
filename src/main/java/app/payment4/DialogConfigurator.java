/*
 * Sets up an AlertDialog.Builder as a two-button prompt that cannot be cancelled and whose buttons
 * call the supplied callbacks. configure only delegates to applyButtons and returns the same
 * builder, so the caller still has to create and show the dialog.
 */
package app.payment4;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import app.resources.StringIds2;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class DialogConfigurator {
    private static final AlertDialog.Builder applyButtons(AlertDialog.Builder builder, Function0<Unit> onCancelClicked, Function0<Unit> onConfirmClicked) {
        builder.setMessage(builder.getContext().getString(StringIds2.MESSAGE));
        // The negative-slot button runs onConfirmClicked and then dismisses; the positive slot
        // dismisses first and then runs onCancelClicked.
        builder.setNegativeButton(builder.getContext().getString(StringIds2.POSITIVE), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                onConfirmClicked.invoke();
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(builder.getContext().getString(StringIds2.NEGATIVE), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                onCancelClicked.invoke();
            }
        });
        // Back presses and taps outside cannot close the dialog, so only a button ends it.
        builder.setCancelable(false);
        return builder;
    }

    public static final AlertDialog.Builder configure(AlertDialog.Builder alertDialogBuilder, Function0<Unit> onCancelClicked, Function0<Unit> onConfirmClicked) {
        return applyButtons(alertDialogBuilder, onCancelClicked, onConfirmClicked);
    }
}
