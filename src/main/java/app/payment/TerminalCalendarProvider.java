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
            // The account holds no time zone of its own, so the reader gets the device's zone
            // whether or not an account is signed in.
            TimeZone timeZone = TimeZone.getDefault();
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
