/*
 * Drives the single connect button of the assistance flow from the shared AssistanceViewModel:
 * with a device connected it opens the ASSISTANCE screen, otherwise it asks the host to start a
 * connection. The host activity must implement FragmentConnectListener. It is told when the
 * fragment is ready and when it is destroyed. In between, it can call the show methods to swap the
 * connect and loading containers, and each of those refreshes the button.
 */
package com.pellatra.femakapp.ui.assistance.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.pellatra.femakapp.R
import com.pellatra.femakapp.ui.assistance.AssistanceViewModel
import com.pellatra.femakapp.ui.assistance.SelectedFragment
import com.pellatra.femakapp.ui.base.BaseFragment
import com.pellatra.femakapp.utils.FlurryManager

import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class FragmentConnect : BaseFragment() {
    /**
     * Callbacks to the host: the button press when no device is connected, readiness once the
     * button is first set up, and destruction.
     */
    interface FragmentConnectListener {
        fun onFragmentConnectButtonConnectDeviceClicked()
        fun onFragmentConnectReady()
        fun onFragmentConnectDestroy()
    }

    private lateinit var root: View
    private var listener: FragmentConnectListener? = null
    /**
     * Koin scopes this to the host activity, so isConnected and navigation use the same instance
     * the activity sees.
     */
    private val activityViewModel: AssistanceViewModel by sharedViewModel()

    fun setListener(listener: FragmentConnectListener) {
        this.listener = listener
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity becomes the listener here, replacing any listener set earlier through
        // setListener; a host that does not implement the interface fails immediately.
        if (context is FragmentConnectListener) {
            listener = context
        } else {
            throw IllegalStateException("Should implement FragmentConnectListener")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        root = inflater.inflate(R.layout.fragment_connect, container, false)
        return root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        updateButtonConnect()
        FlurryManager.LogPage.page(FlurryManager.Page.CONNETTI_ASSISTENZA)
        // Sent last, so the host can rely on the view and button already being set up when it
        // reacts.
        listener?.onFragmentConnectReady()
    }

    /**
     * Reads isConnected on every call and replaces the click listener, so it must run again
     * whenever the connection state changes. Both branches set isAssistanceSelected before acting.
     * requireView throws if this runs when the fragment has no view.
     */
    fun updateButtonConnect() {
        if (activityViewModel.isConnected()) {
            requireView().findViewById<TextView>(R.id.button_connect_text).text = resources.getString(R.string.label_button_goto_assistance)

            requireView().findViewById<ConstraintLayout>(R.id.button_connect).setOnClickListener {
                activityViewModel.isAssistanceSelected = true
                activityViewModel.goToFragment(SelectedFragment.ASSISTANCE)
            }
        } else {
            requireView().findViewById<TextView>(R.id.button_connect_text).text = resources.getString(R.string.label_button_remotecom_connect)

            requireView().findViewById<ConstraintLayout>(R.id.button_connect).setOnClickListener {
                activityViewModel.isAssistanceSelected = true
                listener?.onFragmentConnectButtonConnectDeviceClicked()
            }
        }
    }

    @SuppressLint("ResourceType")
    fun showLoadingViewAndHideConnectView() {
        // INVISIBLE keeps the container's space in the layout, so switching between the two
        // containers does not shift the screen.
        requireView().findViewById<ConstraintLayout>(R.id.container_connect).visibility = View.INVISIBLE
        requireView().findViewById<ConstraintLayout>(R.id.container_loading).visibility = View.VISIBLE

        updateButtonConnect()
    }

    @SuppressLint("ResourceType")
    fun showConnectViewAndHideLoadingView() {
        requireView().findViewById<ConstraintLayout>(R.id.container_connect).visibility = View.VISIBLE
        requireView().findViewById<ConstraintLayout>(R.id.container_loading).visibility = View.INVISIBLE

        updateButtonConnect()
    }

    override fun onDestroy() {
        listener?.onFragmentConnectDestroy()
        super.onDestroy()
    }
}
