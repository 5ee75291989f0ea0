/*
 * Shows battery management system information as a vertical RecyclerView list, filled from a
 * BatteryInfoViewModel shared with the hosting activity. The host must implement
 * FragmentInfoListener, or attaching fails. The host is told once the list is ready and again when
 * the fragment is destroyed. onCreateView inflates the layout, and onActivityCreated installs an
 * empty adapter before signalling ready. After that, the host can call updateViewInfo, which
 * replaces the adapter's list.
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
import com.pellatra.femakapp.ui.adapters.GenericAdapter
import com.pellatra.femakapp.ui.base.BaseFragment
import com.pellatra.femakapp.ui.batteryinfo.BatteryInfoViewModel
import com.pellatra.femakapp.utils.FlurryManager
import com.pellatra.femakapp.widgets.MarginItemDecoration
import eu.talvazo.blelibrary.bms.BmsElement
import eu.talvazo.blelibrary.bms.Misure
import org.koin.androidx.viewmodel.ext.android.getSharedViewModel

class FragmentInfo : BaseFragment() {

    /**
     * Callbacks to the host, fired from onActivityCreated and onDestroy.
     */
    interface FragmentInfoListener {
        fun onFragmentInfoReady()
        fun onFragmentInfoDestroy()
    }


    private var listener: FragmentInfoListener? = null
    private lateinit var root: View

    /**
     * Resolved by Koin on first access and scoped to the activity, so sibling fragments see the
     * same misure. NONE skips locking, so access it only from the main thread.
     */
    private val activityViewModel: BatteryInfoViewModel by lazy(LazyThreadSafetyMode.NONE) {
        getSharedViewModel<BatteryInfoViewModel>()
    }


    //API

    fun setListener(listener: FragmentInfoListener) {
        this.listener = listener
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Any listener passed to setListener before attachment is overwritten here by the context.
        if (context is FragmentInfoListener)
            listener = context
        else
            throw IllegalStateException("Should implement FragmentInfoListener")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        root = inflater.inflate(R.layout.fragment_info, container, false)

        return root
    }


    /**
     * setupAdapter runs before the ready callback, so a host that reacts by calling updateViewInfo
     * finds the GenericAdapter already in place.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setupAdapter()
        FlurryManager.LogPage.page(FlurryManager.Page.INFORMAZIONI_SISTEMA)
        listener?.onFragmentInfoReady()
    }

    /**
     * The host is notified before super.onDestroy, while the fragment is still in its pre-destroy
     * state.
     */
    override fun onDestroy() {
        listener?.onFragmentInfoDestroy()
        super.onDestroy()
    }

    fun updateViewInfo() {
        // With no measurements yet, the base set from Misure.getMisureBase() is shown instead.
        val infos = activityViewModel.misure?.estraiInfoBms(requireContext())
            ?: Misure.getMisureBase().estraiInfoBms(requireContext())
        initRecyclerView(infos)
    }

    /**
     * Starts with an empty list so the RecyclerView has an adapter that initRecyclerView can later
     * cast and refill. view!! relies on this running after onCreateView, as it does from
     * onActivityCreated.
     */
    private fun setupAdapter() {
        val elementAdapter = GenericAdapter(requireActivity())
        elementAdapter.setList(ArrayList())
        val linearLayoutManager = LinearLayoutManager(requireActivity(), RecyclerView.VERTICAL, false)

        view!!.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = linearLayoutManager
        // Adds the same dimen_normal_100 margin as both values of a vertical MarginItemDecoration.
        view!!.findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(
            MarginItemDecoration(
                resources.getDimension(R.dimen.dimen_normal_100).toInt(),
                resources.getDimension(R.dimen.dimen_normal_100).toInt(),
                MarginItemDecoration.Orientation.VERTICAL
            )
        )
        view!!.findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()
        view!!.findViewById<RecyclerView>(R.id.recyclerView).adapter = elementAdapter
    }

    private fun initRecyclerView(bms: List<BmsElement>){
        // Updates that arrive while the fragment is not attached to an activity are dropped.
        if(!isAdded)
            return

        val adapter = view!!.findViewById<RecyclerView>(R.id.recyclerView).adapter as GenericAdapter //get Adapter
        adapter.setList(bms) //set content
        // The list is swapped at once, but the refresh is posted to the RecyclerView's queue so it
        // runs on the main thread after the current frame's work.
        view!!.findViewById<RecyclerView>(R.id.recyclerView).post{  //notify change to view
            adapter.notifyDataSetChanged()
        }
    }
}
