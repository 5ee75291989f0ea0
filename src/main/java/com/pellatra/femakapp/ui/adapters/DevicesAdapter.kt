/*
 * Lists Bluetooth devices as item_device rows showing name and MAC address. A tap on a row passes
 * that row's BluetoothDevice to the listenerItemClick callback given to the constructor. setList
 * copies the devices in and must run before the adapter is first queried, since the list is
 * lateinit.
 */
package com.pellatra.femakapp.ui.adapters

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pellatra.femakapp.R

private val View.text_device_name: TextView get() = findViewById(R.id.text_device_name)
private val View.text_mac: TextView get() = findViewById(R.id.text_mac)
private val View.itemContainer: View get() = findViewById(R.id.itemContainer)

class DevicesAdapter(
        private val context: Context,
        private val listenerItemClick: (BluetoothDevice) -> Unit
) : RecyclerView.Adapter<DevicesAdapter.Holder>() {

    private lateinit var list: MutableList<BluetoothDevice>

    fun setList(list: List<BluetoothDevice>) {
        this.list = list.toMutableList()
    }

    class Holder(itemView: View, val context: Context) : RecyclerView.ViewHolder(itemView) {
        fun bind(element: BluetoothDevice, listenerItemClick: (BluetoothDevice) -> Unit) {
            // An empty name is shown as "-", and any other value is shown unchanged.
            itemView.text_device_name.text = if(element.name == "") "-" else element.name
            itemView.text_mac.text = element.address
            // The listener is set again on every bind, so a recycled row reports the device it
            // shows now and not the one it was first bound to.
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
