/*
 * Checks that SdkLifecycle starts the SDK on ON_START and stops it only 60 seconds after ON_STOP,
 * unless another ON_START comes first. The main looper's idleFor advances Robolectric's clock, so
 * delayed work runs without real waiting. Trace: a stop followed by a restart within 30 seconds
 * never stops the SDK. After the second stop, nothing happens at 59 seconds, and stop runs at 60.
 */
package com.zalsavel.payments.android.ui

import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import app.payments.PaymentsSdk
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SdkLifecycleTest {

    private val calls = mutableListOf<String>()
    private val sdk = object : PaymentsSdk {
        override fun start() { calls += "start" }
        override fun stop() { calls += "stop" }
    }
    /**
     * The registry starts INITIALIZED, and the test drives each event by hand.
     */
    private val owner = object : LifecycleOwner {
        val registry = LifecycleRegistry(this)
        override fun getLifecycle() = registry
    }

    @Test
    fun theSdkStopsAMinuteAfterTheHostStopsUnlessTheHostStartsAgainMeanwhile() {
        owner.registry.addObserver(SdkLifecycle(sdk))
        owner.registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
        owner.registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertEquals(listOf("start"), calls)
        // The restart calls start again, and the stop pending from the first ON_STOP never runs,
        // even after a further 60 seconds.
        owner.registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertEquals(listOf("start", "start"), calls)
        owner.registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59))
        assertEquals(listOf("start", "start"), calls)
        // The last second reaches exactly 60 seconds after the second ON_STOP, and stop runs once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(listOf("start", "start", "stop"), calls)
    }
}
