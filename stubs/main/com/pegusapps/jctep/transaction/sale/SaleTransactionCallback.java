// Stand-in for the Worldline C-TEP library (com.pegusapps.jctep), which no registry serves; written from
// the calls of app.worldline.WorldlinePlugin and SaleCallback. What a SaleTransaction tells of its outcome: the terminal's
// answer (approved or declined), or the error that left it without one.
package com.pegusapps.jctep.transaction.sale;

public interface SaleTransactionCallback {
    void onSaleResult(SaleResult result);

    void onSaleError(Exception error);
}
