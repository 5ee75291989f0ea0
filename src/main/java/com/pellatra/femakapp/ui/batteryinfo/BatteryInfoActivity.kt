/*
 * Hosts the battery screens, showing one of four fragments at a time and keeping the toolbar, the
 * loading indicator and the snackbars in step with a BatteryInfoViewModel. Control runs one way:
 * user actions call the view model, and LiveData observers registered in onCreate react by
 * swapping the fragment, refreshing the menu or pushing new data to the fragment on screen. A
 * fragment swap is asynchronous, so each fragment calls its Ready callback once it exists, and the
 * activity then sets the title and fills the fragment. Back navigation and menu visibility are
 * both decided by the view model's current fragment, not by a fragment back stack.
 */
package com.pellatra.femakapp.ui.batteryinfo

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.pellatra.femakapp.R
import com.pellatra.femakapp.data.viewmodel.Result
import com.pellatra.femakapp.data.viewmodel.Status
import com.pellatra.femakapp.ui.base.BaseActivity
import com.pellatra.femakapp.ui.base.BleConnectionUi.State
import com.pellatra.femakapp.ui.batteryinfo.fragment.FragmentGeneralInfo
import com.pellatra.femakapp.ui.batteryinfo.fragment.FragmentInfo
import com.pellatra.femakapp.ui.batteryinfo.fragment.FragmentStatus
import com.pellatra.femakapp.ui.batteryinfo.fragment.FragmentVoltages
import com.pellatra.femakapp.ui.devices.DevicesActivity
import com.pellatra.femakapp.utils.EXTRA_DEVICE_MAC
import com.pellatra.femakapp.utils.SCAN_DEVICES_REQUEST_CODE
import com.pellatra.femakapp.widgets.Dialogs
import eu.talvazo.blelibrary.bms.BmsException
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Serves as the listener for all four fragments; onAttachFragment hands `this` to each one, and
 * each Ready callback is where that fragment first gets its data.
 */
class BatteryInfoActivity : BaseActivity(),
    FragmentGeneralInfo.GeneralInfoListener,
    FragmentInfo.FragmentInfoListener,
    FragmentStatus.FragmentStatusListener,
    FragmentVoltages.FragmentVoltagesListener {

    /**
     * Resolved lazily through Koin's viewModel delegate, so every observer and call below shares
     * one instance that lives across configuration changes.
     */
    private val viewModel: BatteryInfoViewModel by viewModel()

    /**
     * A getter rather than a stored field, so each access looks the view up again with
     * findViewById; it only works after setContentView has run.
     */
    private val toolbar: Toolbar get() = findViewById(R.id.toolbar)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_battery_info)

        // This navigation listener lasts only until the first onPrepareOptionsMenu, which installs
        // one calling onBackPressed; both paths end in doOnBackPressed.
        toolbar.navigationIcon = ResourcesCompat.getDrawable(resources, R.drawable.ic_back, theme)
        toolbar.setNavigationOnClickListener {
            doOnBackPressed()
        }

        setSupportActionBar(toolbar)

        // All four observers are registered before init() starts BMS setup and sends the first
        // request.
        observeCurrentFragment()
        observeConnectionState()
        observeBmsDownloadData()
        observeBmsChangeTransport()

        init()
    }

    /**
     * The status request goes out here only when a connection already exists; otherwise it is sent
     * from the CONNECTED branch of observeConnectionState.
     */
    private fun init() {
        viewModel.setupBms()
        if (viewModel.isConnected()) {
            viewModel.sendRequestStato()
        }
    }

    /**
     * attachFragment never adds to the back stack, so back is routed by hand: a sub-page
     * (VOLTAGES, STATUS, INFO) asks the view model for GENERAL, and the fragment observer swaps
     * the view; GENERAL or no fragment clears the BMS and closes the activity.
     */
    private fun doOnBackPressed() {
        when (viewModel.getCurrentFragment()) {
            null -> {
                viewModel.clearBms()
                finish()
            }
            SelectedFragment.GENERAL -> {
                viewModel.clearBms()
                finish()
            }
            SelectedFragment.VOLTAGES -> {
                viewModel.goToFragment(SelectedFragment.GENERAL)
            }
            SelectedFragment.STATUS -> {
                viewModel.goToFragment(SelectedFragment.GENERAL)
            }
            SelectedFragment.INFO -> {
                viewModel.goToFragment(SelectedFragment.GENERAL)
            }
        }
    }

    override fun onBackPressed() {
        doOnBackPressed()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // When there is no menu, nothing is inflated and the superclass decides.
        if (menu == null) return super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.menu_battery_info, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Called again after every invalidateOptionsMenu, so the toolbar listeners are reinstalled
     * each time and visibility is rebuilt from scratch: hide everything, then show only what the
     * current fragment allows.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        if (menu == null) return super.onPrepareOptionsMenu(menu)

        toolbar.setOnMenuItemClickListener {
            return@setOnMenuItemClickListener manageOnOptionMenuItemSelected(it)
        }

        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }

        hideAllMenuItems()

        // Updates the devices icon even while that item stays hidden, so it is already correct
        // when GENERAL shows it again.
        updateMenuItemDevices(viewModel.isConnected())

        when (viewModel.getCurrentFragment()) {
            // With no current fragment every item stays hidden.
            null -> return super.onPrepareOptionsMenu(menu)
            SelectedFragment.GENERAL -> {
                toolbar.menu.findItem(R.id.action_devices).isVisible = true
                toolbar.menu.findItem(R.id.action_info).isVisible = true
            }
            // The sub-pages show no menu items at all; they rely on the navigation icon for going
            // back.
            SelectedFragment.VOLTAGES -> {}
            SelectedFragment.STATUS -> {}
            SelectedFragment.INFO -> {}
        }

        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Returns false only for ids other than devices and info, letting the toolbar treat those as
     * unhandled.
     */
    private fun manageOnOptionMenuItemSelected(item: MenuItem): Boolean {
        var handled = true
        when (item.itemId) {
            R.id.action_devices -> {
                // The devices item works as a toggle: when connected it disconnects; otherwise it
                // opens the device list, but only when GPS is on, and otherwise offers to turn on
                // location services.
                if (viewModel.isConnected()) {
                    viewModel.disconnectFromDevice()
                } else {
                    if (isGpsEnabled) {
                        intentDevices()
                    } else {
                        val message = resources.getString(R.string.message_no_gps)
                        Dialogs.showDialogEnableGps(this, message) {
                            turnOnLocationServices()
                        }
                    }
                }
            }
            R.id.action_info -> {
                viewModel.goToFragment(SelectedFragment.INFO)
            }
            else -> handled = false
        }
        return handled
    }

    private fun hideAllMenuItems() {
        // Works on the toolbar's own menu rather than a menu parameter, so it can also be called
        // from the fragment setup methods outside the menu callbacks.
        for (index in 0 until toolbar.menu.size()) {
            toolbar.menu.getItem(index).isVisible = false
        }
    }

    private fun updateMenuItemDevices(isConnected: Boolean) {
        // The icon shows the connection state: ic_devices_connected when connected,
        // ic_devices_disconnected otherwise.
        toolbar.menu.findItem(R.id.action_devices).setIcon(
            ContextCompat.getDrawable(context,
                when (isConnected) {
                    true -> R.drawable.ic_devices_connected
                    false -> R.drawable.ic_devices_disconnected
                }
            )
        )
    }

    /**
     * Permission is checked before Bluetooth; the first failing check starts its request and
     * returns false, so the user has to tap the devices item again afterwards.
     */
    private fun checkBle(): Boolean {
        when {
            !viewModel.isPermissionGranted() -> {
                askPositionPermission()
                return false
            }
            !viewModel.isBluetoothEnabled() -> {
                activateBluetooth()
                return false
            }
            else -> return true
        }
    }

    // -------------------------------------------------------------------------------------------------------------------------
    // BEGIN: FRAGMENT INITIALIZATION
    // -------------------------------------------------------------------------------------------------------------------------

    private fun setupViewBatteryGeneralInfo() {
        // Items are hidden at once so the old page's actions don't remain during the swap;
        // onPrepareOptionsMenu shows the right ones again after the invalidate the observer
        // requested.
        hideAllMenuItems()
        hideKeyboard(this)
        attachFragment(FragmentGeneralInfo::class.java)
    }

    private fun setupViewVoltageList() {
        hideAllMenuItems()
        hideKeyboard(this)
        attachFragment(FragmentVoltages::class.java)
    }

    private fun setupViewInfo() {
        hideAllMenuItems()
        hideKeyboard(this)
        attachFragment(FragmentInfo::class.java)
    }

    private fun setupViewStatus() {
        hideAllMenuItems()
        hideKeyboard(this)
        attachFragment(FragmentStatus::class.java)
    }

    /**
     * Creates the fragment through Class.newInstance, so each fragment class needs a public
     * no-argument constructor. commit() is asynchronous, so findFragmentById can still return the
     * old fragment right after this call.
     */
    private fun attachFragment(fragmentClass: Class<out Fragment>) {
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.containerFragment, fragmentClass.newInstance())
        fragmentTransaction.commit()
    }

    /**
     * Also runs for fragments the system restores after recreation, so restored fragments get
     * their listener as well; fragments of any other type get none.
     */
    override fun onAttachFragment(fragment: Fragment) {
        super.onAttachFragment(fragment)
        when (fragment) {
            is FragmentGeneralInfo -> fragment.setListener(this)
            is FragmentStatus -> fragment.setListener(this)
            is FragmentVoltages -> fragment.setListener(this)
            is FragmentInfo -> fragment.setListener(this)
        }
    }

    // -------------------------------------------------------------------------------------------------------------------------
    // END: FRAGMENT INITIALIZATION
    // -------------------------------------------------------------------------------------------------------------------------

    // -------------------------------------------------------------------------------------------------------------------------
    // BEGIN: OBSERVE VIEWMODEL
    // -------------------------------------------------------------------------------------------------------------------------

    private fun observeCurrentFragment() {
        // Updates are ignored while the activity is finishing and for null values; any other value
        // invalidates the menu and replaces the fragment in the container.
        viewModel.observeCurrentFragment().observe(this, Observer {
            when {
                isFinishing -> return@Observer
                null == it -> return@Observer
                else -> {}
            }

            when (it) {
                SelectedFragment.GENERAL -> {
                    invalidateOptionsMenu()
                    setupViewBatteryGeneralInfo()
                }
                SelectedFragment.VOLTAGES -> {
                    invalidateOptionsMenu()
                    setupViewVoltageList()
                }
                SelectedFragment.STATUS -> {
                    invalidateOptionsMenu()
                    setupViewStatus()
                }
                SelectedFragment.INFO -> {
                    invalidateOptionsMenu()
                    setupViewInfo()
                }
            }
        })
    }

    /**
     * Calls every updater; each one does nothing unless the container holds its own fragment type,
     * so at most the fragment on screen refreshes.
     */
    private fun updateAttachedFragment() {
        updateFragmentGeneralInfo()
        updateFragmentGeneralInfoConnectionStatus()
        updateFragmentVoltagesList()
        updateFragmentStatusList()
        updateFragmentInfoList()
    }


    /**
     * Runs once the general fragment is attached, which is the first point where the update
     * helpers can find it in the container.
     */
    override fun onFragmentGeneralInfoReady() {
        invalidateOptionsMenu()
        toolbar.title = resources.getString(R.string.title_battery_general_info)
        updateFragmentGeneralInfo()
        updateFragmentGeneralInfoConnectionStatus()
    }

    override fun onFragmentGeneralInfoDestroy() {}

    override fun onFragmentGeneralButtonTransportClicked(isActive: Boolean) {
        // The dialog text depends on the current transport state; isActive true selects the
        // dialog_transport_message_disabilita string.
        val message = when (isActive) {
            true -> resources.getString(R.string.dialog_transport_message_disabilita)
            false -> resources.getString(R.string.dialog_transport_message_abilita)
        }

        Dialogs.showDialogChangeTransport(this, message) {
            // The loading shown here is hidden by observeBmsChangeTransport when the change ends
            // in SUCCESS or ERROR.
            showLoading()
            viewModel.changeTransport()
        }
    }

    private fun updateFragmentGeneralInfo() {
        val currentFragment = supportFragmentManager.findFragmentById(R.id.containerFragment)
        // The same guard appears in each update helper: it skips when the general fragment is not
        // the one on screen or has not been committed yet.
        if (currentFragment !is FragmentGeneralInfo) return
        currentFragment.updateViewMisure()
    }

    /**
     * Called only after a successful transport change, so the button follows the new state.
     */
    private fun updateFragmentGeneralInfoTransportButton() {
        val currentFragment = supportFragmentManager.findFragmentById(R.id.containerFragment)
        if (currentFragment !is FragmentGeneralInfo) return
        currentFragment.updateViewTransport()
    }


    private fun updateFragmentGeneralInfoConnectionStatus() {
        val currentFragment = supportFragmentManager.findFragmentById(R.id.containerFragment)
        if (currentFragment !is FragmentGeneralInfo) return
        currentFragment.updateViewConnectionStatus()
    }

    override fun onFragmentVoltagesReady() {
        invalidateOptionsMenu()
        toolbar.title = resources.getString(R.string.title_battery_cell_voltage)
        updateFragmentVoltagesList()
    }

    override fun onFragmentVoltagesDestroy() {}

    private fun updateFragmentVoltagesList() {
        val currentFragment = supportFragmentManager.findFragmentById(R.id.containerFragment)
        if (currentFragment !is FragmentVoltages) return
        currentFragment.updateViewVoltages()
    }

    override fun onFragmentInfoReady() {
        invalidateOptionsMenu()
        toolbar.title = resources.getString(R.string.title_battery_info)
        updateFragmentInfoList()
    }

    override fun onFragmentInfoDestroy() {}

    private fun updateFragmentInfoList() {
        val currentFragment = supportFragmentManager.findFragmentById(R.id.containerFragment)
        if (currentFragment !is FragmentInfo) return
        currentFragment.updateViewInfo()
    }

    override fun onFragmentStatusReady() {
        invalidateOptionsMenu()
        toolbar.title = resources.getString(R.string.title_battery_status)
        updateFragmentStatusList()
    }

    override fun onFragmentStatusDestroy() {}

    private fun updateFragmentStatusList() {
        val currentFragment = supportFragmentManager.findFragmentById(R.id.containerFragment)
        if (currentFragment !is FragmentStatus) return
        currentFragment.updateViewAlarms()
    }

    // -------------------------------------------------------------------------------------------------------------------------
    // END: OBSERVE VIEWMODEL
    // -------------------------------------------------------------------------------------------------------------------------

    // -------------------------------------------------------------------------------------------------------------------------
    // BEGIN: CONNECTION DEVICE
    // -------------------------------------------------------------------------------------------------------------------------

    private fun intentDevices() {
        // Stops here when permission or Bluetooth is still missing; checkBle has already started
        // the matching request.
        if (!checkBle()) return
        val intent = Intent(this, DevicesActivity::class.java)
        // onActivityResult only connects for results carrying this code.
        startActivityForResult(intent, SCAN_DEVICES_REQUEST_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The BMS is cleared and set up again for every result, including cancelled ones and other
        // request codes, before any connection attempt.
        viewModel.clearBms()
        viewModel.setupBms()
        when (requestCode) {
            SCAN_DEVICES_REQUEST_CODE -> {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        // Connects only for an OK scan result; when the MAC extra is missing, an
                        // empty string is passed to connectToDevice.
                        viewModel.connectToDevice(data?.getStringExtra(EXTRA_DEVICE_MAC) ?: "")
                    }
                }
            }
        }
    }

    private fun observeConnectionState() {
        viewModel.observeConnectionState().observe(this, Observer {
            when {
                isFinishing -> return@Observer
                null == it -> return@Observer
                else -> {}
            }

            // Invalidated for every state so the devices icon follows connection changes.
            invalidateOptionsMenu()

            when(it) {
                State.NONE -> {
                    hideLoading()
                }
                State.CONNECTING -> {
                    showLoading()
                }
                State.CONNECTION_FAILED -> {
                    hideLoading()
                    val message = resources.getString(R.string.message_connection_failed)
                    showSnackbarMessage(message)
                }
                // After a connection the fragment on screen is refreshed first, and then a new
                // status request starts the data download handled by observeBmsDownloadData.
                State.CONNECTED -> {
                    updateAttachedFragment()
                    hideLoading()
                    viewModel.sendRequestStato()
                }
                // DISCONNECTED and CONNECTION_LOST refresh the fragment in the same way, so its
                // views show the lost link, and differ only in the snackbar message.
                State.DISCONNECTED -> {
                    updateAttachedFragment()
                    hideLoading()
                    val message = resources.getString(R.string.message_disconnected)
                    showSnackbarMessage(message)
                }
                State.CONNECTION_LOST -> {
                    updateAttachedFragment()
                    hideLoading()
                    val message = resources.getString(R.string.message_connection_lost)
                    showSnackbarMessage(message)
                }
            }
        })
    }

    private fun observeBmsDownloadData() {
        viewModel.observeBmsDownloadData().observe(this, Observer {
            when {
                isFinishing -> return@Observer
                null == it -> return@Observer
                else -> {}
            }

            // LOADING does nothing here; SUCCESS pushes the downloaded data into whichever
            // fragment is showing, and ERROR is reported through showBmsError.
            when (it.status) {
                Status.SUCCESS -> {
                    updateAttachedFragment()
                    hideLoading()
                }
                Status.LOADING -> {

                }
                Status.ERROR -> {
                    hideLoading()
                    showBmsError(it.throwable)
                }
            }
        })
    }

    private fun observeBmsChangeTransport() {
        viewModel.observeBmsChangeTransport().observe(this, Observer {
            when {
                isFinishing -> return@Observer
                null == it -> return@Observer
                else -> {}
            }

            // On SUCCESS the transport button is updated first; data equal to true shows the
            // locked message, and any other value, false or null, shows the unlocked one.
            when (it.status) {
                Status.SUCCESS -> {
                    updateFragmentGeneralInfoTransportButton()
                    when (it.data) {
                        true -> {
                            val message = resources.getString(R.string.message_transport_locked)
                            showSnackbarMessage(message)
                        }
                        else -> {
                            val message = resources.getString(R.string.message_transport_unlocked)
                            showSnackbarMessage(message)
                        }
                    }
                    hideLoading()
                }
                Status.LOADING -> {

                }
                Status.ERROR -> {
                    hideLoading()
                    showBmsError(it.throwable)
                }
            }
        })
    }

    /**
     * Used by the ERROR branches of both BMS observers, which have already hidden the loading
     * indicator, so only the snackbar remains to show.
     */
    private fun showBmsError(throwable: Throwable?) {
        val message = when(throwable) {
            is BmsException -> {
                when (throwable.code) {
                    // Only NO_RESPONSE and CANT_CHANGE_TRANSPORT get their own messages; every other
                    // code and every other throwable, including null, falls back to the generic
                    // error.
                    BmsException.NO_RESPONSE -> {resources.getString(R.string.message_no_response)}
                    BmsException.CANT_CHANGE_TRANSPORT -> {resources.getString(R.string.message_not_programmed)}
                    else -> {
                        resources.getString(R.string.message_error_generic)
                    }
                }
            }
            else -> {
                resources.getString(R.string.message_error_generic)
            }
        }
        showSnackbarMessage(message)
    }

    // -------------------------------------------------------------------------------------------------------------------------
    // END: CONNECTION DEVICE
    // -------------------------------------------------------------------------------------------------------------------------
}
