package com.zalsavel.payments.android.ui.transition

import android.view.View
import android.widget.FrameLayout
import androidx.transition.TransitionValues
import app.payments.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The Scale transition animates a view between its captured scales and gives the view back its own scale at the end. */
@RunWith(RobolectricTestRunner::class)
class ScaleTest {
    private val root = FrameLayout(RuntimeEnvironment.getApplication())
    private val view = View(RuntimeEnvironment.getApplication()).also { root.addView(it) }

    private fun capture(scale: Float, start: Boolean) = TransitionValues(view).also {
        view.scaleX = scale; view.scaleY = scale
        if (start) Scale().captureStartValues(it) else Scale().captureEndValues(it)
    }

    @Test
    fun animatesBetweenCapturedScalesAndRestoresTheViewsOwn() {
        val start = capture(0.5f, start = true)
        val end = capture(1.2f, start = false)
        view.scaleX = 1f; view.scaleY = 1f

        val animator = Scale().createAnimator(root, start, end)
        assertNotNull(animator)
        assertEquals(0.5f, view.scaleX)
        animator!!.start(); animator.end()
        // The listeners put back the scale the view had when the animator was made, not the end scale.
        assertEquals(1f, view.scaleX)
        assertEquals(1f, view.scaleY)
    }

    @Test
    fun configuredScalesRunFromStartToEndAlsoForARemovedView() {
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.startScale, "0.5").addAttribute(R.attr.endScale, "1.2").build()
        val scale = Scale(RuntimeEnvironment.getApplication(), attrs)
        val start = TransitionValues(view).also { scale.captureStartValues(it) }
        val end = TransitionValues(view).also { scale.captureEndValues(it) }
        assertNotNull(scale.createAnimator(root, start, end))
        assertEquals(0.5f, view.scaleX)
        // A view with no end values (being removed) still scales to the configured end.
        assertNotNull(scale.createAnimator(root, start, null))
    }

    @Test
    fun unchangedScaleGivesNoAnimation() {
        assertNull(Scale().createAnimator(root, capture(0.8f, start = true), capture(0.8f, start = false)))
        assertNull(Scale().createAnimator(root, null, capture(0.8f, start = false)))
    }
}
