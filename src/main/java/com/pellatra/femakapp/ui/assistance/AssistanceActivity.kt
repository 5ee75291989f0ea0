/*
 * Hosts a two-step battery-assistance screen: a connect step where the user picks a BLE device,
 * and an assistance step that runs a remote session between that device and a server. The view
 * model holds the selected step, the connection state and the remote-communication events. The
 * activity observes all three and swaps fragments, menu items and fragment views in response.
 * Fragments report readiness and clicks back through listener interfaces that are wired when they
 * attach. Fragment updates go through helpers that act only when the matching fragment type is the
 * one in the container.
 */
package com.pellatra.femakapp.ui.assistance

import android.app.Activity
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.pellatra.femakapp.R
import com.pellatra.femakapp.ui.assistance.fragment.FragmentAssistance
import com.pellatra.femakapp.ui.assistance.fragment.FragmentConnect
import com.pellatra.femakapp.ui.base.BaseActivity
import com.pellatra.femakapp.ui.base.BleConnectionUi
import com.pellatra.femakapp.ui.devices.DevicesActivity
import com.pellatra.femakapp.utils.EXTRA_DEVICE_MAC
import com.pellatra.femakapp.utils.SCAN_DEVICES_REQUEST_CODE
import com.pellatra.femakapp.widgets.Dialogs
import eu.talvazo.blelibrary.remotecom.RemoteComManager
import android.content.Intent
import org.koin.androidx.viewmodel.ext.android.viewModel

class AssistanceActivity : BaseActivity(),
                           FragmentConnect.FragmentConnectListener,
                           FragmentAssistance.FragmentAssistanceListener {

    val TAG = "ASSISTANCE_VIEW"

    val viewModel: AssistanceViewModel by viewModel()

    /**
     * A getter rather than a cached field, so each access calls findViewById again.
     */
    private val toolbar: Toolbar get() = findViewById(R.id.toolbar)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_assistance)

        // Setup toolbar
        val drawable = ResourcesCompat.getDrawable(resources, R.drawable.ic_back, theme)
        toolbar.navigationIcon = drawable
        // onPrepareOptionsMenu later replaces this listener with one that calls onBackPressed,
        // which also ends in doOnBackPressed.
        toolbar.setNavigationOnClickListener { doOnBackPressed() }
        toolbar.title = resources.getString(R.string.title_battery_assistance)
        setSupportActionBar(toolbar)

        // Observers are registered before init(), so they are already attached when setupBle runs.
        observeCurrentFragment()
        observeConnectionState()
        observeRemotecomEvent()

        // Initialize view
        init()
    }

    private fun init() {
        viewModel.setupBle()
    }

    override fun onBackPressed() {
        doOnBackPressed()
    }

    /**
     * Back navigation depends on the step: the assistance step returns to the connect step, and
     * the connect step tears down BLE and remote communication and closes the activity. Any other
     * value of the current step skips the when and reaches the same teardown below.
     */
    private fun doOnBackPressed() {
        when (viewModel.getCurrentFragment()) {
            SelectedFragment.CONNECT -> {
                viewModel.clearBle()
                viewModel.clearRemoteCom()
                this.finish()
                return
            }
            SelectedFragment.ASSISTANCE -> {
                viewModel.goToFragment(SelectedFragment.CONNECT)
                return
            }
            else -> { /* do nothing */ }
        }

        viewModel.clearBle()
        viewModel.clearRemoteCom()
        this.finish()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // With a null menu, nothing is inflated and the call goes straight to the superclass.
        menu ?: return super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.menu_assistance, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Runs on every invalidateOptionsMenu call, which the observers trigger on each step change
     * and connection state. It rebuilds visibility from scratch: all items are hidden, the devices
     * icon is set from the current connection, and the devices item is shown again only on the
     * connect step.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        menu ?: return super.onPrepareOptionsMenu(menu)
        toolbar.setOnMenuItemClickListener { manageOnOptionMenuItemSelected(it) }
        toolbar.setNavigationOnClickListener { onBackPressed() }

        hideAllMenuItems()
        updateMenuItemDevices(viewModel.isConnected())
        when (viewModel.getCurrentFragment()) {
            SelectedFragment.CONNECT -> {
                toolbar.menu.findItem(R.id.action_devices).isVisible = true
            }
            else -> { /* Do nothing */}
        }
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * The devices item has three outcomes. If connected, it disconnects. If not connected and GPS
     * is on, it opens the device list. Otherwise it shows a dialog offering to turn on location
     * services. It returns true only for that item, so other items are left unhandled.
     */
    private fun manageOnOptionMenuItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_devices -> {
                if (viewModel.isConnected()) {
                    viewModel.disconnectFromDevice()

                } else if (isGpsEnabled) {
                    intentDevices()

                } else {
                    val message = resources.getString(R.string.message_no_gps)
                    Dialogs.showDialogEnableGps(this, message, ::turnOnLocationServices)
                }
                true
            }
            else -> false
        }
    }

    private fun hideAllMenuItems() {
        for (i in 0 until toolbar.menu.size()) {
            toolbar.menu.getItem(i).isVisible = false
        }
    }

    /**
     * The checks run in a fixed order: location permission first, then Bluetooth. Each failing
     * check starts its request and returns false, so the caller stops and the user has to repeat
     * the action once the request is granted.
     */
    private fun checkBle(): Boolean {
        if (!viewModel.isPermissionGranted()) {
            askPositionPermission()
            return false
        }
        if (!viewModel.isBluetoothEnabled()) {
            activateBluetooth()
            return false
        }
        return true
    }

    private fun updateMenuItemDevices(isConnected: Boolean) {
        val menuItem = toolbar.menu.findItem(R.id.action_devices)
        val drawableResourceId = if (isConnected) {
            R.drawable.ic_devices_connected
        } else {
            R.drawable.ic_devices_disconnected
        }
        menuItem.icon = ContextCompat.getDrawable(context, drawableResourceId)
    }

    /**
     * Going back to the connect step clears isAssistanceSelected. A later CONNECTED state then
     * stays on this step instead of moving on to assistance.
     */
    private fun setupViewConnect() {
        viewModel.isAssistanceSelected = false
        hideAllMenuItems()
        hideKeyboard(this)
        attachFragment(FragmentConnect::class.java)
    }

    private fun setupViewAssistance() {
        hideAllMenuItems()
        hideKeyboard(this)
        attachFragment(FragmentAssistance::class.java)
    }

    /**
     * The device list opens only after checkBle passes. Its result comes back in onActivityResult
     * under SCAN_DEVICES_REQUEST_CODE.
     */
    private fun intentDevices() {
        if (!checkBle()) return

        val intent = Intent(this, DevicesActivity::class.java)
        startActivityForResult(intent, SCAN_DEVICES_REQUEST_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // BLE is cleared and set up again on every returning result, whatever the request code or
        // outcome.
        viewModel.clearBle()
        viewModel.setupBle()

        // Only the device list's result connects; a cancelled or unrelated result only resets BLE.
        if (requestCode == SCAN_DEVICES_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // A missing intent or extra gives an empty string, and that string is still passed to
            // connectToDevice.
            val macAddress = data?.getStringExtra(EXTRA_DEVICE_MAC).orEmpty()
            viewModel.connectToDevice(macAddress)
        }
    }

    /**
     * newInstance needs each fragment class to have a public no-argument constructor. replace
     * swaps out whatever fragment the container holds. commit schedules the transaction and does
     * not run it at once, so a lookup right after it may still find the previous fragment.
     */
    private fun attachFragment(fragmentClass: Class<out Fragment>) {
        supportFragmentManager.beginTransaction().apply {
            replace(R.id.containerFragment, fragmentClass.newInstance())
        }.commit()
    }

    /**
     * Attaching the listener here also covers fragments the FragmentManager recreates, so their
     * ready, destroy and click callbacks reach this activity.
     */
    override fun onAttachFragment(fragment: Fragment) {
        super.onAttachFragment(fragment)
        when (fragment) {
            is FragmentConnect -> fragment.setListener(this)
            is FragmentAssistance -> fragment.setListener(this)
        }
    }

    /**
     * Updates are ignored while the activity is finishing or when the value is null. Otherwise the
     * menu is refreshed and the fragment for the selected step is attached.
     */
    private fun observeCurrentFragment() {
        viewModel.observeCurrentFragment().observe(this, Observer { selectedFragment ->
            if (isFinishing || selectedFragment == null) return@Observer

            when (selectedFragment) {
                SelectedFragment.CONNECT -> {
                    invalidateOptionsMenu()
                    setupViewConnect()
                }
                SelectedFragment.ASSISTANCE -> {
                    invalidateOptionsMenu()
                    setupViewAssistance()
                }
            }
        })
    }

    override fun onFragmentConnectReady() {
        // Showing the connect step drops any stored session id, so a later assistance step calls
        // getOrCreateSessionId without a leftover id.
        viewModel.clearSessionId()
        invalidateOptionsMenu()
    }

    override fun onFragmentConnectDestroy() {

    }

    override fun onFragmentConnectButtonConnectDeviceClicked() {
        intentDevices()
    }

    /**
     * Each helper of this kind looks up the fragment in containerFragment and acts only if its
     * type matches. When the other step is shown, the call does nothing.
     */
    private fun showFragmentConnectLoading() {
        val fragment = supportFragmentManager.findFragmentById(R.id.containerFragment)
        if (fragment is FragmentConnect)
            fragment.showLoadingViewAndHideConnectView()
    }

    private fun hideFragmentConnectLoading() {
        val fragment = supportFragmentManager.findFragmentById(R.id.containerFragment)
        if (fragment is FragmentConnect)
            fragment.showConnectViewAndHideLoadingView()
    }

    /**
     * Remote communication and the session id are prepared before the fragment is refreshed, so
     * updateSessionInfo and the button choice see the current session.
     */
    override fun onFragmentAssistanceReady() {
        viewModel.setupRemoteCom()
        viewModel.getOrCreateSessionId()
        invalidateOptionsMenu()
        updateFragmentAssistanceInfo()
        updateFragmentAssistanceButton()
    }

    /**
     * Leaving the assistance step tears down remote communication and clears the session id and
     * the message log. A later assistance step therefore starts from empty state.
     */
    override fun onFragmentAssistanceDestroy() {
        viewModel.clearRemoteCom()
        viewModel.clearSessionId()
        viewModel.clearLog()
    }

    /**
     * Retry first goes through the same permission and Bluetooth checks as opening the device
     * list.
     */
    override fun onFragmentAssistanceButtonRetryBleClick() {
        if (!checkBle()) return

        viewModel.reconnect()
    }

    private fun updateFragmentAssistanceInfo() {
        val fragment = supportFragmentManager.findFragmentById(R.id.containerFragment)
        if (fragment is FragmentAssistance)
            fragment.updateSessionInfo()
    }

    private fun updateFragmentSupportLog(isShowRetryButtons: Boolean) {
        val fragment = supportFragmentManager.findFragmentById(R.id.containerFragment)
        if (fragment is FragmentAssistance)
            fragment.updateLog(isShowRetryButtons)
    }

    private fun setupFragmentAssistanceButtonStartSession() {
        val fragment = supportFragmentManager.findFragmentById(R.id.containerFragment)
        if (fragment is FragmentAssistance)
            fragment.setupButtonStartSession()
    }

    private fun setupFragmentAssistanceButtonStopSession() {
        val fragment = supportFragmentManager.findFragmentById(R.id.containerFragment)
        if (fragment is FragmentAssistance)
            fragment.setupButtonStopSession()
    }

    private fun setupFragmentAssistanceButtonRetrySession() {
        val fragment = supportFragmentManager.findFragmentById(R.id.containerFragment)
        if (fragment is FragmentAssistance)
            fragment.setupButtonRetrySession()
    }

    private fun setupFragmentAssistanceButtonRetryBle() {
        val fragment = supportFragmentManager.findFragmentById(R.id.containerFragment)
        if (fragment is FragmentAssistance)
            fragment.setupButtonRetryBle()
    }

    private fun showFragmentAssistanceLoading() {
        val fragment = supportFragmentManager.findFragmentById(R.id.containerFragment)
        if (fragment is FragmentAssistance)
            fragment.showLoadingView()
    }

    private fun hideFragmentAssistanceLoading() {
        val fragment = supportFragmentManager.findFragmentById(R.id.containerFragment)
        if (fragment is FragmentAssistance)
            fragment.hideLoadingView()
    }

    /**
     * The cases are tried in order. Not connected gives retry BLE. Connected, with no session
     * created or running, gives start. Created but not running gives retry session. Created and
     * running gives stop. Running but not created matches no case, so the buttons are left
     * unchanged.
     */
    private fun updateFragmentAssistanceButton() {
        when {
            !viewModel.isConnected() -> {
                setupFragmentAssistanceButtonRetryBle()
            }

            (!viewModel.isSessionRunning() && !viewModel.isSessionCreated()) -> {
                setupFragmentAssistanceButtonStartSession()
            }

            (!viewModel.isSessionRunning() && viewModel.isSessionCreated()) -> {
                setupFragmentAssistanceButtonRetrySession()

            }

            (viewModel.isSessionRunning() && viewModel.isSessionCreated()) -> {
                setupFragmentAssistanceButtonStopSession()
            }
        }
    }

    /**
     * Each non-null state refreshes the menu first, so the devices icon follows the connection.
     * Loading calls go to both fragments because only the one in the container reacts.
     */
    private fun observeConnectionState() {
        viewModel.observeConnectionState().observe(this, Observer { state ->
            if (isFinishing || state == null) return@Observer

            invalidateOptionsMenu()

            when (state) {
                BleConnectionUi.State.CONNECTING -> {
                    showFragmentConnectLoading()
                    showFragmentAssistanceLoading()
                }
                BleConnectionUi.State.CONNECTED -> {
                    hideFragmentConnectLoading()
                    hideFragmentAssistanceLoading()

                    // A successful connection moves to the assistance step only if the user is on
                    // the connect step and isAssistanceSelected is set. In every other case the
                    // assistance buttons are re-evaluated in place.
                    if (viewModel.getCurrentFragment() == SelectedFragment.CONNECT && viewModel.isAssistanceSelected) {
                        viewModel.goToFragment(SelectedFragment.ASSISTANCE)
                    } else {
                        updateFragmentAssistanceButton()
                    }
                }
                // A failed connection hides the loading views and shows a message, but leaves the
                // assistance buttons as they were.
                BleConnectionUi.State.CONNECTION_FAILED -> {
                    hideFragmentConnectLoading()
                    hideFragmentAssistanceLoading()
                    val message = resources.getString(R.string.message_connection_failed)
                    showSnackbarMessage(message)
                }
                // Disconnection hides only the connect-step loading view. It then redraws the log
                // without retry buttons and re-evaluates the assistance buttons, which now fall to
                // retry BLE because isConnected is false.
                BleConnectionUi.State.DISCONNECTED -> {
                    hideFragmentConnectLoading()
                    updateFragmentSupportLog(false)
                    updateFragmentAssistanceButton()
                    val message = resources.getString(R.string.message_disconnected)
                    showSnackbarMessage(message)
                }
                BleConnectionUi.State.CONNECTION_LOST -> {
                    hideFragmentConnectLoading()
                    updateFragmentSupportLog(false)
                    updateFragmentAssistanceButton()
                    val message = resources.getString(R.string.message_connection_lost)
                    showSnackbarMessage(message)
                }
                BleConnectionUi.State.NONE -> {}
            }
        })
    }

    /**
     * Each session and message event is mapped to a snackbar, a line pushed to the view-model log,
     * or both. Null events and events that arrive while the activity is finishing are dropped.
     */
    private fun observeRemotecomEvent() {
        viewModel.observeRemoteComEvent().observe(this, Observer { eventData ->
            eventData ?: return@Observer
            if (isFinishing) return@Observer

            when (eventData.status) {
                RemoteComManager.CommunicationStatus.SESSION_CREATE -> {
                    // A create event with an error ends the loading state and reports the failure.
                    // Without an error, the session is being created, so loading is shown until
                    // SESSION_CREATED or an error arrives.
                    if (eventData.error != null) {
                        hideFragmentAssistanceLoading()
                        val message = resources.getString(R.string.message_session_create_error)
                        showSnackbarMessage(message)
                    } else {
                        showFragmentAssistanceLoading()
                    }
                }
                RemoteComManager.CommunicationStatus.SESSION_CREATED -> {
                    hideFragmentAssistanceLoading()
                    val message = resources.getString(R.string.message_session_created)
                    showSnackbarMessage(message)
                    updateFragmentAssistanceButton()
                }
                // A stop with an error stays on the assistance step and re-evaluates the buttons,
                // which typically offer retry session. A clean stop reports the closed session and
                // returns to the connect step, whose fragment clears the session id.
                RemoteComManager.CommunicationStatus.SESSION_STOP -> {
                    if (eventData.error != null) {
                        resources.getString(R.string.message_session_disconnected).apply {
                            showSnackbarMessage(this)
                        }
                        updateFragmentAssistanceButton()
                    } else {
                        resources.getString(R.string.message_session_closed).apply {
                            showSnackbarMessage(this)
                        }
                        viewModel.goToFragment(SelectedFragment.CONNECT)
                    }
                }
                // Log updates pass a flag for showing retry buttons. It is true for the send start
                // and for successful receives and device sends. It is false for every error and
                // for a completed server send.
                RemoteComManager.CommunicationStatus.MQTT_SEND_START -> {
                    val message = resources.getString(R.string.message_session_sending_message_to_server)
                    viewModel.pushMessage(message)
                    updateFragmentSupportLog(true)
                }
                RemoteComManager.CommunicationStatus.MQTT_SEND_END -> {
                    if (eventData.error != null) {
                        resources.getString(R.string.message_session_sending_message_to_server_error)
                                .apply {
                                    viewModel.pushMessage(this)
                                }
                        updateFragmentSupportLog(false)
                    } else {
                        resources.getString(R.string.message_session_sent_message_to_server).apply {
                            viewModel.pushMessage(this)
                        }
                        updateFragmentSupportLog(false)
                    }
                }
                RemoteComManager.CommunicationStatus.MQTT_RECEIVED -> {
                    if (eventData.error != null) {
                        resources.getString(R.string.message_session_receive_message_from_server_error)
                                .apply {
                                    viewModel.pushMessage(this)
                                }
                        updateFragmentSupportLog(false)
                    } else {
                        resources.getString(R.string.message_session_receive_message_from_server).apply {
                            viewModel.pushMessage(this)
                        }
                        updateFragmentSupportLog(true)
                    }
                }
                RemoteComManager.CommunicationStatus.BLE_SENDING -> {
                    if (eventData.error != null) {
                        resources.getString(R.string.message_session_send_message_to_device_error)
                                .apply {
                                    viewModel.pushMessage(this)
                                }
                        updateFragmentSupportLog(false)
                    } else {
                        resources.getString(R.string.message_session_send_message_to_device).apply {
                            viewModel.pushMessage(this)
                        }
                        updateFragmentSupportLog(true)
                    }
                }
                RemoteComManager.CommunicationStatus.BLE_RECEIVED -> {
                    if (eventData.error != null) {
                        resources.getString(R.string.message_session_receive_message_from_device_error)
                                .apply {
                                    viewModel.pushMessage(this)
                                }
                        updateFragmentSupportLog(false)
                    } else {
                        resources.getString(R.string.message_session_receive_message_from_device).apply {
                            viewModel.pushMessage(this)
                        }
                        updateFragmentSupportLog(true)
                    }
                }
            }
        })
    }
}
