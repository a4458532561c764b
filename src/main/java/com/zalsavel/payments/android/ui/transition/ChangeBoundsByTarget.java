/*
 * Bounds transition that can measure another view instead of the one being transitioned. When a
 * start or end target id is set, the capture methods search upward from the view for a view with
 * that id, capture bounds on it, and copy those values into the real TransitionValues. If no such
 * view is found, the normal bounds are captured. createAnimator also covers a view that has no end
 * values by measuring the end target instead. The ids come from XML attributes; -1 means no
 * target.
 */
package com.zalsavel.payments.android.ui.transition;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.Map;

import androidx.transition.ChangeBounds;
import androidx.transition.TransitionValues;

import app.resources.TransitionStyleables;

public final class ChangeBoundsByTarget extends ChangeBounds {
    /**
     * -1 means no target, in which case the normal ChangeBounds capture runs. Both ids are set to
     * -1 in each constructor before any attribute is read.
     */
    private int startTargetId;
    private int endTargetId;

    // Walks up the view's ancestors until one of them contains a view with the given id.
    private final TransitionValues findTargetView(int targetId, View view) {
        ViewParent parent = null;

        // The search starts at the parent, so a null view or a view without a ViewGroup parent
        // yields null.
        if (view != null) {
            parent = view.getParent();
        }

        ViewGroup sceneHost = (parent instanceof ViewGroup) ? (ViewGroup) parent : null;

        while (sceneHost != null) {
            // findViewById searches the whole subtree of this ancestor, including the starting
            // view and its siblings, so the nearest ancestor containing the id wins.
            View v = sceneHost.findViewById(targetId);
            if (v != null) {
                // The returned TransitionValues starts with an empty values map, which the capture
                // methods then fill.
                return new TransitionValues(v);
            }

            ViewParent next = sceneHost.getParent();
            sceneHost = (next instanceof ViewGroup) ? (ViewGroup) next : null;
        }

        return null;
    }

    @Override
    public void captureStartValues(TransitionValues transitionValues) {
        int targetId = this.startTargetId;
        if (targetId != -1) {
            TransitionValues target = this.findTargetView(targetId, transitionValues.view);
            if (target != null) {
                super.captureStartValues(target);
                // Only the captured values move over. transitionValues keeps its own view, so the
                // bounds of the target are recorded as if they belonged to the transitioned view.
                for (Map.Entry<String, Object> entry : target.values.entrySet()) {
                    String key = entry.getKey();
                    Object value = entry.getValue();
                    Map<String, Object> values = transitionValues.values;
                    if (values != null) {
                        values.put(key, value);
                    }
                }
                return;
            }
        }
        // No target id, or none found among the ancestors: capture the view's own bounds.
        super.captureStartValues(transitionValues);
    }

    @Override
    public void captureEndValues(TransitionValues transitionValues) {
        int targetId = this.endTargetId;
        if (targetId != -1) {
            TransitionValues target = findTargetView(targetId, transitionValues.view);
            if (target != null) {
                super.captureEndValues(target);
                for (Map.Entry<String, Object> entry : target.values.entrySet()) {
                    String key = entry.getKey();
                    Object value = entry.getValue();
                    Map<String, Object> values = transitionValues.values;
                    if (values != null) {
                        values.put(key, value);
                    }
                }
                return;
            }
        }
        super.captureEndValues(transitionValues);
    }

    @Override
    public Animator createAnimator(ViewGroup sceneRoot, TransitionValues startValues, TransitionValues endValues) {
        // A null endValues means the view has no end state, for example when it leaves the scene.
        // The end target is looked up from the start view instead.
        if (endValues == null) {
            endValues = this.findTargetView(this.endTargetId, startValues != null ? startValues.view : null);
            if (endValues == null) {
                return null;
            }
            super.captureStartValues(endValues);
            // The captured bounds come from the target, but the view is set back to the start
            // view, so the animator moves the transitioned view toward the target's bounds.
            endValues.view = startValues != null ? startValues.view : null;
        }

        return super.createAnimator(sceneRoot, startValues, endValues);
    }

    public ChangeBoundsByTarget() {
        this.startTargetId = -1;
        this.endTargetId = -1;
    }

    @SuppressLint("NewApi")
    public ChangeBoundsByTarget(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.startTargetId = -1;
        this.endTargetId = -1;
        // The TypedArray is recycled in finally so it is returned even if reading an id throws. A
        // target attribute absent from XML leaves its id at -1.
        TypedArray array = context.obtainStyledAttributes(attrs, TransitionStyleables.CHANGE_BOUNDS_BY_TARGET);

        try {
            this.startTargetId = array.getResourceId(TransitionStyleables.CHANGE_BOUNDS_BY_TARGET_START, -1);
            this.endTargetId = array.getResourceId(TransitionStyleables.CHANGE_BOUNDS_BY_TARGET_END, -1);
        } finally {
            array.recycle();
        }
    }
}
