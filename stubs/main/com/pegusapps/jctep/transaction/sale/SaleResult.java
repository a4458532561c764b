// Stand-in for the Worldline C-TEP library (com.pegusapps.jctep), which no registry serves; written from
// the calls of app.worldline.WorldlinePlugin and SaleCallback. A terminal's answer to a sale.
package com.pegusapps.jctep.transaction.sale;

public final class SaleResult {
    private final boolean approved;
    private final double amount;
    private final String merchantReference;
    private final String authorizationCode;
    private final String message;

    SaleResult(boolean approved, double amount, String merchantReference, String authorizationCode, String message) {
        this.approved = approved;
        this.amount = amount;
        this.merchantReference = merchantReference;
        this.authorizationCode = authorizationCode;
        this.message = message;
    }

    public boolean isApproved() {
        return approved;
    }

    public double getAmount() {
        return amount;
    }

    public String getMerchantReference() {
        return merchantReference;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public String getMessage() {
        return message;
    }
}
