/*
 * Implements both the view-animation listener and the view-property-animator listener with empty
 * bodies. One subclass can then serve either kind of animation and override only the callbacks it
 * needs; nothing here keeps state.
 */
package com.nortator.base.callback;

import android.support.v4.view.ViewPropertyAnimatorListener;
import android.view.View;
import android.view.animation.Animation;

/**
 * Listener of a view animation or a view property animation that does nothing until overridden;
 * callers override only the end.
 */
public abstract class AnimationEndListener implements Animation.AnimationListener, ViewPropertyAnimatorListener {
    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(View view) {
    }

    @Override
    public void onAnimationEnd(View view) {
    }

    @Override
    public void onAnimationCancel(View view) {
    }
}
