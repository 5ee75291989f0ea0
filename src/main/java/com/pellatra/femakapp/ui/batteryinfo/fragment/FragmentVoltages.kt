/*
 * Shows per-cell voltage values in a list. The host activity must implement
 * FragmentVoltagesListener, or attaching throws. The fragment tells the host once the empty list
 * adapter is installed, and again when it is destroyed. The host then calls updateViewVoltages,
 * which reads measurements from the activity-scoped BatteryInfoViewModel, turns them into
 * BmsElement rows and hands them to the adapter.
 */
package com.pellatra.femakapp.ui.batteryinfo.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pellatra.femakapp.R
import com.pellatra.femakapp.ui.adapters.VoltagesAdapter
import com.pellatra.femakapp.ui.base.BaseFragment
import com.pellatra.femakapp.ui.batteryinfo.BatteryInfoViewModel
import com.pellatra.femakapp.utils.FlurryManager
import com.pellatra.femakapp.widgets.MarginItemDecoration
import eu.talvazo.blelibrary.bms.BmsElement
import eu.talvazo.blelibrary.bms.Misure
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class FragmentVoltages : BaseFragment() {

    private lateinit var root: View
    /**
     * Scoped to the host activity by sharedViewModel, so it holds the same measurements the
     * activity's other screens see.
     */
    private val activityViewModel: BatteryInfoViewModel by sharedViewModel()
    /**
     * Set in onAttach from the host; setListener replaces it afterwards.
     */
    private var listener: FragmentVoltagesListener? = null


    fun setListener(listener: FragmentVoltagesListener) {
        this.listener = listener
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement the listener makes attaching fail at once, not later when
        // a callback is needed.
        if (context is FragmentVoltagesListener) {
            listener = context
        } else {
            throw IllegalStateException("Should implement FragmentVoltagesListener")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        root = inflater.inflate(R.layout.fragment_info, container, false)
        return root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setupAdapter()
        FlurryManager.LogPage.page(FlurryManager.Page.TENSIONE_CELLE)
        // Ready is sent only after setupAdapter, so a host that reacts by calling
        // updateViewVoltages finds the VoltagesAdapter in place.
        listener?.onFragmentVoltagesReady()
    }

    override fun onDestroy() {
        // The host is told before super.onDestroy runs.
        listener?.onFragmentVoltagesDestroy()
        super.onDestroy()
    }

    /**
     * Needs the fragment attached, because requireContext throws otherwise. Both branches call
     * estraiValoriCelle with the same argument 2, so the rows are built the same way whether or
     * not real measurements exist.
     */
    fun updateViewVoltages() {
        val listElement: ArrayList<BmsElement>
        val misure = activityViewModel.misure
        if (misure != null) {
            listElement = misure.estraiValoriCelle(requireContext(), 2)
        } else {
            // Base measures are the fallback when no measures exist yet.
            listElement = Misure.getMisureBase().estraiValoriCelle(requireContext(), 2)
        }
        initRecyclerView(listElement)
    }

    private fun setupAdapter() {
        val adapter = VoltagesAdapter(requireActivity())
        // Starts empty so the list has an adapter before any data arrives; initRecyclerView later
        // casts to this VoltagesAdapter and relies on it.
        adapter.setList(ArrayList<BmsElement>())

        val mLayoutManager = LinearLayoutManager(requireActivity(), RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = mLayoutManager

        requireView().findViewById<RecyclerView>(R.id.recyclerView)
            .addItemDecoration(
                MarginItemDecoration(
                    resources.getDimension(R.dimen.dimen_normal_100).toInt(),
                    resources.getDimension(R.dimen.dimen_normal_100).toInt(),
                    MarginItemDecoration.Orientation.VERTICAL
                )
            )
        requireView().findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
    }

    private fun initRecyclerView(list: List<BmsElement>) {
        // Updates that arrive while the fragment is not added to its activity, or has no view, are
        // dropped.
        if (!isAdded || view == null) {
            return
        }

        // Casts the adapter installed by setupAdapter, so this must run after onActivityCreated.
        val adapter = requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter as VoltagesAdapter
        adapter.setList(list)
        // The change notification is posted to the view's message queue, so it runs on a later
        // turn of the main thread rather than inside the caller.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).post {
            adapter.notifyDataSetChanged()
        }
    }

    interface FragmentVoltagesListener{
        fun onFragmentVoltagesReady()
        fun onFragmentVoltagesDestroy()
    }
}
