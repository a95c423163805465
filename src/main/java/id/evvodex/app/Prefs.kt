/*
 * Wraps EncryptedSharedPreferences as a small string and boolean store whose keys and values are
 * encrypted with an AES-256-GCM master key. Every call builds the master key and preferences
 * instance anew, and writes use apply(), so they return before reaching disk.
 */
package id.evvodex.app

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

object Prefs {

    /**
     * Renaming this file name would orphan everything already stored.
     */
    private const val FILE = "kj_secure_prefs"

    private fun prefs(ctx: Context): SharedPreferences {
        val masterKey = MasterKey.Builder(ctx)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        return EncryptedSharedPreferences.create(
            ctx,
            FILE,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    /**
     * Passing null for v removes the key, as SharedPreferences does.
     */
    fun put(ctx: Context, k: String, v: String?) = prefs(ctx).edit().putString(k, v).apply()
    fun get(ctx: Context, k: String): String? = prefs(ctx).getString(k, null)
    fun putBool(ctx: Context, k: String, v: Boolean) = prefs(ctx).edit().putBoolean(k, v).apply()
    fun getBool(ctx: Context, k: String, d: Boolean = false): Boolean = prefs(ctx).getBoolean(k, d)

    /**
     * Wipes every key, including the onboarding flag.
     */
    fun clear(ctx: Context) = prefs(ctx).edit().clear().apply()
}
