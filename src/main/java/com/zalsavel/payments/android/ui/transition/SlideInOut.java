/*
 * Slide transition whose entry edge can differ from its exit edge. Appearing views slide in from
 * startGravity, and disappearing views slide out toward endGravity. The shared slide edge is
 * switched just before each call to the base Slide class. Both edges are read from XML attributes
 * and mapped to gravity constants.
 */
package com.zalsavel.payments.android.ui.transition;

import android.animation.Animator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.transition.Slide;
import androidx.transition.TransitionValues;

import app.resources.TransitionStyleables;

public final class SlideInOut extends Slide {

    /**
     * 80 is Gravity.BOTTOM, so the no-argument constructor slides both ways along the bottom edge.
     */
    private int startGravity = 80;
    private int endGravity = 80;

    @Override
    public Animator onAppear(ViewGroup sceneRoot, View view, TransitionValues startValues, TransitionValues endValues) {
        // The edge is stored on the transition itself, so it must be set right before delegating.
        // Otherwise it would keep whichever edge the last appear or disappear used.
        this.setSlideEdge(this.startGravity);
        return super.onAppear(sceneRoot, view, startValues, endValues);
    }

    @Override
    public Animator onDisappear(ViewGroup sceneRoot, View view, TransitionValues startValues, TransitionValues endValues) {
        this.setSlideEdge(this.endGravity);
        return super.onDisappear(sceneRoot, view, startValues, endValues);
    }

    public SlideInOut() {}

    public SlideInOut(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray array = context.obtainStyledAttributes(attrs, TransitionStyleables.SLIDE_IN_OUT);
        try {
            // An absent attribute reads 0, which maps to start. In XML, only an explicit value
            // gives top or bottom.
            this.startGravity = this.toGravity(array.getInteger(TransitionStyleables.SLIDE_IN_OUT_START, 0));
            this.endGravity = this.toGravity(array.getInteger(TransitionStyleables.SLIDE_IN_OUT_END, 0));
        } finally {
            array.recycle();
        }
    }

    // Maps the attribute value to Gravity.START, END, TOP or BOTTOM.
    private final int toGravity(int value) {
        int gravity;
        switch (value) {
            case 0:
                gravity = 8388611;
                break;
            case 1:
                gravity = 8388613;
                break;
            case 2:
                gravity = 48;
                break;
            case 3:
                gravity = 80;
                break;
            default:
                // Any value other than 0 to 3 fails here while the transition is being inflated.
                throw new AssertionError("Unknown value " + value);
        }

        return gravity;
    }
}
