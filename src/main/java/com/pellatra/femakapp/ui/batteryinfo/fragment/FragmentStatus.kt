/*
 * Lists battery alarms in a RecyclerView, using measurements from a BatteryInfoViewModel shared
 * with the hosting activity. The host must implement FragmentStatusListener, or onAttach throws.
 * The host is told through that listener when the list is ready and when the fragment is
 * destroyed. setupAdapter must run, from onActivityCreated, before updateViewAlarms. This is
 * because initRecyclerView casts the adapter already set on the RecyclerView to AlarmAdapter and
 * refills it.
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
import com.pellatra.femakapp.ui.adapters.AlarmAdapter
import com.pellatra.femakapp.ui.base.BaseFragment
import com.pellatra.femakapp.ui.batteryinfo.BatteryInfoViewModel
import com.pellatra.femakapp.utils.FlurryManager
import com.pellatra.femakapp.widgets.MarginItemDecoration
import eu.talvazo.blelibrary.bms.BmsAlarm
import eu.talvazo.blelibrary.bms.Misure
import org.koin.androidx.viewmodel.ext.android.getSharedViewModel

class FragmentStatus : BaseFragment(){

    //listener
    interface FragmentStatusListener {
        /**
         * Sent after the empty AlarmAdapter is installed, so the host can request the first alarm
         * update in response.
         */
        fun onFragmentStatusReady()
        fun onFragmentStatusDestroy()
    }


    private var listener: FragmentStatusListener? = null
    private lateinit var root: View

    /**
     * Koin returns the activity-scoped instance, shared with the other fragments of the same
     * activity. With LazyThreadSafetyMode.NONE, the first access must not race across threads.
     */
    private val activityViewModel: BatteryInfoViewModel by lazy(LazyThreadSafetyMode.NONE) {
        getSharedViewModel<BatteryInfoViewModel>()
    }



    //API

    fun setListener(listener: FragmentStatusListener) {
        this.listener = listener
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Any listener stored through setListener before attaching is replaced by the context.
        if (context is FragmentStatusListener)
            listener = context
        else
            throw IllegalStateException("Should implement FragmentStatusListener")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        root = inflater.inflate(R.layout.fragment_status, container, false)
        return root
    }


    /**
     * setupAdapter comes first so that a host calling updateViewAlarms from onFragmentStatusReady
     * finds an AlarmAdapter in place.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setupAdapter()
        FlurryManager.LogPage.page(FlurryManager.Page.STATO)
        listener?.onFragmentStatusReady()
    }


    /**
     * The listener is called before super.onDestroy.
     */
    override fun onDestroy() {
        listener?.onFragmentStatusDestroy()
        super.onDestroy()
    }

    fun updateViewAlarms() {
        // With no measurements yet, alarms come from the base set in Misure.getMisureBase().
        val alarms = activityViewModel.misure?.estraiAllarmi(requireContext())
            ?: Misure.getMisureBase().estraiAllarmi(requireContext())
        initRecyclerView(alarms)
    }



    /**
     * Installs an AlarmAdapter with an empty list, a vertical layout, a dimen_normal_100 margin
     * decoration and the default animator. It needs the fragment's view, which exists once
     * onActivityCreated runs.
     */
    private fun setupAdapter() {
        val alarmAdapter = AlarmAdapter(requireActivity())
        alarmAdapter.setList(ArrayList())
        val linearLayoutManager = LinearLayoutManager(requireActivity(), RecyclerView.VERTICAL, false)
        view!!.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = linearLayoutManager
        view!!.findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(
            MarginItemDecoration(resources.getDimension(R.dimen.dimen_normal_100).toInt(), resources.getDimension(R.dimen.dimen_normal_100).toInt(), MarginItemDecoration.Orientation.VERTICAL))
        view!!.findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()
        view!!.findViewById<RecyclerView>(R.id.recyclerView).adapter = alarmAdapter
    }



    private fun initRecyclerView(alarms: List<BmsAlarm>){
        // Skips the update when the fragment is no longer attached to its activity or has no view.
        if(!isAdded || view == null)
            return
        // The cast holds only after setupAdapter has set an AlarmAdapter.
        val adapter = view!!.findViewById<RecyclerView>(R.id.recyclerView).adapter as AlarmAdapter //get Adapter
        adapter.setList(alarms) // set Content
        // The data is set now, and notifyDataSetChanged is posted to run later on the
        // RecyclerView's main-thread queue.
        view!!.findViewById<RecyclerView>(R.id.recyclerView).post{  //notify change to view
            adapter.notifyDataSetChanged()
        }
    }
}
