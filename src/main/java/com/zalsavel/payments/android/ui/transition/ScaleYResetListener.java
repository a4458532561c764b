/*
 * Animator listener that, when its animation ends, sets the view's scaleY back to the value stored
 * in its original-scale-y tag.
 */
package com.zalsavel.payments.android.ui.transition;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import app.resources.ViewIds;

public final class ScaleYResetListener extends AnimatorListenerAdapter {
    public final View view;

    @Override
    public void onAnimationEnd(Animator animation) {
        View target = this.view;
        Float original = (Float) target.getTag(ViewIds.ORIGINAL_SCALE_Y);
        // Falls back to 1 when the tag is empty, which is the view's unscaled size.
        target.setScaleY(original != null ? original.floatValue() : 1.0F);
    }

    public ScaleYResetListener(View view) {
        super();
        this.view = view;
    }
}
