/*
 * Parses M3U playlist text into a list of Channel objects. An #EXTINF line opens a pending
 * attribute map, and the #EXTGRP, #EXTVLCOPT, #EXTHTTP and #KODIPROP lines after it add entries to
 * that map. The next line that is not a tag is taken as the stream URL and closes the entry
 * through buildChannel. buildChannel merges request headers from several sources through
 * putSafeHeader, works out DRM license fields and the stream format, and hashes a stable id. Tag
 * lines count only between an #EXTINF and its URL; any that arrive while no entry is open are
 * dropped.
 */
package com.renmerix.tv.utils

import com.renmerix.tv.model.Channel
import org.json.JSONObject
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest

object M3UParser {
    /**
     * Header names, compared in lowercase after normalizing, that putSafeHeader refuses to store.
     */
    private val unsafeHeaders = setOf(
        "connection",
        "content-length",
        "host",
        "proxy-authenticate",
        "proxy-authorization",
        "",
        "trailer",
        "transfer-encoding",
        "upgrade"
    )

    /**
     * Returns channels in playlist order. A URL line with no open #EXTINF is skipped. defaultGroup
     * fills a blank group-title, and sourceKey seeds every id.
     */
    fun parse(
        m3uContent: String,
        defaultGroup: String = "Other",
        sourceKey: String = ""
    ): List<Channel> {
        val channels = mutableListOf<Channel>()
        // Holds the attributes of the entry in progress; null means no #EXTINF is open, so tags
        // seen then are ignored.
        var pending: MutableMap<String, String>? = null

        m3uContent.replace("", "")
            .lineSequence()
            .forEach { rawLine ->
                val line = rawLine.trim()
                if (line.isEmpty()) return@forEach
                // Only tag matching is case-insensitive; values are read from the original line.
                val upper = line.uppercase()

                when {
                    upper.startsWith("#EXTINF:") -> {
                        // A second #EXTINF before any URL discards the earlier entry.
                        pending = parseExtInf(line).toMutableMap()
                    }

                    upper.startsWith("#EXTGRP:") -> {
                        // Overrides a group-title from #EXTINF because it is written later.
                        pending?.put("group-title", line.substringAfter(':').trim())
                    }

                    upper.startsWith("#EXTVLCOPT:") -> {
                        val property = splitProperty(line.substringAfter(':')) ?: return@forEach
                        pending?.put("" + property.first.lowercase(), property.second)
                    }

                    upper.startsWith("#EXTHTTP:") -> {
                        // Each JSON key is stored as "header:<key>"; optString turns non-string
                        // values into text, and repeated keys overwrite.
                        val current = pending ?: return@forEach
                        // Malformed JSON is skipped.
                        val headersJson = runCatching {
                            JSONObject(line.substringAfter(':').trim())
                        }.getOrNull() ?: return@forEach
                        for (key in headersJson.keys()) {
                            current["header:$key"] = headersJson.optString(key)
                        }
                    }

                    upper.startsWith("#KODIPROP:") -> {
                        val property = splitProperty(line.substringAfter(':')) ?: return@forEach
                        // For example
                        // #KODIPROP:inputstream.adaptive.license_type=com.widevine.alpha is stored
                        // as kodi:inputstream.adaptive.license_type, which buildChannel reads.
                        pending?.put("kodi:${property.first.lowercase()}", property.second)
                    }

                    line.startsWith("#") -> {
                        // Other tags are ignored.
                    }

                    else -> {
                        val extInf = pending ?: return@forEach
                        buildChannel(
                            info = extInf,
                            rawUrl = line,
                            defaultGroup = defaultGroup,
                            sourceKey = sourceKey,
                            index = channels.size
                        )?.let(channels::add)
                        // Cleared even when buildChannel rejects the URL, so the next URL needs
                        // its own #EXTINF.
                        pending = null
                    }
                }
            }

        return channels
    }

    /**
     * Splits at the first '=', so values may contain '='. A missing '=' or an empty name gives
     * null. Either quote kind is stripped from both ends of the value.
     */
    private fun splitProperty(value: String): Pair<String, String>? {
        val separator = value.indexOf('=')
        if (separator <= 0) return null
        return value.substring(0, separator).trim() to
            value.substring(separator + 1).trim().trim('"', '\'')
    }

    /**
     * For #EXTINF:-1 tvg-id="a.b" group-title="News, World",Channel One, the comma inside quotes
     * is skipped, so the name is "Channel One" and group-title is "News, World". Keys are
     * lowercased, and for a repeated key the last value wins.
     */
    private fun parseExtInf(line: String): Map<String, String> {
        val values = linkedMapOf<String, String>()
        val separator = findUnquotedComma(line)
        val attributesPart = if (separator >= 0) line.substring(0, separator) else line
        // With no comma there is no name, and buildChannel falls back to tvg-name or "Unknown".
        if (separator >= 0) values["name"] = line.substring(separator + 1).trim()

        // The value falls back to the third group when the second one is empty.
        val regex = Regex("""([A-Za-z0-9_:.-]+)=(?:"([^"]*)"|'?([^'\s]*)'?)""")
        // Quoted values may hold spaces and commas; unquoted ones end at whitespace or a single
        // quote.
        regex.findAll(attributesPart).forEach { match ->
            val key = match.groupValues[1].lowercase()
            val value = match.groupValues[2].ifEmpty { match.groupValues[3] }
            values[key] = value
        }
        return values
    }

    /**
     * A backslash skips the next character, so \" does not toggle quote state. Single quotes are
     * not tracked. Returns -1 when there is no such comma.
     */
    private fun findUnquotedComma(value: String): Int {
        var insideQuotes = false
        var escaped = false
        value.forEachIndexed { index, character ->
            when {
                escaped -> escaped = false
                character == '\\' -> escaped = true
                character == '"' -> insideQuotes = !insideQuotes
                character == ',' && !insideQuotes -> return index
            }
        }
        return -1
    }

    /**
     * Returns null for URLs that are not http or https. Later header writes overwrite earlier
     * ones, so the order is: #EXTHTTP and VLC options, then Kodi stream_headers, then pipe headers
     * on the URL line, which win.
     */
    private fun buildChannel(
        info: Map<String, String>,
        rawUrl: String,
        defaultGroup: String,
        sourceKey: String,
        index: Int
    ): Channel? {
        val split = splitUrlHeaders(rawUrl)
        val url = split.first
        if (!url.startsWith("http://", ignoreCase = true) &&
            !url.startsWith("https://", ignoreCase = true)
        ) {
            return null
        }

        val headers = linkedMapOf<String, String>()
        info.forEach { (key, value) ->
            when {
                key.startsWith("header:") -> putSafeHeader(headers, key.substringAfter(':'), value)
                key.startsWith("") ->
                    vlcHeaderName(key.substringAfter(':'))?.let {
                        putSafeHeader(headers, it, value)
                    }
            }
        }
        parseHeaderString(info["kodi:inputstream.adaptive.stream_headers"]).forEach { (key, value) ->
            putSafeHeader(headers, key, value)
        }
        split.second.forEach { (key, value) -> putSafeHeader(headers, key, value) }

        val drmType = normalizeDrmType(info["kodi:inputstream.adaptive.license_type"])
        val licenseKey = info["kodi:inputstream.adaptive.license_key"]
        var licenseUrl: String? = null
        var inlineLicenseKey: String? = null
        val licenseHeaders = linkedMapOf<String, String>()
        parseHeaderString(info["kodi:inputstream.adaptive.license_headers"]).forEach { (key, value) ->
            putSafeHeader(licenseHeaders, key, value)
        }

        // A license_key holding an http(s) URL becomes licenseUrl, and its pipe headers join
        // licenseHeaders. Any other text becomes inlineLicenseKey. Both stay null when the key is
        // absent or blank.
        if (!licenseKey.isNullOrBlank()) {
            val licenseSplit = splitUrlHeaders(licenseKey)
            val license = licenseSplit.first
            licenseSplit.second.forEach { (key, value) -> putSafeHeader(licenseHeaders, key, value) }
            when {
                license.startsWith("http://", ignoreCase = true) ||
                    license.startsWith("https://", ignoreCase = true) -> licenseUrl = license
                else -> inlineLicenseKey = license
            }
        }

        val channelId = info["tvg-id"]?.takeIf(String::isNotBlank)
        // Example: sourceKey "s1", no tvg-id, URL u and index 3 give "s1||u|3". Because the index
        // is included, moving an entry in the playlist changes its id.
        val stableSeed = listOf(sourceKey, channelId ?: "", url, index.toString())
            .joinToString("|")
        val extension = url.substringBefore('?')
            .substringAfterLast('.', "")
            .lowercase()
            .takeIf(String::isNotBlank)
        // Uses tvg-id, then tvg-name, else null.
        val fallbackId = channelId ?: info["tvg-name"]?.takeIf(String::isNotBlank)

        return Channel(
            stableId(stableSeed),
            info["name"].orEmpty().ifBlank {
                info["tvg-name"].orEmpty().ifBlank { "Unknown" }
            },
            url,
            info["tvg-logo"]?.takeIf(String::isNotBlank),
            info["group-title"].orEmpty().ifBlank { defaultGroup },
            channelId,
            info["tvg-name"]?.takeIf(String::isNotBlank),
            detectFormat(url, info),
            extension,
            headers,
            drmType,
            licenseUrl,
            licenseHeaders,
            inlineLicenseKey,
            fallbackId
        )
    }

    /**
     * Splits at the first '|'. The rest is read as '&'-separated name=value pairs and URL-decoded;
     * entries with no '=' or an empty name are skipped. Decoding runs before putSafeHeader, so an
     * encoded CR or LF is still rejected.
     */
    internal fun splitUrlHeaders(value: String): Pair<String, Map<String, String>> {
        val separator = value.indexOf('|')
        if (separator < 0) return value.trim() to emptyMap()
        val headers = linkedMapOf<String, String>()
        value.substring(separator + 1).split('&').forEach { entry ->
            val position = entry.indexOf('=')
            if (position > 0) {
                putSafeHeader(
                    headers,
                    decode(entry.substring(0, position)),
                    decode(entry.substring(position + 1))
                )
            }
        }
        return value.substring(0, separator).trim() to headers
    }

    /**
     * Text starting with '{' after quote stripping is read as a JSON object, and malformed JSON
     * gives an empty map. Other text is read as '&'-separated pairs.
     */
    private fun parseHeaderString(value: String?): Map<String, String> {
        if (value.isNullOrBlank()) return emptyMap()
        val trimmed = value.trim().trim('\'', '"')
        if (trimmed.startsWith('{')) {
            return runCatching {
                val json = JSONObject(trimmed)
                json.keys().asSequence().associateWith { key -> json.optString(key) }
            }.getOrDefault(emptyMap())
        }
        // Reuses splitUrlHeaders by prepending a URL part and a pipe, then keeps only the parsed
        // headers.
        return splitUrlHeaders("placeholder|$trimmed").second
    }

    /**
     * Drops blank names or values, listed names and anything holding CR or LF. An existing entry
     * with the same normalized name is overwritten.
     */
    private fun putSafeHeader(target: MutableMap<String, String>, rawName: String, rawValue: String) {
        val name = normalizeHeaderName(rawName)
        val value = rawValue.trim()
        if (name.isBlank() || value.isBlank() || name.lowercase() in unsafeHeaders) return
        if ('\r' in name || '\n' in name || '\r' in value || '\n' in value) return
        target[name] = value
    }

    /**
     * Known aliases map to one canonical name. Other names are capitalized per hyphen segment, so
     * "x-forwarded-for" becomes "X-Forwarded-For".
     */
    private fun normalizeHeaderName(value: String): String {
        val key = value.trim().lowercase()
        return when (key) {
            "user-agent", "http-user-agent" -> "User-Agent"
            "referer", "referrer", "http-referrer", "http-referer" -> "Referer"
            "cookie", "http-cookie" -> "Cookie"
            "origin", "http-origin" -> "Origin"
            "authorization" -> "Authorization"
            else -> value.trim().split('-').joinToString("-") { part ->
                part.lowercase().replaceFirstChar { it.uppercase() }
            }
        }
    }

    /**
     * Only these four VLC option names become headers; every other option yields null and is not
     * sent.
     */
    private fun vlcHeaderName(value: String): String? = when (value.lowercase()) {
        "http-user-agent" -> "User-Agent"
        "http-referrer", "http-referer" -> "Referer"
        "http-cookie" -> "Cookie"
        "http-origin" -> "Origin"
        else -> null
    }

    /**
     * Null input gives null. Unknown types are returned trimmed and lowercased.
     */
    internal fun normalizeDrmType(value: String?): String? = when (value?.trim()?.lowercase()) {
        "com.widevine.alpha", "widevine" -> "widevine"
        "com.microsoft.playready", "playready" -> "playready"
        "org.w3.clearkey", "clearkey" -> "clearkey"
        "" -> null
        else -> value?.trim()?.lowercase()
    }

    private fun detectFormat(url: String, info: Map<String, String>): String {
        val declared = (info["source-format"] ?: info["type"]).orEmpty().lowercase()
        val path = url.substringBefore('?').lowercase()
        return when {
            declared in setOf("hls", "m3u8") || path.endsWith(".m3u8") -> "hls"
            declared in setOf("dash", "mpd") || path.endsWith(".mpd") -> "dash"
            else -> "mpegts"
        }
    }

    /**
     * URLDecoder turns '+' into a space. On a malformed escape it throws, and the raw text is
     * returned instead.
     */
    private fun decode(value: String): String =
        runCatching {
            URLDecoder.decode(value, StandardCharsets.UTF_8.name())
        }.getOrDefault(value)

    /**
     * Keeps the first 12 bytes of the SHA-256 digest as 24 lowercase hex characters; %02x prints
     * each byte, even a negative one, as two digits.
     */
    private fun stableId(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(StandardCharsets.UTF_8))
            .take(12)
            .joinToString("") { "%02x".format(it) }
}
