/*
 * Describes one channel as a read-only value: stream address, request headers, guide identifiers
 * and DRM license settings.
 */
package com.renmerix.tv.model

/**
 * Only id, name, url, logo and group lack defaults; logo may be null.
 */
data class Channel(
    val id: String,
    val name: String,
    val url: String,
    val logo: String?,
    val group: String,
    val tvgId: String? = null,
    val tvgName: String? = null,
    val format: String? = null,
    val extension: String? = null,
    val headers: Map<String, String> = emptyMap(),
    val drmType: String? = null,
    val drmLicenseUrl: String? = null,
    val drmLicenseHeaders: Map<String, String> = emptyMap(),
    val clearKeyData: String? = null,
    val epgChannelId: String? = null,
)
