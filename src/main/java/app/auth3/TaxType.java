/*
 * Three tax kinds: none, value-added tax (VAT), or sales tax.
 */
package app.auth3;

public enum TaxType {
    NONE,
    VAT,
    SALES_TAX
}
