/*
 * Transition that animates a view's scaleX and scaleY. The capture methods store the scale on both
 * axes under two keys, using a fixed start or end value if one is set and the view's current scale
 * otherwise. createAnimator reads those four numbers and builds a paired X and Y animator. Two
 * reset listeners then put back the scale the view had before the animation began. A disappearing
 * view with no end values gets its end values captured on the spot.
 */
package com.zalsavel.payments.android.ui.transition;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.Map;

import androidx.transition.Transition;
import androidx.transition.TransitionValues;

import app.resources.TransitionStyleables;
import app.resources.ViewIds;

public final class Scale extends Transition {
    /**
     * -1 means use the view's own scale. A set value applies to both axes, so a non-uniform start
     * or end can only come from the view itself.
     */
    private float startScale;
    private float endScale;

    private final Animator createScaleAnimator(View view, float startScaleX, float endScaleX, float startScaleY, float endScaleY) {
        // Identical start and end on both axes returns null, which the framework treats as no
        // animation for this view.
        if (startScaleX == endScaleX && startScaleY == endScaleY) {
            return null;
        } else {
            // The original scale is kept in tags so the listeners can restore it when the animation ends.
            view.setTag(ViewIds.ORIGINAL_SCALE_X, view.getScaleX());
            view.setTag(ViewIds.ORIGINAL_SCALE_Y, view.getScaleY());
            // The start scale is applied at once, so the view does not show its old scale during
            // any start delay.
            view.setScaleX(startScaleX);
            view.setScaleY(startScaleY);
            ObjectAnimator animationX = ObjectAnimator.ofFloat(view, "scaleX", new float[]{startScaleX, endScaleX});
            animationX.addListener(new ScaleXResetListener(view));
            ObjectAnimator animationY = ObjectAnimator.ofFloat(view, "scaleY", new float[]{startScaleY, endScaleY});
            animationY.addListener(new ScaleYResetListener(view));
            AnimatorSet animationSet = new AnimatorSet();
            animationSet.playTogether(animationX, animationY);
            return animationSet;
        }
    }

    @Override
    public void captureStartValues(TransitionValues transitionValues) {
        Map<String, Object> values = transitionValues.values;
        float scale = this.startScale;
        // Example: startScale 0.5 from XML stores 0.5 for x and y. Left at -1 with a view at
        // scaleX 1.2, it stores 1.2 for x.
        if (scale == -1f)
            scale = transitionValues.view.getScaleX();
        values.put("zalsavel:transition:scale:x", scale);
        values = transitionValues.values;
        scale = this.startScale;
        if (scale == -1f)
            scale = transitionValues.view.getScaleY();
        values.put("zalsavel:transition:scale:y", scale);
    }

    @Override
    public void captureEndValues(TransitionValues transitionValues) {

        Map<String, Object> values = transitionValues.values;
        float scale = this.endScale;
        if (scale == -1f) scale = transitionValues.view.getScaleX();
        values.put("zalsavel:transition:scale:x", scale);

        values = transitionValues.values;
        scale = this.endScale;
        if (scale == -1f) scale = transitionValues.view.getScaleY();
        values.put("zalsavel:transition:scale:y", scale);
    }

    @Override
    public Animator createAnimator(ViewGroup sceneRoot, TransitionValues startValues, TransitionValues endValues) {
        // With no start values there is nothing to animate from. A null on any of the four keys
        // also ends in null below.
        if (startValues == null) {
            return null;
        }

        Map<String, Object> values = startValues.values;
        Float startX = (Float) (values != null ? values.get("zalsavel:transition:scale:x") : null);

        if (startX != null) {
            float startScaleX = startX.floatValue();
            values = startValues.values;
            Float startY = (Float) (values != null ? values.get("zalsavel:transition:scale:y") : null);
            if (startY != null) {
                float startScaleY = startY.floatValue();
                // A view that has left the scene has no end values, so they are captured from the
                // start view using endScale or its current scale.
                if (endValues == null) {
                    endValues = new TransitionValues(startValues.view);
                    this.captureEndValues(endValues);
                }

                values = endValues.values;
                Float endX = (Float) (values != null ? values.get("zalsavel:transition:scale:x") : null);

                if (endX != null) {
                    float endScaleX = endX.floatValue();
                    values = endValues.values;
                    Float endY = (Float) (values != null ? values.get("zalsavel:transition:scale:y") : null);
                    if (endY != null) {
                        float endScaleY = endY.floatValue();
                        // Example: start 0.5 and 0.5, end 1 and 1 gives two animators from 0.5 to
                        // 1 played together. After they end, the view returns to the scale it had
                        // before the animator was built.
                        return this.createScaleAnimator(startValues.view, startScaleX, endScaleX, startScaleY, endScaleY);
                    }
                }
            }
        }

        return null;
    }

    public Scale() {
        this.startScale = -1.0F;
        this.endScale = -1.0F;
    }

    public Scale(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.startScale = -1.0F;
        this.endScale = -1.0F;

        // Both attributes default to -1 when absent, and the TypedArray is recycled even if a read
        // throws.
        TypedArray array = context.obtainStyledAttributes(attrs, TransitionStyleables.SCALE);
        try {
            this.startScale = array.getFloat(TransitionStyleables.SCALE_START, -1.0F);
            this.endScale = array.getFloat(TransitionStyleables.SCALE_END, -1.0F);
        } finally {
            array.recycle();
        }
    }
}
