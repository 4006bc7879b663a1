package com.app.ui.base

import app.date.Prefs
import app.reminder.list.ImmLeakFixActivity

/**
 * Base of the screens from the other versions: the main base activity with the settings at hand.
 */
open class BaseActivity : ImmLeakFixActivity() {

    val prefsWrapper: Prefs.Settings2 by lazy { Prefs.Settings2(this) }
}
