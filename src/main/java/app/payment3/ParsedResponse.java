/*
 * Immutable holder for the result of parsing a payment response: a numeric code, an
 * account-type-selection flag, and two optional sections for installment and gratuity settings.
 * ResponseParserImpl builds it and leaves either section null when the payload lacks any of that
 * section's required keys.
 */
package app.payment3;

public final class ParsedResponse {

    public static final class Installment {

        /**
         * Allowed installment counts, in the order the server sent them. The array is stored and
         * returned as it was passed, so every caller shares it.
         */
        private final int[] options;
        private final int minAmount;

        public final int[]getOptions() {
            return this.options;
        }

        public final int getMinAmount() {
            return this.minAmount;
        }

        public Installment(int[]options, int minAmount) {
            this.options = options;
            this.minAmount = minAmount;
        }
    }

    public static final class Gratuity {
        /**
         * All three values stay as the raw strings read from the payload, with no numeric
         * conversion.
         */
        private final String type;
        private final String minPaVersion;
        private final String currencyExponent;

        public final String getCurrencyExponent() {
            return this.currencyExponent;
        }

        public final String getMinPaVersion() {
            return this.minPaVersion;
        }

        public final String getType() {
            return this.type;
        }


        public Gratuity(String type, String minPaVersion, String currencyExponent) {
            this.type = type;
            this.minPaVersion = minPaVersion;
            this.currencyExponent = currencyExponent;
        }
    }

    private final boolean accountTypeSelection;
    private final int code;
    private final Gratuity gratuity;
    private final Installment installment;

    public final boolean isAccountTypeSelection() {
        return this.accountTypeSelection;
    }

    public final int getCode() {
        return this.code;
    }

    public final Gratuity getGratuity() {
        return this.gratuity;
    }

    public final Installment getInstallment() {
        return this.installment;
    }


    /**
     * gratuity and installment may be null; code and accountTypeSelection are primitives and are
     * always set.
     */
    public ParsedResponse(int code, boolean accountTypeSelection, Gratuity gratuity, Installment installment) {
        this.code = code;
        this.accountTypeSelection = accountTypeSelection;
        this.gratuity = gratuity;
        this.installment = installment;
    }
}
