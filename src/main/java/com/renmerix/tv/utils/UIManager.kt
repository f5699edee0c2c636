/*
 * Shows and hides an overlay with a main-thread auto-hide timer, and moves focus to rows of two
 * lists. Showing runs the callback only when the overlay goes from GONE to VISIBLE, and it always
 * restarts the single pending hide. Hiding and release cancel everything queued on that handler.
 * The focus methods scroll first, then request focus in a posted task so that the row has been
 * laid out, and retry once after 100 ms.
 */
package com.renmerix.tv.utils

import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class UIManager(
    private val uiOverlay: View,
    private val categoryList: RecyclerView,
    private val channelList: RecyclerView
) {
    private val hideHandler = Handler(Looper.getMainLooper())
    private val HIDE_DELAY = 180000L // 3 دقیقه

    fun showUI(onFocused: () -> Unit) {
        if (uiOverlay.visibility == View.GONE) {
            uiOverlay.visibility = View.VISIBLE
            onFocused()
        }
        // Runs even when the overlay is already visible, so each call pushes the hide back by the
        // full delay.
        resetHideTimer()
    }

    fun hideUI() {
        uiOverlay.visibility = View.GONE
        hideHandler.removeCallbacksAndMessages(null)
    }

    fun release() {
        hideHandler.removeCallbacksAndMessages(null)
    }

    fun toggleUI(onFocused: () -> Unit) {
        // Any state other than VISIBLE, including INVISIBLE, goes to showUI.
        if (uiOverlay.visibility == View.VISIBLE) hideUI() else showUI(onFocused)
    }

    private fun resetHideTimer() {
        // Clearing first keeps at most one hide pending.
        hideHandler.removeCallbacksAndMessages(null)
        hideHandler.postDelayed({ hideUI() }, HIDE_DELAY)
    }

    fun focusCategory(index: Int) {
        if (index == -1) return

        val layoutManager = categoryList.layoutManager as LinearLayoutManager

        // Puts the row 50 px below the top.
        layoutManager.scrollToPositionWithOffset(index, 50)

        categoryList.post {
            val view = layoutManager.findViewByPosition(index)
            if (view != null) {
                view.requestFocus()
            } else {
                // If the row still isn't laid out after 100 ms, focus is not moved.
                categoryList.smoothScrollToPosition(index)

                categoryList.postDelayed({
                    layoutManager.findViewByPosition(index)?.requestFocus()
                }, 100)
            }
        }
    }

    fun focusChannel(index: Int) {
        if (index == -1) return

        val layoutManager = channelList.layoutManager as LinearLayoutManager
        // The offset is 48 dp capped at a fifth of the list height, for example density 2 with a
        // 400 px list gives min(96, 80) = 80. A list with zero height gives an offset of 0.
        layoutManager.scrollToPositionWithOffset(
            index,
            (48 * channelList.resources.displayMetrics.density).toInt().coerceAtMost((channelList.height / 5).coerceAtLeast(0))
        )

        channelList.post {
            val view = layoutManager.findViewByPosition(index)
            if (view != null) {
                view.requestFocus()
            } else {
                channelList.postDelayed({
                    layoutManager.findViewByPosition(index)?.requestFocus()
                }, 100)
            }
        }
    }
}
