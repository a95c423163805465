/*
 * Builds a full-screen story viewer in code and loads its stories on a background thread. With a
 * userId extra they come from /profile/:userId, otherwise from /stories. idx and items are shared
 * state, changed only on the UI thread. show() displays items[idx] and reports a view for it, and
 * each tap on the root advances idx until the list runs out and the screen closes. An empty list
 * or a failed load shows a toast and closes.
 */
package id.evvodex.app

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop

import org.json.JSONObject

/**
 * Story viewer. Mode 1: menonton story satu user (GET /profile/:userId).
 * Mode 2: tanpa userId (GET /stories). Mencatat view via POST /stories/:id/view.
 */
class StoryViewActivity : BaseActivity() {
    /**
     * idx is the position of the story on screen; it only grows.
     */
    private var idx = 0
    private val items = ArrayList<JSONObject>()
    private var userId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        userId = intent.getStringExtra("userId")

        // Layout full-screen dasar (tanpa XML tambahan).
        val root = FrameLayout(this).apply { setBackgroundResource(R.drawable.bg_app) }
        val img = ImageView(this).apply {
            // -1 is MATCH_PARENT. The R.id.img id lets show() find this view again through
            // findViewById.
            layoutParams = FrameLayout.LayoutParams(-1, -1); scaleType = ImageView.ScaleType.CENTER_CROP
            id = R.id.img
        }
        val bar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            // Margins and the 6-pixel height are raw pixels; the bar sits at the top under the
            // status area.
            layoutParams = FrameLayout.LayoutParams(-1, 6).apply { setMargins(16, 60, 16, 0); gravity = Gravity.TOP }
            progressTintList = ColorStateList.valueOf(0xFFFF2E77.toInt())
        }
        val caption = TextView(this).apply {
            // The R.id.sub id is how show() finds this caption view.
            setTextColor(0xFFFFFFFF.toInt()); textSize = 14f; id = R.id.sub
            layoutParams = FrameLayout.LayoutParams(-1, -2).apply { gravity = Gravity.BOTTOM; setMargins(24, 0, 24, 60) }
        }
        val close = ImageView(this).apply {
            setImageResource(R.drawable.ic_close); setColorFilter(0xFFFFFFFF.toInt()); setPadding(16, 16, 16, 16)
            layoutParams = FrameLayout.LayoutParams(48, 48).apply { gravity = Gravity.END or Gravity.TOP; setMargins(10, 44, 10, 0) }
        }
        root.addView(img); root.addView(bar); root.addView(caption); root.addView(close)
        setContentView(root)

        close.setOnClickListener { finish() }
        // The close view has its own click listener, so tapping it closes the viewer instead of
        // advancing.
        root.setOnClickListener { next() } // tap untuk berikutnya

        Thread {
            try {
                val res = if (userId != null) ApiClient.get("/profile/$userId") else ApiClient.get("/stories")
                // An "items" key takes priority over "stories". If neither array exists, arr is
                // null, the list stays empty and the viewer closes.
                val arr = res.optJSONArray(if (res.has("items")) "items" else "stories")
                runOnUiThread {
                    // Clearing before filling leaves items holding only this response.
                    items.clear()
                    arr?.let { for (i in 0 until it.length()) items.add(it.getJSONObject(i)) }
                    if (items.isEmpty()) { toast("Tidak ada story"); finish() } else show()
                }
            } catch (_: Exception) { runOnUiThread { toast("Gagal memuat story"); finish() } }
        }.start()
    }

    private fun show() {
        // A viewer already destroyed, closed before its stories arrived, shows nothing.
        if (isDestroyed) return
        // Running past the end closes the viewer. With 3 stories, the third tap makes idx 3 and
        // finishes.
        if (idx >= items.size) { finish(); return }
        val story = items[idx]
        Glide.with(this).load(ApiClient.mediaUrl(story.optString("mediaUrl"))).transform(CenterCrop()).into(findViewById<ImageView>(R.id.img))
        // A caption that reads as the literal "null" shows as empty text.
        findViewById<TextView>(R.id.sub).text = story.optString("caption").takeIf { it != "null" } ?: ""
        // The view report runs on its own thread and swallows errors, so a failed report never
        // interrupts viewing. It is sent each time a story is shown.
        Thread { try { ApiClient.post("/stories/${story.optString("id")}/view", "{}") } catch (_: Exception) {} }.start()
    }

    // A tap before the stories have loaded is ignored, so it can't skip or close them.
    private fun next() { if (items.isEmpty()) return; idx++; show() }
}
