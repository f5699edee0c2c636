/*
 * Tests EpgManager against a TestPortal: short-EPG JSON from the player API, and XMLTV guides in
 * plain or gzip form. The manager reports through callbacks, so answer turns each one into a
 * return value. The XMLTV test chains fetches on one manager, so every step sees the guide the
 * previous step left behind.
 */
package com.renmerix.tv.utils

import com.renmerix.tv.TestPortal
import com.renmerix.tv.model.EpgProgramme
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import okio.GzipSink
import okio.buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class EpgManagerTest {
    private val portal = TestPortal().start()
    private val app = RuntimeEnvironment.getApplication()
    private val manager = EpgManager(app, OkHttpClient(), DeviceManager(app))

    @After
    fun tearDown() = portal.stop()

    /**
     * The async call is started with a callback that queues its result. poll waits at most 5 s and
     * yields null if nothing came, so a callback that never fires fails an assertion instead of
     * hanging.
     */
    private fun <T> answer(start: ((T) -> Unit) -> Unit): T {
        val answers = LinkedBlockingQueue<Any>()
        start { answers.put(it as Any) }
        @Suppress("UNCHECKED_CAST")
        return answers.poll(5, TimeUnit.SECONDS) as T
    }

    private fun xmltv(path: String) = answer<Boolean> { manager.fetchXmltv(portal.url(path), it) }

    @Test
    fun shortEpgDecodesBase64TitlesKeepsPlainOnesAndDropsBadTimestamps() {
        portal.on("get_short_epg", """{"epg_listings":[
            {"title":"TmV3cw==","description":"RGFpbHk=","start_timestamp":"1000","stop_timestamp":"2000"},
            {"title":"Plain Title!","start_timestamp":2000,"stop_timestamp":3000},
            {"title":"Zero","start_timestamp":0,"stop_timestamp":10},
            {"title":"Backwards","start_timestamp":5000,"stop_timestamp":4000}]}""")
        val programmes = answer<List<EpgProgramme>> { manager.fetchShortEpg(portal.url("/"), "u", "p", "5", it) }
        // Seconds become milliseconds, e.g. "1000" becomes 1 000 000, whether sent as a string or
        // a number. A zero start and a stop before its start are dropped. The Base64 title and
        // description come back as the asserted text, and the plain title is kept as sent.
        assertEquals(listOf(EpgProgramme(1_000_000, 2_000_000, "News", "Daily"), EpgProgramme(2_000_000, 3_000_000, "Plain Title!")), programmes)
        assertEquals("5", portal.requests.single().requestUrl!!.queryParameter("stream_id"))
    }

    @Test
    fun xmltvReadsPlainAndGzipGuidesInEachTimeFormatDropsIncompleteProgrammesSortsAndSurvivesAFailedFetchOrAShortGuide() {
        portal.on("/plain.xml", """<tv>
            <programme start="20260101120000 +0000" stop="20260101130000 +0000" channel="a"><title>Second</title><desc>d</desc></programme>
            <programme start="202601011000 +0000" stop="202601011100 +0000" channel="a"><title>First</title></programme>
            <programme start="20260101140000" stop="20260101150000" channel="a"><title>Local</title></programme>
            <programme start="20260101150000 +0000" stop="20260101160000 +0000"><title>No channel</title></programme>
            <programme start="20260101160000 +0000" stop="20260101170000 +0000" channel="a"><title> </title></programme>
            </tv>""")
        assertTrue(xmltv("/plain.xml"))
        val utc = SimpleDateFormat("yyyyMMddHHmm", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        // Sorted by start. First uses the 12-digit form without seconds, at 10:00 UTC; Second
        // follows at 12:00. Local has no offset, so it is expected in the default time zone. The
        // programmes with no channel or a blank title are dropped.
        assertEquals(
            listOf(EpgProgramme(utc.parse("202601011000")!!.time, utc.parse("202601011100")!!.time, "First"),
                EpgProgramme(utc.parse("202601011200")!!.time, utc.parse("202601011300")!!.time, "Second", "d"),
                EpgProgramme(SimpleDateFormat("yyyyMMddHHmm", Locale.US).parse("202601011400")!!.time,
                    SimpleDateFormat("yyyyMMddHHmm", Locale.US).parse("202601011500")!!.time, "Local")),
            manager.getProgramsForChannel("a"))

        // The guide is gzip-compressed in memory; each response gets a clone because reading an
        // okio Buffer consumes it.
        val gzip = Buffer().also { sink ->
            GzipSink(sink).buffer().use { it.writeUtf8("""<tv><programme start="20260101120000 +0000" stop="20260101130000 +0000" channel="b"><title>Zipped</title></programme></tv>""") }
        }
        portal.on("/guide.xml.gz") { MockResponse().setBody(gzip.clone()) }
        assertTrue(xmltv("/guide.xml.gz"))
        assertEquals(listOf("Zipped"), manager.getProgramsForChannel("b").map { it.title })
        // A newly loaded guide replaces the old one, so channel a has nothing once the guide for b
        // loads.
        assertTrue(manager.getProgramsForChannel("a").isEmpty())

        portal.on("/guide.xml.gz", "", 500)
        // A failed fetch reports false and keeps the last good guide.
        assertFalse(xmltv("/guide.xml.gz"))
        assertEquals(listOf("Zipped"), manager.getProgramsForChannel("b").map { it.title })

        // The guide is delayed 300 ms, and a short EPG fetch made meanwhile must not keep the
        // XMLTV load from ending with true.
        portal.on("/slow.xml") { MockResponse().setBody(gzip.clone()).setBodyDelay(300, TimeUnit.MILLISECONDS) }
        val loaded = LinkedBlockingQueue<Boolean>()
        manager.fetchXmltv(portal.url("/slow.xml")) { loaded.put(it) }
        answer<List<EpgProgramme>> { manager.fetchShortEpg(portal.url("/"), "u", "p", "5", it) }
        assertEquals(true, loaded.poll(5, TimeUnit.SECONDS))
    }
}
