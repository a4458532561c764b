// Stand-in for the Worldline C-TEP library (com.pegusapps.jctep), which no registry serves; written from
// the calls of app.worldline.WorldlinePlugin and SaleCallback. A sale: sent to a terminal as "SALE;amount;reference", answered
// "APPROVED;authorizationCode;message" or "DECLINED;;message"; the answer goes to the callback.
package com.pegusapps.jctep.transaction.sale;

import com.pegusapps.jctep.Terminal;
import java.io.IOException;
import java.util.Objects;

public final class SaleTransaction {
    private final double amount;
    private String merchantReference = "";
    private SaleTransactionCallback callback;

    public SaleTransaction(double amount) {
        this.amount = amount;
    }

    public SaleTransaction setMerchantReference(String merchantReference) {
        this.merchantReference = merchantReference;
        return this;
    }

    public SaleTransaction set(SaleTransactionCallback callback) {
        this.callback = callback;
        return this;
    }

    public void send(Terminal terminal) {
        Objects.requireNonNull(terminal, "no terminal to send the sale to");
        final SaleTransactionCallback callback = this.callback;
        terminal.exchange("SALE;" + amount + ";" + merchantReference, new Terminal.Answer() {
            @Override
            public void onAnswer(String line) {
                String[] parts = line.split(";", 3);
                if (parts.length != 3 || !(parts[0].equals("APPROVED") || parts[0].equals("DECLINED"))) {
                    callback.onSaleError(new IOException("unexpected answer from terminal: " + line));
                    return;
                }
                callback.onSaleResult(new SaleResult(parts[0].equals("APPROVED"), amount, merchantReference,
                        parts[1].isEmpty() ? null : parts[1], parts[2]));
            }

            @Override
            public void onError(Exception error) {
                callback.onSaleError(error);
            }
        });
    }
}
