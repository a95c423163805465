/*
 * Tests session handling on the auth screens against the test Backend. It covers stored and
 * rejected sessions, refreshing an expired access token, sign-up and sign-in validation, refusal
 * of banned accounts and of repeated failures, and sign-out.
 */
package id.evvodex.app

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowAlertDialog

class AccountTest : AppTest() {
    private fun AuthActivity.type(id: Int, s: String) = findViewById<EditText>(id).setText(s)

    /**
     * Marks onboarding as done so that the splash screen, with no stored session, opens
     * AuthActivity.
     */
    private fun authScreen(): AuthActivity {
        Prefs.putBool(app, "onboarding_done", true)
        return startApp() as AuthActivity
    }

    @Test fun storedSessionOpensMainAndARejectedOneIsCleared() {
        assertTrue(openAs("budi") is MainActivity)
        // Stores tokens the server cannot accept. Starting again must land on AuthActivity with
        // both stored tokens removed.
        ApiClient.saveSession("not-a-token", "not-a-refresh-token", "u5")
        assertTrue(startApp() is AuthActivity)
        assertNull(Prefs.get(app, "access"))
        assertNull(Prefs.get(app, "refresh"))
    }

    @Test fun expiredAccessTokenIsRefreshedAndTheCallRetried() {
        backend.stop()
        // Replaces the default backend with one whose access tokens last 1500; sleeping for 1600
        // then makes the stored token expire.
        backend = Backend(accessTtlMs = 1500).also { it.start() }
        openAs("budi")
        val first = Prefs.get(app, "access")
        Thread.sleep(1600)
        // Succeeds only if ApiClient gets a new token and retries, which the changed stored value
        // below confirms.
        assertEquals("Budi", ApiClient.get("/auth/me").getJSONObject("profile").getString("displayName"))
        assertNotEquals(first, Prefs.get(app, "access"))
    }

    @Test fun signUp() {
        val auth = authScreen()
        auth.click(R.id.tabRegister)
        auth.type(R.id.inName, "Rina"); auth.type(R.id.inAge, "17"); auth.type(R.id.inUser2, "budi"); auth.type(R.id.inPass2, "rahasia9")
        auth.click(R.id.btnSubmitRegister)
        // Checked without waitUntil, so the age rule is applied before any request is sent. An age
        // of 17 is refused.
        assertEquals("Umur minimal 18 tahun", auth.text(R.id.errText))
        auth.type(R.id.inAge, "23")
        auth.click(R.id.btnSubmitRegister)
        // The username "budi" already exists, so the server refuses it.
        assertTrue(waitUntil { auth.text(R.id.errText) == "Username sudah dipakai, coba yang lain" })
        auth.type(R.id.inUser2, "rina")
        auth.click(R.id.btnSubmitRegister)
        assertTrue(nextActivity() is MainActivity)
        val id = Prefs.get(app, "uid")!!
        assertEquals("Rina", backend.users.getValue(id).displayName)
        assertEquals(23, backend.users.getValue(id).age)
        // Gender is not typed on the form; the test only asserts the value the backend stored.
        assertEquals("FEMALE", backend.users.getValue(id).gender)
        assertTrue(Prefs.get(app, "access")!!.isNotBlank())
    }

    @Test fun signIn() {
        val auth = authScreen()
        auth.click(R.id.btnSubmitLogin)
        // Empty fields are refused at once, before any request.
        assertEquals("Username & password wajib diisi", auth.text(R.id.errText))
        auth.type(R.id.inUser, "budi"); auth.type(R.id.inPass, "salah")
        auth.click(R.id.btnSubmitLogin)
        assertTrue(waitUntil { auth.text(R.id.errText) == "Username atau password salah" })
        auth.type(R.id.inPass, "rahasia1")
        auth.click(R.id.btnSubmitLogin)
        assertTrue(nextActivity() is MainActivity)
        // The seeded "budi" account has the id "u5".
        assertEquals("u5", Prefs.get(app, "uid"))
    }

    @Test fun bannedAndRepeatedFailuresAreRefused() {
        val auth = authScreen()
        auth.type(R.id.inUser, "spammer"); auth.type(R.id.inPass, "rahasia1")
        auth.click(R.id.btnSubmitLogin)
        // The "spammer" account is refused even though the password is correct.
        assertTrue(waitUntil { auth.text(R.id.errText) == "Akun ini diblokir" })
        auth.type(R.id.inUser, "sari"); auth.type(R.id.inPass, "salah")
        repeat(5) {
            auth.click(R.id.btnSubmitLogin)
            assertTrue(waitUntil { auth.text(R.id.errText) == "Username atau password salah" })
            // Clearing the error between attempts makes each waitUntil wait for a fresh answer
            // rather than match the previous one.
            auth.findViewById<android.widget.TextView>(R.id.errText).text = ""
        }
        auth.type(R.id.inPass, "rahasia1")
        auth.click(R.id.btnSubmitLogin)
        // After five failures, even the correct password is refused.
        assertTrue(waitUntil { auth.text(R.id.errText) == "Terlalu banyak percobaan, tunggu sebentar" })
    }

    @Test fun signOut() {
        val main = openAs("budi")
        val token = Prefs.get(app, "access")
        main.click(R.id.navProfile)
        assertTrue(waitUntil { main.text(R.id.name) == "Budi" })
        main.click(R.id.btnLogout)
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(nextActivity() is AuthActivity)
        assertNull(Prefs.get(app, "access"))
        assertNull(ApiClient.accessToken)
        ApiClient.saveSession(token!!, null, "u5")
        // Putting the old token back must fail, so logging out also ended the session on the
        // server.
        assertTrue(runCatching { ApiClient.get("/auth/me") }.exceptionOrNull() is ApiException)
    }
}
