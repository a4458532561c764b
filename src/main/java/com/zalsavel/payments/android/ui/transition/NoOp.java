/*
 * Visibility transition for appearing and disappearing views that gives each one an animator but
 * changes nothing on screen.
 */
package com.zalsavel.payments.android.ui.transition;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.transition.TransitionValues;
import androidx.transition.Visibility;

public final class NoOp extends Visibility {

    @Override
    public Animator onAppear(ViewGroup sceneRoot, View view, TransitionValues startValues, TransitionValues endValues) {
        // The animator has no target or update listener, so no view property moves. It only gives
        // the transition something to run for its duration.
        return ValueAnimator.ofFloat(new float[]{0.0F, 1000.0F});
    }

    @Override
    public Animator onDisappear(ViewGroup sceneRoot, View view, TransitionValues startValues, TransitionValues endValues) {
        return ValueAnimator.ofFloat(new float[]{0.0F, 1000.0F});
    }

    public NoOp() { }

    public NoOp(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
