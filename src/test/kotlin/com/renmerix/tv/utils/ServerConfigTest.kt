package com.renmerix.tv.utils

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class ServerConfigTest {
    @After
    fun tearDown() {
        System.clearProperty("renmerix.server")
    }

    @Test
    fun normalizeUrlCanonicalizesRootsAndRejectsTheRest() {
        assertEquals("https://portal.example", ServerConfig.normalizeUrl(" portal.example/ "))
        assertEquals("http://127.0.0.1:8090", ServerConfig.normalizeUrl("HTTP://127.0.0.1:8090"))
        assertEquals("https://portal.example:8080", ServerConfig.normalizeUrl("portal.example:8080"))
        listOf("ftp://host", "http://host/path", "http://u:p@host", "http://host?q=1", "a b", "").forEach {
            assertEquals(it, "", ServerConfig.normalizeUrl(it))
        }
    }

    @Test
    fun theSettingMovesBothServersAndARejectedValueLeavesTheDefaults() {
        System.setProperty("renmerix.server", "http://127.0.0.1:8090/")
        assertEquals(listOf("http://127.0.0.1:8090", "http://127.0.0.1:8090"),
            listOf(ServerConfig.DEFAULT_SERVER_URL, ServerConfig.DEFAULT_PIN_SERVER_URL))
        System.setProperty("renmerix.server", "ftp://127.0.0.1")
        // A value normalizeUrl rejects leaves the built-in defaults in place.
        assertEquals(listOf("https://media-server.example", "https://media-server.example"),
            listOf(ServerConfig.DEFAULT_SERVER_URL, ServerConfig.DEFAULT_PIN_SERVER_URL))
    }
}
