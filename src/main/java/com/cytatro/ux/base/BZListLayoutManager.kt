/*
 * Linear list layout that reports no support for predictive item animations.
 */
package com.cytatro.ux.base

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class BZListLayoutManager : LinearLayoutManager {

  /**
   * Fixes orientation to vertical and order to non-reversed; the four-argument form reads both
   * from XML attributes.
   */
  constructor(context: Context) : super(context, RecyclerView.VERTICAL, false)

  constructor(
    context: Context,
    attrs: AttributeSet,
    defStyleAttr: Int,
    defStyleRes: Int
  ) : super(context, attrs, defStyleAttr, defStyleRes)

  override fun supportsPredictiveItemAnimations(): Boolean = false
}
