package app.payment;

import app.analytics.Analytics;
import app.function.BooleanCallback;

public interface ScreenFactory {
    void render(PaymentFlow.PaymentState state1, PaymentFlow.PaymentState state2);

    public static final Creator creator = Creator.INSTANCE;
    /**
     * Stateless singleton factory; each invoke builds a new PaymentAnalyticsReporter around the
     * given Analytics.
     */
    final public static class Creator implements BooleanCallback<Analytics, ScreenFactory> {
        public static final Creator INSTANCE = new Creator();
        private Creator(){}
        @Override public ScreenFactory invoke(Analytics p1) {
            return new app.payment.PaymentAnalyticsReporter(p1);
        }
    }
}
