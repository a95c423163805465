/*
 * Loads another user's profile on a background thread using the userId extra, then fills the
 * screen on the UI thread with name, age, a city and job line, the verified badge, bio, a hero
 * photo, up to three gallery photos and interest chips. The say-hi button gets its listener only
 * once the profile has arrived. It opens a conversation on another thread, passes the conversation
 * id to ChatActivity and closes this screen. A failed load shows a toast and closes the screen.
 */
package id.evvodex.app

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup

import org.json.JSONArray

/**
 * Profil pengguna lain. Menampilkan foto, nama, usia, kota, bio & minat dari endpoint
 * GET /profile/:userId. Tombol sapa membuka percakapan (POST /personas/:userId/open).
 */
class ProfileViewActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_view)
        // Without a userId extra there is nothing to load, so the screen finishes and the return
        // skips the rest of the setup.
        val userId = intent.getStringExtra("userId") ?: run { finish(); return }

        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }

        Thread {
            try {
                val res = ApiClient.get("/profile/$userId")
                val user = res.optJSONObject("profile")
                // Missing photos or interests arrays become empty arrays, so the photo and chip
                // loops below run zero times instead of failing on null.
                val photos = res.optJSONArray("photos") ?: JSONArray()
                val interests = res.optJSONArray("interests") ?: JSONArray()
                runOnUiThread {
                    // A screen destroyed before the profile arrived (Back) is left alone.
                    if (isDestroyed) return@runOnUiThread
                    // The top-level username is used only when the profile object is absent; if
                    // the object exists but has no displayName, optString gives an empty name.
                    findViewById<TextView>(R.id.name).text =
                        user?.optString("displayName") ?: res.optString("username")
                    // Age shows 0 when the profile or its age field is missing.
                    findViewById<TextView>(R.id.age).text = (user?.optInt("age", 0) ?: 0).toString()
                    // A blank city or job, or the literal text "null", is dropped. City "Bandung"
                    // with no job gives just "Bandung", with no separator.
                    val parts = listOfNotNull(
                        user?.optString("city")?.takeIf { it.isNotBlank() && it != "null" },
                        user?.optString("job")?.takeIf { it.isNotBlank() && it != "null" }
                    )
                    findViewById<TextView>(R.id.sub).text = parts.joinToString(" · ")
                    findViewById<View>(R.id.verified).visibility =
                        if (res.optBoolean("isVerified")) View.VISIBLE else View.GONE
                    val bioText = user?.optString("bio").orEmpty()
                    // A missing, blank or "null" bio is replaced by the placeholder text.
                    findViewById<TextView>(R.id.bio).text =
                        if (bioText.isBlank() || bioText == "null") "Belum mengisi bio." else bioText

                    // Photo 0 becomes the hero image; with no photos the hero view is left
                    // untouched.
                    if (photos.length() > 0) Glide.with(this)
                        .load(ApiClient.mediaUrl(photos.getJSONObject(0).optString("url")))
                        .transform(CenterCrop()).into(findViewById<ImageView>(R.id.hero))

                    val gallery = findViewById<LinearLayout>(R.id.gallery)
                    // Clearing first means only the views added by this load are in the gallery.
                    gallery.removeAllViews()
                    // Only indexes 1 to 3 go to the gallery, since 0 is the hero. Six photos add
                    // three views, two photos add one, one photo adds none.
                    for (i in 1 until minOf(photos.length(), 4)) {
                        val url = photos.getJSONObject(i).optString("url")
                        val iv = ImageView(this).apply {
                            // Zero width with weight 1 shares the row equally among the added
                            // images; 230 and 8 are raw pixels.
                            layoutParams = LinearLayout.LayoutParams(0, 230, 1f).apply {
                                marginEnd = 8
                            }
                            scaleType = ImageView.ScaleType.CENTER_CROP
                        }
                        Glide.with(this).load(ApiClient.mediaUrl(url)).transform(CenterCrop()).into(iv)
                        gallery.addView(iv)
                    }

                    val chips = findViewById<ChipGroup>(R.id.interests)
                    chips.removeAllViews()
                    for (i in 0 until interests.length()) {
                        chips.addView(Chip(this).apply {
                            text = interests.optString(i)
                            setTextColor(0xFFF3EEF9.toInt())
                            chipBackgroundColor = ColorStateList.valueOf(0x29FF2E77)
                            textSize = 12f
                        })
                    }

                    // The listener captures the loaded user, so the chat gets that profile's
                    // displayName.
                    findViewById<View>(R.id.btnSayHi).setOnClickListener {
                        Thread {
                            try {
                                // A response without conversationId gives an empty id, which is
                                // still passed to ChatActivity.
                                val cid = ApiClient.post("/personas/$userId/open", "{}")
                                    .optString("conversationId")
                                runOnUiThread {
                                    startActivity(Intent(this, ChatActivity::class.java)
                                        .putExtra("conversationId", cid)
                                        .putExtra("name", user?.optString("displayName"))
                                        .putExtra("otherUserId", userId))
                                    // Finishing here means Back from the chat does not return to
                                    // this profile.
                                    finish()
                                }
                            } catch (_: Exception) { runOnUiThread { toast("Tidak bisa membuka chat") } }
                        }.start()
                    }
                }
            } catch (_: Exception) {
                // Any failure in the request or in reading the response shows the toast and closes
                // the screen.
                runOnUiThread { toast("Gagal memuat profil"); finish() }
            }
        }.start()
    }
}
