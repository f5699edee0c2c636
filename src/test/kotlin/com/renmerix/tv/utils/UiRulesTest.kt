/*
 * Builds one vertical layout in a Robolectric activity, with a search box, category list, channel
 * list and search-result list added in field order, each list 130 px high. init shows the layout
 * and advances the clock so rows exist before any test reads them. The tests press keys through
 * DpadFocusManager, time UIManager's overlay, and compare row backgrounds and text colours.
 */
package com.renmerix.tv.utils

import android.app.Activity
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renmerix.tv.R
import com.renmerix.tv.adapter.CategoryAdapter
import com.renmerix.tv.adapter.ChannelAdapter
import com.renmerix.tv.advance
import com.renmerix.tv.holder
import com.renmerix.tv.model.Channel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Focus, hide and styling rules of DpadFocusManager, UIManager and the two adapters. */
@RunWith(RobolectricTestRunner::class)
class UiRulesTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val channels = (1..3).map { Channel("c$it", "Channel $it", "http://cdn.example/$it.ts", null, "News") }
    private val root = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    private fun list(adapter: RecyclerView.Adapter<*>) = RecyclerView(activity).apply {
        layoutManager = LinearLayoutManager(activity)
        this.adapter = adapter
        root.addView(this, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 130))
    }
    private val searchBox = EditText(activity).also { root.addView(it) }
    private val categories = list(CategoryAdapter(listOf("Favorite", "All", "News"), "News", "News", { _, _ -> }, {}))
    /**
     * Channel 2's URL is passed as the playing one, so row 1 is drawn as playing.
     */
    private val channelList = list(ChannelAdapter(channels, "http://cdn.example/2.ts", {}, {}, {}))
    private val searchList = list(ChannelAdapter(channels.take(2), null, {}, {}, {}))

    init {
        activity.setContentView(root)
        advance(100)
    }

    /**
     * Gives -1 when focus lies outside this list.
     */
    private fun RecyclerView.focusedRow() = findFocus()?.let(::findContainingItemView)?.let(::getChildAdapterPosition) ?: -1

    /**
     * Drawables are compared by constant state, which two loads of one resource share. null
     * expects no background.
     */
    private fun background(view: View, drawable: Int?) =
        assertEquals(drawable?.let { ContextCompat.getDrawable(activity, it)!!.constantState }, view.background?.constantState)

    @Test
    fun dpadMovesBetweenCategoriesChannelsAndSearch() {
        val moves = mutableListOf<String>()
        val focus = DpadFocusManager(categories, channelList, root, {}, {}, { moves += "next" }, { moves += "previous" }, { 2 }, searchList, searchBox)
        // Each press is a key-down followed by 200 ms, so posted focus changes run before the next
        // check.
        fun press(code: Int) = focus.handleKeyEvent(code, KeyEvent(KeyEvent.ACTION_DOWN, code)).also { advance(200) }

        // A key-up is not handled.
        assertFalse(focus.handleKeyEvent(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN)))
        // With nothing focused, the first down lands on channel row 0. Three more stop at the last
        // row, 2, and are still consumed.
        assertTrue(press(KeyEvent.KEYCODE_DPAD_DOWN))
        assertEquals(0, channelList.focusedRow())
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        assertTrue(press(KeyEvent.KEYCODE_DPAD_DOWN))
        assertEquals(2, channelList.focusedRow())
        // Right and left in the channel list call the next and previous callbacks instead of
        // moving focus.
        assertTrue(press(KeyEvent.KEYCODE_DPAD_RIGHT) && press(KeyEvent.KEYCODE_DPAD_LEFT))
        assertEquals(listOf("next", "previous"), moves)
        // Two ups leave focus on category row 2. One down then goes to channel row 0, not to the
        // row left before.
        press(KeyEvent.KEYCODE_DPAD_UP)
        press(KeyEvent.KEYCODE_DPAD_UP)
        assertEquals(2, categories.focusedRow())
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(0, channelList.focusedRow())

        // In the two-row search list, down from the last row is consumed without moving, and two
        // ups reach the search box.
        searchList.getChildAt(1).requestFocus()
        assertTrue(press(KeyEvent.KEYCODE_DPAD_DOWN))
        assertEquals(1, searchList.focusedRow())
        press(KeyEvent.KEYCODE_DPAD_UP)
        press(KeyEvent.KEYCODE_DPAD_UP)
        assertTrue(searchBox.hasFocus())
    }

    @Test
    fun overlayRunsItsFocusCallbackOnlyWhenOpenedAndHidesThreeMinutesAfterTheLastShow() {
        val ui = UIManager(root, categories, channelList)
        // The overlay starts hidden, so the first showUI opens it and runs the callback.
        root.visibility = View.GONE
        var opened = 0
        ui.showUI { opened++ }
        advance(179_000)
        // A show while open skips the callback but restarts the three-minute timer. At 358 s after
        // the first show the overlay is still visible, and 180 s after the second it is gone.
        ui.showUI { opened++ }
        advance(179_000)
        assertEquals(listOf(1, View.VISIBLE), listOf(opened, root.visibility))
        advance(1_000)
        assertEquals(View.GONE, root.visibility)
        // Two toggles from hidden end hidden again.
        ui.toggleUI {}
        ui.toggleUI {}
        assertEquals(View.GONE, root.visibility)
    }

    @Test
    fun rowsAreStyledForFocusSelectionAndPlaying() {
        val (favorite, all, news) = (0..2).map { categories.holder(it).itemView as TextView }
        background(news, R.drawable.list_item_playing)
        // All gets text colour 0xFF147FB7 and Favorite gets -1, which is opaque white as an ARGB
        // int.
        assertEquals(listOf(0xFF147FB7.toInt(), -1), listOf(all.currentTextColor, favorite.currentTextColor))
        background(favorite, null)
        // Calling the focus listener directly applies the focused background without real focus.
        favorite.onFocusChangeListener.onFocusChange(favorite, true)
        background(favorite, R.drawable.list_item_focused)

        val (first, playing) = (0..1).map { channelList.holder(it).itemView }
        background(playing, R.drawable.list_item_playing)
        background(first, null)
        first.onFocusChangeListener.onFocusChange(first, true)
        background(first, R.drawable.list_item_focused)
        (channelList.adapter as ChannelAdapter).updatePlayingUrl(channels[0].url)
        assertNull(channelList.holder(1).itemView.background)
    }
}
