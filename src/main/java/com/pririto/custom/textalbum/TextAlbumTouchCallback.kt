/*
 * An ItemTouchHelper callback that lets page rows of TextAlbumEditAdapter be dragged up and down,
 * reordering contentEdit.pages in place. The header and add rows never move and cannot be dropped
 * on. Each onMove step is applied to the list at once and reported with notifyItemMoved. The two
 * rows involved renumber themselves. A dragged row is tinted and set back to white when released.
 */
package com.pririto.custom.textalbum

import android.graphics.Color

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import java.util.Collections

import kotlin.math.max
import kotlin.math.min

/**
 * 相册编辑列表项拖动效果回调
 */
class TextAlbumTouchCallback(private val adapter: TextAlbumEditAdapter) : ItemTouchHelper.Callback() {

	/**
	 * Dragging never starts from a long press.
	 */
	override fun isLongPressDragEnabled() = false
	override fun isItemViewSwipeEnabled() = true

	override fun interpolateOutOfBoundsScroll(recyclerView: RecyclerView, viewSize: Int, viewSizeOutOfBounds: Int, totalSize: Int, msSinceStartScroll: Long): Int {
		val result = super.interpolateOutOfBoundsScroll(recyclerView, viewSize, viewSizeOutOfBounds, totalSize, msSinceStartScroll)
		return if (result > 0) {
			// Auto-scroll speed is doubled and kept between 11 and 40 in either direction, e.g. 3
			// becomes 11, 15 becomes 30 and 30 becomes 40.
			min(max(11, result * 2), 40)
		} else {
			max(min(-11, result * 2), -40)
		}
	}

	override fun getMovementFlags(recyclerView: RecyclerView, vh: RecyclerView.ViewHolder): Int {
		var dragFlags = 0
		// itemCount > 3 means at least two pages, so a single page cannot be dragged.
		if (adapter.itemCount > 3 && vh.adapterPosition > 0 && vh.adapterPosition < adapter.itemCount - 1) {
			dragFlags = ItemTouchHelper.UP or ItemTouchHelper.DOWN
		}
		return makeMovementFlags(dragFlags, 0)
	}

	override fun clearView(recyclerView: RecyclerView, vh: RecyclerView.ViewHolder) {
		super.clearView(recyclerView, vh)
		vh.itemView.setBackgroundResource(com.pririto.photoprint.R.color.white)
	}

	override fun onSelectedChanged(vh: RecyclerView.ViewHolder?, actionState: Int) {
		super.onSelectedChanged(vh, actionState)
		if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
			vh?.itemView?.setBackgroundColor(Color.argb(255, 255, 210, 210))
		}
	}

	override fun onMove(recyclerView: RecyclerView, vh: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
		val from = vh.adapterPosition
		val to = target.adapterPosition
		if (to > 0 && to < adapter.itemCount - 1) {
			adapter.contentEdit?.let {
				it.pages?.let { pages ->
					if (from < to) {
						// Page index is adapter position - 1; moving from 1 to 3 swaps pages (0,1)
						// then (1,2), carrying page 0 to index 2, and the downTo branch does the
						// same in reverse.
						for (i in from until to) Collections.swap(pages, i - 1, i)
					} else if (to + 1 <= from) {
						for (i in from downTo(to + 1)) Collections.swap(pages, i - 1, i - 2)
					}
					recyclerView.adapter?.notifyItemMoved(from, to)
					// Only the dragged and target rows get new numbers here.
					if(vh is TextAlbumEditAdapter.LineViewHolder) {
						vh.updatePageNumber()
					}
					if(target is TextAlbumEditAdapter.LineViewHolder) {
						target.updatePageNumber()
					}
					return true
				}
			}
		}
		return false
	}

	override fun onSwiped(vh: RecyclerView.ViewHolder, direction: Int) {
	}
}
