/*
 * Drives the real app inside Robolectric as a runnable demo rather than a check. It resolves the
 * launcher activity from the manifest, lets its delayed hand-over fire, and follows the started
 * intent into MainActivity. It can then sign in from the renmerix.login system property and open
 * the channel overlay. Finally it prints a one-line description of the visible screen and saves a
 * 1920x1080 PNG. The run helper mixes looper idling with real sleeps so background network threads
 * can post their answers, and main wraps the test in JUnitCore so it runs as a plain program with
 * an exit code.
 */
package com.renmerix.tv

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess

/**
 * Starts the app in its host, Robolectric (not a test): launches the manifest's launcher activity,
 * lets it hand over, optionally signs in as a user would (-Drenmerix.login=user/password or a
 * 10-digit PIN) and opens the channel overlay, then prints the screen shown and writes it to
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class AppLauncher {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The intent comes from the manifest, so whichever activity is declared as launcher gets
        // started; the !! stops the run at once if none is declared.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        var activity: Activity = Robolectric.buildActivity(launcher, launch).setup().get()
        // Two seconds of looper time outlast the splash activity's 1500 ms delayed hand-over, so
        // the start of MainActivity has already been recorded.
        run(2)
        // nextStartedActivity is null when the launcher started nothing, and then the launcher
        // activity itself stays the screen that is described and drawn.
        shadowOf(activity).nextStartedActivity?.let { activity = Robolectric.buildActivity(MainActivity::class.java, it).setup().get() }
        System.getProperty("renmerix.login")?.takeIf { it.isNotBlank() }?.let { login ->
            val (user, pass) = login.split('/', limit = 2).let { it[0] to it.getOrNull(1) }
            activity.findViewById<View>(if (pass == null) R.id.btnPinLogin else R.id.btnXtreamLogin).performClick()
            if (pass == null) {
                activity.findViewById<EditText>(R.id.pinInput).setText(user)
                activity.findViewById<View>(R.id.pinLoginBtn).performClick()
            } else {
                activity.findViewById<EditText>(R.id.userInput).setText(user)
                activity.findViewById<EditText>(R.id.passInput).setText(pass)
                activity.findViewById<View>(R.id.loginBtn).performClick()
            }
            // Eight seconds give the sign-in and channel requests time to answer before the centre
            // key opens the channel overlay.
            run(8)
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
            run(1)
        }
        println("Screen: ${activity.javaClass.simpleName}, showing: " + describe(activity))
        val root = activity.window.decorView
        // 1920x1080 px equals the configured 960x540 dp at xhdpi (2x), so the drawing matches the
        // screen the qualifiers describe.
        root.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1920, 1080)
        val bitmap = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory, so a target directory must already exist
        // there or the stream cannot be opened.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/screen.png")
    }

    private fun describe(activity: Activity): String {
        fun shown(id: Int) = activity.findViewById<View>(id)?.isShown == true
        // Only attached children are read, so rows scrolled out of view are not listed; the
        // category list's rows hold categoryName and every other list's rows hold channelName.
        fun texts(id: Int) = activity.findViewById<RecyclerView>(id).let { list ->
            (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(if (id == R.id.categoryList) R.id.categoryName else R.id.channelName).text }
        }
        // The first visible container wins; a MainActivity with none of them shown counts as the
        // player, and any other activity as the splash.
        return when {
            shown(R.id.methodSelectionContainer) -> "login method selection"
            shown(R.id.xtreamFormContainer) -> "Xtream login form"
            shown(R.id.pinFormContainer) -> "PIN login form"
            shown(R.id.uiOverlay) -> "channel overlay; categories ${texts(R.id.categoryList)}; channels ${texts(R.id.channelList)}"
            activity is MainActivity -> "player"
            else -> "splash"
        }
    }

    /** Runs the main looper for about this many seconds while network threads answer. */
    private fun run(seconds: Int) = repeat(seconds * 10) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(100)
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // Failures are printed with their stack traces, and the exit code is 0 only when the
            // run succeeded.
            val result = JUnitCore.runClasses(AppLauncher::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
