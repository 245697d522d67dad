/*
 * Adds nothing to AnimationEndListener; callers get the same no-op listener under this name.
 */
package com.nortator.base.listener;

import com.nortator.base.callback.AnimationEndListener;

public abstract class SDAnimatorListenerAdapter extends AnimationEndListener {
}
