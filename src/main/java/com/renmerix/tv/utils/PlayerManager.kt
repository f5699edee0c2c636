/*
 * Plays a Channel with ExoPlayer first and switches to IjkMediaPlayer only when Exo keeps failing
 * or stalls. play(channel) voids any pending work, stops both players and resets retry state, then
 * hands off to playWithExo. playWithExo builds a data source from the channel's headers, adds a
 * DRM config where one applies, picks an HLS, DASH or progressive source and arms a 25 s watchdog.
 * Errors and timeouts share one ladder: up to three delayed Exo retries, then one Ijk attempt for
 * channels with no drmType, then a toast. Runnables posted on the main-looper handler capture
 * playbackGeneration and do nothing once play, stop or release has moved it on.
 */
package com.renmerix.tv.utils

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.dash.DashMediaSource
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager
import androidx.media3.exoplayer.drm.FrameworkMediaDrm
import androidx.media3.exoplayer.drm.LocalMediaDrmCallback
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.renmerix.tv.model.Channel
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import tv.danmaku.ijk.media.player.IjkMediaPlayer

/**
 * The context is used for toasts and the ExoPlayer builder, and loadingBar is shown or hidden at
 * each step of loading.
 */
class PlayerManager(private val context: Context, private val loadingBar: ProgressBar) {

    private var exoPlayer: ExoPlayer? = null
    private var ijkPlayer: IjkMediaPlayer? = null
    /**
     * Null means not probed yet; ensureIjkLibraries caches the result, and a failed Ijk
     * constructor sets it to false.
     */
    private var ijkLibrariesAvailable: Boolean? = null

    private var exoPlayerView: PlayerView? = null
    private var ijkSurfaceView: SurfaceView? = null

    private var currentChannel: Channel? = null
    /**
     * Kept only so setResizeMode can apply it to the Exo view; it has no effect on the Ijk
     * surface.
     */
    private var resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT

    private val retryHandler = Handler(Looper.getMainLooper())
    /**
     * Indexed by retryCount before it is incremented, so the first retry waits 2 s and the third
     * waits 10 s; once retryCount reaches 3, retries are used up.
     */
    private val retryDelaysMs = longArrayOf(2_000L, 5_000L, 10_000L)
    private var retryCount = 0
    private var pendingRetry: Runnable? = null
    private var playbackTimeout: Runnable? = null
    /**
     * Incremented by play, stop and release; a retry or timeout runnable whose captured value no
     * longer matches returns without acting.
     */
    private var playbackGeneration = 0L
    /**
     * Allows at most one switch to Ijk for each play(channel) call.
     */
    private var fallbackAttempted = false
    /**
     * Never reset, so once release runs, play and the error handlers do nothing.
     */
    private var released = false

    init {
        // Built at once so attachViews can bind the player to its view.
        setupExoPlayer()
    }

    private fun setupExoPlayer() {
        exoPlayer = ExoPlayer.Builder(context).build().apply {
            addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    when (playbackState) {
                        Player.STATE_BUFFERING -> loadingBar.visibility = View.VISIBLE
                        Player.STATE_READY -> {
                            cancelPlaybackTimeout()
                            loadingBar.visibility = View.GONE
                            // Reaching READY clears the watchdog and the retry count, so a later
                            // failure gets all three retries again.
                            retryCount = 0
                        }
                        Player.STATE_ENDED -> loadingBar.visibility = View.GONE
                    }
                }

                override fun onPlayerError(error: PlaybackException) {
                    cancelPlaybackTimeout()
                    loadingBar.visibility = View.GONE
                    val channel = currentChannel ?: return
                    // playWithExo sets mediaId to channel.id, so this drops errors from an item
                    // that no longer belongs to the current channel.
                    if (released || exoPlayer?.currentMediaItem?.mediaId != channel.id) return

                    when {
                        // Order of the ladder: retries first, then Ijk. For example, an error with
                        // retryCount 3 and drmType null goes to Ijk.
                        retryCount < retryDelaysMs.size -> scheduleExoRetry(channel)
                        !fallbackAttempted && channel.drmType == null -> {
                            fallbackAttempted = true
                            Toast.makeText(context, "Trying an alternate player…", Toast.LENGTH_SHORT).show()
                            playWithIjk(channel)
                        }
                        else -> Toast.makeText(context, playbackErrorMessage(error), Toast.LENGTH_LONG).show()
                    }
                }
            })
        }
    }

    fun attachViews(exoView: PlayerView, ijkView: SurfaceView) {
        exoPlayerView = exoView
        ijkSurfaceView = ijkView

        // Connect ExoPlayer to view
        exoPlayerView?.player = exoPlayer

        // Setup IJKPlayer Surface
        ijkView.holder.addCallback(object : SurfaceHolder.Callback {
            // The surface may be created after playWithIjk has run, so the display is bound here
            // as well. It is detached on destroy.
            override fun surfaceCreated(holder: SurfaceHolder) {
                ijkPlayer?.setDisplay(holder)
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                ijkPlayer?.setDisplay(null)
            }
        })
    }

    /**
     * Retries are cancelled and the generation bumped before the players stop, so no pending
     * runnable can restart the previous channel.
     */
    fun play(channel: Channel) {
        if (released) return

        cancelPendingRetry()
        playbackGeneration += 1
        exoPlayer?.stop()
        releaseIjk()

        currentChannel = channel
        fallbackAttempted = false
        retryCount = 0

        // With an empty URL the channel is recorded but nothing loads, and no watchdog is armed.
        if (channel.url.isEmpty()) return

        loadingBar.visibility = View.VISIBLE

        playWithExo(channel)
    }

    /**
     * Callers must check that retryCount < 3 first, or the array read throws. With retryCount 0
     * this waits 2 s and the toast shows "(1/3)".
     */
    private fun scheduleExoRetry(channel: Channel) {
        cancelPendingRetry()
        val delayMs = retryDelaysMs[retryCount]
        retryCount += 1
        val generation = playbackGeneration

        loadingBar.visibility = View.VISIBLE
        Toast.makeText(
            context,
            "Connection interrupted. Reconnecting ($retryCount/${retryDelaysMs.size})…",
            Toast.LENGTH_SHORT,
        ).show()

        pendingRetry = Runnable {
            pendingRetry = null
            // Skips the retry if the manager was released, a newer play or stop happened, or the
            // channel changed.
            if (released || generation != playbackGeneration || currentChannel?.id != channel.id) return@Runnable
            playWithExo(channel)
        }
        retryHandler.postDelayed(pendingRetry!!, delayMs)
    }

    private fun cancelPendingRetry() {
        pendingRetry?.let(retryHandler::removeCallbacks)
        pendingRetry = null
    }

    /**
     * Armed after every Exo start; it fires 25 s later unless READY or another play or stop
     * cancels it first.
     */
    private fun schedulePlaybackTimeout(channel: Channel) {
        cancelPlaybackTimeout()
        val generation = playbackGeneration
        playbackTimeout = Runnable {
            playbackTimeout = null
            if (released || generation != playbackGeneration || currentChannel?.id != channel.id) return@Runnable
            // If the player is READY when this fires, nothing is done, even if the READY callback
            // has not yet cancelled the watchdog.
            if (exoPlayer?.playbackState == Player.STATE_READY) return@Runnable

            when {
                retryCount < retryDelaysMs.size -> {
                    // Stopped so the stalled load does not go on during the retry delay.
                    exoPlayer?.stop()
                    scheduleExoRetry(channel)
                }
                !fallbackAttempted && channel.drmType == null -> {
                    fallbackAttempted = true
                    // Stopped so the stalled Exo load does not go on beside the alternate player.
                    exoPlayer?.stop()
                    playWithIjk(channel)
                }
                else -> {
                    loadingBar.visibility = View.GONE
                    Toast.makeText(context, "Playback timed out. Please try another channel.", Toast.LENGTH_LONG).show()
                }
            }
        }
        retryHandler.postDelayed(playbackTimeout!!, 25_000L)
    }

    private fun cancelPlaybackTimeout() {
        playbackTimeout?.let(retryHandler::removeCallbacks)
        playbackTimeout = null
    }

    /**
     * Only connection failure or timeout and decoder init or decoding errors get specific text;
     * every other code gets the generic message.
     */
    private fun playbackErrorMessage(error: PlaybackException): String = when (error.errorCode) {
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> "Unable to play this channel. Check your internet connection and try again."
        PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
        PlaybackException.ERROR_CODE_DECODING_FAILED -> "This channel's video format is not supported on this device."
        else -> "This channel could not be played. Please try another channel."
    }

    /**
     * Ijk is released first so only one player holds the stream, and the views swap so the Exo
     * view is shown.
     */
    private fun playWithExo(channel: Channel) {
        releaseIjk()

        exoPlayerView?.visibility = View.VISIBLE
        ijkSurfaceView?.visibility = View.GONE

        // Built for each call so this channel's headers are sent on every HTTP request of the
        // stream, segments included.
        val httpDataSourceFactory = DefaultHttpDataSource.Factory()
            .setUserAgent("RENMERIX/1.0.0")
            .setAllowCrossProtocolRedirects(true)
            .setDefaultRequestProperties(channel.headers)

        val mediaItem = MediaItem.Builder()
            .setUri(Uri.parse(channel.url))
            .setMediaId(channel.id)
            .apply {
                val drmType = channel.drmType
                // Null for any drmType that getDrmUuid does not recognise.
                val uuid = drmType?.let(::getDrmUuid)
                // ClearKey, under any of its names, is left out here. Its keys are supplied through
                // a local session manager in createMediaSource instead of a license URI.
                if (drmType != null && uuid != C.CLEARKEY_UUID.toString()) {
                    val licenseUrl = channel.drmLicenseUrl
                    // Widevine needs a known UUID and a non-blank license URL. Otherwise the
                    // non-local return below leaves playWithExo, so no source is set and no
                    // watchdog is armed.
                    if (uuid != null && !licenseUrl.isNullOrBlank()) {
                        setDrmConfiguration(
                            MediaItem.DrmConfiguration.Builder(UUID.fromString(uuid))
                                .setLicenseUri(channel.drmLicenseUrl)
                                .setLicenseRequestHeaders(channel.drmLicenseHeaders)
                                .build()
                        )
                    } else if (drmType != null) {
                        loadingBar.visibility = View.GONE
                        Toast.makeText(context, "This DRM stream is not supported on this device", Toast.LENGTH_SHORT).show()
                        return
                    }
                }
            }
            .build()

        // Null only when ClearKey data cannot be parsed; the user has already been told in
        // createMediaSource.
        val mediaSource = createMediaSource(channel, mediaItem, httpDataSourceFactory) ?: return
        exoPlayer?.setMediaSource(mediaSource)
        exoPlayer?.prepare()
        exoPlayer?.playWhenReady = true
        schedulePlaybackTimeout(channel)
    }

    /**
     * Matching ignores case and accepts two names for each scheme. The UUID is returned as a
     * string for comparison.
     */
    private fun getDrmUuid(type: String): String? = when (type.lowercase(Locale.ROOT)) {
        "widevine", "com.widevine.alpha" -> C.WIDEVINE_UUID.toString()
        "clearkey", "org.w3.clearkey" -> C.CLEARKEY_UUID.toString()
        else -> null
    }

    /**
     * The ClearKey branch runs first. Otherwise format, then extension, then the URL path with the
     * query cut off choose the source. For example, "…/live.M3U8?t=1" becomes "…/live.m3u8", which
     * is HLS.
     */
    private fun createMediaSource(
        channel: Channel,
        mediaItem: MediaItem,
        dataSourceFactory: DefaultHttpDataSource.Factory,
    ): MediaSource? {
        val format = channel.format.orEmpty().lowercase(Locale.ROOT)
        val extension = channel.extension.orEmpty().lowercase(Locale.ROOT)
        val url = channel.url.substringBefore('?').lowercase(Locale.ROOT)

        // ClearKey keys are supplied locally through a dedicated DRM session manager.
        if (channel.drmType?.let(::getDrmUuid) == C.CLEARKEY_UUID.toString() && !channel.clearKeyData.isNullOrBlank()) {
            val keyResponse = clearKeyResponse(channel.clearKeyData)
            if (keyResponse == null) {
                loadingBar.visibility = View.GONE
                Toast.makeText(context, "Invalid ClearKey information", Toast.LENGTH_SHORT).show()
                return null
            }
            val drmSessionManager = DefaultDrmSessionManager.Builder()
                .setUuidAndExoMediaDrmProvider(C.CLEARKEY_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER)
                .build(LocalMediaDrmCallback(keyResponse))

            // This factory infers the stream type from the media item itself, and the local
            // session manager serves every item it creates.
            return DefaultMediaSourceFactory(dataSourceFactory)
                .setDrmSessionManagerProvider { drmSessionManager }
                .createMediaSource(mediaItem)
        }

        return when {
            format == "hls" || extension == "m3u8" || url.endsWith(".m3u8") ->
                HlsMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
            format == "dash" || extension == "mpd" || url.endsWith(".mpd") ->
                DashMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
            else ->
                ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
        }
    }

    /**
     * Accepts two shapes. JSON that already has "keys" is re-serialised as is. A flat kid-to-key
     * map becomes a key set; for example {"a":"b"} becomes
     * {"keys":[{"kty":"oct","kid":"a","k":"b"}],"type":"temporary"}. Any parse failure yields
     * null.
     */
    private fun clearKeyResponse(raw: String): ByteArray? = runCatching {
        val json = JSONObject(raw)
        when {
            json.has("keys") -> json.toString().toByteArray()
            else -> {
                val keys = JSONArray()
                json.keys().forEach { kid ->
                    keys.put(JSONObject().put("kty", "oct").put("kid", kid).put("k", json.getString(kid)))
                }
                JSONObject().put("keys", keys).put("type", "temporary").toString().toByteArray()
            }
        }
    }.getOrNull()

    private fun playWithIjk(channel: Channel) {
        // Ijk has no watchdog or retries of its own, so the Exo timeout is cleared before it
        // starts.
        cancelPlaybackTimeout()
        if (!ensureIjkLibraries()) {
            loadingBar.visibility = View.GONE
            Toast.makeText(
                context,
                "This channel's format is not supported on this device.",
                Toast.LENGTH_LONG,
            ).show()
            return
        }

        exoPlayerView?.visibility = View.GONE
        ijkSurfaceView?.visibility = View.VISIBLE

        // Caught as Throwable so a native link error is caught too; the flag is then set so later
        // calls skip Ijk at once.
        val player = try {
            IjkMediaPlayer()
        } catch (_: Throwable) {
            ijkLibrariesAvailable = false
            loadingBar.visibility = View.GONE
            Toast.makeText(context, "The alternate player is unavailable on this device.", Toast.LENGTH_LONG).show()
            return
        }
        ijkPlayer = player

        player.apply {
            // Software decoding, no OpenSL ES, drop frames when behind, start once prepared
            setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 0L)
            setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "opensles", 0L)
            setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 1L)
            setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 1L)

            // Pass custom headers if any
            if (channel.headers.isNotEmpty()) {
                // Each header becomes a "Key:Value" line ending in CRLF; for example
                // {"Referer":"r"} becomes "Referer:r\r\n".
                val headersString = channel.headers.entries.joinToString("\r\n") {
                    "${it.key}:${it.value}"
                } + "\r\n"
                setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "headers", headersString)
            }

            setOnPreparedListener { mp ->
                loadingBar.visibility = View.GONE
                mp.start()
            }
            // Returning true marks the error as handled; an Ijk failure goes through no retry or
            // further fallback.
            setOnErrorListener { _, _, _ ->
                loadingBar.visibility = View.GONE
                Toast.makeText(context, "This channel could not be played. Please try another channel.", Toast.LENGTH_LONG).show()
                true
            }
        }

        try {
            player.setDataSource(channel.url)
            // The holder is bound now, and again in surfaceCreated if the surface appears later.
            ijkSurfaceView?.holder?.let { holder ->
                player.setDisplay(holder)
            }
            player.prepareAsync()
        } catch (_: Exception) {
            loadingBar.visibility = View.GONE
            Toast.makeText(context, "This channel could not be played. Please try another channel.", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Loading is tried once. Success or failure is cached, so a failed load is not tried again.
     */
    private fun ensureIjkLibraries(): Boolean {
        ijkLibrariesAvailable?.let { return it }

        val loaded = runCatching {
            IjkMediaPlayer.loadLibrariesOnce(null)
            IjkMediaPlayer.native_profileBegin("libijkplayer.so")
            true
        }.getOrDefault(false)

        ijkLibrariesAvailable = loaded
        return loaded
    }

    /**
     * Permanent: the handler queue is cleared and exoPlayer is set to null, so later calls on this
     * manager do nothing.
     */
    fun release() {
        released = true
        cancelPendingRetry()
        cancelPlaybackTimeout()
        retryHandler.removeCallbacksAndMessages(null)
        playbackGeneration += 1
        exoPlayer?.release()
        exoPlayer = null
        releaseIjk()
    }

    /**
     * Each step runs in its own runCatching, so a failing stop still lets release run, and the
     * field is cleared either way.
     */
    private fun releaseIjk() {
        ijkPlayer?.let { player ->
            runCatching { player.stop() }
            runCatching { player.release() }
        }
        ijkPlayer = null
    }

    /**
     * Unlike release, this keeps ExoPlayer reusable. Clearing currentChannel makes late Exo errors
     * return at the channel check.
     */
    fun stop() {
        cancelPendingRetry()
        cancelPlaybackTimeout()
        playbackGeneration += 1
        currentChannel = null
        exoPlayer?.stop()
        releaseIjk()
    }

    /**
     * Acts on whichever players exist; a null player is skipped.
     */
    fun pausePlayer() {
        exoPlayer?.pause()
        ijkPlayer?.pause()
    }

    fun resumePlayer() {
        exoPlayer?.play()
        ijkPlayer?.start()
    }

    /**
     * Resumes the current stream and does not load anything new. An exception from Ijk is
     * swallowed.
     */
    fun play() {
        exoPlayer?.play()
        runCatching { ijkPlayer?.start() }
    }

    fun pause() {
        exoPlayer?.pause()
        runCatching { ijkPlayer?.pause() }
    }

    fun togglePlayPause() {
        // Counts as playing if either player is; an exception from Ijk counts as not playing.
        val ijkPlaying = runCatching { ijkPlayer?.isPlaying == true }.getOrDefault(false)
        if (exoPlayer?.isPlaying == true || ijkPlaying) pause() else play()
    }

    fun setResizeMode(mode: Int) {
        // 1 selects fill, 2 selects zoom, and any other value selects fit. Only the Exo view is
        // changed.
        resizeMode = when (mode) {
            1 -> AspectRatioFrameLayout.RESIZE_MODE_FILL
            2 -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
        }
        exoPlayerView?.resizeMode = resizeMode
    }
}
