/*
 * Checks the generated data-binding classes against real inflation under Robolectric. The context
 * is wrapped in the app's light theme so the layouts' theme attributes resolve. The tests cover
 * setContentView, inflate with and without a parent, binding an existing view by its tag, and the
 * mapper rejecting a tag that names another layout. A tag is the resource folder and layout name
 * plus a suffix, as in layout/activity_subscription_0. The folder part picks the binding class of
 * a qualified variant, so an ldrtl folder yields the Rtl binding.
 */
package com.cytatro.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ContextThemeWrapper
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import app.main.ui.ActivatedViewModel
import com.cytatro.DataBinderMapperImpl
import com.cytatro.pro.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DataBindingTest {

    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_BZ_Light)

    @Test
    fun setContentViewGivesTheLayoutsBindingWithItsViews() {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        // The theme is set on the activity before create(), so its window and decor are built with
        // the app theme instead of the default one.
        controller.get().setTheme(R.style.Theme_BZ_Light)
        val activity = controller.create().get()

        val binding: ActivityMainActivatedBinding =
            DataBindingUtil.setContentView(activity, R.layout.activity_main_activated)

        // The binding's root is the very view placed as the first child of the content frame, not
        // another instance.
        assertSame(activity.findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0), binding.root)
        assertSame(activity.findViewById<View>(R.id.mutePager), binding.mutePager)
        assertSame(activity.findViewById<View>(R.id.linearLayout), binding.linearLayout)
    }

    @Test
    fun theModelGetsTheClicksOfTheRingingScreen() {
        val binding: ActivityMainActivatedBinding =
            DataBindingUtil.inflate(LayoutInflater.from(context), R.layout.activity_main_activated, null, false)
        val model = ActivatedViewModel(RuntimeEnvironment.getApplication())

        // The model is set before the click, because the close button's click goes to it; the
        // check is that closeEvent now holds a value.
        binding.setModelActivated(model)
        binding.closeButton.performClick()

        assertNotNull(model.closeEvent.value)
    }

    @Test
    fun inflateIntoAParentBindsTheAddedRoot() {
        // The existing child pushes the inflated root to index 1, which shows that attachToRoot
        // appended it and left the first child in place.
        val parent = FrameLayout(context).apply { addView(View(context)) }

        val binding: ActivitySubscriptionBinding =
            DataBindingUtil.inflate(LayoutInflater.from(context), R.layout.activity_subscription, parent, true)

        assertSame(parent.getChildAt(1), binding.root)
        assertSame(parent.findViewById<View>(R.id.btn1), binding.btn1)
    }

    @Test
    fun aKnownLayoutWithAnotherOrNoTagThrows() {
        val mapper = DataBinderMapperImpl()
        val other = View(context).apply { tag = "layout/activity_subscription_0" }

        // The mapper is asked for activity_completed, so a view tagged for activity_subscription
        // is refused. A view with no tag fails with the message checked below.
        assertThrows(IllegalArgumentException::class.java) {
            mapper.getDataBinder(null, other, R.layout.activity_completed)
        }
        val untagged = assertThrows(RuntimeException::class.java) {
            mapper.getDataBinder(null, View(context), R.layout.activity_completed)
        }
        assertEquals("view must have a tag", untagged.message)
    }

    @Test
    fun bindFindsTheLayoutByTagAndTheFolderPicksTheVariant() {
        val view = FrameLayout(context).apply { tag = "layout-iw-ldrtl/activity_bz_details_0" }

        assertTrue(DataBindingUtil.bind<ViewDataBinding>(view) is ActivityBzDetailsRtlBinding)
    }

    @Test
    fun aLayoutNoMapperKnowsHasNoBinding() {
        // A framework layout carries no tag the mapper knows, so inflate returns null rather than
        // throwing. An explicit bind on an unknown tag does throw.
        assertNull(DataBindingUtil.inflate<ViewDataBinding>(
            LayoutInflater.from(context), android.R.layout.simple_list_item_1, null, false))

        val view = View(context).apply { tag = "layout/not_bound_0" }
        assertThrows(IllegalArgumentException::class.java) { DataBindingUtil.bind<ViewDataBinding>(view) }
    }
}
