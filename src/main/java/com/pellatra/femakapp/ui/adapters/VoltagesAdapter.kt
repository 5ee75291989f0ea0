/*
 * Renders BmsElement entries the same way GenericAdapter does and reuses its item_generic layout.
 * The label is the element's stringResource or, when that is empty, its resourceId mapped through
 * ElementIdMapper, and the value goes on the right. Being a separate class, it holds its own
 * copied list, independent of any GenericAdapter instance.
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

private val View.text_start: TextView get() = findViewById(R.id.text_start)
private val View.text_end: TextView get() = findViewById(R.id.text_end)

class VoltagesAdapter(private val context: Context) : RecyclerView.Adapter<VoltagesAdapter.Holder>() {

    // Calling getItemCount or onBindViewHolder before setList throws
    // UninitializedPropertyAccessException.
    private lateinit var list: MutableList<BmsElement>

    fun setList(list: List<BmsElement>) {
        this.list = list.toMutableList()
    }

    class Holder(itemView: View, val context: Context) : RecyclerView.ViewHolder(itemView) {
        fun bind(element: BmsElement) {
            itemView.text_start.text =
                    if(element.stringResource.isEmpty())
                        itemView.resources.getString(ElementIdMapper.getStringResId(element.resourceId))
                    else
                        element.stringResource
            itemView.text_end.text = element.value
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        // The row is inflated with attachToRoot false because RecyclerView attaches rows itself,
        // and parent.context is used so the row picks up the parent's theme.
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
