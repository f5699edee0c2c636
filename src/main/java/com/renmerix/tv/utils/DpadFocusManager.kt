package com.renmerix.tv.utils

import android.view.KeyEvent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Manages D-pad key event handling and focus navigation for TV remote control.
 * Centralizes all D-pad logic for categories, channels, and search results.
 */
class DpadFocusManager(
    private val categoryList: RecyclerView,
    private val channelList: RecyclerView,
    private val uiOverlay: View,
    private val onHideUI: () -> Unit,
    private val onShowUI: () -> Unit,
    private val onNextCategory: () -> Unit,
    private val onPreviousCategory: () -> Unit,
    private val getCurrentCategoryIndex: () -> Int,
    private var searchResultList: RecyclerView? = null,
    private var searchBox: View? = null
) {
    /**
     * Handles D-pad key events and returns true if the event was consumed.
     * 
     * Navigation behavior:
     * - DPAD_UP: Navigate up in lists (top of search results to search box, top of channels to categories)
     * - DPAD_DOWN: Navigate down in lists
     * - DPAD_LEFT: Navigate to previous category
     * - DPAD_RIGHT: Navigate to next category
     */
    fun handleKeyEvent(keyCode: Int, event: KeyEvent): Boolean {
        // Only key-down is handled. ACTION_UP and other actions return false and are not consumed
        // here.
        if (event.action != KeyEvent.ACTION_DOWN) return false

        val rootView = uiOverlay.rootView
        val focusedView = rootView.findFocus()
        
        // Check focus zones
        val categoryFocused = categoryList.hasFocus() || isViewInParent(focusedView, categoryList)
        val channelFocused = channelList.hasFocus() || isViewInParent(focusedView, channelList)
        val searchFocused = searchResultList?.let {
            it.hasFocus() || isViewInParent(focusedView, it)
        } ?: false
        val uiVisible = uiOverlay.visibility == View.VISIBLE
        
        // While the overlay is visible, focus anywhere outside the category list counts as the
        // channel zone, so the D-pad still drives the channel list.
        val inChannelZone = channelFocused || (uiVisible && !categoryFocused)

        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> {
                when {
                    // Search results are checked before the channel zone, so they take precedence
                    // when both could match.
                    searchFocused -> {
                        val pos = getFocusedItemPosition(searchResultList!!)
                        if (pos > 0) {
                            focusSearchItem(pos - 1)
                        } else {
                            searchBox?.requestFocus()
                        }
                        return true
                    }
                    inChannelZone -> {
                        val pos = getFocusedItemPosition(channelList)
                        if (pos > 0) {
                            focusChannelItem(pos - 1)
                        } else {
                            focusCategoryList()
                        }
                        return true
                    }
                }
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                if (searchFocused) {
                    val pos = getFocusedItemPosition(searchResultList!!)
                    val itemCount = searchResultList?.adapter?.itemCount ?: 0
                    // With no focused result (pos -1), nothing moves here.
                    if (pos != -1 && pos < itemCount - 1) {
                        focusSearchItem(pos + 1)
                        return true
                    }
                    // At the end of the results the key is consumed
                    if (pos >= itemCount - 1) {
                        return true
                    }
                }
                if (categoryFocused) {
                    // Move focus from categories into the channel list
                    focusChannelItem(0)
                    return true
                }
                if (inChannelZone) {
                    val pos = getFocusedItemPosition(channelList)
                    // At the last channel the key is still consumed without moving. With no
                    // focused item (-1), the first channel is focused.
                    if (pos < (channelList.adapter?.itemCount ?: 0) - 1) {
                        focusChannelItem(if (pos == -1) 0 else pos + 1)
                    }
                    return true
                }
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                if (inChannelZone) {
                    // Focus is reset to the first item after the category change.
                    onPreviousCategory()
                    focusChannelItem(0)
                    return true
                }
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (inChannelZone) {
                    onNextCategory()
                    focusChannelItem(0)
                    return true
                }
            }
        }

        return false
    }

    /**
     * Checks if a view is or has a parent that matches the target.
     */
    private fun isViewInParent(view: View?, parent: View): Boolean {
        var current: View? = view
        while (current != null) {
            if (current === parent) return true
            // Walking stops at a parent that is not a View, such as the view root.
            current = current.parent as? View
        }
        return false
    }

    /**
     * Focuses the currently selected category or defaults to first category.
     */
    fun focusCategoryList() {
        // -1 means no current category, so the first one is used.
        val index = getCurrentCategoryIndex().takeIf { it != -1 } ?: 0
        val layoutManager = categoryList.layoutManager as? LinearLayoutManager
        
        // The scroll is posted to the next frame. The focus lookup waits a further 50 ms so the
        // scrolled item has a view.
        categoryList.post {
            layoutManager?.scrollToPositionWithOffset(index, 50)
            categoryList.postDelayed({
                val view = layoutManager?.findViewByPosition(index)
                if (view != null) view.requestFocus() 
                else categoryList.requestFocus()
            }, 50L)
        }
    }

    /**
     * Scroll offset for focused items: 48dp, capped at a fifth of the list height.
     */
    private fun listOffset(rv: RecyclerView): Int {
        // With density 2.0 this gives 96 px. For a list 400 px high the cap is 80, so 80 is
        // returned.
        val padPx = (48 * rv.resources.displayMetrics.density).toInt()
        return padPx.coerceAtMost((rv.height / 5).coerceAtLeast(0))
    }

    /**
     * Focuses a specific channel item.
     */
    fun focusChannelItem(index: Int) {
        // With a null adapter or an empty list, nothing is focused.
        val itemCount = channelList.adapter?.itemCount ?: return
        if (itemCount == 0) return
        
        // Ensure index is within valid range
        val safeIndex = index.coerceIn(0, itemCount - 1)
        
        val layoutManager = channelList.layoutManager as? LinearLayoutManager
        
        // Scroll to position first, with an offset from the top
        layoutManager?.scrollToPositionWithOffset(safeIndex, listOffset(channelList))
        
        // Delay focus to allow layout to complete if we had to scroll
        channelList.postDelayed({
            val view = layoutManager?.findViewByPosition(safeIndex)
            if (view != null) {
                view.requestFocus()
            } else {
                // Second attempt after a longer delay
                channelList.postDelayed({
                    val innerView = layoutManager?.findViewByPosition(safeIndex)
                    if (innerView != null) innerView.requestFocus()
                    else channelList.requestFocus()
                }, 100)
            }
        }, 50)
    }

    /**
     * Focuses the channel list at the first item.
     */
    fun focusChannelList() {
        focusChannelItem(0)
    }
    
    /**
     * Returns the adapter position of the currently focused item in the given list, or -1 if none.
     */
    private fun getFocusedItemPosition(rv: RecyclerView): Int {
        val focused = rv.findFocus()
        // Focus on the list itself, not on an item, counts as no item.
        if (focused == null || focused === rv) return -1
        var current: View? = focused
        // Climbs to the list's direct child, because getChildAdapterPosition only accepts direct
        // children.
        while (current != null && current.parent !== rv) {
            current = current.parent as? View
        }
        return if (current != null) rv.getChildAdapterPosition(current) else -1
    }

    private fun focusSearchItem(index: Int) {
        // With no result list, no adapter or no items, this does nothing.
        val rv = searchResultList ?: return
        val adapter = rv.adapter ?: return
        if (adapter.itemCount == 0) return
        val safeIndex = index.coerceIn(0, adapter.itemCount - 1)
        val layoutManager = rv.layoutManager as? LinearLayoutManager
        
        rv.post {
            layoutManager?.scrollToPositionWithOffset(
                safeIndex, 
                listOffset(rv)
            )
            rv.postDelayed({
                val view = layoutManager?.findViewByPosition(safeIndex)
                view?.requestFocus() ?: rv.requestFocus()
            }, 50)
        }
    }

    /**
     * Sets the search-related views for D-pad navigation.
     */
    fun setSearchViews(rv: RecyclerView, box: View) {
        // Until a result list is set, searchFocused stays false and the search branches are
        // skipped.
        this.searchResultList = rv
        this.searchBox = box
    }
}
