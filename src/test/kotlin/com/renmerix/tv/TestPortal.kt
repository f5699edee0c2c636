package com.renmerix.tv

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * okhttp's MockWebServer as the portal and the PIN server, reached through ServerConfig's
 * renmerix.server setting. Routes are keyed by the Xtream action, "account" (player_api with a
 * password), "pin" (player_api without one) or else the path.
 */
class TestPortal : Dispatcher() {
    val server = MockWebServer().also { it.dispatcher = this }
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    private val routes = ConcurrentHashMap<String, () -> MockResponse>()

    fun start() = apply {
        server.start()
        System.setProperty("renmerix.server", server.url("/").toString())
    }

    fun stop() {
        System.clearProperty("renmerix.server")
        server.shutdown()
    }

    fun on(key: String, body: String, code: Int = 200) = on(key) { MockResponse().setResponseCode(code).setBody(body) }

    fun on(key: String, response: () -> MockResponse) = apply { routes[key] = response }

    fun url(path: String) = server.url(path).toString()

    fun count(key: String) = requests.count { key(it) == key }

    /** An active account with two categories and three channels; channel 1 sends a Referer. */
    fun xtream() = on("account", """{"user_info":{"auth":1,"status":"Active","exp_date":"1924992000"}}""")
        .on("get_live_categories", """[{"category_id":"1","category_name":"News"},{"category_id":"2","category_name":"Sports"}]""")
        .on("get_live_streams", """[{"stream_id":1,"name":"Alpha News","category_id":"1","epg_channel_id":"alpha","headers":{"Referer":"http://ref.example/"}},
            {"stream_id":2,"name":"Beta Sport","category_id":"2"},{"stream_id":3,"name":"Gamma News","category_id":"1"}]""")

    private fun key(request: RecordedRequest): String {
        val url = request.requestUrl!!
        return url.queryParameter("action")
            ?: if (url.encodedPath != "/player_api.php") url.encodedPath
            else if (url.queryParameter("password") == null) "pin" else "account"
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        requests += request
        return routes[key(request)]?.invoke() ?: MockResponse().setResponseCode(404)
    }
}

/**
 * Runs the main looper until the condition holds, while network answers arrive; its clock moves on
 * 10 ms a round, as ExoPlayer's playback thread needs.
 */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in time" }
        advance(10)
        Thread.sleep(5)
    }
}

fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

fun Activity.click(id: Int) = findViewById<View>(id).performClick()

fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

fun Activity.type(id: Int, text: String) = findViewById<TextView>(id).setText(text)

/** The texts of every row an adapter holds, bound the way the list binds them. */
fun RecyclerView.rows(textId: Int) =
    (0 until adapter!!.itemCount).map { holder(it).itemView.findViewById<TextView>(textId).text.toString() }

/** Presses a key, then lets a tenth of a second pass, as between a user's key presses. */
fun Activity.key(code: Int) {
    dispatchKeyEvent(android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, code))
    advance(100)
}

/** Signs in through the Xtream form as a user does and waits for the channels. */
fun Activity.xtreamLogin(user: String = "u", pass: String = "p") {
    click(R.id.btnXtreamLogin)
    type(R.id.userInput, user)
    type(R.id.passInput, pass)
    click(R.id.loginBtn)
    waitFor { !shown(R.id.loginLayout) }
}

/** A view holder of the list's adapter bound at this position, as the list binds it. */
@Suppress("UNCHECKED_CAST")
fun RecyclerView.holder(position: Int): RecyclerView.ViewHolder {
    val adapter = adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
    return adapter.createViewHolder(this, adapter.getItemViewType(position)).also { adapter.bindViewHolder(it, position) }
}
