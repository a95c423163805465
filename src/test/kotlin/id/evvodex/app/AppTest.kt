/*
 * Base for app tests that need a backend. Before each test it installs the key store and starts a
 * fresh Backend; after each test it closes the process-wide socket and stops the backend. Helpers
 * sign in through HTTP as a separate client, open the app through SplashActivity, and read or
 * click views by id.
 */
package id.evvodex.app

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Robolectric tests against the backend stand-in; a second client talks to it over HTTP. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * A var, so a test can swap in a backend with different settings.
     */
    lateinit var backend: Backend
    val app get() = RuntimeEnvironment.getApplication()
    private val http = OkHttpClient()

    @Before fun startBackend() {
        FakeAndroidKeyStore.install()
        backend = Backend().also { it.start() }
    }

    @After fun stopBackend() {
        // RealtimeSocket is a single object for the whole process. Disconnecting it keeps one
        // test's socket and listeners out of the next test.
        RealtimeSocket.disconnect()
        backend.stop()
    }

    /** One call to the stand-in's HTTP API, as another client; the answer must be a success. */
    fun api(method: String, path: String, token: String? = null, body: JSONObject? = null): JSONObject {
        val b = Request.Builder().url(ApiClient.BASE + path)
            .method(method, body?.toString()?.toRequestBody("application/json".toMediaType()))
        token?.let { b.header("Authorization", "Bearer $it") }
        http.newCall(b.build()).execute().use { r ->
            val text = r.body!!.string()
            // On failure the assertion message carries the method, path, status and body.
            assertTrue("$method $path: ${r.code} $text", r.isSuccessful)
            return JSONObject(text)
        }
    }

    /**
     * Every seeded account signs in with the password "rahasia1".
     */
    fun login(username: String) = api("POST", "/auth/login", body = JSONObject().put("username", username).put("password", "rahasia1"))

    /** Stores a session for [username] as a sign-in would and opens the app on MainActivity. */
    fun openAs(username: String): MainActivity {
        Prefs.putBool(app, "onboarding_done", true)
        val s = login(username)
        // init is called before saveSession so the session is stored in the app's context.
        ApiClient.init(app)
        ApiClient.saveSession(s.getString("accessToken"), s.getString("refreshToken"), s.getJSONObject("user").getString("id"))
        return startApp() as MainActivity
    }

    /**
     * Returns whichever activity SplashActivity starts next; the caller casts it to the screen it
     * expects.
     */
    fun startApp(): Activity = launch(Intent(app, SplashActivity::class.java)).let { nextActivity()!! }

    /**
     * Returns null instead of throwing when the view is missing.
     */
    fun Activity.text(id: Int) = findViewById<TextView?>(id)?.text?.toString()

    fun View.text(id: Int) = findViewById<TextView?>(id)?.text?.toString()

    fun Activity.click(id: Int) = findViewById<View>(id).performClick()
}
