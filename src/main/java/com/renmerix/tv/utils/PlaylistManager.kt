/*
 * Loads live channel lists over OkHttp in two ways: an Xtream-style player_api login with username
 * and password, or a PIN server login that returns one or more M3U source URLs. Each of the two
 * public loads first cancels everything in flight and takes a generation token. Every chained
 * request is enqueued with that token, so callbacks from a superseded load are dropped. The Xtream
 * path runs login check, then categories, then streams, each started from the previous response;
 * the PIN path runs the PIN login, then downloads its M3U sources one by one. Failures reach
 * PlaylistCallback.onError as fixed user-facing texts, while heartbeat runs apart from this
 * tracking.
 */
package com.renmerix.tv.utils

import com.renmerix.tv.model.Channel
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.atomic.AtomicLong

class PlaylistManager(
    private val client: OkHttpClient,
    private val deviceManager: DeviceManager
) {
    /**
     * Incremented by every cancelAllRequests. A load's token is the value read right after its own
     * cancel, so any later cancel makes isCurrent false for that load.
     */
    private val generation = AtomicLong(0L)
    /**
     * Calls enqueued but not yet finished. Access is synchronized on the set itself, because
     * OkHttp callbacks remove entries from dispatcher threads.
     */
    private val activeCalls = mutableSetOf<Call>()

    /**
     * The account's expiry (user_info.exp_date) from the last login response, in epoch seconds; 0
     * when it is absent or not a number.
     */
    @Volatile
    var lastAccountExpiryEpochSeconds = 0L
        private set

    /**
     * True only for the texts this class gives when the server rejects the account or PIN, so a
     * network or server fault never clears a saved session.
     */
    fun isPermanentAuthenticationFailure(message: String) = message in setOf(
        "Access denied by the server",
        "Invalid, inactive, or expired account",
        "Invalid or inactive PIN",
        "This PIN has expired"
    )

    /**
     * Runs on every parsed login response, so a response without a numeric user_info.exp_date
     * resets the value to 0 instead of keeping the previous one. For example "12345" gives 12345,
     * while a missing or text value gives 0.
     */
    private fun recordExpiry(json: JSONObject?) {
        lastAccountExpiryEpochSeconds =
            json?.optJSONObject("user_info")?.optString("exp_date")?.toLongOrNull() ?: 0L
    }

    /**
     * The counter is raised before cancelling, so callbacks already running see their token as
     * stale. Cancelled calls then report onFailure through enqueue's wrapper, which drops them for
     * the same reason.
     */
    fun cancelAllRequests() {
        generation.incrementAndGet()
        synchronized(activeCalls) {
            activeCalls.forEach(Call::cancel)
            activeCalls.clear()
        }
    }

    /**
     * Cancelling first means even a load that fails validation right away still stops the previous
     * load.
     */
    private fun beginOperation(): Long {
        cancelAllRequests()
        return generation.get()
    }

    private fun isCurrent(token: Long) = generation.get() == token

    /**
     * Callbacks normally arrive on OkHttp threads; only the invalid-address and
     * invalid-configuration errors are raised synchronously on the caller's thread. Categories are
     * the distinct channel groups in first-seen order.
     */
    interface PlaylistCallback {
        fun onSuccess(channels: List<Channel>, categories: List<String>, epgUrl: String?)
        fun onError(message: String)
    }

    /**
     * Every request built here carries the device headers, including M3U source downloads and
     * heartbeat.
     */
    private fun request(url: HttpUrl) = Request.Builder()
        .url(url)
        .header("X-Device-ID", deviceManager.getDeviceId())
        .header("X-Device-Name", deviceManager.getDeviceName())
        .header("X-Client-Type", "android")
        .build()

    // Results of calls started before the latest cancelAllRequests() are dropped.
    private fun enqueue(token: Long, request: Request, callback: Callback) {
        // A chained step belonging to a superseded load stops here without starting a network
        // call.
        if (!isCurrent(token)) return
        val call = client.newCall(request)
        // Registered before enqueueing so a concurrent cancelAllRequests can find and cancel it.
        synchronized(activeCalls) { activeCalls += call }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                synchronized(activeCalls) { activeCalls -= call }
                if (isCurrent(token)) callback.onFailure(call, e)
            }

            override fun onResponse(call: Call, response: Response) {
                synchronized(activeCalls) { activeCalls -= call }
                // The response must be closed here, because the wrapped callback that would
                // otherwise consume it is skipped.
                if (!isCurrent(token)) {
                    response.close()
                    return
                }
                callback.onResponse(call, response)
            }
        })
    }

    /**
     * An unparseable base address ends the load with an error before any request is made.
     */
    fun fetchXtreamData(baseUrl: String, user: String, pass: String, callback: PlaylistCallback) {
        val token = beginOperation()
        val base = baseUrl.toHttpUrlOrNull() ?: run {
            callback.onError("Invalid server address")
            return
        }
        val request = request(base.apiUrl(user, pass))
        enqueue(token, request, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                failNetwork(callback, call, e)
            }
            override fun onResponse(call: Call, response: Response) {
                val body = response.use {
                    // The early return exits onResponse with Unit; use still closes the response.
                    if (!it.isSuccessful) return callback.onError(httpError(it.code))
                    it.body?.string().orEmpty()
                }
                // Expiry is recorded even when the account is then rejected.
                recordExpiry(runCatching { JSONObject(body) }.getOrNull())
                // Active needs user_info.auth equal to "1" and a status other than "Expired",
                // ignoring case. A body that is not a JSON object counts as inactive; for example
                // auth 0 gives the rejection below.
                val isActive = runCatching {
                    val userInfo = JSONObject(body).optJSONObject("user_info")
                    userInfo?.optString("auth") == "1" && !userInfo.optString("status").equals("Expired", true)
                }.getOrDefault(false)
                if (!isActive) {
                    // The server's own message is preferred over the fixed text.
                    callback.onError(serverMessage(runCatching { JSONObject(body) }.getOrNull(), "Invalid, inactive, or expired account"))
                    return
                }
                fetchCategories(token, base, user, pass, callback)
            }
        })
    }

    /**
     * Maps category_id to name. A missing name becomes "Other", and a repeated id keeps the later
     * name. A body that is not an array, or any element that is not an object, aborts the whole
     * load.
     */
    private fun fetchCategories(token: Long, base: HttpUrl, user: String, pass: String, callback: PlaylistCallback) {
        val request = request(base.apiUrl(user, pass, "get_live_categories"))
        enqueue(token, request, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                failNetwork(callback, call, e)
            }
            override fun onResponse(call: Call, response: Response) {
                val body = response.use {
                    if (!it.isSuccessful) return callback.onError(httpError(it.code))
                    it.body?.string().orEmpty()
                }
                val categoryMap = runCatching {
                    val jsonArray = JSONArray(body)
                    val map = linkedMapOf<String, String>()
                    for (i in 0 until jsonArray.length()) {
                        val jsonObject = jsonArray.getJSONObject(i)
                        map[jsonObject.optString("category_id")] = jsonObject.optString("category_name", "Other")
                    }
                    map
                }.getOrElse {
                    callback.onError("The server returned an invalid category list")
                    return
                }
                fetchStreams(token, base, user, pass, categoryMap, callback)
            }
        })
    }

    /**
     * Builds one Channel per stream and finishes the Xtream chain with onSuccess or onError.
     */
    private fun fetchStreams(
        token: Long,
        base: HttpUrl,
        user: String,
        pass: String,
        categoryMap: Map<String, String>,
        callback: PlaylistCallback
    ) {
        val request = request(base.apiUrl(user, pass, "get_live_streams"))
        enqueue(token, request, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                failNetwork(callback, call, e)
            }
            override fun onResponse(call: Call, response: Response) {
                val body = response.use {
                    if (!it.isSuccessful) return callback.onError(httpError(it.code))
                    it.body?.string().orEmpty()
                }
                val channels = runCatching {
                    val array = JSONArray(body)
                    val parsed = mutableListOf<Channel>()
                    for (i in 0 until array.length()) {
                        val item = array.getJSONObject(i)
                        // optString gives "" for a missing key, so items without a stream_id are
                        // skipped rather than failing the list.
                        val streamId = item.optString("stream_id").ifBlank { null } ?: continue
                        val ext = item.optString("container_extension", "ts").ifBlank { "ts" }
                        // The fallback URL appends live/user/pass/id.ext to the base path; stream
                        // 42 with extension m3u8 ends in /live/user/pass/42.m3u8 plus a device_id
                        // query.
                        val built = base.newBuilder()
                            .addPathSegment("live")
                            .addPathSegment(user)
                            .addPathSegment(pass)
                            .addPathSegment("$streamId.$ext")
                            .addQueryParameter("device_id", deviceManager.getDeviceId())
                            .build()
                            .toString()
                        // An absolute http or https url on the item takes precedence over the
                        // built one.
                        val url = item.optString("url").takeIf { it.startsWith("http://") || it.startsWith("https://") } ?: built
                        // DRM, headers and clear keys are each read from either the plain or the
                        // underscore-prefixed key.
                        val drm = item.optJSONObject("drm") ?: item.optJSONObject("_drm")
                        parsed += Channel(
                            id = "xtream:$streamId",
                            name = item.optString("name", "Unknown"),
                            url = url,
                            logo = item.optString("stream_icon").ifBlank { null },
                            group = categoryMap[item.optString("category_id")] ?: "Other",
                            tvgId = item.optString("epg_channel_id").ifBlank { item.optString("tvg_id") }.ifBlank { null },
                            tvgName = item.optString("tvg_name").ifBlank { null },
                            format = item.optString("format").ifBlank { null },
                            extension = ext,
                            headers = (item.optJSONObject("headers") ?: item.optJSONObject("_headers")).jsonStringMap(),
                            drmType = M3UParser.normalizeDrmType(drm?.optString("key_system")),
                            drmLicenseUrl = drm?.optString("license_url")?.ifBlank { null },
                            drmLicenseHeaders = drm?.optJSONObject("license_headers").jsonStringMap(),
                            clearKeyData = drm?.optJSONObject("clear_keys")?.toString()
                                ?: drm?.optString("clear_keys")?.ifBlank { null },
                            epgChannelId = item.optString("epg_channel_id").ifBlank {
                                item.optString("tvg_id")
                            }.ifBlank { null }
                        )
                    }
                    parsed
                }.getOrElse {
                    callback.onError("The server returned an invalid channel list")
                    return
                }
                // A list that parsed but yielded no channels is still reported as an error.
                if (channels.isEmpty()) return callback.onError("No playable channels were found")
                // The Xtream path never supplies an EPG URL.
                callback.onSuccess(channels, channels.map { it.group }.distinct(), null)
            }
        })
    }

    /**
     * The PIN is sent as the username only, with no password, to the configured PIN server.
     */
    fun loginWithPin(pin: String, callback: PlaylistCallback) {
        val token = beginOperation()
        val base = ServerConfig.DEFAULT_PIN_SERVER_URL.toHttpUrlOrNull() ?: run {
            callback.onError("PIN server configuration is invalid")
            return
        }
        val request = request(
            base.newBuilder()
                .addPathSegment("player_api.php")
                .addQueryParameter("username", pin)
                .build()
        )
        enqueue(token, request, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                failNetwork(callback, call, e)
            }
            override fun onResponse(call: Call, response: Response) {
                val body = response.use {
                    if (!it.isSuccessful) return callback.onError(httpError(it.code))
                    it.body?.string().orEmpty()
                }
                val json = runCatching { JSONObject(body) }.getOrElse {
                    callback.onError("The PIN server returned an invalid response")
                    return
                }
                recordExpiry(json)
                val userInfo = json.optJSONObject("user_info")
                // Either a top-level status of "success" or user_info.auth equal to "1" is enough.
                val active = json.optString("status") == "success" ||
                    userInfo?.optString("auth") == "1"
                if (!active) {
                    // The user_info status is used only when the top-level status key is absent.
                    // An "expired" status in any case gets its own message.
                    val status = json.optString("status", userInfo?.optString("status").orEmpty())
                    callback.onError(
                        if (status.equals("expired", true)) "This PIN has expired"
                        else serverMessage(json, "Invalid or inactive PIN")
                    )
                    return
                }
                // playlist_url may be a JSON array or a newline-separated string.
                val sources = parseSourceUrls(json.opt("playlist_url"))
                if (sources.isEmpty()) return callback.onError("No playlist is available for this PIN")
                // Anything other than an absolute http or https address becomes null.
                val epg = json.optString("epg_url").takeIf {
                    it.startsWith("http://") || it.startsWith("https://")
                }
                fetchM3uSourcesSequentially(token, sources, epg, callback, 0, mutableListOf())
            }
        })
    }

    /**
     * Downloads one source at a time, recursing from each callback with index + 1. An unparseable
     * URL, network failure, non-2xx reply or parse failure skips only that source. The chain
     * succeeds if any channels were collected; for example, with three sources where the second
     * fails, channels come from the first and third.
     */
    private fun fetchM3uSourcesSequentially(
        token: Long,
        sources: List<String>,
        epgUrl: String?,
        callback: PlaylistCallback,
        index: Int,
        collected: MutableList<Channel>
    ) {
        // Stops a chain whose load was superseded, including the synchronous recursion for
        // unparseable URLs.
        if (!isCurrent(token)) return
        if (index >= sources.size) {
            if (collected.isEmpty()) {
                callback.onError("Unable to load any playlist source")
            } else {
                // Hands out a copy of the accumulating list, in source order.
                val loadedChannels = collected.toList()
                callback.onSuccess(loadedChannels, loadedChannels.map { it.group }.distinct(), epgUrl)
            }
            return
        }
        val url = sources[index].toHttpUrlOrNull() ?: run {
            fetchM3uSourcesSequentially(token, sources, epgUrl, callback, index + 1, collected)
            return
        }
        enqueue(token, request(url), object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                fetchM3uSourcesSequentially(token, sources, epgUrl, callback, index + 1, collected)
            }
            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (it.isSuccessful) {
                        val body = it.body?.string().orEmpty()
                        // The index in sourceKey keeps channel IDs from different sources apart.
                        runCatching { M3UParser.parse(body, sourceKey = "source:$index") }
                            .getOrNull()
                            ?.let(collected::addAll)
                    }
                }
                fetchM3uSourcesSequentially(token, sources, epgUrl, callback, index + 1, collected)
            }
        })
    }

    /**
     * Returns trimmed, non-blank entries. For example the string "a\n\n b " gives [a, b], and any
     * other value type gives an empty list.
     */
    private fun parseSourceUrls(value: Any?): List<String> {
        when (value) {
            is JSONArray -> return (0 until value.length()).mapNotNull { index ->
                value.optString(index).trim().takeIf(String::isNotBlank)
            }
            is String -> return value.lineSequence()
                .map { it.trim() }
                .filter { it.isNotBlank() }
                .toList()
            else -> return emptyList()
        }
    }

    /**
     * Appends player_api.php with the credentials as query parameters; action is added only when
     * given.
     */
    private fun HttpUrl.apiUrl(user: String, pass: String, action: String? = null): HttpUrl =
        newBuilder()
            .addPathSegment("player_api.php")
            .addQueryParameter("username", user)
            .addQueryParameter("password", pass)
            .apply { action?.let { addQueryParameter("action", it) } }
            .build()

    /**
     * A null object gives an empty map. Values are read as text, and blank ones are dropped.
     */
    private fun JSONObject?.jsonStringMap(): Map<String, String> {
        this ?: return emptyMap()
        return keys().asSequence().mapNotNull { key ->
            optString(key).takeIf(String::isNotBlank)?.let { value -> key to value }
        }.toMap()
    }

    /**
     * Neither tracked in activeCalls nor tied to a generation token, so cancelAllRequests leaves
     * it running. A non-blank PIN takes precedence over the credentials, and null credentials are
     * sent as empty values. The result is true only for a 2xx reply; the body is not read.
     */
    fun heartbeat(baseUrl: String, user: String?, pass: String?, pin: String?, callback: (Boolean, String) -> Unit) {
        val base = baseUrl.toHttpUrlOrNull() ?: run { callback(false, "Invalid server address"); return }
        // The trailing slash leaves an empty last segment, so the path ends with "/".
        val endpoint = base.newBuilder().addPathSegments("api/device/heartbeat/").apply {
            if (!pin.isNullOrBlank()) addQueryParameter("pin", pin)
            else {
                addQueryParameter("username", user.orEmpty())
                addQueryParameter("password", pass.orEmpty())
            }
        }.build()
        client.newCall(request(endpoint)).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback(false, "Unable to connect to the server")
            }
            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (it.isSuccessful) callback(true, "")
                    else callback(false, httpError(it.code))
                }
            }
        })
    }
    /**
     * The device-limit case is checked first: error "max_devices_reached" or a status of "Max
     * Connections Reached" uses the server message or a fixed limit text. Otherwise the server
     * message or the fallback is used.
     */
    private fun serverMessage(json: JSONObject?, fallback: String): String {
        val error = json?.optString("error").orEmpty()
        val status = json?.optJSONObject("user_info")?.optString("status").orEmpty()
        if (error == "max_devices_reached" || status.equals("Max Connections Reached", true)) {
            return json?.optString("message")
                ?.takeIf(String::isNotBlank)
                ?: "The simultaneous-device limit has been reached"
        }
        return json?.optString("message")?.takeIf(String::isNotBlank) ?: fallback
    }

    private fun failNetwork(callback: PlaylistCallback, call: Call, error: IOException) {
        // A cancelled call produces no error for the user.
        if (!call.isCanceled()) callback.onError("Unable to connect to the server")
    }

    /**
     * The 401/403 text is one that isPermanentAuthenticationFailure recognizes. 429 maps to the
     * device-limit text. For example 502 gives the temporary text, and 418 gives "Server request
     * failed (418)".
     */
    private fun httpError(code: Int) = when (code) {
        401, 403 -> "Access denied by the server"
        404 -> "The requested service was not found"
        429 -> "The simultaneous-device limit has been reached"
        in 500..599 -> "The server is temporarily unavailable"
        else -> "Server request failed ($code)"
    }
}
