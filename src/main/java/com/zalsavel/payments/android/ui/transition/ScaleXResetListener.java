/*
 * Animator listener that, when its animation ends, sets the view's scaleX back to the value stored
 * in its original-scale-x tag.
 */
package com.zalsavel.payments.android.ui.transition;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import app.resources.ViewIds;

public final class ScaleXResetListener extends AnimatorListenerAdapter {
    public final View view;

    @Override
    public void onAnimationEnd(Animator animation) {
        View target = this.view;
        Float original = (Float) target.getTag(ViewIds.ORIGINAL_SCALE_X);
        // Falls back to 1 when the tag is empty, which is the view's unscaled size.
        target.setScaleX(original != null ? original.floatValue() : 1.0F);
    }

    public ScaleXResetListener(View view) {
        super();
        this.view = view;
    }
}
