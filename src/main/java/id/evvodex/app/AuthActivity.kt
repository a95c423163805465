/*
 * Runs the sign-in and sign-up screen. One activity holds both forms and two tabs switch between
 * them. Input is checked on the main thread, then a JSON body is posted to the auth API on a new
 * background thread. On success the returned tokens and user id go to ApiClient.saveSession and
 * the app moves to MainActivity. On any exception the submit button is restored and a readable
 * message is shown. Every UI change made from the worker thread goes through runOnUiThread, by way
 * of showErr, loading and onSuccess.
 */
package id.evvodex.app

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import java.util.UUID
import org.json.JSONObject

class AuthActivity : BaseActivity() {
    private lateinit var formLogin: View
    private lateinit var formRegister: View
    private lateinit var tabLogin: TextView
    private lateinit var tabRegister: TextView
    private lateinit var errText: TextView
    private lateinit var headTitle: TextView
    private lateinit var headSub: TextView
    private var isLogin = true

    /**
     * Built on first use, which is inside the worker thread of doLogin or doRegister. When Prefs
     * has no "device_id", a random UUID is stored, so later requests send the same value.
     */
    private val deviceId: String by lazy {
        Prefs.get(this, "device_id") ?: UUID.randomUUID().toString().also {
            Prefs.put(this, "device_id", it)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth)
        formLogin = findViewById(R.id.formLogin); formRegister = findViewById(R.id.formRegister)
        tabLogin = findViewById(R.id.tabLogin); tabRegister = findViewById(R.id.tabRegister)
        errText = findViewById(R.id.errText)
        headTitle = findViewById(R.id.headTitle); headSub = findViewById(R.id.headSub)

        setupSpinners()
        tabLogin.setOnClickListener { switchTab(true) }
        tabRegister.setOnClickListener { switchTab(false) }
        findViewById<TextView>(R.id.btnSubmitLogin).setOnClickListener { doLogin() }
        findViewById<TextView>(R.id.btnSubmitRegister).setOnClickListener { doRegister() }
    }

    /**
     * The list order is part of the request mapping in doRegister. For example, spGender position
     * 0 ("Perempuan") sends FEMALE, and spLooking position 2 ("Semua") sends ANY.
     */
    private fun setupSpinners() {
        val gender = listOf("Perempuan", "Laki-laki")
        val looking = listOf("Laki-laki", "Perempuan", "Semua")
        findViewById<Spinner>(R.id.spGender).adapter =
            ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, gender)
        findViewById<Spinner>(R.id.spLooking).adapter =
            ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, looking)
    }

    /**
     * Shows one form, hides the other and clears any old error. The active tab gets a new gradient
     * pill and the other gets a transparent one with the same radius, so both keep the same shape.
     */
    private fun switchTab(login: Boolean) {
        isLogin = login
        formLogin.visibility = if (login) View.VISIBLE else View.GONE
        formRegister.visibility = if (login) View.GONE else View.VISIBLE
        errText.text = ""
        val grad = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(Color.parseColor("#FF2E77"), Color.parseColor("#8B5CF6")))
            .apply { cornerRadius = 99f }
        val bg = GradientDrawable().apply { cornerRadius = 99f; setColor(Color.TRANSPARENT) }
        tabLogin.background = if (login) grad else bg
        tabRegister.background = if (login) bg else grad
        tabLogin.setTextColor(if (login) Color.WHITE else Color.parseColor("#9D94B3"))
        tabRegister.setTextColor(if (login) Color.parseColor("#9D94B3") else Color.WHITE)
        headTitle.text = if (login) "Selamat datang" else "Buat akun baru"
        headSub.text = if (login) "Masuk dulu buat mulai cari jodoh"
        else "Gratis, tanpa email. Cuma username."
    }

    private fun doLogin() {
        val username = findViewById<EditText>(R.id.inUser).text.toString().trim()
        val password = findViewById<EditText>(R.id.inPass).text.toString()
        // Only the username is trimmed, so the password is sent exactly as typed. A password made
        // only of spaces still fails isBlank.
        if (username.isBlank() || password.isBlank()) { showErr("Username & password wajib diisi"); return }
        // The button is disabled before the thread starts, so another tap cannot send a second
        // request while one is pending.
        loading(true, R.id.btnSubmitLogin, "Masuk")
        Thread {
            try {
                val body = JSONObject().put("username", username).put("password", password)
                    .put("deviceId", deviceId).put("deviceModel", Build.MODEL).toString()
                val r = ApiClient.post("/auth/login", body)
                // If accessToken or user.id is missing, getString throws and the catch shows the
                // error. A missing refreshToken does not throw because optString is used.
                ApiClient.saveSession(r.getString("accessToken"), r.optString("refreshToken"),
                    r.getJSONObject("user").getString("id"))
                // The button is not re-enabled on success, because the activity navigates away.
                onSuccess()
            } catch (e: Exception) {
                loading(false, R.id.btnSubmitLogin, "Masuk")
                showErr(humanErr(e))
            }
        }.start()
    }

    private fun doRegister() {
        val name = findViewById<EditText>(R.id.inName).text.toString().trim()
        val ageStr = findViewById<EditText>(R.id.inAge).text.toString().trim()
        // Any position other than 0 maps to MALE.
        val gender = if (findViewById<Spinner>(R.id.spGender).selectedItemPosition == 0) "FEMALE" else "MALE"
        val looking = when (findViewById<Spinner>(R.id.spLooking).selectedItemPosition) {
            0 -> "MALE"; 1 -> "FEMALE"; else -> "ANY"
        }
        val username = findViewById<EditText>(R.id.inUser2).text.toString().trim()
        val password = findViewById<EditText>(R.id.inPass2).text.toString()

        // The checks run in order and stop at the first failure, so only one message appears. For
        // example, name "A" with age 16 reports only the name rule.
        if (name.length < 2) { showErr("Nama minimal 2 karakter"); return }
        // toIntOrNull gives null for empty or non-numeric text such as "18a", so that input gets
        // the same message as an age under 18.
        val age = ageStr.toIntOrNull()
        if (age == null || age < 18) { showErr("Umur minimal 18 tahun"); return }
        if (username.length < 3) { showErr("Username minimal 3 karakter"); return }
        if (password.length < 6) { showErr("Password minimal 6 karakter"); return }

        loading(true, R.id.btnSubmitRegister, "Buat akun")
        Thread {
            try {
                val body = JSONObject().put("username", username).put("password", password)
                    .put("displayName", name).put("age", age).put("gender", gender)
                    .put("lookingFor", looking).put("deviceId", deviceId)
                    .put("deviceModel", Build.MODEL).toString()
                val r = ApiClient.post("/auth/register", body)
                ApiClient.saveSession(r.getString("accessToken"), r.optString("refreshToken"),
                    r.getJSONObject("user").getString("id"))
                onSuccess()
            } catch (e: Exception) {
                loading(false, R.id.btnSubmitRegister, "Buat akun")
                showErr(humanErr(e))
            }
        }.start()
    }

    private fun onSuccess() {
        // This is called from the worker thread, so the navigation is posted to the UI thread.
        runOnUiThread { goTo(MainActivity::class.java, true) }
    }

    /**
     * The first match wins, and the message substrings are checked before the HTTP code. So a 429
     * whose message contains "banned" shows the blocked text. Any other non-blank message is shown
     * as is. A null or blank message gives the connection-failure text.
     */
    private fun humanErr(e: Exception): String = when {
        e.message?.contains("username_taken") == true -> "Username sudah dipakai, coba yang lain"
        e.message?.contains("invalid_credentials") == true -> "Username atau password salah"
        e.message?.contains("banned") == true -> "Akun ini diblokir"
        e is ApiException && e.code == 429 -> "Terlalu banyak percobaan, tunggu sebentar"
        !e.message.isNullOrBlank() -> e.message ?: "Terjadi kesalahan"
        else -> "Tidak bisa terhubung ke server"
    }

    private fun showErr(msg: String) { runOnUiThread { errText.text = msg } }

    /**
     * The work is posted with runOnUiThread, so both the main thread and the worker threads can
     * call this. The button is looked up by id on each call.
     */
    private fun loading(on: Boolean, btnId: Int, label: String) {
        runOnUiThread {
            val b = findViewById<TextView>(btnId)
            b.isEnabled = !on
            b.text = if (on) "Memproses…" else label
            b.alpha = if (on) 0.6f else 1f
        }
    }
}
