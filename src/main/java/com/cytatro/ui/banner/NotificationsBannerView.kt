/*
 * Shows a banner that sends the user to the system app-details screen, and it is visible only
 * while notifications for the app are turned off. Each constructor inflates the layout into this
 * frame and runs initViews. initViews wires the button and sets visibility once, from
 * isNotificationsDisabled. The companion check can also be called without a view: on N and later
 * it asks NotificationManagerCompat, and on earlier releases it reads the post-notification app op
 * through reflection.
 */
package com.cytatro.ui.banner

import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout

import androidx.core.app.NotificationManagerCompat

import com.cytatro.pro.R

import java.lang.reflect.InvocationTargetException

class NotificationsBannerView : FrameLayout {

    internal lateinit var settingsButton: Button

    constructor(context: Context) : super(context) {
        initViews(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initViews(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initViews(context)
    }

    /**
     * Inflating with attachToRoot true makes the layout's views children of this frame, so
     * findViewById finds btn1 straight after. Visibility is decided only here, so if notifications
     * are switched on later the banner stays until initViews runs again or the view is recreated.
     */
    fun initViews(context: Context) {
        val inflater = this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.custom_banner_notification, this, true)

        settingsButton = findViewById(R.id.btn1)
        settingsButton.setOnClickListener {
            // Opens the system app-details screen for the package named in the URI, where the
            // app's notification settings can be changed.
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:com.cytatro.pro"))
            this@NotificationsBannerView.context.startActivity(intent)
        }

        visibility = if (isNotificationsDisabled(context)) View.VISIBLE else View.GONE
    }

    companion object {

        private val TAG: String = NotificationsBannerView::class.java.simpleName

        /**
         * Returns the negation of the enabled state, so true means the banner should be shown.
         */
        fun isNotificationsDisabled(context: Context): Boolean {
            val notificationManager = NotificationManagerCompat.from(context)
            val enabled: Boolean
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                enabled = notificationManager.areNotificationsEnabled()
            } else {
                // Before N the POST_NOTIFICATION app op is queried via reflection; any failure counts as enabled
                val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager?
                val applicationInfo = context.applicationInfo
                val packageName = context.applicationContext.packageName
                val uid = applicationInfo.uid
                enabled = try {
                    val appOpsClass = Class.forName(AppOpsManager::class.java.name)
                    val checkOpNoThrow = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String::class.java)
                    val opPostNotification = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION").get(Integer::class.java) as Int
                    // checkOpNoThrow returns a mode integer, and only MODE_ALLOWED counts as
                    // enabled, so an ignored or errored mode makes the method return true.
                    checkOpNoThrow.invoke(appOps, opPostNotification, uid, packageName) as Int == AppOpsManager.MODE_ALLOWED
                } catch (e: ClassNotFoundException) {
                    true
                } catch (e: NoSuchMethodException) {
                    true
                } catch (e: NoSuchFieldException) {
                    true
                } catch (e: InvocationTargetException) {
                    true
                } catch (e: IllegalAccessException) {
                    true
                } catch (e: RuntimeException) {
                    true
                }
            }
            return !enabled
        }
    }
}
