/*
 * Shows BmsElement entries as two-column item_generic rows, with a label at the start and the
 * element's value at the end. The label is the element's own stringResource text when that is not
 * empty, and otherwise comes from its resourceId through ElementIdMapper. setList must be called
 * before the RecyclerView first asks for items.
 */
package com.pellatra.femakapp.ui.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pellatra.femakapp.R

import eu.talvazo.blelibrary.bms.BmsElement

/**
 * These are private to this file, so the same names declared in VoltagesAdapter.kt do not clash.
 */
private val View.text_start: TextView get() = findViewById(R.id.text_start)
private val View.text_end: TextView get() = findViewById(R.id.text_end)

class GenericAdapter(private val context: Context) : RecyclerView.Adapter<GenericAdapter.Holder>() {

    private lateinit var list: MutableList<BmsElement>

    fun setList(list: List<BmsElement>) {
        this.list = list.toMutableList()
    }

    class Holder(itemView: View, val context: Context) : RecyclerView.ViewHolder(itemView) {
        fun bind(element: BmsElement) {
            itemView.text_start.text =
                    if(element.stringResource.isEmpty())
                        itemView.resources.getString(ElementIdMapper.getStringResId(element.resourceId))
                    else element.stringResource
            itemView.text_end.text = element.value
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_generic, parent, false)
        return Holder(view, context)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(list[position])
    }

}
