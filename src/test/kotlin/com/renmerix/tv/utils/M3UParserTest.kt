/*
 * Parses M3U text with M3UParser.parse and checks the channel fields it fills in from EXTINF
 * attributes, the tag lines before each URL, and the URL's own suffix. The first test covers
 * headers, groups, formats and Widevine. The second covers dropped entries and headers, defaults,
 * and ClearKey data kept inline.
 */
package com.renmerix.tv.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class M3UParserTest {
    @Test
    fun parsesAttributesGroupsOptionsHeadersFormatsAndDrm() {
        // Destructuring takes the first two channels, so the parse must return at least two.
        val (news, sport) = M3UParser.parse(
            """
            #EXTM3U
            #EXTINF:-1 tvg-id="news.one" tvg-name="News One" tvg-logo="http://logo/n.png" group-title="News, World",News One HD
            #EXTVLCOPT:http-user-agent=TestAgent/2
            #EXTHTTP:{"X-Token":"abc"}
            http://host/live/news.m3u8?token=1|Referer=http%3A%2F%2Fref%2F
            #EXTINF:-1 tvg-id=sport tvg-name="Sport Two" tvg-logo=http://logo/s.png,
            #EXTGRP:Sports
            #KODIPROP:inputstream.adaptive.license_type=com.widevine.alpha
            #KODIPROP:inputstream.adaptive.license_key=https://lic/key|X-Lic=1
            https://host/sport.mpd
            """.trimIndent(),
            sourceKey = "source:0"
        )
        // A quoted group-title keeps its comma, and the name is the text after the attributes. The
        // .m3u8 extension gives the hls format.
        assertEquals(listOf("News One HD", "News, World", "news.one", "News One", "http://logo/n.png", "hls", "m3u8"),
            listOf(news.name, news.group, news.tvgId, news.tvgName, news.logo, news.format, news.extension))
        // Everything from '|' on is cut off the URL and read as headers.
        assertEquals("http://host/live/news.m3u8?token=1", news.url)
        // The User-Agent from EXTVLCOPT, the EXTHTTP JSON and the URL-decoded Referer after '|'
        // are merged into one map.
        assertEquals(mapOf("User-Agent" to "TestAgent/2", "X-Token" to "abc", "Referer" to "http://ref/"), news.headers)
        assertEquals("news.one", news.epgChannelId)

        // Unquoted attributes are read too, an empty name falls back to tvg-name, EXTGRP sets the
        // group, and .mpd gives dash.
        assertEquals(listOf("Sport Two", "Sports", "sport", "http://logo/s.png", "dash"),
            listOf(sport.name, sport.group, sport.tvgId, sport.logo, sport.format))
        // The Widevine license URL is split at '|', and what follows becomes the license headers.
        assertEquals(listOf("widevine", "https://lic/key"), listOf(sport.drmType, sport.drmLicenseUrl))
        assertEquals(mapOf("X-Lic" to "1"), sport.drmLicenseHeaders)

        // Ids are 24 lowercase hex characters and differ between channels.
        assertTrue(news.id.matches(Regex("[0-9a-f]{24}")))
        assertNotEquals(news.id, sport.id)
    }

    @Test
    fun dropsUnsafeHeadersNonHttpUrlsAndMalformedHttpLinesAndKeepsInlineKeys() {
        val channels = M3UParser.parse(
            """
            #EXTINF:-1,Radio
            rtmp://host/radio
            #EXTINF:-1 tvg-name="Plain",Plain
            #EXTHTTP:{not json
            #EXTHTTP:{"Host":"evil","Connection":"close","Origin":"http://o"}
            #KODIPROP:inputstream.adaptive.license_type=clearkey
            #KODIPROP:inputstream.adaptive.license_key={"a1":"b2"}
            http://host/plain.ts
            """.trimIndent()
        )
        // The rtmp entry is dropped, leaving one channel. The malformed EXTHTTP line is ignored,
        // and Host and Connection are removed while Origin stays.
        val plain = channels.single()
        assertEquals(mapOf("Origin" to "http://o"), plain.headers)
        // With no group the channel falls into "Other", .ts gives mpegts, and with no tvg-id the
        // EPG id falls back to the name.
        assertEquals(listOf("Other", "mpegts", "Plain"), listOf(plain.group, plain.format, plain.epgChannelId))
        // A ClearKey key given as inline JSON is kept as clearKeyData, so no license URL is set.
        assertEquals(listOf("clearkey", """{"a1":"b2"}"""), listOf(plain.drmType, plain.clearKeyData))
        assertNull(plain.drmLicenseUrl)
    }
}
