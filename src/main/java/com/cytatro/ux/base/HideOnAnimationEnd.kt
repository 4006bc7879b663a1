/*
 * Animator listener that hides the layout with GONE once its animation ends or is cancelled; start
 * and repeat do nothing.
 */
package com.cytatro.ux.base

import android.animation.Animator
import android.view.View
import android.widget.LinearLayout

class HideOnAnimationEnd(val layout: LinearLayout) : Animator.AnimatorListener {
  override
  fun onAnimationRepeat(animator: Animator) {
  }

  override
  fun onAnimationEnd(animator: Animator) {
    layout.visibility = View.GONE
  }

  override
  fun onAnimationCancel(animator: Animator) {
    // Cancel hides as well, so an interrupted animation still leaves the layout gone.
    layout.visibility = View.GONE
  }

  override
  fun onAnimationStart(animator: Animator) {
  }
}
