/*
 * Shows the user's conversation list from the server and lets them open, search, pin, mute or
 * delete conversations. load() fetches the list on a plain background thread, then replaces items
 * on the UI thread and redraws through the inner ConvAdapter, which reads that same list. The list
 * reloads when the view is created, on every resume, on swipe and after each successful long-press
 * action. Search runs in its own dialog and prints matching message snippets as plain text. It
 * does not touch the list.
 */
package id.evvodex.app

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import java.net.URLEncoder
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

/**
 * Chats — daftar percakapan real dari API. Tap percakapan untuk buka ChatActivity.
 */
class ChatsFragment : Fragment() {

    private lateinit var rv: RecyclerView
    private lateinit var refresh: SwipeRefreshLayout
    private lateinit var emptyState: View
    private lateinit var subtitle: TextView
    /**
     * Holds the raw conversation objects that ConvAdapter binds. load() rewrites it only inside
     * runOnUiThread, so the adapter never sees it change during a layout pass.
     */
    private val items = mutableListOf<JSONObject>()
    /**
     * Created with the fragment, before any view exists. It is an inner class, so it reads items
     * and calls fmtTime directly.
     */
    private val adapter = ConvAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_chats, container, false)

    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        rv = v.findViewById(R.id.list)
        refresh = v.findViewById(R.id.refresh)
        emptyState = v.findViewById(R.id.emptyState)
        subtitle = v.findViewById(R.id.subtitle)

        rv.layoutManager = LinearLayoutManager(requireContext())
        rv.adapter = adapter

        refresh.setColorSchemeColors(0xFFFF2E77.toInt(), 0xFF8B5CF6.toInt())
        // Swiping only calls load(). load() clears the spinner on both the success and the failure
        // path.
        refresh.setOnRefreshListener { load() }

        v.findViewById<View>(R.id.btnSearch).setOnClickListener { searchDialog() }

        load()
    }

    override fun onResume() {
        super.onResume()
        // Reloading here means unread counts and previews are refreshed after returning from
        // ChatActivity.
        load()
    }

    /**
     * Network work runs on a new Thread, and every UI change goes through activity?.runOnUiThread.
     * If the fragment is detached when the response arrives, activity is null and the result is
     * dropped.
     */
    fun load() {
        Thread {
            try {
                val res = ApiClient.get("/chat/conversations")
                // A missing "conversations" key becomes an empty array, so the list clears and the
                // empty state appears.
                val arr = res.optJSONArray("conversations") ?: JSONArray()
                activity?.runOnUiThread {
                    items.clear()
                    for (i in 0 until arr.length()) items.add(arr.getJSONObject(i))
                    adapter.notifyDataSetChanged()
                    refresh.isRefreshing = false
                    emptyState.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
                    // Sums the per-conversation counts. For example, counts 3, 0 and 5 give "8
                    // pesan belum dibaca", and a total of 0 falls back to "Percakapanmu".
                    val totalUnread = items.sumOf { it.optInt("unreadCount", 0) }
                    subtitle.text = if (totalUnread > 0) "$totalUnread pesan belum dibaca" else "Percakapanmu"
                }
            } catch (_: Exception) {
                // On failure the current list and subtitle stay as they are. Only the spinner
                // stops.
                activity?.runOnUiThread { refresh.isRefreshing = false }
            }
        }.start()
    }

    /**
     * Formats a conversation's last-message timestamp. Blank input, the literal "null" that
     * org.json's optString returns for JSON null, and unparseable text all yield "". Today gives
     * "HH:mm", yesterday gives "Kemarin", and anything else gives two-digit day/month.
     */
    private fun fmtTime(iso: String?): String {
        if (iso.isNullOrBlank() || iso == "null") return ""
        return try {
            // The offset timestamp is converted to the device zone first, so the today/yesterday
            // checks use the local calendar day rather than the server's offset.
            val d = OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault())
            val now = ZonedDateTime.now()
            when {
                d.toLocalDate() == now.toLocalDate() ->
                    d.format(DateTimeFormatter.ofPattern("HH:mm"))
                d.toLocalDate() == now.toLocalDate().minusDays(1) -> "Kemarin"
                else -> d.format(DateTimeFormatter.ofPattern("dd/MM"))
            }
        } catch (e: Exception) { "" }
    }

    private fun searchDialog() {
        // Returns silently when the fragment has no host activity, since the dialog needs an
        // Activity context.
        val ctx = activity ?: return
        val dialog = Dialog(ctx)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val box = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(40, 48, 40, 48)
            setBackgroundResource(R.drawable.bg_card)
        }
        val input = EditText(ctx).apply {
            hint = "Cari pesan…"
            setTextColor(0xFFF3EEF9.toInt()); setHintTextColor(0xFF9D94B3.toInt())
            setBackgroundResource(R.drawable.bg_input); setPadding(30, 26, 30, 26)
        }
        val results = TextView(ctx).apply {
            textSize = 13f; setTextColor(0xFFF3EEF9.toInt()); setPadding(0, 24, 0, 0)
        }
        box.addView(input); box.addView(results)
        // Runs on any editor action. Queries shorter than 2 characters send nothing and leave the
        // previous results on screen. Returning true consumes the action.
        input.setOnEditorActionListener { _, _, _ ->
            val q = input.text.toString().trim()
            if (q.length >= 2) Thread {
                try {
                    val res = ApiClient.get("/chat/search?q=" + URLEncoder.encode(q, "UTF-8"))
                    val arr = res.optJSONArray("results") ?: JSONArray()
                    val sb = StringBuilder()
                    // Shows at most 8 results, each cut to 60 characters and separated by a blank
                    // line. An empty array shows "Tidak ditemukan".
                    for (i in 0 until minOf(arr.length(), 8)) {
                        val r = arr.getJSONObject(i)
                        sb.append("• ").append(r.optString("content").take(60)).append("\n\n")
                    }
                    ctx.runOnUiThread { results.text = if (sb.isEmpty()) "Tidak ditemukan" else sb.toString() }
                } catch (_: Exception) {}
            }.start()
            true
        }
        dialog.setContentView(box)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        // Sets the dialog to 90% of the screen width, with height following its content.
        dialog.window?.setLayout((resources.displayMetrics.widthPixels * 0.9).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.show()
    }

    inner class ConvAdapter : RecyclerView.Adapter<ConvAdapter.VH>() {
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val avatar: ImageView = v.findViewById(R.id.avatar)
            val initial: TextView = v.findViewById(R.id.initial)
            val name: TextView = v.findViewById(R.id.name)
            val preview: TextView = v.findViewById(R.id.preview)
            val time: TextView = v.findViewById(R.id.time)
            val unread: TextView = v.findViewById(R.id.unread)
            val tick: View = v.findViewById(R.id.tick)
            val onlineDot: View = v.findViewById(R.id.onlineDot)
            val verified: View = v.findViewById(R.id.verified)
        }

        override fun onCreateViewHolder(p: ViewGroup, viewType: Int): VH =
            VH(LayoutInflater.from(p.context).inflate(R.layout.item_conversation, p, false))

        override fun getItemCount() = items.size

        override fun onBindViewHolder(h: VH, pos: Int) {
            val c = items[pos]
            h.name.text = c.optString("name", "User")
            // Falls back to "U" when the name key is absent. The initial only shows when there is
            // no photo.
            h.initial.text = c.optString("name", "U").take(1).uppercase()

            // An empty string or the literal "null" counts as no photo, so the initial letter is
            // shown instead.
            val photo = c.optString("photoUrl").let { if (it.isBlank() || it == "null") null else it }
            if (photo != null) {
                h.avatar.visibility = View.VISIBLE; h.initial.visibility = View.GONE
                Glide.with(this@ChatsFragment).load(ApiClient.mediaUrl(photo))
                    .transform(CenterCrop()).into(h.avatar)
            } else {
                h.avatar.visibility = View.GONE; h.initial.visibility = View.VISIBLE
            }

            val msgType = c.optString("lastMessageType", "TEXT")
            val typePrefix = when (msgType) {
                "IMAGE" -> "📷 Foto"
                "VIDEO" -> "🎬 Video"
                "AUDIO" -> "🎤 Pesan suara"
                "GIFT" -> "🎁 Hadiah"
                else -> ""
            }
            val last = c.optString("lastMessage")
            // A blank or "null" last message shows the "Mulai percakapan" placeholder. Otherwise
            // the server's text is shown as is.
            h.preview.text = when {
                typePrefix.isNotEmpty() && last.startsWith(typePrefix) -> last
                last.isBlank() || last == "null" -> "Mulai percakapan"
                else -> last
            }
            h.time.text = fmtTime(c.optString("lastMessageAt"))

            val unread = c.optInt("unreadCount", 0)
            h.unread.visibility = if (unread > 0) View.VISIBLE else View.GONE
            // Counts above 9 are capped in the badge, so 12 shows "9+" while 4 shows "4". A count
            // of 0 hides the badge.
            h.unread.text = if (unread > 9) "9+" else unread.toString()
            // The tick appears only when the user sent the last message and nothing is unread.
            h.tick.visibility = if (c.optBoolean("lastMessageFromMe") && unread == 0) View.VISIBLE else View.GONE
            h.onlineDot.visibility = if (c.optBoolean("isOnline")) View.VISIBLE else View.GONE
            h.verified.visibility = if (c.optBoolean("isVerified")) View.VISIBLE else View.GONE

            // The listener captures this row's JSONObject at bind time. The extras therefore come
            // from the data as it was when the row was last bound.
            h.itemView.setOnClickListener {
                startActivity(Intent(requireContext(), ChatActivity::class.java).apply {
                    putExtra("conversationId", c.optString("conversationId"))
                    putExtra("name", c.optString("name"))
                    putExtra("photoUrl", c.optString("photoUrl"))
                    putExtra("otherUserId", c.optString("otherUserId"))
                })
                activity?.overridePendingTransition(R.anim.slide_in_right, R.anim.fade_out)
            }
            h.itemView.setOnLongClickListener {
                // The position of each option is its index w below: 0 toggles pin, 1 mutes, and
                // anything else deletes.
                val opts = arrayOf("Pin / Unpin", "Bisukan", "Hapus chat")
                AlertDialog.Builder(requireContext())
                    .setTitle(c.optString("name"))
                    .setItems(opts) { _, w ->
                        Thread {
                            try {
                                when (w) {
                                    // Sends the opposite of the row's current pinned flag. A
                                    // pinned row sends false, and a missing flag reads as false
                                    // and sends true.
                                    0 -> ApiClient.patch("/chat/${c.optString("conversationId")}", """{"pinned":${!c.optBoolean("pinned")}}""")
                                    1 -> ApiClient.patch("/chat/${c.optString("conversationId")}", """{"muted":true}""")
                                    else -> ApiClient.delete("/chat/${c.optString("conversationId")}")
                                }
                                // Reloads the whole list after the call, so the row reflects the
                                // server's new state.
                                activity?.runOnUiThread { load() }
                            } catch (_: Exception) {
                                // The toast only appears when the host activity is a BaseActivity.
                                activity?.runOnUiThread { (activity as? BaseActivity)?.toast("Gagal mengubah chat") }
                            }
                        }.start()
                    }.show()
                // Returning true consumes the long press, so the click listener does not also open
                // the chat.
                true
            }
        }
    }
}
