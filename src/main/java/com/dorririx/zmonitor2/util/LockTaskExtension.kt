/*
 * Activity extensions for kiosk-style screens. enableLockTask and dismissLockTask pin or unpin the
 * task and toggle keep-screen-on, skipping the call when the ActivityManager already reports the
 * target state. hideNavigation and hideSystemBars hide the system bars, using the insets
 * controller from Android R and the deprecated systemUiVisibility flags on older versions.
 */
package com.dorririx.zmonitor2.util

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.view.View
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/* Lock task explicito: so entra se ainda nao estiver em lock task */
fun Activity.enableLockTask()
{
    // lockTaskModeState exists only from M. Below that, the guard is skipped and startLockTask
    // always runs.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
        val activityManager = (getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)

        // Locked and pinned both count as already in lock task, so neither the flag nor
        // startLockTask is repeated.
        if (activityManager.lockTaskModeState == ActivityManager.LOCK_TASK_MODE_LOCKED ||
            activityManager.lockTaskModeState == ActivityManager.LOCK_TASK_MODE_PINNED)
            return
    }

    // Keep-screen-on is added on entry and cleared by dismissLockTask, so the two calls should be
    // paired.
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    startLockTask()
}

fun Activity.dismissLockTask()
{
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
        val activityManager = (getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)

        // Returns early when no lock task is active, which leaves any keep-screen-on flag in
        // place.
        if (activityManager.lockTaskModeState == ActivityManager.LOCK_TASK_MODE_NONE)
            return
    }

    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    stopLockTask()
}

fun AppCompatActivity.hideNavigation()
{
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
    {
        // Drawing behind the bars lets content fill the space the hidden bars leave.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowCompat.getInsetsController(window, window.decorView).let {
            it.hide(WindowInsetsCompat.Type.systemBars())
            // A swipe shows the bars only briefly, after which the system hides them again.
            it.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
    }
    else
    {
        // Before R, immersive sticky hides navigation and status bars; a swipe shows them only
        // briefly before they hide again.
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }
}

fun Activity.hideSystemBars()
{
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
    {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowCompat.getInsetsController(window, window.decorView).let {
            it.hide(WindowInsetsCompat.Type.systemBars())
            it.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
    }
    else
    {
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                // The layout flags keep content laid out as if the bars were hidden, so it does
                // not shift when they reappear.
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        // Volta a esconder as barras quando o sistema as mostra
        @Suppress("DEPRECATION")
        window.decorView.setOnSystemUiVisibilityChangeListener {
            // The flags are reapplied only when the fullscreen bit has been cleared, e.g. after
            // the bars are swiped in. If the bit is still set, nothing changes.
            if ((it and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
            {
                @Suppress("DEPRECATION")
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            }
        }
    }
}
