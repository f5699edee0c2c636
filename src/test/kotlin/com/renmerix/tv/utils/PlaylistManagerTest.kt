/*
 * Runs PlaylistManager against a local TestPortal and checks several things: channels built from
 * the Xtream chain of calls, the message for each kind of failure, which failures count as
 * permanent refusals, a cancelled request that must stay silent, and channels loaded from the
 * playlists a PIN login names. result turns each asynchronous call into one value. It blocks the
 * test thread on a queue that the callback fills, so the callback may run on any thread.
 */
package com.renmerix.tv.utils

import com.renmerix.tv.TestPortal
import com.renmerix.tv.model.Channel
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PlaylistManagerTest {
    private val portal = TestPortal().start()
    private val devices = DeviceManager(RuntimeEnvironment.getApplication())
    private val manager = PlaylistManager(OkHttpClient(), devices)
    /**
     * The trailing slash is cut so that "$base/live/..." matches the URLs the manager builds.
     */
    private val base = portal.url("/").removeSuffix("/")

    @After
    fun tearDown() = portal.stop()

    private data class Loaded(val channels: List<Channel>, val categories: List<String>, val epgUrl: String?)

    /** What the callback is given: Loaded, an error text, or null when nothing comes within the wait. */
    private fun result(waitSeconds: Long = 5, start: (PlaylistManager.PlaylistCallback) -> Unit): Any? {
        val answers = LinkedBlockingQueue<Any>()
        start(object : PlaylistManager.PlaylistCallback {
            override fun onSuccess(channels: List<Channel>, categories: List<String>, epgUrl: String?) {
                answers.put(Loaded(channels, categories, epgUrl))
            }
            override fun onError(message: String) {
                answers.put(message)
            }
        })
        // Only the first answer is taken, and null means nothing came within the wait.
        return answers.poll(waitSeconds, TimeUnit.SECONDS)
    }

    private fun xtream(server: String = base) = result { manager.fetchXtreamData(server, "u", "p", it) }

    @Test
    fun xtreamChainBuildsChannelsSkipsEntriesWithoutIdAndKeepsServerUrls() {
        // The stream without stream_id must be skipped. B carries an absolute url and C a relative
        // one.
        portal.xtream().on("get_live_streams", """[{"stream_id":7,"name":"A","category_id":"1","container_extension":"m3u8"},
            {"name":"no id","category_id":"1"},{"stream_id":8,"name":"B","category_id":"9","url":"https://cdn.example/b.ts"},
            {"stream_id":9,"name":"C","category_id":"2","url":"/relative"}]""")
        val loaded = xtream() as Loaded
        assertEquals(listOf("A", "B", "C"), loaded.channels.map { it.name })
        // A stream without url gets base/live/user/password/id with its container_extension, plus
        // the device id as a query parameter.
        assertEquals("$base/live/u/p/7.m3u8?device_id=${devices.getDeviceId()}", loaded.channels[0].url)
        // An absolute url from the server is kept as given.
        assertEquals("https://cdn.example/b.ts", loaded.channels[1].url)
        // A relative url is not used. The manager's own URL is built instead, with .ts where no
        // extension was given.
        assertTrue(loaded.channels[2].url.startsWith("$base/live/u/p/9.ts"))
        // Channel ids take the form xtream: followed by the stream id.
        assertEquals(listOf("xtream:7", "News", "Other", "Sports"), listOf(loaded.channels[0].id) + loaded.categories)
        assertNull(loaded.epgUrl)
        // The expiry from the account answer is kept on the manager.
        assertEquals(1924992000L, manager.lastAccountExpiryEpochSeconds)
        assertEquals(devices.getDeviceId(), portal.requests.first().getHeader("X-Device-ID"))
    }

    @Test
    fun errorsGiveTheirTextsAndOnlyRefusalsArePermanent() {
        // Each status code of the account call is served in turn and mapped to its message. 401
        // and 403 share one text.
        val texts = listOf(401, 403, 404, 429, 503).associateWith { code ->
            portal.on("account", "", code)
            xtream() as String
        }
        assertEquals(listOf("Access denied by the server", "Access denied by the server", "The requested service was not found",
            "The simultaneous-device limit has been reached", "The server is temporarily unavailable"), texts.values.toList())
        // auth 0 with the max_devices_reached error gives the same text as a 429, and the null
        // exp_date resets the kept expiry to 0.
        portal.on("account", """{"user_info":{"auth":0,"exp_date":null},"error":"max_devices_reached"}""")
        assertEquals("The simultaneous-device limit has been reached", xtream())
        assertEquals(0L, manager.lastAccountExpiryEpochSeconds)
        // An answer with auth 1 but status Expired is still refused.
        portal.on("account", """{"user_info":{"auth":1,"status":"Expired"}}""")
        val refused = xtream() as String
        assertEquals("Invalid, inactive, or expired account", refused)
        portal.xtream().on("get_live_streams", """[{"name":"no id"}]""")
        assertEquals("No playable channels were found", xtream())
        // A server started and then shut down leaves a port where nothing listens, so connecting
        // fails.
        val closed = MockWebServer().apply { start(); shutdown() }
        val unreachable = xtream(closed.url("/").toString()) as String
        assertEquals("Unable to connect to the server", unreachable)

        // Only the 401 text and the account refusal are permanent. Not found, device limit,
        // unavailable and unreachable may be tried again.
        assertTrue(manager.isPermanentAuthenticationFailure(texts.getValue(401)))
        assertTrue(manager.isPermanentAuthenticationFailure(refused))
        listOf(texts.getValue(404), texts.getValue(429), texts.getValue(503), unreachable).forEach {
            assertFalse(it, manager.isPermanentAuthenticationFailure(it))
        }
    }

    @Test
    fun aSupersededRequestDeliversNothing() {
        // Every request is answered only after a one-second header delay, so the cancel right
        // after the fetch comes first. Three seconds of silence are then expected.
        portal.server.dispatcher = object : okhttp3.mockwebserver.Dispatcher() {
            override fun dispatch(request: okhttp3.mockwebserver.RecordedRequest) =
                MockResponse().setBody("""{"user_info":{"auth":1}}""").setHeadersDelay(1, TimeUnit.SECONDS)
        }
        assertNull(result(waitSeconds = 3) {
            manager.fetchXtreamData(base, "u", "p", it)
            manager.cancelAllRequests()
        })
    }

    @Test
    fun pinSourcesLoadInOrderSkippingOneThatFails() {
        // There are four playlist entries: one the portal has no answer for, a, a value that is
        // not a URL, and b. The two failing ones are skipped and the rest stay in order.
        portal.on("pin", """{"status":"success","user_info":{"exp_date":"1924992000"},"epg_url":"$base/epg.xml",
            "playlist_url":["$base/missing.m3u","$base/a.m3u","not a url","$base/b.m3u"]}""")
            .on("/a.m3u", "#EXTINF:-1 group-title=\"Films\",One\nhttp://cdn.example/1.ts\n")
            .on("/b.m3u", "#EXTINF:-1 group-title=\"Kids\",Two\nhttp://cdn.example/1.ts\n")
        val loaded = result { manager.loginWithPin("1234567890", it) } as Loaded
        assertEquals(listOf("One", "Two"), loaded.channels.map { it.name })
        assertEquals(listOf("Films", "Kids"), loaded.categories)
        assertEquals("$base/epg.xml", loaded.epgUrl)
        // Both playlists list the same stream URL, yet the channels get distinct ids.
        assertTrue(loaded.channels[0].id != loaded.channels[1].id)
        assertEquals(1924992000L, manager.lastAccountExpiryEpochSeconds)
        // The PIN travels as the username query parameter.
        assertEquals("1234567890", portal.requests.first().requestUrl!!.queryParameter("username"))
    }
}
