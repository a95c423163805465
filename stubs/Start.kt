package id.evvodex.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The start: the device's part of launching the app, under Robolectric (stand-in for a phone and its launcher).
 * It installs the keystore stand-in, starts the backend stand-in and points the app at it, starts the activity that the manifest marks as launcher, follows the
 * activities the app starts until it settles, prints the foreground activity and its visible texts, and draws
 * its window to target/screen.png. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Start {
    @Test
    fun start() {
        FakeAndroidKeyStore.install()
        val backend = Backend().also { println("backend stand-in at ${it.start()}") }
        val app = RuntimeEnvironment.getApplication()
        var activity = launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        while (true) activity = nextActivity(3000) ?: break
        waitUntil(1000) { false }
        // A phone lays a new window out more than once (insets, first frames); one more full pass does the same here.
        relayout(activity.window.decorView)
        waitUntil(300) { false }
        println(activity.javaClass.name)
        visibleTexts(activity).forEach { println("  $it") }
        val root = activity.window.decorView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        File("target/screen.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        RealtimeSocket.disconnect()
        backend.stop()
    }
}

/** Runs the main looper (its clock too) and sleeps a little until [done] holds or [ms] have passed. */
fun waitUntil(ms: Long = 5000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        if (done()) return true
        Thread.sleep(20)
    }
    return done()
}

/** Creates, starts and resumes the activity that [intent] names, as the system would. */
@Suppress("UNCHECKED_CAST")
fun launch(intent: Intent): Activity =
    Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

/** Launches the next activity that the app starts; null when none is started within [ms]. */
fun nextActivity(ms: Long = 5000): Activity? {
    var next: Intent? = null
    waitUntil(ms) { next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity; next != null }
    return next?.let(::launch)
}

private fun relayout(v: View) {
    v.forceLayout()
    if (v is ViewGroup) for (i in 0 until v.childCount) relayout(v.getChildAt(i))
    v.requestLayout()
}

/** The texts of the TextViews that show on the activity's screen. */
fun visibleTexts(activity: Activity): List<String> {
    val out = mutableListOf<String>()
    fun walk(v: View) {
        if (v is TextView && v.isShown && v.text.isNotBlank() && v.getGlobalVisibleRect(Rect())) out += v.text.toString()
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(activity.window.decorView)
    return out
}
