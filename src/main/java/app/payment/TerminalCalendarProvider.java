package app.payment;

import app.auth3.Account;
import app.scheduler.Scheduler;
import app.state2.StateFlow;
import app.state2.StateListener;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import kotlin.jvm.functions.Function0;

public final class TerminalCalendarProvider implements Function0<Calendar> {

    private StateListener<Account> timeZoneListener = new StateListener<Account>() {

        @Override
        public void onChanged(Account data) {
            // With no account, the device default zone is used.
            TimeZone timeZone = data == null ? TimeZone.getDefault() : data.getVatPolicy().getLocaleSettings().getTimeZone();
            TerminalCalendarProvider.this.timeZone = timeZone;
        }
    };
    /**
     * Volatile because the listener writes it on the scheduler while invoke may read it on another
     * thread.
     */
    private volatile TimeZone timeZone = TimeZone.getDefault();

    public TerminalCalendarProvider(StateFlow<Account> account, Scheduler scheduler) {
        // Field initializers have already run, so the default zone is in place before any
        // callback.
        account.addListener(this.timeZoneListener, scheduler);
    }

    @Override
    public Calendar invoke() {
        return Calendar.getInstance(this.timeZone, Locale.US);
    }
}
