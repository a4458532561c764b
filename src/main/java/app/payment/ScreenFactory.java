/*
 * Receives pairs of payment states through render. Its creator is a singleton function that, given
 * an Analytics sink, returns a new PaymentAnalyticsReporter as the ScreenFactory.
 */
package app.payment;

import app.analytics.Analytics;
import kotlin.jvm.functions.Function1;

public interface ScreenFactory {
    void render(PaymentFlow.PaymentState state1, PaymentFlow.PaymentState state2);

    public static final Creator creator = Creator.INSTANCE;
    final public static class Creator implements Function1<Analytics, ScreenFactory> {
        public static final Creator INSTANCE = new Creator();
        private Creator(){}
        @Override public ScreenFactory invoke(Analytics p1) {
            return new app.payment.PaymentAnalyticsReporter(p1);
        }
    }
}
