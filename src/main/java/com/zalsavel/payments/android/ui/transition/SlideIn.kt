/*
 * Slides appearing views vertically into their resting place as an androidx Visibility transition.
 * captureStartValues records each view's translationY under a string key, and onAppear reads it
 * back as the slide's end point. onAppear then builds an ObjectAnimator through
 * animateTranslation, which saves the view's current translation in a view tag. If the animation
 * is cancelled, CancelRestoreListener uses that tag to put the view back.
 */
package com.zalsavel.payments.android.ui.transition

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import app.resources.TransitionStyleables
import app.resources.ViewIds
import androidx.transition.TransitionValues
import androidx.transition.Visibility

class SlideIn : Visibility {

    /**
     * Offset added to the resting position to get where the slide starts. It stays 0 with the
     * no-argument constructor, and at 0 onAppear creates no animator.
     */
    private var slideDistance: Float = 0f

    constructor() : super()
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        // The distance is read as a dimension, so it arrives already converted to pixels. The
        // typed array is recycled in finally even if reading fails.
        val attributes = context.obtainStyledAttributes(attrs, TransitionStyleables.slideIn)

        try {
            slideDistance = attributes.getDimension(TransitionStyleables.slideInDistance, 0f)
        } finally {
            attributes.recycle()
        }
    }

    private fun animateTranslation(view: View, startY: Float, endY: Float): Animator {
        // Remember the current translation so a cancelled slide can put it back
        view.setTag(ViewIds.originalTranslationY, view.translationY)

        // Moves the view to the start offset right away, before the transition runs the returned
        // animator.
        view.translationY = startY
        return ObjectAnimator.ofFloat(view, "translationY", startY, endY).apply {
            addListener(CancelRestoreListener(view))
        }
    }

    override fun onAppear(sceneRoot: ViewGroup, view: View?, startValues: TransitionValues?, endValues: TransitionValues?): Animator? {
        var animator: Animator? = null

        // Start translation captured in captureStartValues, or 0 if none was recorded. With a distance of 48 and a
        // captured 10, the view slides from 58 back to 10.
        val initialEndTranslation = (startValues?.values?.get("zalsavel:transition:translation:value") as Float?) ?: 0f

        // A zero distance or a null view leaves animator null, and returning null means this view
        // is not animated.
        if (slideDistance != 0f) {
            view?.let {
                animator = animateTranslation(view, initialEndTranslation + slideDistance, initialEndTranslation)
            }
        }

        return animator
    }

    override fun captureStartValues(transitionValues: TransitionValues) {
        super.captureStartValues(transitionValues)

        // This key must match the one read in onAppear, so the slide ends where the view sat when
        // the transition began.
        transitionValues.values["zalsavel:transition:translation:value"] = transitionValues.view.translationY
    }

    private class CancelRestoreListener constructor(private val view: View) : AnimatorListenerAdapter() {

        override fun onAnimationCancel(animation: Animator) {
            // animateTranslation sets the tag before it attaches this listener, so the tag holds a
            // Float here. On a normal end, the view simply stays at endY.
            view.translationY = view.getTag(ViewIds.originalTranslationY) as Float
        }
    }
}
