/*
 * Shows a running assistance session: the session token, the connected device's address, the last
 * two log messages and one support button whose label and action the host swaps. The host activity
 * must implement FragmentAssistanceListener. onAttach enforces this, onActivityCreated reports
 * readiness and onDestroy reports teardown. All data is read from the AssistanceViewModel shared
 * with the activity. The host drives the screen by calling the public methods; the update and
 * button-setup methods return early when the fragment is not added, but the loading-view methods
 * do not.
 */
package com.pellatra.femakapp.ui.assistance.fragment

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.pellatra.femakapp.R
import com.pellatra.femakapp.ui.assistance.AssistanceViewModel
import com.pellatra.femakapp.ui.base.BaseFragment
import com.pellatra.femakapp.utils.FlurryManager

import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class FragmentAssistance : BaseFragment() {

    /**
     * Callbacks to the host: readiness once the view is wired, the retry-BLE button click, and
     * destruction.
     */
    interface FragmentAssistanceListener {
        fun onFragmentAssistanceReady()
        fun onFragmentAssistanceButtonRetryBleClick()
        fun onFragmentAssistanceDestroy()
    }

    private val activityViewModel: AssistanceViewModel by sharedViewModel()
    private lateinit var root: View
    /**
     * Set to the host in onAttach; setListener can replace it later.
     */
    private var listener: FragmentAssistanceListener? = null

    fun setListener(listener: FragmentAssistanceListener) {
        this.listener = listener
    }

    /**
     * Fails fast with IllegalStateException when the host context does not implement the listener.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is FragmentAssistanceListener) {
            listener = context
        } else {
            throw IllegalStateException("Should implement FragmentAssistanceListener")
        }
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        root = inflater.inflate(R.layout.fragment_assistance, container, false)
        return root
    }

    /**
     * Runs after onCreateView, so requireView returns the inflated root here.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        requireView().findViewById<Button>(R.id.button_copy_token)
                .setOnClickListener {
                    // Reads the token at click time, so a token created after setup is still the
                    // one copied.
                    val sessionToken = activityViewModel.sessionToken
                    val clipboard =
                            requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val clip = ClipData.newPlainText("text", sessionToken)
                    clipboard.setPrimaryClip(clip)

                    showSnackbar(resources.getString(R.string.message_token_copy))
                }

        FlurryManager.LogPage.page(FlurryManager.Page.ASSISTENZA_IN_CORSO)


        // Signals the host last, after the copy button is wired, so the host can start calling the
        // update and setup methods.
        listener?.onFragmentAssistanceReady()
    }

    fun updateSessionInfo() {
        // Returns early when not attached, because the host may call this after the fragment has
        // been removed.
        if (!isAdded) return
        requireView().findViewById<TextView>(R.id.text_session_id).text = activityViewModel.sessionToken
        // The address is null when no device is connected, so the text is then left empty.
        requireView().findViewById<TextView>(R.id.text_connected_device).text = activityViewModel.getConnectedDevice()?.address
    }

    fun updateLog(isLoading: Boolean) {
        if (!isAdded) return

        // Loading shows the spinner; otherwise both progress indicators are hidden.
        if (isLoading) showCommunicationProgress()
        else hideCommunicationProgress()

        requireView().findViewById<TextView>(R.id.text_previous_event).text = activityViewModel.oldEvent
        requireView().findViewById<TextView>(R.id.text_current_event).text = activityViewModel.newEvent
    }

    /**
     * All four setup methods reuse one button: each relabels its text and replaces its click
     * listener, so only the most recent setup call takes effect.
     */
    fun setupButtonStartSession() {
        if (!isAdded) return
        requireView().findViewById<TextView>(R.id.button_support_text).text = resources.getString(R.string.label_button_start_session)
        requireView().findViewById<ConstraintLayout>(R.id.button_support).setOnClickListener {
            // Ignores clicks while no token exists, so a session is never started with an empty
            // id.
            if (activityViewModel.sessionToken != "") {
                activityViewModel.startNewSession(activityViewModel.sessionToken)
            }
        }
    }

    fun setupButtonStopSession() {
        if (!isAdded) return
        requireView().findViewById<TextView>(R.id.button_support_text).text = resources.getString(R.string.label_button_stop_session)
        requireView().findViewById<ConstraintLayout>(R.id.button_support).setOnClickListener {
            activityViewModel.stopSession(true)
        }
    }

    fun setupButtonRetrySession() {
        if (!isAdded) return
        requireView().findViewById<TextView>(R.id.button_support_text).text = resources.getString(R.string.label_button_reconnect_session)
        // Retrying restarts with the same stored token rather than creating a new one.
        requireView().findViewById<ConstraintLayout>(R.id.button_support).setOnClickListener {
            if (activityViewModel.sessionToken != "") {
                activityViewModel.startNewSession(activityViewModel.sessionToken)
            }
        }
    }

    fun setupButtonRetryBle() {
        if (!isAdded) return
        requireView().findViewById<TextView>(R.id.button_support_text).text = resources.getString(R.string.label_button_reconnect_device)
        requireView().findViewById<ConstraintLayout>(R.id.button_support).setOnClickListener {
            // Hands the reconnect to the host instead of calling the view model.
            listener?.onFragmentAssistanceButtonRetryBleClick()
        }
    }

    /**
     * There is no isAdded check here, so calling this without a view makes requireView throw.
     */
    fun showLoadingView() {
        requireView().findViewById<LinearLayout>(R.id.loading_view).visibility = View.VISIBLE
    }

    fun hideLoadingView() {
        requireView().findViewById<LinearLayout>(R.id.loading_view).visibility = View.GONE
    }

    /**
     * Hide clears both indicators, progress shows only the spinner and wait shows only the stop
     * image, so the two are never visible together.
     */
    private fun hideCommunicationProgress() {
        requireView().findViewById<ProgressBar>(R.id.progress_start).visibility = View.INVISIBLE
        requireView().findViewById<ImageView>(R.id.progress_stop).visibility = View.INVISIBLE
    }

    private fun showCommunicationProgress() {
        requireView().findViewById<ProgressBar>(R.id.progress_start).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.progress_stop).visibility = View.INVISIBLE
    }

    private fun showCommunicationWait() {
        requireView().findViewById<ProgressBar>(R.id.progress_start).visibility = View.INVISIBLE
        requireView().findViewById<ImageView>(R.id.progress_stop).visibility = View.VISIBLE
    }

    override fun onDestroy() {
        // Notifies the host before the superclass teardown.
        listener?.onFragmentAssistanceDestroy()
        super.onDestroy()
    }
}
