package app.scheduler

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.concurrent.TimeUnit

/**
 * Runs callbacks on one thread. A task posted with a tag can be cancelled by that tag until it has
 * run; HandlerScheduler is the Android implementation.
 */
interface Scheduler {
	fun post(callback: () -> Unit)

	fun postDelayed(tag: String, delay: Long, timeUnit: TimeUnit, callback: () -> Unit)

	fun cancel(tag: String)

	companion object {
		/**
		 * The companion is its own factory, so Scheduler.factory.create() and Scheduler.create() are
		 * the same call.
		 */
		val factory: Companion get() = this

		private val main by lazy { on(Looper.getMainLooper()) }
		private val background by lazy { create("background") }

		/** The main thread. */
		fun main(): Scheduler = main

		/** One shared background thread. */
		fun background(): Scheduler = background

		/** The calling thread's looper, or the main thread when the caller has none. */
		fun create(): Scheduler = on(Looper.myLooper() ?: Looper.getMainLooper())

		/** A new handler thread, named from name, that runs until the process ends. */
		fun create(name: String): Scheduler =
			on(ThreadFactory.factory.newHandlerThread(name).apply { start() }.looper)

		// The Handler posts at absolute uptimeMillis times, so the clock uses that time base.
		private fun on(looper: Looper): Scheduler =
			HandlerScheduler({ SystemClock.uptimeMillis() }, Build.VERSION.SDK_INT, Handler(looper))
	}
}
