/*
 * Contract that maps a given View to an array of Animator objects built for it.
 */
package com.drarerex.xylibrary.animation;

import android.animation.Animator;
import android.view.View;

public interface BaseAnimation {
    Animator[] getAnimators(View view);
}
