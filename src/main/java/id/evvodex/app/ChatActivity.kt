/*
 * Shows one conversation and lets the user send text into it. onCreate reads the conversation from
 * the intent extras, builds the header and list, registers a socket listener, then calls load.
 * load fetches the whole history on a background thread and swaps it into the shared items list on
 * the UI thread. send posts one message and appends the server's copy. Every realtime "message"
 * event for this conversation triggers load again. MessageAdapter renders straight from items, so
 * items is only changed on the UI thread.
 */
package id.evvodex.app

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

/**
 * Satu percakapan: riwayat pesan (GET /chat/:id/messages), kirim teks (POST), dan pesan baru
 * lewat RealtimeSocket selama layar terbuka.
 */
class ChatActivity : BaseActivity() {
    /**
     * Set before any other setup. If the extra is missing, the activity finishes and onCreate
     * returns early, so no listener is registered and load is never called.
     */
    private lateinit var conversationId: String
    private lateinit var rv: RecyclerView
    private lateinit var input: EditText
    /**
     * Shared by load, send and MessageAdapter. It is only written inside runOnUiThread blocks, so
     * the adapter never sees it change during a layout pass.
     */
    private val items = mutableListOf<JSONObject>()

    /**
     * Does not append the event's payload. It refetches the whole history instead, which also
     * picks up new readAt values on messages already shown. Events arrive on the main thread, and
     * only after conversationId has been set.
     */
    private val realtime = object : RealtimeSocket.Listener {
        override fun onEvent(type: String, payload: JSONObject) {
            if (type == "message" && payload.optString("conversationId") == conversationId) load()
        }
        override fun onState(connected: Boolean) {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)
        conversationId = intent.getStringExtra("conversationId") ?: run { finish(); return }
        val name = intent.getStringExtra("name").orEmpty()
        // Treats both a blank extra and the literal text "null" as no photo. For example, "null"
        // hides the avatar instead of loading a media URL built from that word.
        val photo = intent.getStringExtra("photoUrl")?.takeIf { it.isNotBlank() && it != "null" }

        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.name).text = name
        // Takes the first character of the name, uppercased; an empty name gives an empty initial.
        findViewById<TextView>(R.id.initial).text = name.take(1).uppercase()
        val avatar = findViewById<ImageView>(R.id.avatar)
        if (photo != null) Glide.with(this).load(ApiClient.mediaUrl(photo)).transform(CenterCrop()).into(avatar)
        else avatar.visibility = View.GONE
        findViewById<View>(R.id.avatarRing).setOnClickListener {
            startActivity(Intent(this, StoryViewActivity::class.java).putExtra("userId", intent.getStringExtra("otherUserId")))
        }

        rv = findViewById(R.id.list)
        // stackFromEnd fills the list from the bottom, so a short history sits just above the
        // input, as chat messages usually do.
        rv.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        rv.adapter = MessageAdapter()
        input = findViewById(R.id.input)
        findViewById<View>(R.id.btnSend).setOnClickListener { send() }

        // Opens the shared socket only if none is open yet; otherwise it just adds this listener.
        RealtimeSocket.connect(realtime)
        load()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only this listener is removed. The socket stays open for any other listener.
        RealtimeSocket.removeListener(realtime)
    }

    /**
     * Runs the request off the main thread. A response without a "messages" array becomes an empty
     * list, and any exception shows a toast instead of changing the list.
     */
    private fun load() {
        Thread {
            try {
                val arr = ApiClient.get("/chat/$conversationId/messages").optJSONArray("messages") ?: JSONArray()
                runOnUiThread {
                    // Replaces the list rather than merging into it, so a reload never duplicates
                    // a message that send has already appended.
                    items.clear(); for (i in 0 until arr.length()) items.add(arr.getJSONObject(i))
                    rv.adapter?.notifyDataSetChanged()
                    if (items.isNotEmpty()) rv.scrollToPosition(items.lastIndex)
                }
            } catch (_: Exception) { runOnUiThread { toast("Gagal memuat pesan") } }
        }.start()
    }

    /**
     * Trims the input first, so "   " sends nothing and " Halo Dewi " is sent as "Halo Dewi".
     */
    private fun send() {
        val text = input.text.toString().trim()
        if (text.isBlank()) return
        Thread {
            try {
                val body = JSONObject().put("content", text).put("type", "TEXT").toString()
                val msg = ApiClient.post("/chat/$conversationId/messages", body).getJSONObject("message")
                runOnUiThread {
                    // Appends the "message" object from the server's reply without a refetch. The
                    // input is cleared only on success, so text that failed to send stays in the
                    // box.
                    items.add(msg); rv.adapter?.notifyItemInserted(items.lastIndex)
                    rv.scrollToPosition(items.lastIndex); input.setText("")
                }
            } catch (e: Exception) { runOnUiThread { toast(e.message ?: "Gagal mengirim pesan") } }
        }.start()
    }

    /** "14:05" in the device's zone; a missing or unreadable time gives "". */
    private fun fmtTime(iso: String): String = try {
        // Converts the parsed offset time into the device zone. For example, 07:05 at +00:00 shows
        // as "14:05" on a device at +07:00.
        OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("HH:mm"))
    } catch (_: Exception) { "" }

    inner class MessageAdapter : RecyclerView.Adapter<MessageAdapter.VH>() {
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val row: LinearLayout = v.findViewById(R.id.bubbleRow)
            val bubble: View = v.findViewById(R.id.bubble)
            val text: TextView = v.findViewById(R.id.text)
            val time: TextView = v.findViewById(R.id.time)
            val tick: ImageView = v.findViewById(R.id.tick)
        }
        override fun onCreateViewHolder(p: ViewGroup, t: Int) = VH(LayoutInflater.from(p.context).inflate(R.layout.item_message, p, false))
        override fun getItemCount() = items.size
        override fun onBindViewHolder(h: VH, pos: Int) {
            val m = items[pos]
            // The sender is compared with ApiClient.myUserId. The result picks the alignment and
            // bubble background, and decides whether the tick is shown.
            val mine = m.optString("senderId") == ApiClient.myUserId
            h.row.gravity = if (mine) Gravity.END else Gravity.START
            h.bubble.setBackgroundResource(if (mine) R.drawable.bg_bubble_me else R.drawable.bg_bubble_them)
            h.text.text = m.optString("content")
            h.time.text = fmtTime(m.optString("createdAt"))
            h.tick.visibility = if (mine) View.VISIBLE else View.GONE
            // A JSON null readAt means the other side has not read it yet.
            h.tick.setColorFilter(if (m.isNull("readAt")) 0xFFF3EEF9.toInt() else 0xFF22D3EE.toInt())
        }
    }
}
