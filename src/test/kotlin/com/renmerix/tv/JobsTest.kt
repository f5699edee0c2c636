/*
 * Exercises the app's user-facing jobs end to end, each test building MainActivity through
 * Robolectric against a fresh TestPortal. Tests drive the activity with clicks, typing, key
 * presses and touch events. They then check views, toasts, the saved session and the requests the
 * portal recorded. The shared helpers move the main looper clock, and waitFor also spins while
 * real network threads answer. Routes are replaced between steps inside a test to change what the
 * next request gets, so the order of on calls and actions within a test matters.
 */
package com.renmerix.tv

import android.content.Intent
import android.media.AudioManager
import android.os.SystemClock
import android.text.InputType
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.renmerix.tv.utils.SessionManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/** One test a job of the app, through MainActivity as the manifest starts it, against a MockWebServer portal. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    /**
     * Started in the field initializer, so every test instance has its own server and
     * renmerix.server property before any activity exists; tearDown clears both.
     */
    private val portal = TestPortal().start()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = portal.stop()

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()

    /**
     * Loads the default portal (two categories, three channels) and signs in as u/p, so the
     * activity starts past the login layout.
     */
    private fun loggedIn() = launch().get().also { portal.xtream(); it.xtreamLogin() }

    private fun MainActivity.list(id: Int) = findViewById<RecyclerView>(id)

    /**
     * Presses the positive button of the latest dialog, then moves the clock 10 ms so work posted
     * by the click runs.
     */
    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        advance(10)
    }

    /**
     * Keeps only the part before '?', so comparisons look at the stream path; with no saved
     * channel this is the empty string.
     */
    private fun lastChannel() = SessionManager(app).getLastChannelUrl().orEmpty().substringBefore('?')

    @Test
    fun xtreamLoginChecksFieldsListsChannelsAndSavesTheSession() {
        val activity = launch().get()
        activity.click(R.id.btnXtreamLogin)
        activity.click(R.id.loginBtn)
        // Empty fields are refused before any request is made, with both field errors shown.
        assertEquals("Enter your username", activity.text(R.id.userErrorText))
        assertTrue(activity.shown(R.id.userErrorText) && activity.shown(R.id.passErrorText))
        // The "account" route answers auth 0 with a message, and the toast is expected to show
        // that message.
        portal.on("account", """{"user_info":{"auth":0},"message":"Wrong password"}""")
        activity.type(R.id.userInput, "u")
        activity.type(R.id.passInput, "bad")
        activity.click(R.id.loginBtn)
        waitFor { ShadowToast.showedToast("Wrong password") }

        portal.xtream()
        activity.xtreamLogin()
        // "Favorite" and "All" come first, then the portal's categories in the order the portal
        // sent them.
        assertEquals(listOf("Favorite", "All", "News", "Sports"), activity.list(R.id.categoryList).rows(R.id.categoryName))
        assertEquals(SessionManager.LoginMethod.XTREAM, SessionManager(app).getLoginMethod())
        // The first channel, stream 1, is played and saved right after login, with its URL built
        // as /live/<user>/<pass>/<id>.ts.
        assertTrue(lastChannel().endsWith("/live/u/p/1.ts"))
        assertTrue(activity.text(R.id.accountValidityText).startsWith("Account valid until"))
        // The centre key opens the overlay on the News category (category_id 1), which holds
        // streams 1 and 3.
        activity.key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(listOf("Alpha News", "Gamma News"), activity.list(R.id.channelList).rows(R.id.channelName))
    }

    @Test
    fun pinLoginEnablesContinueForTenDigitsAndLoadsEverySourceAndTheGuide() {
        val activity = launch().get()
        activity.click(R.id.btnPinLogin)
        // Five digits keep Continue disabled with the error shown; only ten digits enable it.
        activity.type(R.id.pinInput, "12345")
        assertFalse(activity.findViewById<View>(R.id.pinLoginBtn).isEnabled)
        assertTrue(activity.shown(R.id.pinErrorText))
        activity.type(R.id.pinInput, "1234567890")
        assertTrue(activity.findViewById<View>(R.id.pinLoginBtn).isEnabled)
        assertFalse(activity.shown(R.id.pinErrorText))

        // "pin" is the player_api request without a password; a status of "expired" and an auth of
        // "0" (as a string) each give their own toast.
        portal.on("pin", """{"status":"expired"}""")
        activity.click(R.id.pinLoginBtn)
        waitFor { ShadowToast.showedToast("This PIN has expired") }
        portal.on("pin", """{"user_info":{"auth":"0"}}""")
        activity.click(R.id.pinLoginBtn)
        waitFor { ShadowToast.showedToast("Invalid or inactive PIN") }

        // Guide times are written in UTC with an explicit +0000. The programme runs from one
        // minute ago to one hour ahead, so it is current when checked.
        val now = System.currentTimeMillis()
        val time = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        // Both playlists feed one channel list, giving the categories Films and Kids; tvg-id "one"
        // ties channel One to the guide's channel "one".
        portal.on("pin", """{"status":"success","playlist_url":["${portal.url("/a.m3u")}","${portal.url("/b.m3u")}"],"epg_url":"${portal.url("/epg.xml")}"}""")
            .on("/a.m3u", "#EXTM3U\n#EXTINF:-1 tvg-id=\"one\" group-title=\"Films\",One\n${portal.url("/1.m3u8")}\n")
            .on("/b.m3u", "#EXTM3U\n#EXTINF:-1 group-title=\"Kids\",Two\n${portal.url("/2.ts")}\n")
            .on("/epg.xml", """<tv><programme start="${time.format(now - 60_000)}" stop="${time.format(now + 3_600_000)}" channel="one"><title>Film Night</title></programme></tv>""")
        activity.click(R.id.pinLoginBtn)
        waitFor { !activity.shown(R.id.loginLayout) }
        assertEquals(listOf("Favorite", "All", "Films", "Kids"), activity.list(R.id.categoryList).rows(R.id.categoryName))
        assertEquals(SessionManager.LoginMethod.PIN, SessionManager(app).getLoginMethod())
        // Zapping down and back up is repeated until the guide has loaded and the EPG box shows
        // for channel One.
        waitFor {
            activity.key(KeyEvent.KEYCODE_CHANNEL_DOWN)
            activity.key(KeyEvent.KEYCODE_CHANNEL_UP)
            activity.shown(R.id.epgContainer)
        }
        assertEquals("Film Night", activity.text(R.id.currentProgramTitle))
    }

    @Test
    fun savedSessionLogsInByItselfKeepsItOnFaultsAndDropsItWhenRefused() {
        SessionManager(app).saveXtreamSession("server", "u", "p")
        // A 500 from the account check is a fault rather than a refusal, so the session is kept
        // and the form is shown filled in with the saved user.
        portal.on("account", "", 500)
        val activity = launch().get()
        waitFor { activity.shown(R.id.xtreamFormContainer) }
        assertEquals("u", activity.text(R.id.userInput))
        assertTrue(SessionManager(app).hasSession())
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not sign in with the saved session."))

        portal.xtream()
        activity.click(R.id.btnRefresh)
        waitFor { !activity.shown(R.id.loginLayout) }

        // An explicit auth 0 for the saved session drops it and returns to method selection.
        portal.on("account", """{"user_info":{"auth":0}}""")
        activity.click(R.id.btnRefresh)
        waitFor { activity.shown(R.id.methodSelectionContainer) }
        assertFalse(SessionManager(app).hasSession())
        assertTrue(ShadowToast.showedToast("Your saved session is no longer valid. Please sign in again."))
    }

    @Test
    fun heartbeatChecksTheAccountAndLogsOutWhenItIsRefused() {
        val controller = launch()
        portal.xtream()
        controller.get().xtreamLogin()
        portal.on("/api/device/heartbeat/", "")
        // After 180 000 ms of looper time exactly one heartbeat is expected, carrying the
        // signed-in username.
        advance(180_000)
        waitFor { portal.count("/api/device/heartbeat/") == 1 }
        assertEquals("u", portal.requests.last { it.path!!.startsWith("/api/device/heartbeat/") }.requestUrl!!.queryParameter("username"))

        // A 401 heartbeat, seen once the activity is paused and resumed, is expected to sign out,
        // clear the session and leave the login button enabled.
        portal.on("/api/device/heartbeat/", "", 401)
        controller.pause().resume()
        waitFor { controller.get().shown(R.id.methodSelectionContainer) }
        assertFalse(SessionManager(app).hasSession())
        assertTrue(controller.get().findViewById<View>(R.id.loginBtn).isEnabled)
    }

    @Test
    fun playingSendsTheChannelHeadersAndResumesTheLastChannelAfterLogin() {
        val controller = launch()
        portal.xtream()
        controller.get().xtreamLogin()
        waitFor { portal.count("/live/u/p/1.ts") > 0 }
        val request = portal.requests.first { it.path!!.startsWith("/live/u/p/1.ts") }
        // The User-Agent is fixed; the Referer comes from stream 1's "headers" object in
        // get_live_streams.
        assertEquals("RENMERIX/1.0.0", request.getHeader("User-Agent"))
        assertEquals("http://ref.example/", request.getHeader("Referer"))
        // Zapping saves the new channel at once, before any restart.
        controller.get().key(KeyEvent.KEYCODE_DPAD_DOWN)
        assertTrue(lastChannel().endsWith("/live/u/p/2.ts"))
        controller.pause().stop().destroy()

        launch()
        // A second get_live_streams shows the new activity signed in from the saved session; more
        // than one request for 2.ts means the resumed channel was requested again after the
        // restart.
        waitFor { portal.count("get_live_streams") == 2 && portal.count("/live/u/p/2.ts") > 1 }
        assertTrue(lastChannel().endsWith("/live/u/p/2.ts"))
    }

    @Test
    fun overlayFiltersByCategoryZapsAndHidesItself() {
        val activity = loggedIn()
        // From stream 1, two downs reach 3. CHANNEL_DOWN then wraps forward to 1, and DPAD_UP
        // wraps back to 3.
        activity.key(KeyEvent.KEYCODE_DPAD_DOWN)
        activity.key(KeyEvent.KEYCODE_DPAD_DOWN)
        assertTrue(lastChannel().endsWith("/3.ts"))
        activity.key(KeyEvent.KEYCODE_CHANNEL_DOWN)
        assertTrue(lastChannel().endsWith("/1.ts"))
        activity.key(KeyEvent.KEYCODE_DPAD_UP)
        assertTrue(lastChannel().endsWith("/3.ts"))

        // ENTER opens the overlay on the playing channel's category, News.
        activity.key(KeyEvent.KEYCODE_ENTER)
        assertTrue(activity.shown(R.id.uiOverlay))
        assertEquals(listOf("Alpha News", "Gamma News"), activity.list(R.id.channelList).rows(R.id.channelName))
        // Right moves to Sports; a second right at the last category stays there.
        activity.key(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(listOf("Beta Sport"), activity.list(R.id.channelList).rows(R.id.channelName))
        activity.key(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(listOf("Beta Sport"), activity.list(R.id.channelList).rows(R.id.channelName))
        // Three lefts go Sports, News, All, Favorite; no favourites exist yet, so the list is
        // empty.
        repeat(3) { activity.key(KeyEvent.KEYCODE_DPAD_LEFT) }
        assertEquals(0, activity.list(R.id.channelList).adapter!!.itemCount)
        // 181 s with no input hide the overlay.
        advance(181_000)
        assertFalse(activity.shown(R.id.uiOverlay))
        activity.key(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertTrue(activity.shown(R.id.uiOverlay))
        assertEquals(listOf("Beta Sport"), activity.list(R.id.channelList).rows(R.id.channelName))
        activity.key(KeyEvent.KEYCODE_BACK)

        val video = activity.findViewById<View>(R.id.videoView)
        val down = SystemClock.uptimeMillis()
        // A tap is a down and an up at the same point 50 ms apart; 500 ms later the overlay is
        // expected to be shown.
        video.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 50f, 50f, 0))
        video.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 50f, 50f, 0))
        advance(500)
        assertTrue(activity.shown(R.id.uiOverlay))
    }

    @Test
    fun shortEpgShowsTheCurrentAndNextProgrammeWithBase64Titles() {
        // Short EPG timestamps are in seconds. The first programme started 60 s ago and ends in
        // 600 s, and the second one follows it.
        val now = System.currentTimeMillis() / 1000
        portal.on("get_short_epg", """{"epg_listings":[{"title":"TW9ybmluZyBTaG93","start_timestamp":${now - 60},"stop_timestamp":${now + 600}},
            {"title":"Late News","start_timestamp":${now + 600},"stop_timestamp":${now + 1200}}]}""")
        val activity = loggedIn()
        waitFor { activity.shown(R.id.epgContainer) }
        assertEquals("Morning Show", activity.text(R.id.currentProgramTitle))
        assertTrue(activity.text(R.id.nextProgramTitle).startsWith("Next: Late News"))
        // stream_id 1 is the channel played right after login.
        assertEquals("1", portal.requests.first { it.path!!.contains("get_short_epg") }.requestUrl!!.queryParameter("stream_id"))
    }

    @Test
    fun favouritesAreAddedFromALongPressKeptAndListed() {
        val activity = loggedIn()
        activity.key(KeyEvent.KEYCODE_DPAD_CENTER)
        // Row 1 of the News list is Gamma News; a long press asks to add it to favourites, and
        // confirm accepts.
        activity.list(R.id.channelList).holder(1).itemView.performLongClick()
        confirm()
        repeat(2) { activity.key(KeyEvent.KEYCODE_DPAD_LEFT) }
        assertEquals(listOf("Gamma News"), activity.list(R.id.channelList).rows(R.id.channelName))
        // Favourites are stored as a string set under "fav_ids" in the "RENMERIX_FAV" preferences.
        assertEquals(1, app.getSharedPreferences("RENMERIX_FAV", 0).getStringSet("fav_ids", null)!!.size)

        // A long press on the only favourite, once confirmed, removes it again.
        activity.list(R.id.channelList).holder(0).itemView.performLongClick()
        confirm()
        assertEquals(0, activity.list(R.id.channelList).adapter!!.itemCount)
    }

    @Test
    fun searchListsMatchingChannelsInAnyCaseAndPlaysTheChosenOne() {
        val activity = loggedIn()
        activity.click(R.id.btnSearchLayout)
        assertTrue(activity.shown(R.id.searchOverlay))
        // An upper-case query still matches both News channels, listed in stream order, so row 1
        // is Gamma News, stream 3.
        activity.type(R.id.searchBox, "NEWS")
        activity.findViewById<EditText>(R.id.searchBox).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val results = activity.list(R.id.searchResultList)
        assertEquals(listOf("Alpha News", "Gamma News"), results.rows(R.id.channelName))
        results.holder(1).itemView.performClick()
        assertTrue(lastChannel().endsWith("/3.ts"))
        assertFalse(activity.shown(R.id.searchOverlay))
    }

    @Test
    fun settingsKeepAutoStartSetTheAspectRatioRefreshAndReset() {
        val activity = loggedIn()
        activity.click(R.id.btnSettingsLayout)
        assertTrue(activity.shown(R.id.settingsOverlay))
        activity.findViewById<CheckBox>(R.id.checkAutoStart).performClick()
        // The checkbox is saved at once, with no separate save step.
        assertTrue(SessionManager(app).getAutoStart())
        activity.findViewById<Spinner>(R.id.aspectSpinner).setSelection(2)
        // The clock is moved so the spinner's selection callback can run; position 2 gives
        // RESIZE_MODE_ZOOM.
        advance(100)
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, activity.findViewById<PlayerView>(R.id.videoView).resizeMode)

        activity.click(R.id.btnRefresh)
        // Refresh reloads the streams (a second get_live_streams) and stays signed in; reset then
        // clears the session and the user field.
        waitFor { portal.count("get_live_streams") == 2 && !activity.shown(R.id.loginLayout) }
        activity.click(R.id.btnReset)
        assertTrue(activity.shown(R.id.methodSelectionContainer))
        assertFalse(SessionManager(app).hasSession())
        assertEquals("", activity.text(R.id.userInput))
    }

    @Test
    fun bootStartsTheSplashOnlyWhenAutoStartIsOn() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // The looper is advanced so the broadcast reaches its receiver; with auto start off,
        // nothing is started.
        advance(10)
        assertNull(shadowOf(app).nextStartedActivity)
        SessionManager(app).setAutoStart(true)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        advance(10)
        assertEquals(SplashActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun backOpensTheMasterMenuAndThreeBacksLeave() {
        val activity = loggedIn()
        activity.key(KeyEvent.KEYCODE_BACK)
        assertTrue(activity.shown(R.id.masterMenu))
        activity.click(R.id.btnAllLayout)
        assertFalse(activity.shown(R.id.masterMenu))
        // After the menu is closed, two backs keep the activity and the third finishes it.
        activity.key(KeyEvent.KEYCODE_BACK)
        activity.key(KeyEvent.KEYCODE_BACK)
        assertFalse(activity.isFinishing)
        activity.key(KeyEvent.KEYCODE_BACK)
        assertTrue(activity.isFinishing)
        // Exit in the menu finishes even a fresh activity still on the login screen.
        assertTrue(launch().get().apply { click(R.id.btnExitLayout) }.isFinishing)
    }

    @Test
    fun gesturesAndKeysChangeBrightnessVolumePlaybackAndPasswordVisibility() {
        val activity = loggedIn()
        val audio = app.getSystemService(AudioManager::class.java)
        val video = activity.findViewById<View>(R.id.videoView)
        // An upward swipe at a fixed x, from y 400 to 100 in five 60 px steps. Near the left edge
        // it changes brightness, near the right edge volume.
        fun drag(x: Float) {
            val down = SystemClock.uptimeMillis()
            video.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, 400f, 0))
            for (step in 1..5) video.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 20L, MotionEvent.ACTION_MOVE, x, 400f - step * 60, 0))
        }
        drag(10f)
        assertTrue(activity.window.attributes.screenBrightness > 0.5f)
        val volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
        drag(activity.resources.displayMetrics.widthPixels - 10f)
        val raised = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
        assertTrue(raised > volume)
        // Called directly rather than dispatched; one volume-down press lowers the volume by
        // exactly one step.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
        assertEquals(raised - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC))

        val player = activity.findViewById<PlayerView>(R.id.videoView).player!!
        activity.onKeyDown(KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE))
        assertFalse(player.playWhenReady)
        // PLAY_PAUSE after PAUSE is expected to resume, so it toggles from the paused state.
        activity.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE))
        assertTrue(player.playWhenReady)

        activity.click(R.id.btnShowHidePass)
        // The password field switches to visible-password text, and the button's description names
        // the next action.
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, activity.findViewById<EditText>(R.id.passInput).inputType)
        assertEquals("Hide password", activity.findViewById<View>(R.id.btnShowHidePass).contentDescription)
    }
}
