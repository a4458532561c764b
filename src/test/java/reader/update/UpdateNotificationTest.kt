/*
 * Exercises the reader update notification parts on their own: the factory that builds a
 * notification from each request, the sink that hands it to the bound update service, and the
 * activity that a tap opens. Results are read through Robolectric shadows, since nothing is drawn.
 */
package reader.update

import android.app.Application
import android.app.Notification
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import app.scheduler.Scheduler
import reader.update.NotificationFactory.NotificationRequest
import reader.update.NotificationSink.NotificationAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateNotificationTest {

    private val context = RuntimeEnvironment.getApplication()

    /** The update progress reaches the bound service's foreground notification. */
    @Test
    fun progressIsShownByTheBoundServiceAndDismissedAfter() {
        val service = Robolectric.buildService(UpdateNotificationService::class.java).create().get()
        // Robolectric binds nothing by itself, so the created service's binder is registered for
        // its component before the sink binds.
        shadowOf(context).setComponentNameAndServiceForBindService(
            ComponentName(context, UpdateNotificationService::class.java), service.onBind(Intent()))
        val factory = NotificationFactory.Factory.create(context)
        // The sink works on the main scheduler, so each show below is followed by idling the main
        // looper before the service is checked.
        val sink = NotificationSink.NotificationSinkFactory.create(context, Scheduler.main())

        sink.send(NotificationAction.ShowNotification(factory.build(NotificationRequest.Progress(40))))
        shadowOf(Looper.getMainLooper()).idle()

        val shown = shadowOf(service).lastForegroundNotification
        assertEquals("Updating card reader", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Installing update: 40%", shown.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(40, shown.extras.getInt(Notification.EXTRA_PROGRESS))
        // A progress notification is ongoing, so it cannot be swiped away while the update runs.
        assertTrue(shown.flags and Notification.FLAG_ONGOING_EVENT != 0)

        // A second show reaches the same service's foreground notification, now with the preparing
        // text.
        sink.send(NotificationAction.ShowNotification(factory.build(NotificationRequest.Preparing)))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Preparing update…", shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT))

        sink.send(NotificationAction.Dismiss)
        // Dismiss takes effect without a looper idle: exactly one service connection has been
        // unbound.
        assertEquals(1, shadowOf(context).unboundServiceConnections.size)
    }

    /** The finished notification is not ongoing and closes when tapped. */
    @Test
    fun finishedNotificationIsDismissable() {
        val finished = NotificationFactory.Factory.create(context).build(NotificationRequest.Finished).notification
        assertEquals("Card reader update finished", finished.extras.getString(Notification.EXTRA_TITLE))
        assertFalse(finished.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertTrue(finished.flags and Notification.FLAG_AUTO_CANCEL != 0)
    }

    /** A tap opens the host's launch screen with the reader screen over it. */
    @Test
    fun tapOpensLaunchScreenThenReaderScreen() {
        val target = Intent().setComponent(ComponentName(context, "com.zalsavel.payments.android.ui.readers.CardReadersActivity"))
        val launch = Intent(Intent.ACTION_MAIN).setPackage(context.packageName)
        // The intent carries both the reader screen and the host's launch intent for the activity
        // to start.
        val intent = com.zalsavel.payments.android.readers.update.UpdateNotificationActivity.createIntent(context, target, launch)
        val activity = Robolectric.buildActivity(
            com.zalsavel.payments.android.readers.update.UpdateNotificationActivity::class.java, intent).create().get()

        val shadow = shadowOf(activity)
        // Each nextStartedActivity call consumes one entry, so these three lines fix the order:
        // reader screen first, then the launch intent, then nothing more.
        assertEquals(target.component, shadow.nextStartedActivity.component)
        assertEquals(Intent.ACTION_MAIN, shadow.nextStartedActivity.action)
        assertNull(shadow.nextStartedActivity)
        // The activity has already called finish once created.
        assertTrue(activity.isFinishing)
    }
}
