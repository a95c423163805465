/*
 * Shows the signed-in user's profile screen. onViewCreated binds the views, wires the edit, logout
 * and matches buttons, then calls load, and onResume calls load again so changes made on other
 * screens show on return. load fetches the account from /auth/me plus match count, like count and
 * swipe quota on a background thread, then hands them to applyProfile on the UI thread.
 * applyProfile fills the texts, progress bar, stat counters, photo strip and interest chips from
 * that JSON. The lateinit view fields are set only in onViewCreated, so load must not run before
 * it.
 */
package id.evvodex.app

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup

class ProfileFragment : Fragment() {
    private lateinit var photo: ImageView
    private lateinit var initial: TextView
    private lateinit var name: TextView
    private lateinit var sub: TextView
    private lateinit var bio: TextView
    private lateinit var pct: TextView
    private lateinit var bar: ProgressBar
    private lateinit var chips: ChipGroup
    private lateinit var photoRv: RecyclerView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_profile, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        photo = view.findViewById(R.id.photo)
        initial = view.findViewById(R.id.initial)
        name = view.findViewById(R.id.name)
        sub = view.findViewById(R.id.sub)
        bio = view.findViewById(R.id.bio)
        pct = view.findViewById(R.id.pct)
        bar = view.findViewById(R.id.bar)
        chips = view.findViewById(R.id.interests)
        photoRv = view.findViewById(R.id.photoList)
        // The strip scrolls horizontally and starts empty; applyProfile later refills the
        // adapter's own list in place rather than replacing the adapter.
        photoRv.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
        photoRv.adapter = PhotoAdapter(mutableListOf())

        view.findViewById<View>(R.id.btnEdit).setOnClickListener {
            startActivity(Intent(requireContext(), EditProfileActivity::class.java))
            activity?.overridePendingTransition(R.anim.slide_in_right, R.anim.fade_out)
        }
        view.findViewById<View>(R.id.btnLogout).setOnClickListener {
            android.app.AlertDialog.Builder(requireContext())
                .setTitle("Keluar akun?")
                .setMessage("Kamu perlu login lagi untuk masuk.")
                .setPositiveButton("Keluar") { _, _ ->
                    Thread {
                        // A failing server call is swallowed so the local logout below still runs,
                        // even offline.
                        try { ApiClient.post("/auth/logout", "{}") } catch (e: Exception) {}
                        ApiClient.logoutLocal()
                        activity?.runOnUiThread {
                            val i = Intent(requireContext(), AuthActivity::class.java)
                            // CLEAR_TASK together with NEW_TASK empties the back stack, so Back
                            // from the auth screen cannot return to this profile.
                            i.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                            startActivity(i)
                        }
                    }.start()
                }
                .setNegativeButton("Batal", null).show()
        }
        view.findViewById<View>(R.id.menuMatches).setOnClickListener {
            startActivity(Intent(requireContext(), MatchesActivity::class.java))
        }
        load()
    }

    override fun onResume() { super.onResume(); load() }

    private fun load() {
        Thread {
            try {
                // If this request throws, the outer catch skips the whole update and the views
                // keep whatever they showed before.
                val me = ApiClient.get("/auth/me")
                val p = me.optJSONObject("profile")
                val photos = me.optJSONArray("photos") ?: org.json.JSONArray()
                val interests = me.optJSONArray("interests") ?: org.json.JSONArray()
                // These defaults stay when a stat request fails. Each request has its own try, so
                // one failure does not block the others or the profile.
                var matches = 0; var likes = 0; var swipes = 50
                try { matches = ApiClient.get("/discover/matches").optJSONArray("matches")?.length() ?: 0 } catch (e: Exception) {}
                try { likes = ApiClient.get("/discover/likes").optJSONArray("likes")?.length() ?: 0 } catch (e: Exception) {}
                try { swipes = ApiClient.get("/quota").optInt("swipes", 50) } catch (e: Exception) {}
                // A fragment detached meanwhile (the tab was left) has no context to apply it to.
                activity?.runOnUiThread { if (isAdded) applyProfile(p, me, matches, likes, swipes, photos, interests) }
            } catch (e: Exception) {}
        }.start()
    }

    private fun applyProfile(p: org.json.JSONObject?, me: org.json.JSONObject, matches: Int, likes: Int, swipes: Int, photos: org.json.JSONArray, interests: org.json.JSONArray) {
        // The username is used only when the profile object itself is missing.
        val displayName = p?.optString("displayName") ?: me.optString("username")
        name.text = displayName
        // A name such as "sky" shows "S"; an empty name leaves the initial blank.
        initial.text = displayName.take(1).uppercase()

        // Each piece is dropped when absent: age 0 or missing, and city or job blank or the
        // literal text "null" that org.json gives for a JSON null. Age 24, empty city and job
        // "Designer" give "24 · Designer".
        val parts = listOfNotNull(
            p?.optInt("age", 0)?.takeIf { it > 0 }?.toString(),
            p?.optString("city")?.takeIf { it.isNotBlank() && it != "null" },
            p?.optString("job")?.takeIf { it.isNotBlank() && it != "null" }
        )
        sub.text = parts.joinToString(" · ")
        bio.text = p?.optString("bio")?.takeIf { it.isNotBlank() && it != "null" } ?: "Belum ada bio. Ketuk Edit profil untuk menambahkan."
        // The top-level completeness wins; the profile's value is only the fallback when the top
        // level lacks it, and 0 after that.
        val completeness = me.optInt("completeness", p?.optInt("completeness", 0) ?: 0)
        pct.text = "$completeness%"
        bar.progress = completeness

        setStat("statMatch", matches); setStat("statLikes", likes); setStat("statSwipe", swipes)

        // photos
        val urls = mutableListOf<String>()
        for (i in 0 until photos.length()) {
            val ph = photos.getJSONObject(i)
            // A photo without a status counts as approved, and any other status is left out of
            // both the strip and the avatar.
            if (ph.optString("status", "APPROVED") == "APPROVED") urls += ph.optString("url")
        }
        (photoRv.adapter as? PhotoAdapter)?.let { it.items.clear(); it.items.addAll(urls); it.notifyDataSetChanged() }
        // The first approved photo becomes the avatar and hides the letter. With none, the letter
        // is shown instead.
        urls.firstOrNull()?.let {
            initial.visibility = View.GONE
            Glide.with(this).load(ApiClient.mediaUrl(it)).transform(CenterCrop()).into(photo)
        } ?: run { initial.visibility = View.VISIBLE }

        // interests
        chips.removeAllViews()
        for (i in 0 until interests.length()) {
            val c = Chip(requireContext())
            c.text = interests.optString(i)
            c.setTextColor(0xFFF3EEF9.toInt())
            c.chipBackgroundColor = android.content.res.ColorStateList.valueOf(0x29FF2E77)
            c.chipStrokeColor = android.content.res.ColorStateList.valueOf(0x4DFF2E77)
            c.chipStrokeWidth = 2f
            c.textSize = 12f
            chips.addView(c)
        }
    }

    // Stat views are looked up by their resource name.
    private fun setStat(idName: String, value: Int) {
        // The view is null once the fragment's view is gone, and then nothing is set.
        view?.findViewById<TextView>(resources.getIdentifier(idName, "id", requireContext().packageName))?.text = value.toString()
    }

    /**
     * An inner class, so it can hand the fragment to Glide and tie image loads to its lifecycle.
     * applyProfile mutates items directly and then calls notifyDataSetChanged.
     */
    inner class PhotoAdapter(val items: MutableList<String>) : RecyclerView.Adapter<PhotoAdapter.VH>() {
        inner class VH(v: View) : RecyclerView.ViewHolder(v) { val img: ImageView = v.findViewById(R.id.img) }
        override fun onCreateViewHolder(p: ViewGroup, t: Int) = VH(LayoutInflater.from(p.context).inflate(R.layout.item_thumb, p, false))
        override fun getItemCount() = items.size
        override fun onBindViewHolder(h: VH, pos: Int) {
            // Each row passes its stored path through ApiClient.mediaUrl, just as the avatar does.
            Glide.with(this@ProfileFragment).load(ApiClient.mediaUrl(items[pos])).transform(CenterCrop()).into(h.img)
        }
    }
}
