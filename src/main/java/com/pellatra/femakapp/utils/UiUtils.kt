/*
 * Switches a screen between its main content, an info panel and a loading panel, and sets a few
 * window and widget styles. Each public method that takes an Activity or a root View passes that
 * owner to a private twin whose owner parameters are both nullable. The twin looks up the panels
 * by the ids containerInfo, infoText and containerLoading, so those views must exist in that
 * hierarchy. No state is kept between calls: every call searches the views again, and callers must
 * pair the show and hide methods themselves.
 */
package com.pellatra.femakapp.utils

import android.app.Activity
import android.content.res.Resources
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.annotation.NonNull
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.pellatra.femakapp.R

class UiUtils{

    fun hideMainViewAndShowInfoView(@NonNull activity: Activity, @NonNull mainView: View, @NonNull message: String,
                                    swipeRefreshLayout: SwipeRefreshLayout? = null, enableRefresh: Boolean = false) {
        hideMainViewAndShowInfoView(activity = activity, root = null, mainView = mainView, message = message,
        swipeRefreshLayout = swipeRefreshLayout, enableRefresh = enableRefresh)
    }

    fun hideMainViewAndShowInfoView(@NonNull root: View, @NonNull mainView: View, @NonNull message: String,
                                    swipeRefreshLayout: SwipeRefreshLayout? = null, enableRefresh: Boolean = false) {
        hideMainViewAndShowInfoView(activity = null, root = root, mainView = mainView, message = message,
        swipeRefreshLayout = swipeRefreshLayout, enableRefresh = enableRefresh)
    }

    /**
     * The main view is hidden and the refresh switch is set before the lookup, so both happen even
     * when the panel ids are missing; only the message is skipped then. With enableRefresh left
     * false, pull-to-refresh stays off while the message shows, and a null swipeRefreshLayout is
     * skipped.
     */
    private fun hideMainViewAndShowInfoView(activity: Activity? = null, root: View? = null,
                                            @NonNull mainView: View, @NonNull message: String,
                                    swipeRefreshLayout: SwipeRefreshLayout? = null, enableRefresh: Boolean = false) {
        mainView.visibility = View.GONE
        swipeRefreshLayout?.isEnabled = enableRefresh

        var containerInfo: LinearLayout? = null
        var textViewInfo: TextView? = null

        // If both owners are given, activity wins and root is ignored; if neither is given, both
        // views stay null and nothing is shown.
        if (activity != null) {
            containerInfo = activity.findViewById(R.id.containerInfo)
            textViewInfo = activity.findViewById(R.id.infoText)
        } else if (root != null) {
            containerInfo = root.findViewById(R.id.containerInfo)
            textViewInfo = root.findViewById(R.id.infoText)
        }
        if (containerInfo != null && textViewInfo != null) {
            showInfoView(containerInfo, textViewInfo, message)
        }
    }

    fun showMainViewAndHideInfoView(@NonNull activity: Activity, @NonNull mainView: View) {
        showMainViewAndHideInfoView(activity = activity, root = null, mainView = mainView)
    }

    fun showMainViewAndHideInfoView(@NonNull root: View, @NonNull mainView: View) {
        showMainViewAndHideInfoView(activity = null, root = root, mainView = mainView)
    }

    /**
     * When containerInfo is not found the hiding step is skipped, but the main view is still made
     * visible.
     */
    private fun showMainViewAndHideInfoView(activity: Activity? = null, root: View? = null,
                                    @NonNull mainView: View) {
        var containerInfo: LinearLayout? = null
        if (activity != null) {
            containerInfo = activity.findViewById(R.id.containerInfo)
        } else if (root != null) {
            containerInfo = root.findViewById(R.id.containerInfo)
        }
        if (containerInfo != null) {
            hideInfoView(containerInfo)
        }
        mainView.visibility = View.VISIBLE
    }

    private fun showInfoView(@NonNull containerInfo: LinearLayout, @NonNull textViewInfo: TextView, @NonNull message: String) {
        containerInfo.visibility = View.VISIBLE
        textViewInfo.text = message
    }

    private fun hideInfoView(@NonNull containerInfo: LinearLayout) {
        containerInfo.visibility = View.GONE
    }

    fun showProgress(@NonNull activity: Activity) {
        showProgress(activity, null)
    }

    fun showProgress(@NonNull root: View) {
        showProgress(null, root)
    }

    private fun showProgress(activity: Activity? = null, root: View? = null) {
        var containerLoading: LinearLayout? = null
        if (activity != null) {
            containerLoading = activity.findViewById(R.id.containerLoading)
        } else if (root != null) {
            containerLoading = root.findViewById(R.id.containerLoading)
        }
        // A missing loading panel is silently skipped through the safe call.
        containerLoading?.visibility = View.VISIBLE
    }

    fun hideProgress(@NonNull activity: Activity) {
        hideProgress(activity, null)
    }

    fun hideProgress(@NonNull root: View) {
        hideProgress(null, root)
    }

    private fun hideProgress(activity: Activity? = null, root: View? = null) {
        var containerLoading: LinearLayout? = null
        if (activity != null) {
            containerLoading = activity.findViewById(R.id.containerLoading)
        } else if (root != null) {
            containerLoading = root.findViewById(R.id.containerLoading)
        }
        // Visibility changes only when the panel is currently VISIBLE, so a panel that is
        // INVISIBLE stays INVISIBLE rather than becoming GONE.
        if (containerLoading != null && containerLoading.visibility == View.VISIBLE) {
            containerLoading.visibility = View.GONE
        }
    }

    /**
     * Multiplies dp by the screen density and rounds to the nearest pixel: 16 dp at density 2.625
     * gives 42.0, so 42, and 5 dp at density 1.5 gives 7.5, rounded up to 8.
     */
    fun dpToPx(dp: Int, resources: Resources): Int {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp.toFloat(),
                resources.displayMetrics))
    }

    fun setStatusBarTranslucent(makeTranslucent: Boolean, @NonNull window: Window) {
        // Below API 21 nothing happens: the flag is neither added nor cleared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (makeTranslucent) {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            }
        }
    }

    fun setStatusBarColor(@NonNull window: Window, @ColorInt color: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The window must draw the system bar backgrounds itself, or the statusBarColor set
            // next has no visible effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = color
        }
    }

    fun setSwipeRefreshLayoutColor(@NonNull swipeRefreshLayout: SwipeRefreshLayout){
        // One colour resource is given, so the refresh spinner uses that single colour.
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent)
    }
}
