/*
 * A single shared client talks to the backend over HTTP and keeps the session tokens both in
 * memory and in Prefs. init must run first, since it loads any saved tokens and supplies the
 * context that saving needs. Every JSON call goes through exec, which adds the bearer token and,
 * on the first 401, calls doRefresh once and then retries. upload follows the same retry path for
 * multipart bodies. Any response outside 2xx becomes an ApiException.
 */
package id.evvodex.app

import android.content.Context
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Klien HTTP tipis ke backend.
 */
object ApiClient {
    /**
     * This is a getter, so the system property is read again on each request, and a change to it
     * applies to the next call.
     */
    val BASE get() = System.getProperty("evvodex.api.base") ?: "https://api.dating-app.example"
    // Client tunggal untuk semua request (pooling koneksi, retry, timeout bersama).
    private val JSON = "application/json; charset=utf-8".toMediaType()
    /**
     * Connects time out after 15 seconds and reads and writes after 90, so a slow upload or
     * response can hold a thread for that long.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .writeTimeout(90, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    var accessToken: String? = null
        private set
    private var refreshToken: String? = null
    var myUserId: String? = null
        private set

    /**
     * Reading this before init throws UninitializedPropertyAccessException, which also covers
     * saveSession, logoutLocal and a failed refresh.
     */
    lateinit var appCtx: Context
        private set

    fun init(ctx: Context) { appCtx = ctx.applicationContext; restoreOnInit() }

    private fun restoreOnInit() {
        accessToken = Prefs.get(appCtx, "access")
        refreshToken = Prefs.get(appCtx, "refresh")
        myUserId = Prefs.get(appCtx, "uid")
    }

    /**
     * A null refresh or uid keeps the previous value. doRefresh passes a null uid, so the stored
     * user id survives token rotation.
     */
    fun saveSession(access: String, refresh: String?, uid: String?) {
        accessToken = access
        if (refresh != null) refreshToken = refresh
        if (uid != null) myUserId = uid
        Prefs.put(appCtx, "access", accessToken); Prefs.put(appCtx, "refresh", refreshToken); Prefs.put(appCtx, "uid", myUserId)
    }

    fun logoutLocal() {
        accessToken = null; refreshToken = null; myUserId = null
        Prefs.put(appCtx, "access", null); Prefs.put(appCtx, "refresh", null); Prefs.put(appCtx, "uid", null)
    }

    val isLoggedIn get() = !accessToken.isNullOrBlank()

    /**
     * With no access token the request goes out without an Authorization header.
     */
    private fun authed(b: Request.Builder): Request.Builder {
        accessToken?.let { b.header("Authorization", "Bearer $it") }
        return b
    }

    private fun req(path: String, b: Request.Builder): Request = authed(b).url("$BASE$path").build()

    /** Refresh token lama lalu simpan access+refresh baru (rotasi). Return true bila berhasil. */
    @Synchronized
    private fun doRefresh(): Boolean {
        // Without a refresh token this returns false and makes no network call.
        val rt = refreshToken ?: return false
        val body = "{\"refreshToken\":${quote(rt)}}".toRequestBody(JSON)
        val r = Request.Builder().url("$BASE/auth/refresh").post(body).build()
        return try {
            client.newCall(r).execute().use { response ->
                if (!response.isSuccessful) { logoutLocal(); return false }
                val txt = response.body!!.string()
                val j = JSONObject(txt)
                val nat = j.getString("accessToken")
                // optString gives "" for a missing key. A blank value or the literal "null"
                // becomes null, so the old refresh token is kept.
                val nrt = j.optString("refreshToken").let { if (it.isNullOrBlank() || it == "null") null else it }
                saveSession(nat, nrt, null); true
            }
        } catch (e: Exception) { false }
    }

    /** Eksekusi request; bila 401, refresh token sekali lalu ulangi. */
    private fun exec(method: String, path: String, jsonBody: String? = null, form: RequestBody? = null): String {
        // GET/DELETE tanpa body; metode lain membawa JSON (default "{}").
        var attempt = 0
        // The loop runs at most twice, because attempt allows only one refresh.
        while (true) {
            val builder = Request.Builder()
            // A body is always built, but GET and DELETE never attach it.
            val body = jsonBody?.toRequestBody(JSON) ?: "{}".toRequestBody(JSON)
            when (method) {
                "GET" -> builder.get(); "PATCH" -> builder.patch(body)
                "DELETE" -> builder.delete(); else -> builder.method(method, body)
            }
            val r = req(path, builder)
            val response = client.newCall(r).execute()
            // The body is read into a string before close, because it cannot be read after the
            // response is closed.
            val code = response.code; val txt = response.body?.string() ?: ""
            response.close()
            // A second 401 after refreshing skips this branch and is thrown as an error below.
            if (code == 401 && attempt == 0 && refreshToken != null) {
                attempt++
                if (!doRefresh()) throw ApiException(401, "Sesi berakhir, silakan login ulang")
                continue
            }
            if (code in 200..299) return txt
            // error
            val msg = try { JSONObject(txt).optString("message").ifBlank { JSONObject(txt).optString("error") } } catch (e: Exception) { "" }
            throw ApiException(code, msg.ifBlank { "HTTP $code" })
        }
    }

    /**
     * Call get for object responses and getArray for array responses, since the wrong one throws
     * JSONException.
     */
    fun get(path: String): JSONObject = JSONObject(exec("GET", path))
    fun getArray(path: String): JSONArray = JSONArray(exec("GET", path))

    fun post(path: String, json: String): JSONObject = JSONObject(exec("POST", path, json))

    fun patch(path: String, json: String): JSONObject = JSONObject(exec("PATCH", path, json))

    fun put(path: String, json: String): JSONObject = JSONObject(exec("PUT", path, json))

    fun delete(path: String): JSONObject = JSONObject(exec("DELETE", path))

    /** Upload satu file sebagai multipart (field "file"). */
    fun upload(path: String, file: File, mime: String = "image/jpeg"): JSONObject {
        val form = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", file.name, file.asRequestBody(mime.toMediaType()))
            .build()
        var attempt = 0
        while (true) {
            val builder = Request.Builder().url("$BASE$path").post(form)
            authed(builder)
            val response = client.newCall(builder.build()).execute()
            val code = response.code; val txt = response.body?.string() ?: ""
            response.close()
            // Unlike exec, a failed refresh does not throw here. It falls through and throws 401
            // with the first 200 characters of the body.
            if (code == 401 && attempt == 0 && refreshToken != null) {
                attempt++
                if (doRefresh()) continue
            }
            if (code !in 200..299) throw ApiException(code, txt.take(200))
            return JSONObject(txt)
        }
    }

    /**
     * For example, "/m/a.jpg" becomes BASE followed by "/m/a.jpg", an "http…" value is returned
     * unchanged, and null or blank gives null.
     */
    fun mediaUrl(rel: String?): String? = rel?.takeIf { it.isNotBlank() }?.let { if (it.startsWith("http")) it else "$BASE$it" }

    /**
     * This wraps the value in quotes and escapes quotes and backslashes, so the token stays a
     * valid JSON string.
     */
    private fun quote(s: String): String = JSONObject.quote(s)
}
