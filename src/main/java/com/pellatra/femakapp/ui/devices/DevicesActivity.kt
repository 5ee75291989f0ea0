/*
 * Runs a Bluetooth scan through DevicesViewModel and shows the devices found in a swipe-to-refresh
 * list. onCreate sets up the toolbar and subscribes to the device-list and discovery-state
 * LiveData. It then calls init, which installs an empty adapter, shows the view model's
 * holderDevices, prepares BLE and starts discovery only if checkBle passes. The back button, the
 * toolbar arrow and a device tap each stop discovery before finish, and onDestroy releases BLE
 * through clearBle.
 */
package com.pellatra.femakapp.ui.devices

import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.pellatra.femakapp.R
import com.pellatra.femakapp.ui.adapters.DevicesAdapter
import com.pellatra.femakapp.ui.base.BaseActivity
import com.pellatra.femakapp.utils.EXTRA_DEVICE_MAC
import com.pellatra.femakapp.utils.FlurryManager
import com.pellatra.femakapp.widgets.MarginItemDecoration
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Lists nearby Bluetooth devices. Picking one returns its address as EXTRA_DEVICE_MAC with
 * RESULT_OK.
 */
class DevicesActivity : BaseActivity() {

    /**
     * Supplied by Koin; its holderDevices is read at start and again whenever discovery stops.
     */
    val viewModel: DevicesViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_devices)

        findViewById<Toolbar>(R.id.toolbar).navigationIcon = ResourcesCompat.getDrawable(resources, R.drawable.ic_back, theme)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { doOnBackPressed() }
        findViewById<Toolbar>(R.id.toolbar).title = resources.getString(R.string.title_devices_list)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        // The observers are registered before init, so results from the discovery started in init
        // reach the list.
        observeOnDeviceFound()
        observeOnDiscoveryStateChange()

        init()
    }

    private fun init() {
        setupAdapterDevices()
        initRecyclerView(viewModel.holderDevices)

        viewModel.setupBle()
        // When the check fails, no scan starts here; the swipe-refresh handler runs the same check
        // again.
        if (checkBle()) {
            viewModel.startDiscovering()
        }
        FlurryManager.LogPage.page(FlurryManager.Page.DISPOSITIVI)
    }


    private fun doOnBackPressed() {
        viewModel.stopDiscovering()
        finish()
    }

    /**
     * Does not call super, so the activity closes only through doOnBackPressed, which stops
     * discovery first.
     */
    override fun onBackPressed() {
        doOnBackPressed()
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        if (menu == null) return super.onPrepareOptionsMenu(menu)

        // Applies the same navigation handler again each time the menu is prepared; this is
        // skipped when the menu is null.
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { doOnBackPressed() }
        return super.onPrepareOptionsMenu(menu)
    }

    private fun setupAdapterDevices() {
        // Discovery is stopped before the result is set, as on the other ways out of this screen.
        val adapter = DevicesAdapter(this, { device: BluetoothDevice ->
            viewModel.stopDiscovering()
            val intent = Intent()
            intent.putExtra(EXTRA_DEVICE_MAC, device.address)
            setResult(Activity.RESULT_OK, intent)
            finish()
        })
        adapter.setList(ArrayList())

        val mLayoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = mLayoutManager

        findViewById<RecyclerView>(R.id.recyclerView)
            .addItemDecoration(
                MarginItemDecoration(
                    resources.getDimension(R.dimen.dimen_normal_100).toInt(),
                    resources.getDimension(R.dimen.dimen_normal_100).toInt(),
                    MarginItemDecoration.Orientation.VERTICAL
                )
            )
        findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

        // The spinner is cleared at once when no scan will start, either because BLE is not ready
        // or because a scan is already running. Otherwise it stays on until the device-found
        // observer delivers a list.
        findViewById<SwipeRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            if (!checkBle()) {
                findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing = false
                return@setOnRefreshListener
            }

            if (viewModel.isDiscovering()) {
                findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing = false
                return@setOnRefreshListener
            }

            viewModel.startDiscovering()
        }

    }

    private fun initRecyclerView(list: List<BluetoothDevice>) {
        // Observer callbacks can still arrive while the activity is finishing; nothing is redrawn
        // then.
        if (isFinishing) {
            return
        }
        // An empty list swaps the list for the no-devices message. For example, a scan that ends
        // with holderDevices empty shows that message.
        if (list.isNotEmpty()) {
            showMainView()
        } else {
            showInfoView(resources.getString(R.string.message_no_deviceg))
        }

        val adapter = findViewById<RecyclerView>(R.id.recyclerView).adapter as DevicesAdapter
        adapter.setList(list)
        // Posted so the refresh runs on a later turn of the main thread's queue, after the current
        // callback returns.
        findViewById<RecyclerView>(R.id.recyclerView).post {
            adapter.notifyDataSetChanged()
        }
    }

    private fun checkBle(): Boolean {
        // Permission is checked before Bluetooth state, so each call asks for at most one thing. A
        // device lacking both gets the permission request first, and Bluetooth is requested only
        // on a later call.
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

    private fun observeOnDeviceFound() {
        viewModel.observeOnDeviceFound().observe(this, Observer {
            // Null values are ignored. The spinner stops on the first list delivered; scan
            // progress is tracked separately by the discovery-state observer.
            if (it == null) return@Observer
            if (isFinishing) return@Observer
            findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing = false

            initRecyclerView(it)
        })
    }

    private fun observeOnDiscoveryStateChange() {
        viewModel.observeOnDiscoveryStateChange().observe(this, Observer {
            if (it == null) return@Observer
            if (isFinishing) return@Observer

            // True means a scan is running, so the scanning message covers the list. False redraws
            // from holderDevices, which shows either the devices or the no-devices message.
            if (it) {
                showInfoView(resources.getString(R.string.message_scanning_devices))
            } else {
                initRecyclerView(viewModel.holderDevices)
            }
        })
    }

    private fun showMainView() {
        uiUtils.showMainViewAndHideInfoView(findViewById<View>(R.id.recyclerRoot), findViewById<RecyclerView>(R.id.recyclerView))
    }

    private fun showInfoView(message:String) {
        uiUtils.hideMainViewAndShowInfoView(findViewById<View>(R.id.recyclerRoot), findViewById<RecyclerView>(R.id.recyclerView), message)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the view model's BLE resources after super.onDestroy has run.
        viewModel.clearBle()
    }
}
