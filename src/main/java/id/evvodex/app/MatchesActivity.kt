/*
 * Shows the signed-in user's matches as a three-column photo grid under a header with a back arrow
 * and a title. onCreate builds the whole view tree in code, then a background thread fetches
 * "/discover/matches" and hands the parsed objects to the UI thread, which refills the list,
 * refreshes the adapter and adds the count to the title. The adapter binds each match's name and
 * photo and opens ChatActivity for the tapped match. A failed fetch leaves the grid empty with no
 * message.
 */
package id.evvodex.app

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import org.json.JSONArray
import org.json.JSONObject

class MatchesActivity : BaseActivity() {
  /**
   * Shared by the fetch callback and the adapter; it is only changed on the UI thread, so the
   * adapter never sees a half-filled list.
   */
  private val items = mutableListOf<JSONObject>()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val ctx = this
    val root = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setBackgroundResource(R.drawable.bg_app); setPadding(0,0,0,0) }
    val ttl = TextView(ctx).apply { text = "Match saya"; setTextColor(0xFFF3EEF9.toInt()); textSize = 20f; setTypeface(null, Typeface.BOLD) }
    val top = LinearLayout(ctx).apply {
      orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(12,44,20,10)
      addView(ImageView(ctx).apply { setImageResource(R.drawable.ic_back); setColorFilter(0xFFF3EEF9.toInt()); setPadding(18,18,18,18); layoutParams = LinearLayout.LayoutParams(48,48) })
      addView(ttl)
    }
    val rv = RecyclerView(ctx).apply { layoutManager = GridLayoutManager(ctx, 3); setPadding(12,10,12,20); adapter = Adapter() }
    // Zero height with weight 1 makes the grid take all height left below the header.
    root.addView(top); root.addView(rv, LinearLayout.LayoutParams(-1, 0, 1f))
    setContentView(root)
    // Child 0 is the back ImageView, the first view added to the header.
    top.getChildAt(0).setOnClickListener { finish() }

    // Network work runs off the main thread; any exception, including a bad JSON shape, is
    // swallowed, so the title and grid stay as first built.
    Thread {
      try {
        val j = ApiClient.get("/discover/matches")
        // A response without "matches" is treated as an empty list rather than an error.
        val arr = j.optJSONArray("matches") ?: JSONArray()
        runOnUiThread {
          items.clear(); for (i in 0 until arr.length()) items.add(arr.getJSONObject(i)); rv.adapter?.notifyDataSetChanged()
          // For example, three matches give "Match saya (3)"; zero leaves the plain title.
          ttl.text = if (items.isEmpty()) "Match saya" else "Match saya (${items.size})"
        }
      } catch (_: Exception) {}
    }.start()
  }

  inner class Adapter : RecyclerView.Adapter<Adapter.VH>() {
    /**
     * The ids are the ones assigned to the views built in onCreateViewHolder.
     */
    inner class VH(v: View) : RecyclerView.ViewHolder(v) { val img: ImageView = v.findViewById(R.id.img); val name: TextView = v.findViewById(R.id.name) }
    override fun onCreateViewHolder(p: ViewGroup, t: Int): VH {
      val v = LinearLayout(p.context).apply {
        orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER; layoutParams = RecyclerView.LayoutParams(-1, -2).apply { setMargins(6,6,6,10) }
        addView(FrameLayout(p.context).apply {
          layoutParams = LinearLayout.LayoutParams(-1, -1)
          // The photo height is a fixed 340 raw pixels, not scaled for screen density.
          addView(ImageView(p.context).apply { id = R.id.img; scaleType = ImageView.ScaleType.CENTER_CROP; setBackgroundResource(R.drawable.bg_card); layoutParams = FrameLayout.LayoutParams(-1, 340) })
        })
        addView(TextView(p.context).apply { id = R.id.name; setTextColor(0xFFF3EEF9.toInt()); textSize = 12f; gravity = Gravity.CENTER; setPadding(0,8,0,0); maxLines = 1; ellipsize = TextUtils.TruncateAt.END })
      }
      return VH(v)
    }
    override fun getItemCount() = items.size
    override fun onBindViewHolder(h: VH, pos: Int) {
      val match = items[pos]
      h.name.text = match.optString("displayName", "User")
      // Blank values and the literal text "null" count as no photo, so no image load is started and a
      // recycled cell's earlier photo is cleared.
      val photo = match.optString("photoUrl").takeIf { !it.isNullOrBlank() && it != "null" }
      // Glide.with(activity) ties the request to the activity lifecycle, so loads stop when the
      // screen is destroyed.
      if (photo != null) Glide.with(this@MatchesActivity).load(ApiClient.mediaUrl(photo)).transform(CenterCrop()).into(h.img)
      else Glide.with(this@MatchesActivity).clear(h.img)
      h.itemView.setOnClickListener {
        // Keys missing from the match become empty strings through optString, and photoUrl is
        // passed as received, without the mediaUrl conversion used for the grid.
        startActivity(Intent(this@MatchesActivity, ChatActivity::class.java)
          .putExtra("conversationId", match.optString("conversationId"))
          .putExtra("name", match.optString("displayName"))
          .putExtra("photoUrl", match.optString("photoUrl"))
          .putExtra("otherUserId", match.optString("userId")))
      }
    }
  }
}
