/*
 * Shows a list of BmsAlarm entries in a RecyclerView, one item_alarm row each, with a label looked
 * up through ElementIdMapper and an icon colour picked from the alarm's value. The entries come in
 * through setList, which must run before RecyclerView first calls getItemCount. onBindViewHolder
 * then passes each entry by position to Holder.bind.
 */
package com.pellatra.femakapp.ui.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.pellatra.femakapp.R

import eu.talvazo.blelibrary.bms.BmsAlarm

/**
 * Each access runs findViewById on the row again, because nothing is cached in the holder.
 */
private val View.text_alarm: TextView get() = findViewById(R.id.text_alarm)
private val View.img_alarm: ImageView get() = findViewById(R.id.img_alarm)

class AlarmAdapter(private val context: Context) : RecyclerView.Adapter<AlarmAdapter.Holder>() {

    // Stays unset until setList runs, and reading it earlier throws
    // UninitializedPropertyAccessException.
    private lateinit var list: MutableList<BmsAlarm>

    fun setList(list: List<BmsAlarm>) {
        // The list is copied, so later changes to the caller's list do not reach the adapter.
        this.list = list.toMutableList()
    }

    class Holder(itemView: View, val context: Context) : RecyclerView.ViewHolder(itemView) {
        fun bind(element: BmsAlarm) {
            itemView.text_alarm.text = itemView.resources.getString(ElementIdMapper.getStringResId(element.resourceId))
            // Only values 1 and 2 get their own colour: value 1 shows the red icon, value 2 the
            // yellow, and 0 or any other number the green.
            when(element.value) {
                2 -> itemView.img_alarm.setImageDrawable(ContextCompat.getDrawable(itemView.context,
                        R.drawable.ic_alarm_yellow
                ))
                1 -> itemView.img_alarm.setImageDrawable(ContextCompat.getDrawable(itemView.context,
                        R.drawable.ic_alarm_red
                ))
                else -> itemView.img_alarm.setImageDrawable(ContextCompat.getDrawable(itemView.context,
                        R.drawable.ic_alarm_green
                ))
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_alarm, parent, false)
        return Holder(view, context)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(list[position])
    }

}
