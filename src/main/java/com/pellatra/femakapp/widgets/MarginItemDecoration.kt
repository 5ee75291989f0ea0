/*
 * Adds spacing to list rows by setting each row's offsets in getItemOffsets; only the VERTICAL
 * case exists, so every row gets the side margins.
 */
package com.pellatra.femakapp.widgets

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView

/**
 * Spaces the rows of a list: vertical above the first row and below each row, horizontal on both
 * sides.
 */
class MarginItemDecoration(
    private val vertical: Int,
    private val horizontal: Int,
    private val orientation: Orientation
) : RecyclerView.ItemDecoration() {

    enum class Orientation {
        VERTICAL
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        when (orientation) {
            Orientation.VERTICAL -> {
                // Only position 0 gets a top gap, so rows are separated by one gap, not two: with
                // vertical 8 there are 8 above the first row, 8 between rows and 8 under the last.
                // A view with no adapter position (-1) gets no top gap.
                if (parent.getChildAdapterPosition(view) == 0) outRect.top = vertical
                outRect.bottom = vertical
                outRect.left = horizontal
                outRect.right = horizontal
            }
        }
    }
}
