package com.renmerix.tv.utils

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object ServerConfig {
    val DEFAULT_SERVER_URL get() = configuredUrl() ?: "https://media-server.example"
    val DEFAULT_PIN_SERVER_URL get() = configuredUrl() ?: "https://media-server.example"

    /**
     * The JVM system property renmerix.server points both servers at another root (a local portal
     * or a test server), read each time; unset or rejected by normalizeUrl, it is ignored.
     */
    private fun configuredUrl() = System.getProperty("renmerix.server")?.let(::normalizeUrl)?.ifEmpty { null }

    /**
     * Validates and canonicalizes a configured HTTP/HTTPS root server URL.
     * Paths, query strings, fragments, embedded credentials, non-HTTP(S) schemes,
     * and whitespace are rejected. A schemeless host is treated as https.
     */
    fun normalizeUrl(input: String): String {
        val raw = input.trim()
        // Every rejection returns "" rather than throwing, so callers must check for an empty
        // result.
        if (raw.isEmpty() || raw.any(Char::isWhitespace)) return ""
        // A colon followed by a digit starts a port, not a scheme, as in "host:8080".
        val scheme = Regex("^[A-Za-z][A-Za-z0-9+.-]*:(?!\\d)").find(raw)
            ?.value?.dropLast(1)?.lowercase()
        if (scheme != null && scheme !in setOf("http", "https")) return ""

        val candidate = if (scheme == null) "https://$raw" else raw
        val httpUrl = candidate.toHttpUrlOrNull() ?: return ""
        if (httpUrl.username.isNotEmpty() || httpUrl.password.isNotEmpty()) return ""
        if (httpUrl.query != null || httpUrl.fragment != null) return ""
        if (httpUrl.encodedPath !in setOf("", "/")) return ""

        return httpUrl.newBuilder()
            .encodedPath("/")
            .query(null)
            .fragment(null)
            .build()
            .toString()
            .removeSuffix("/")
    }
}
