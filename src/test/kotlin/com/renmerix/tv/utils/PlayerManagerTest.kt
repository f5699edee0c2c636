/*
 * Drives PlayerManager through a local TestPortal under Robolectric and checks several behaviours:
 * which media source a channel's format, extension or URL selects; how DRM channels with unusable
 * keys or license are refused; the retry schedule after errors and stalls; the hand-over to the
 * ijk player; and that stop or another channel drops a pending retry. Each test gets a fresh
 * manager attached to a PlayerView, whose player is read for state and errors. tearDown releases
 * the manager before stopping the portal. Requests are told apart by their User-Agent header.
 */
package com.renmerix.tv.utils

import android.os.SystemClock
import android.view.SurfaceView
import android.widget.ProgressBar
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.dash.manifest.DashManifest
import androidx.media3.exoplayer.hls.HlsManifest
import androidx.media3.ui.PlayerView
import com.renmerix.tv.TestPortal
import com.renmerix.tv.advance
import com.renmerix.tv.model.Channel
import com.renmerix.tv.waitFor
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PlayerManagerTest {
    private val portal = TestPortal().start()
    private val app = RuntimeEnvironment.getApplication()
    private val view = PlayerView(app)
    private val manager = PlayerManager(app, ProgressBar(app)).apply { attachViews(view, SurfaceView(app)) }

    @After
    fun tearDown() {
        manager.release()
        portal.stop()
    }

    private fun channel(path: String, format: String? = null, extension: String? = null, drmType: String? = null,
                        license: String? = null, keys: String? = null) =
        Channel(path, path, portal.url(path), null, "g", format = format, extension = extension,
            drmType = drmType, drmLicenseUrl = license, clearKeyData = keys)

    /**
     * Requests with the User-Agent RENMERIX/1.0.0 count as ExoPlayer's. Paths match by prefix, so
     * a query string after the path still counts.
     */
    private fun exoRequests(path: String) = portal.requests.count { it.path!!.startsWith(path) && it.getHeader("User-Agent") == "RENMERIX/1.0.0" }

    /**
     * Whatever reached the path without that agent is put down to the ijk player: 5 requests to
     * /bad.ts, 4 of them with the agent, give 1.
     */
    private fun ijkRequests(path: String) = portal.requests.count { it.path!!.startsWith(path) } - exoRequests(path)

    @Test
    fun theMediaSourceFollowsFormatExtensionOrUrl() {
        // /live and /x.M3U8 serve the same one-segment HLS playlist, and /manifest serves a static
        // DASH MPD with one audio track.
        portal.on("/live", "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\nseg.ts\n#EXT-X-ENDLIST\n")
            .on("/x.M3U8", "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\nseg.ts\n#EXT-X-ENDLIST\n")
            .on("/manifest", """<MPD xmlns="urn:mpeg:dash:schema:mpd:2011" type="static" mediaPresentationDuration="PT10S" minBufferTime="PT2S">
                <Period><AdaptationSet mimeType="audio/mp4"><Representation id="a" bandwidth="64000" codecs="mp4a.40.2">
                <BaseURL>a.mp4</BaseURL><SegmentBase indexRange="0-99"/></Representation></AdaptationSet></Period></MPD>""")
        // Format HLS selects HLS although the path has no extension, and below, extension mpd
        // selects DASH.
        manager.play(channel("/live", format = "HLS"))
        waitFor { view.player!!.currentManifest is HlsManifest }
        manager.play(channel("/manifest", extension = "mpd"))
        waitFor { view.player!!.currentManifest is DashManifest }
        // With neither format nor extension the URL decides: an upper-case .M3U8 followed by a
        // query string is still expected to give HLS.
        manager.play(channel("/x.M3U8?token=1"))
        waitFor { view.player!!.currentManifest is HlsManifest }
    }

    @Test
    fun drmWithoutUsableLicenseOrKeysIsRefusedAndClearKeysPlay() {
        // Keys that are not JSON are refused at once with a toast, so the toast is read without
        // waiting.
        manager.play(channel("/bad-keys", drmType = "clearkey", keys = "not json"))
        assertEquals("Invalid ClearKey information", ShadowToast.getTextOfLatestToast())
        // A blank license URL counts as missing, and widevine without one is refused as
        // unsupported.
        manager.play(channel("/no-license", drmType = "widevine", license = " "))
        assertEquals("This DRM stream is not supported on this device", ShadowToast.getTextOfLatestToast())
        // A one-pair JSON key map lets playback start, seen as an ExoPlayer request. The
        // org.w3.clearkey name below is accepted the same way.
        manager.play(channel("/keys", drmType = "clearkey", keys = """{"MTIzNDU2Nzg5MDEyMzQ1Ng":"YWJjZGVmZ2hpamtsbW5vcA"}"""))
        waitFor { exoRequests("/keys") > 0 }
        manager.play(channel("/w3-keys", drmType = "org.w3.clearkey", keys = """{"MTIzNDU2Nzg5MDEyMzQ1Ng":"YWJjZGVmZ2hpamtsbW5vcA"}"""))
        waitFor { exoRequests("/w3-keys") > 0 }
        assertEquals(0, exoRequests("/bad-keys") + exoRequests("/no-license"))
    }

    /** Plays a channel whose stream is not media, and waits for the first retry to be announced. */
    private fun playFailing(channel: Channel) {
        portal.on(channel.id, "not media")
        // Counting toasts first lets the wait see a new toast even when an earlier one had the
        // same text.
        val toasts = ShadowToast.shownToastCount()
        manager.play(channel)
        waitFor { ShadowToast.shownToastCount() > toasts }
        assertEquals("Connection interrupted. Reconnecting (1/3)…", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun retriesAfterTwoFiveAndTenSecondsThenFallsBackToIjkOnlyWithoutDrm() {
        playFailing(channel("/bad.ts"))
        // Each pair gives a retry's delay after the failure before it: 2 s, 5 s, then 10 s. After
        // the first two retries fail, the next Reconnecting toast follows. The failure of the
        // third leads to the fallback instead.
        for ((attempt, delay) in listOf(2 to 2_000L, 3 to 5_000L, 4 to 10_000L)) {
            val failedAt = (view.player!!.playerError as ExoPlaybackException).timestampMs
            // Sets the clock 300 ms before the retry is due, counted from the error's own
            // timestamp. For example, a failure at 10 000 with delay 2 000 and the clock at 10 500
            // advances 1 200 to 11 700, where the player must still be idle.
            advance(failedAt + delay - 300 - SystemClock.elapsedRealtime())
            assertEquals(Player.STATE_IDLE, view.player!!.playbackState)
            // 600 ms more passes the due time. By then the retry is buffering or has failed again
            // with a newer timestamp.
            advance(600)
            assertTrue(view.player!!.playbackState == Player.STATE_BUFFERING || view.player!!.playerError!!.timestampMs > failedAt)
            if (attempt < 4) waitFor { ShadowToast.getTextOfLatestToast() == "Connection interrupted. Reconnecting ($attempt/3)…" }
        }
        // After the third retry fails, exactly one request without the ExoPlayer agent reaches the
        // stream.
        waitFor { ijkRequests("/bad.ts") == 1 }
        assertEquals(true, ShadowToast.showedToast("Trying an alternate player…"))
        val requests = portal.requests.size
        // A further minute brings no request of any kind, so nothing retries after the fallback.
        advance(60_000)
        assertEquals(requests, portal.requests.size)

        // A DRM channel gets the same retries, but its last failure ends in the
        // could-not-be-played toast, with no ijk request.
        playFailing(channel("/drm.ts", drmType = "clearkey", keys = """{"MTIzNDU2Nzg5MDEyMzQ1Ng":"YWJjZGVmZ2hpamtsbW5vcA"}"""))
        for (attempt in 2..4) {
            advance(10_000)
            if (attempt < 4) waitFor { ShadowToast.getTextOfLatestToast() == "Connection interrupted. Reconnecting ($attempt/3)…" }
        }
        waitFor { ShadowToast.getTextOfLatestToast() == "This channel could not be played. Please try another channel." }
        assertEquals(0, ijkRequests("/drm.ts"))
    }

    @Test
    fun aStalledStreamTimesOutAfterTwentyFiveSecondsAndIsStoppedForTheFallback() {
        // NO_RESPONSE keeps the request open with no answer, so only the manager's own timeout
        // ends it.
        portal.on("/stalled.ts") { MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE) }
        val started = SystemClock.uptimeMillis()
        manager.play(channel("/stalled.ts"))
        waitFor { portal.count("/stalled.ts") == 1 }
        // At 24.9 s after play no retry is announced yet. At 25.1 s the first Reconnecting toast
        // is expected.
        advance(started + 24_900 - SystemClock.uptimeMillis())
        assertFalse(ShadowToast.showedToast("Connection interrupted. Reconnecting (1/3)…"))
        advance(200)
        assertEquals("Connection interrupted. Reconnecting (1/3)…", ShadowToast.getTextOfLatestToast())
        // Each retry waits its delay and then stalls another 25 s, which gives 27, 30 and 35 s.
        // After these, one ijk request follows and ExoPlayer is left idle.
        for (delay in listOf(2_000L, 5_000L, 10_000L)) advance(delay + 25_000)
        waitFor { ijkRequests("/stalled.ts") == 1 }
        assertEquals(Player.STATE_IDLE, view.player!!.playbackState)
    }

    @Test
    fun aPendingRetryIsDroppedByStopOrAnotherChannel() {
        playFailing(channel("/bad.ts"))
        manager.stop()
        // This holds the ExoPlayer request count, N, up to the first failure. After stop, moving
        // past the 2 s retry adds none.
        val requests = exoRequests("/bad.ts")
        advance(2_100)
        playFailing(channel("/bad.ts"))
        manager.play(channel("/other.ts"))
        advance(2_100)
        // The second round again made N requests, and switching to /other.ts cancelled its retry,
        // so the total is exactly 2N.
        assertEquals(2 * requests, exoRequests("/bad.ts"))
    }
}
