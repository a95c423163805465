/*
 * Fetches the users who liked the current account from the likes endpoint on a worker thread, then
 * on the UI thread refills the shared items list, refreshes the adapter and switches the empty
 * state and subtitle. The inner adapter reads that same list by position, showing each person's
 * name, age and city line, verified mark, and either a Glide photo or the initial letter. The
 * like-back button posts a LIKE swipe. A match that comes with a conversation id opens
 * ChatActivity, and otherwise the button shows a sent label. In both cases load() fetches the list
 * again, and tapping the row opens ProfileViewActivity.
 */
package id.evvodex.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import org.json.JSONObject

class LikesFragment : Fragment() {

    private lateinit var rv: RecyclerView
    private lateinit var emptyState: View
    private lateinit var subtitle: TextView
    /**
     * Shared by load() and the adapter; it is changed only inside runOnUiThread, the same thread
     * where the adapter reads it.
     */
    private val items = mutableListOf<JSONObject>()
    /**
     * Built with the fragment, before any view exists; onViewCreated attaches it to rv once the
     * layout is inflated.
     */
    private val adapter = LikesAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_likes, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        rv = view.findViewById(R.id.list)
        emptyState = view.findViewById(R.id.emptyState)
        subtitle = view.findViewById(R.id.subtitle)
        rv.layoutManager = LinearLayoutManager(requireContext())
        rv.adapter = adapter
        load()
    }

    /**
     * Also called after each like-back request, so the list is refetched from the server rather
     * than edited in place.
     */
    fun load() {
        Thread {
            try {
                val res = ApiClient.get("/discover/likes")
                // A response without a "likes" array counts as an empty list and shows the empty
                // state.
                val arr = res.optJSONArray("likes") ?: org.json.JSONArray()
                // A null activity drops the result, and any exception from the request is
                // swallowed, so the list on screen stays as it was.
                activity?.runOnUiThread {
                    items.clear()
                    for (i in 0 until arr.length()) items.add(arr.getJSONObject(i))
                    adapter.notifyDataSetChanged()
                    emptyState.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
                    // With three items, for example, the subtitle reads "3 orang menyukaimu".
                    subtitle.text = if (items.isEmpty()) "Mereka menunggu balasanmu" else "${items.size} orang menyukaimu"
                }
            } catch (_: Exception) {}
        }.start()
    }

    inner class LikesAdapter : RecyclerView.Adapter<LikesAdapter.VH>() {
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val photo: ImageView = v.findViewById(R.id.photo)
            val initial: TextView = v.findViewById(R.id.initial)
            val name: TextView = v.findViewById(R.id.name)
            val sub: TextView = v.findViewById(R.id.sub)
            val btn: TextView = v.findViewById(R.id.btnLike)
            val verified: View = v.findViewById(R.id.verified)
        }
        override fun onCreateViewHolder(p: ViewGroup, vt: Int) = VH(LayoutInflater.from(p.context).inflate(R.layout.item_like, p, false))
        override fun getItemCount() = items.size

        override fun onBindViewHolder(h: VH, pos: Int) {
            val o = items[pos]
            // The fallback applies only when the key is absent; a JSON null comes back as the text
            // "null".
            val name = o.optString("displayName", "User")
            h.name.text = name
            // An empty name gives an empty initial, and Locale.ROOT keeps uppercasing the same on
            // every device locale.
            h.initial.text = name.take(1).uppercase(java.util.Locale.ROOT)

            val parts = ArrayList<String>()
            // A missing age reads as 0 and is left out, so age 24 with a city gives "24 · city"
            // and a city alone gives just the city.
            val age = o.optInt("age")
            if (age > 0) parts.add(age.toString())
            val city = o.optString("city")
            // The "null" check catches JSON null, which optString turns into that text.
            if (!city.isNullOrBlank() && city != "null") parts.add(city)
            h.sub.text = parts.joinToString(" · ")

            h.verified.visibility = if (o.optBoolean("isVerified")) View.VISIBLE else View.GONE

            val photoRel = o.optString("photoUrl").takeIf { it.isNotBlank() && it != "null" }
            if (photoRel != null) {
                h.photo.visibility = View.VISIBLE
                h.initial.visibility = View.GONE
                // Glide.with(fragment) ties the request to this fragment's lifecycle, and the
                // stored value goes through ApiClient.mediaUrl first.
                Glide.with(this@LikesFragment).load(ApiClient.mediaUrl(photoRel)).transform(CenterCrop()).into(h.photo)
            } else {
                h.photo.visibility = View.GONE
                h.initial.visibility = View.VISIBLE
            }

            // A recycled holder may still show another row's sent state, so the button starts fresh.
            h.btn.text = "Suka balik"; h.btn.isEnabled = true
            // The listener captures o and name from this bind, so it acts on the row that was
            // bound, not on a later position.
            h.btn.setOnClickListener {
                // The button stays disabled after a request until the row is bound again, and is
                // re-enabled when the request throws.
                h.btn.text = "…"; h.btn.isEnabled = false
                Thread {
                    try {
                        // getString throws when userId is missing, and the catch below then
                        // restores the button.
                        val body = JSONObject().put("toUserId", o.getString("userId")).put("action", "LIKE")
                        val res = ApiClient.post("/discover/swipe", body.toString())
                        // Absent keys give false and "", so the chat opens only when both a match
                        // and a conversation id come back.
                        val matched = res.optBoolean("matched")
                        val convId = res.optString("conversationId")
                        activity?.runOnUiThread {
                            // A fragment detached meanwhile has no context to open the chat from.
                            if (!isAdded) return@runOnUiThread
                            if (matched && convId.isNotBlank()) {
                                startActivity(android.content.Intent(requireContext(), ChatActivity::class.java).apply {
                                    putExtra("conversationId", convId); putExtra("name", name)
                                    putExtra("photoUrl", o.optString("photoUrl")); putExtra("otherUserId", o.optString("userId"))
                                })
                            } else h.btn.text = "Terkirim"
                            load()
                        }
                    } catch (_: Exception) {
                        activity?.runOnUiThread { h.btn.text = "Suka balik"; h.btn.isEnabled = true }
                    }
                }.start()
            }

            h.itemView.setOnClickListener {
                startActivity(android.content.Intent(requireContext(), ProfileViewActivity::class.java).apply {
                    putExtra("userId", o.optString("userId"))
                })
            }
        }
    }
}
