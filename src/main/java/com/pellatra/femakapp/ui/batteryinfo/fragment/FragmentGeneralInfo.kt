/*
 * Shows one battery's live measurements: the charge as a number and an icon in eighths, an alarm
 * icon, on/off indicators for transport, charger, load and balancing, and four gauges. Data comes
 * from a BatteryInfoViewModel shared with the host activity. The host must implement
 * GeneralInfoListener. It learns when the screen is ready or destroyed, receives transport clicks,
 * and calls the public update methods to refresh the views. Every helper looks up its views
 * through requireView(), so updates only work while the fragment's view exists.
 */
package com.pellatra.femakapp.ui.batteryinfo.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import com.pellatra.femakapp.R
import com.pellatra.femakapp.ui.base.BaseFragment
import com.pellatra.femakapp.ui.batteryinfo.BatteryInfoViewModel
import com.pellatra.femakapp.ui.batteryinfo.SelectedFragment
import com.pellatra.femakapp.utils.Commons
import com.pellatra.femakapp.utils.FlurryManager
import com.pellatra.femakapp.widgets.Gauge

import eu.talvazo.blelibrary.bms.Misure

import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class FragmentGeneralInfo : BaseFragment() {

    /**
     * Set in onAttach from the host context; setListener can replace it later.
     */
    private var listener: GeneralInfoListener? = null
    private val activityViewModel: BatteryInfoViewModel by sharedViewModel()
    private lateinit var root: View

    interface GeneralInfoListener {
        fun onFragmentGeneralInfoReady()
        fun onFragmentGeneralInfoDestroy()
        fun onFragmentGeneralButtonTransportClicked(isActive: Boolean)
    }

    fun setListener(listener: GeneralInfoListener) {
        this.listener = listener
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The safe cast turns a host that lacks the interface into an IllegalStateException, so
        // attaching fails at once instead of at the first callback.
        this.listener = context as? GeneralInfoListener
            ?: throw IllegalStateException("Should implement GeneralInfoListener")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        root = inflater.inflate(R.layout.fragment_general_info, container, false)
        return root
    }

    /**
     * Wiring happens here because requireView() needs the view from onCreateView to exist already.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        requireView().findViewById<ConstraintLayout>(R.id.button_status).setOnClickListener {
            activityViewModel.goToFragment(SelectedFragment.STATUS)
        }

        requireView().findViewById<Gauge>(R.id.gauge_volts).setOnClickListener {
            activityViewModel.goToFragment(SelectedFragment.VOLTAGES)
        }

        requireView().findViewById<ConstraintLayout>(R.id.button_transport).setOnClickListener {
            // A click does nothing while disconnected or before any measurement has arrived.
            // Otherwise the host gets the current transport state, not the requested one, and
            // decides the action itself.
            if (activityViewModel.isConnected() && activityViewModel.misure != null)
                listener?.onFragmentGeneralButtonTransportClicked(activityViewModel.misure!!.getIsTransportActive())
        }

        FlurryManager.LogPage.page(FlurryManager.Page.BATTERIA)

        // Fired only after all click handlers are set, so the host can push updates from this
        // point on.
        listener?.onFragmentGeneralInfoReady()
    }

    /**
     * The fragment's view is already gone by onDestroy, so any update call made after this signal
     * would throw in requireView().
     */
    override fun onDestroy() {
        listener?.onFragmentGeneralInfoDestroy()
        super.onDestroy()
    }

    /**
     * With no measurement, the screen falls back to the neutral reset state instead of keeping
     * stale values.
     */
    fun updateViewMisure() {
        if (activityViewModel.misure != null) updateViewMisure(activityViewModel.misure!!)
        else resetViewMisure()
    }

    /**
     * The neutral state shows charge 0 in dimmed text, the green alarm icon (status 0), all four
     * indicators off, and undefined gauges. The gauges get the same second arguments as setValue:
     * 2 for volts and current, 0 for the temperatures.
     */
    fun resetViewMisure() {
        updateBatteryCharge(0.0, false)
        updateStatus(0)
        updateButtonTransport(false)
        updateButtonCharger(false)
        updateButtonLoad(false)
        updateButtonBalancing(false)
        requireView().findViewById<Gauge>(R.id.gauge_volts).setUndefined(0f, 2)
        requireView().findViewById<Gauge>(R.id.gauge_ampere).setUndefined(0f, 2)
        requireView().findViewById<Gauge>(R.id.gauge_temperature_battery).setUndefined(0f, 0)
        requireView().findViewById<Gauge>(R.id.gauge_temperature_bms).setUndefined(0f, 0)
    }

    /**
     * Passing enabled = true draws the charge text in full colour, in contrast to the dimmed reset
     * state.
     */
    fun updateViewMisure(misure: Misure) {
        updateBatteryCharge(misure.getCharge().toDouble(), true)
        updateStatus(misure.getAlarmGenerale())
        updateButtonTransport(misure.getIsTransportActive())
        updateButtonCharger(misure.getIsChargerActive())
        updateButtonLoad(misure.getIsLoadActive())
        updateButtonBalancing(misure.getIsBalancingActive())
        updateGaugeVoltTot(misure.getVoltageTot().toFloat())
        updateGaugeCurrent(misure.getCurrent().toFloat())
        updateGaugeBatteryTemperature(misure.getBattTemperature().toFloat())
        updateGaugeBmsTemperature(misure.getBmsTemperature().toFloat())
    }

    fun updateViewConnectionStatus() {
        updateConnectionStatus(activityViewModel.isConnected())
    }

    fun updateViewTransport() {
        // Without a measurement, the transport button shows its inactive look.
        updateButtonTransport(activityViewModel.misure?.getIsTransportActive() ?: false)
    }

    /**
     * The enabled flag picks colorText5 or the darker variant from Commons.getDarkColor. The text
     * shows the charge truncated, not rounded, so 87.9 shows as "87".
     */
    private fun updateBatteryCharge(charge: Double, enabled: Boolean) {
        if (enabled) requireView().findViewById<TextView>(R.id.text_battery_status).setTextColor(ContextCompat.getColor(requireContext(), R.color.colorText5))
        else requireView().findViewById<TextView>(R.id.text_battery_status).setTextColor(Commons.getDarkColor(ContextCompat.getColor(requireContext(), R.color.colorText5)))
        requireView().findViewById<TextView>(R.id.text_battery_status).text = charge.toInt().toString()
        // Battery icon picked by charge fraction in eighths
        val perCent = charge / 100
        if (isBetween(perCent, 0.0, 0.125))
            requireView().findViewById<ImageView>(R.id.img_battery_status).setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_battery_status_0, requireActivity().theme))
        else if (isBetween(perCent, 0.125, 0.250))
            requireView().findViewById<ImageView>(R.id.img_battery_status).setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_battery_status_1, requireActivity().theme))
        else if (isBetween(perCent, 0.250, 0.375))
            requireView().findViewById<ImageView>(R.id.img_battery_status).setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_battery_status_2, requireActivity().theme))
        else if (isBetween(perCent, 0.375, 0.500))
            requireView().findViewById<ImageView>(R.id.img_battery_status).setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_battery_status_3, requireActivity().theme))
        else if (isBetween(perCent, 0.500, 0.625))
            requireView().findViewById<ImageView>(R.id.img_battery_status).setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_battery_status_4, requireActivity().theme))
        else if (isBetween(perCent, 0.625, 0.750))
            requireView().findViewById<ImageView>(R.id.img_battery_status).setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_battery_status_5, requireActivity().theme))
        else if (isBetween(perCent, 0.750, 0.875))
            requireView().findViewById<ImageView>(R.id.img_battery_status).setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_battery_status_6, requireActivity().theme))
        else if (isBetween(perCent, 0.875, 1.0))
            requireView().findViewById<ImageView>(R.id.img_battery_status).setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_battery_status_7, requireActivity().theme))
        else if (perCent > 1.0)
            requireView().findViewById<ImageView>(R.id.img_battery_status).setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_battery_status_7, requireActivity().theme))
    }

    private fun updateStatus(status: Int) {
        // Any non-zero alarm code, whatever its value, shows the red icon.
        if (status == 0) requireView().findViewById<ImageView>(R.id.img_status).setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_alarm_green, requireActivity().theme))
        else requireView().findViewById<ImageView>(R.id.img_status).setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_alarm_red, requireActivity().theme))
    }

    /**
     * Only the system label changes; the measurement views are not touched by connection state.
     */
    private fun updateConnectionStatus(isConnected: Boolean) {
        if (isConnected) requireView().findViewById<TextView>(R.id.label_system).text = resources.getString(R.string.label_system_on)
        else requireView().findViewById<TextView>(R.id.label_system).text = resources.getString(R.string.label_system_off)
    }

    private fun updateButtonTransport(isActive: Boolean) {
        // When transport is active, the label offers the unlock action, so the text always names
        // the opposite of the current state.
        if (isActive) {
            requireView().findViewById<TextView>(R.id.text_transport_action).text = resources.getString(R.string.label_unlock_transport)
            requireView().findViewById<ImageView>(R.id.img_transport).setImageResource(R.drawable.ic_transport_active)
        } else {
            requireView().findViewById<TextView>(R.id.text_transport_action).text = resources.getString(R.string.label_lock_transport)
            requireView().findViewById<ImageView>(R.id.img_transport).setImageResource(R.drawable.ic_transport_not_active)
        }
    }

    private fun updateButtonCharger(isActive: Boolean) {
        // Clearing the filter shows the icon in its own colours; the inactive state tints it with
        // the disabled colour. The load and balancing indicators below follow the same rule.
        if (isActive) requireView().findViewById<ImageView>(R.id.img_charger).colorFilter = null
        else requireView().findViewById<ImageView>(R.id.img_charger).setColorFilter(ResourcesCompat.getColor(resources, R.color.colorButtonImageFilterDisabled, requireActivity().theme))
    }

    private fun updateButtonLoad(isActive: Boolean) {
        if (isActive) requireView().findViewById<ImageView>(R.id.img_load).colorFilter = null
        else requireView().findViewById<ImageView>(R.id.img_load).setColorFilter(ResourcesCompat.getColor(resources, R.color.colorButtonImageFilterDisabled, requireActivity().theme))
    }

    private fun updateButtonBalancing(isActive: Boolean) {
        if (isActive) requireView().findViewById<ImageView>(R.id.img_balancing).colorFilter = null
        else requireView().findViewById<ImageView>(R.id.img_balancing).setColorFilter(ResourcesCompat.getColor(resources, R.color.colorButtonImageFilterDisabled, requireActivity().theme))
    }

    private fun updateGaugeVoltTot(volt: Float) {
        // Volts and current are shown with two decimals.
        requireView().findViewById<Gauge>(R.id.gauge_volts).setValue(volt, 2)
    }

    private fun updateGaugeCurrent(ampere: Float) {
        requireView().findViewById<Gauge>(R.id.gauge_ampere).setValue(ampere, 2)
    }

    private fun updateGaugeBatteryTemperature(temperature: Float) {
        // The temperatures use the one-argument setValue, matching the 0 passed to setUndefined on
        // reset.
        requireView().findViewById<Gauge>(R.id.gauge_temperature_battery).setValue(temperature)
    }

    private fun updateGaugeBmsTemperature(temperature: Float) {
        requireView().findViewById<Gauge>(R.id.gauge_temperature_bms).setValue(temperature)
    }

    /**
     * Both bounds are inclusive, so neighbouring ranges share their endpoints and the order of the
     * checks decides ties.
     */
    private fun isBetween(x: Double, lower: Double, upper: Double): Boolean {
        return x in lower..upper
    }
}
