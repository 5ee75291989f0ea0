package com.pellatra.femakapp.ui.adapters

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.pellatra.femakapp.R

import kotlinx.android.synthetic.main.item_device.view.*

class DevicesAdapter(
        private val context: Context,
        private val listenerItemClick: (BluetoothDevice) -> Unit
) : RecyclerView.Adapter<DevicesAdapter.Holder>() {

    // Must be set through setList before the adapter is attached, or getItemCount throws.
    private lateinit var list: MutableList<BluetoothDevice>

    // Takes a copy, so the adapter's rows change only when setList is called again.
    fun setList(list: List<BluetoothDevice>) {
        this.list = list.toMutableList()
    }

    class Holder(itemView: View, val context: Context) : RecyclerView.ViewHolder(itemView) {
        fun bind(element: BluetoothDevice, listenerItemClick: (BluetoothDevice) -> Unit) {
            // Only an empty name becomes "-". A null name is passed through unchanged.
            itemView.text_device_name.text = if(element.name == "") "-" else element.name
            itemView.text_mac.text = element.address
            // Holders are reused, so the listener is replaced on every bind to capture the device
            // now shown.
            itemView.itemContainer.setOnClickListener {
                listenerItemClick.invoke(element)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_device, parent, false)
        return Holder(view, context)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(list[position], listenerItemClick)
    }

}
