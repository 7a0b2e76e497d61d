/*
 * Slides a view horizontally by a given width over 400 ms, slowing down as it goes. formRight and
 * formLeft bring the view in from the right or left to its laid-out place. toLeft and toRight move
 * it away from that place.
 */
package com.fenvirio.user.utils

import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.TranslateAnimation

class Animation {

    private val duration: Long = 400
    /**
     * One interpolator instance is shared by all four animations.
     */
    private val interpolator = DecelerateInterpolator()

    fun formRight(view: View, width: Float) {
        // For example, a width of 300 starts the view 300 px to the right and ends it at offset 0.
        val translateAnimation = TranslateAnimation(width, 0f, 0f, 0f)
        translateAnimation.duration = duration //动画时间
        translateAnimation.interpolator = interpolator
        view.startAnimation(translateAnimation)
    }

    fun formLeft(view: View, width: Float) {
        val translateAnimation = TranslateAnimation(-width, 0f, 0f, 0f)
        translateAnimation.duration = duration //动画时间
        translateAnimation.interpolator = interpolator
        view.startAnimation(translateAnimation)
    }

    fun toLeft(view: View, width: Float) {
        // fillAfter is not set, so when the animation ends the view is drawn back at its layout
        // position unless the caller hides it.
        val translateAnimation = TranslateAnimation(0f, -width, 0f, 0f)
        translateAnimation.duration = duration //动画时间
        translateAnimation.interpolator = interpolator
        view.startAnimation(translateAnimation)
    }
    fun toRight(view: View, width: Float) {
        val translateAnimation = TranslateAnimation(0f, width, 0f, 0f)
        translateAnimation.duration = duration //动画时间
        translateAnimation.interpolator = interpolator
        view.startAnimation(translateAnimation)
    }
}
