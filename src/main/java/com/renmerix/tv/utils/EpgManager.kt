/*
 * Fetches programme guides for an IPTV-style player API and keeps a per-channel cache of them. A
 * short guide for one stream is requested as JSON and handed straight to a callback, never cached,
 * while a full XMLTV guide is downloaded, gunzipped if needed, parsed and swapped into the cache.
 * Lookups then read that cache by channel id. Each fetch owns one tracked OkHttp call; cancelled
 * calls never invoke their callbacks. All callbacks run on OkHttp worker threads, so shared state
 * is guarded by locks on the cache map and on each date format.
 */
package com.renmerix.tv.utils

import android.content.Context
import android.util.Base64
import android.util.Xml
import com.renmerix.tv.model.EpgProgramme
import java.io.ByteArrayInputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.zip.GZIPInputStream
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser

class EpgManager(
    context: Context,
    private val client: OkHttpClient,
    private val deviceManager: DeviceManager
) {
    private val appContext = context.applicationContext
    /**
     * Keyed by the XMLTV programme channel attribute and filled only by parseXmltv; every read and
     * write locks on this map.
     */
    private val epgCache = mutableMapOf<String, List<EpgProgramme>>()
    private var shortEpgCall: Call? = null
    private var xmltvCall: Call? = null

    /**
     * Tried in order by parseXmltvTime: fourteen digits with a zone offset, twelve digits with an
     * offset, then fourteen digits read in the device's default time zone.
     */
    private val xmltvFormats = listOf(
        SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US),
        SimpleDateFormat("yyyyMMddHHmm Z", Locale.US),
        SimpleDateFormat("yyyyMMddHHmmss", Locale.US)
    )

    /**
     * Callbacks of the cancelled calls are suppressed by the isCanceled checks inside each
     * callback.
     */
    fun cancelAllRequests() {
        shortEpgCall?.cancel()
        shortEpgCall = null
        xmltvCall?.cancel()
        xmltvCall = null
    }

    fun fetchShortEpg(
        server: String,
        user: String,
        pass: String,
        streamId: String,
        callback: (List<EpgProgramme>) -> Unit
    ) {
        // Only one short guide request is in flight at a time; a new fetch cancels the previous
        // one, so its callback never fires. A full guide download has its own call and goes on.
        shortEpgCall?.cancel()

        // An unparsable server calls back with an empty list at once, on the caller's thread
        // rather than a network thread.
        val url = (server.toHttpUrlOrNull() ?: run {
            callback(emptyList())
            return
        }).newBuilder()
            .addPathSegment("player_api.php")
            .addQueryParameter("username", user)
            .addQueryParameter("password", pass)
            .addQueryParameter("action", "get_short_epg")
            .addQueryParameter("stream_id", streamId)
            .addQueryParameter("limit", "4")
            .build()

        val call = client.newCall(authenticatedRequest(url.toString()))
        shortEpgCall = call

        // Both callback methods run on an OkHttp dispatcher thread, so callers must move to the
        // main thread before touching UI.
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                if (!call.isCanceled()) {
                    callback(emptyList())
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read inside use so the response is always closed; a non-success
                // status yields an empty string, which makes the JSON parse throw and so delivers
                // an empty list.
                val body = response.use { if (it.isSuccessful) it.body?.string().orEmpty() else "" }
                // Checked after the body is read, so a fetch replaced mid-download doesn't deliver
                // stale listings.
                if (call.isCanceled()) {
                    return
                }

                val result = runCatching { parseShortEpg(body) }.getOrDefault(emptyList())
                callback(result)
            }
        })
    }

    fun fetchXmltv(url: String, callback: (Boolean) -> Unit) {
        // Starting a full guide download also cancels any short guide request in flight.
        cancelAllRequests()

        val xmltvUrl = url.toHttpUrlOrNull() ?: run {
            callback(false)
            return
        }

        val call = client.newCall(authenticatedRequest(xmltvUrl.toString()))
        xmltvCall = call

        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                if (!call.isCanceled()) {
                    callback(false)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // A non-success status gives null bytes, treated below the same as an empty body.
                val bytes = response.use { if (it.isSuccessful) it.body?.bytes() else null }
                if (call.isCanceled()) {
                    return
                }

                if (bytes == null || bytes.isEmpty()) {
                    callback(false)
                    return
                }

                // Malformed XML or a corrupt gzip stream throws inside parseXmltv and becomes
                // false here, with the cache untouched.
                val loaded = runCatching { parseXmltv(bytes) }.getOrDefault(false)
                callback(loaded)
            }
        })
    }

    /**
     * The returned list is the one stored by the last successful XMLTV parse, already sorted by
     * start time.
     */
    fun getProgramsForChannel(channelId: String?): List<EpgProgramme> {
        if (channelId.isNullOrBlank()) return emptyList()
        synchronized(epgCache) {
            return epgCache[channelId].orEmpty()
        }
    }

    private fun authenticatedRequest(url: String): Request {
        return Request.Builder()
            .url(url)
            .header("X-Device-ID", deviceManager.getDeviceId())
            .header("X-Device-Name", deviceManager.getDeviceName())
            .header("X-Client-Type", "android")
            .build()
    }

    private fun parseShortEpg(body: String): List<EpgProgramme> {
        val payload = body.trim()

        // Both a bare array and an object holding epg_listings are accepted; an object without
        // that key yields no programmes.
        val listings = if (payload.startsWith("[")) {
            JSONArray(payload)
        } else {
            val root = JSONObject(payload)
            root.optJSONArray("epg_listings") ?: JSONArray()
        }

        val programmes = mutableListOf<EpgProgramme>()
        for (index in 0 until listings.length()) {
            val item = listings.getJSONObject(index)
            // Timestamps arrive in seconds; 1500 becomes 1500000 ms. A missing key gives 0, so the
            // check below drops the entry.
            val startMs = item.optLong("start_timestamp") * 1000L
            val stopMs = item.optLong("stop_timestamp") * 1000L

            if (startMs <= 0L || stopMs <= startMs) {
                continue
            }

            val title = decodeMaybeBase64(item.optString("title"))
            // A blank or missing description is stored as null rather than an empty string.
            val description = decodeMaybeBase64(item.optString("description")).takeIf { it.isNotBlank() }
            programmes.add(EpgProgramme(startMs, stopMs, title, description))
        }

        return programmes
    }

    private fun parseXmltv(payload: ByteArray): Boolean {
        // Detected by magic bytes, because a downloaded .gz file is not unpacked by HTTP content
        // decoding.
        val xmlStream = if (isGzip(payload)) {
            GZIPInputStream(ByteArrayInputStream(payload))
        } else {
            ByteArrayInputStream(payload)
        }

        xmlStream.use { stream ->
            val parser = Xml.newPullParser()
            // With namespaces off, parser.name is the raw tag name that the when branches compare
            // against.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            parser.setInput(stream, null)

            val parsedProgrammes = mutableMapOf<String, MutableList<EpgProgramme>>()

            var currentChannel: String? = null
            var currentProgramme: EpgProgramme? = null

            var eventType = parser.eventType
            while (eventType != XmlPullParser.END_DOCUMENT) {
                when (eventType) {
                    XmlPullParser.START_TAG -> {
                        when (parser.name) {
                            "programme" -> {
                                // Times that fail every format become 0, so a bad stop time makes
                                // the stop-after-start test below drop the programme.
                                currentChannel = parser.getAttributeValue(null, "channel")
                                currentProgramme = EpgProgramme(
                                    start = parseXmltvTime(parser.getAttributeValue(null, "start")),
                                    stop = parseXmltvTime(parser.getAttributeValue(null, "stop")),
                                    title = "",
                                    description = null
                                )
                            }

                            "title" -> {
                                if (currentProgramme != null) {
                                    // nextText leaves the parser on the closing title tag, so the
                                    // next() at the loop end moves past it; a second title element
                                    // overwrites the first.
                                    currentProgramme = currentProgramme.copy(title = parser.nextText())
                                }
                            }

                            "desc" -> {
                                if (currentProgramme != null) {
                                    currentProgramme = currentProgramme.copy(description = parser.nextText())
                                }
                            }
                        }
                    }

                    XmlPullParser.END_TAG -> {
                        if (parser.name == "programme") {
                            val channel = currentChannel
                            val programme = currentProgramme
                            // A programme is kept only with a non-blank channel, a stop after its
                            // start and a non-blank title.
                            if (!channel.isNullOrBlank() && programme != null && programme.stop > programme.start && programme.title.isNotBlank()) {
                                parsedProgrammes.getOrPut(channel) { mutableListOf() }.add(programme)
                            }
                            currentChannel = null
                            currentProgramme = null
                        }
                    }
                }

                eventType = parser.next()
            }

            // A guide with no usable programme, like a parse exception thrown earlier, leaves the
            // old cache in place.
            if (parsedProgrammes.isEmpty()) return false

            // The cache is swapped under the same lock readers use, so they see the whole old or
            // whole new guide.
            synchronized(epgCache) {
                // The whole cache is replaced, so channels missing from the new guide lose their
                // listings.
                epgCache.clear()
                parsedProgrammes.forEach { (channel, programmes) ->
                    epgCache[channel] = programmes.sortedBy { it.start }
                }
            }

            return true
        }
    }

    /**
     * Returns 0 for null, blank or unparseable input; the first format that parses wins.
     */
    private fun parseXmltvTime(value: String?): Long {
        if (value.isNullOrBlank()) return 0L
        for (format in xmltvFormats) {
            // SimpleDateFormat is not thread-safe, and two guide parses may run at once on
            // network threads.
            val parsed = runCatching { synchronized(format) { format.parse(value)?.time } }.getOrNull()
            if (parsed != null) {
                return parsed
            }
        }
        return 0L
    }

    /**
     * Text that is not valid Base64 throws and comes back unchanged. Plain words can still decode:
     * "News" decodes to three bytes that are not valid UTF-8, produce a replacement character and
     * so also keep the original.
     */
    private fun decodeMaybeBase64(value: String): String {
        if (value.isBlank()) return ""

        // Keep the original text when the decoded bytes don't look like readable text.
        return runCatching {
            val decoded = Base64.decode(value, Base64.DEFAULT).toString(Charsets.UTF_8)
            if (decoded.any { it == '\uFFFD' || (it.code < 32 && it !in charArrayOf('\n', '\r', '\t')) }) {
                value
            } else {
                decoded
            }
        }.getOrDefault(value)
    }

    private fun isGzip(bytes: ByteArray): Boolean {
        // A gzip stream always starts with the bytes 0x1f 0x8b; anything shorter than two bytes is
        // read as plain XML.
        return bytes.size >= 2 && bytes[0] == 0x1f.toByte() && bytes[1] == 0x8b.toByte()
    }
}
