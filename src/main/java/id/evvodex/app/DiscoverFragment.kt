/*
 * Shows a stack of profile cards from the server and lets the user swipe through them by dragging
 * or with buttons. load fetches a deck on a background thread, then on the UI thread refills the
 * shared cards array, resets index and calls renderStack. renderStack rebuilds the top two card
 * views and attaches drag handling only to the front one. swipe animates the front card away,
 * advances index when the animation ends, and posts the decision in parallel, opening a match
 * dialog when the server reports a match. rewind and the filter dialog both call the server and
 * then rebuild everything through load.
 */
package id.evvodex.app

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop

import org.json.JSONArray
import org.json.JSONObject

/** Discover: tumpukan kartu swipeable (seperti Tinder) + filter. */
class DiscoverFragment : Fragment() {
    /**
     * Deck from the last load, in server order; entries before index have already been swiped and
     * stay in the array until the next load.
     */
    private val cards = JSONArray()
    /**
     * Position of the front card in cards; it is reset to 0 on every load and advanced only in a
     * swipe's animation end action.
     */
    private var index = 0
    /**
     * Set from the start of a swipe until its fly-out animation ends, so button taps or drags
     * during the animation are ignored.
     */
    private var busy = false
    private lateinit var deck: FrameLayout
    private lateinit var loading: View
    private lateinit var empty: View
    private lateinit var subtitle: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_discover, container, false)

    /**
     * All views are bound before load() runs, because load's UI callbacks and renderStack use
     * these lateinit fields.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        deck = view.findViewById(R.id.deckHost); loading = view.findViewById(R.id.loadingBox)
        empty = view.findViewById(R.id.emptyState); subtitle = view.findViewById(R.id.subtitle)

        view.findViewById<View>(R.id.btnLike).setOnClickListener { swipe("LIKE") }
        view.findViewById<View>(R.id.btnNope).setOnClickListener { swipe("NOPE") }
        view.findViewById<View>(R.id.btnSuperLike).setOnClickListener { swipe("SUPERLIKE") }
        view.findViewById<View>(R.id.btnRewind).setOnClickListener { rewind() }
        view.findViewById<View>(R.id.btnReload).setOnClickListener { load() }
        view.findViewById<View>(R.id.btnFilter).setOnClickListener { showFilter() }
        load()
    }

    private fun load() {
        loading.visibility = View.VISIBLE; empty.visibility = View.GONE
        // The request runs off the main thread, and only the runOnUiThread blocks below touch
        // views or the cards array.
        Thread {
            try {
                val res = ApiClient.get("/discover/deck?limit=20")
                val arr = res.optJSONArray("cards") ?: JSONArray()
                // Defaults to 0 when the response has no remainingSwipes field, so the subtitle
                // would then read "0 swipe tersisa hari ini".
                val remaining = res.optInt("remainingSwipes", 0)
                // If the fragment is no longer attached, the result is dropped without touching
                // the views.
                activity?.runOnUiThread {
                    if (!isAdded) return@runOnUiThread
                    // cards is a val shared with the UI, so it is emptied in place instead of being
                    // replaced, here on the UI thread that swipes read it from.
                    while (cards.length() > 0) cards.remove(0)
                    for (i in 0 until arr.length()) cards.put(arr.getJSONObject(i))
                    index = 0
                    loading.visibility = View.GONE
                    subtitle.text = if (arr.length() == 0) "Belum ada profil baru" else "$remaining swipe tersisa hari ini"
                    if (arr.length() == 0) empty.visibility = View.VISIBLE else renderStack()
                }
            } catch (e: Exception) {
                // The error toast appears only when the host is a MainActivity; otherwise the
                // failure just shows the empty state.
                activity?.runOnUiThread {
                    loading.visibility = View.GONE; empty.visibility = View.VISIBLE
                    (activity as? MainActivity)?.let { Toast.makeText(it, e.message ?: "gagal memuat", Toast.LENGTH_SHORT).show() }
                }
            }
        }.start()
    }

    /**
     * Clears the deck and re-adds up to two cards from index onward; it is called after each load
     * and after each finished swipe.
     */
    private fun renderStack() {
        deck.removeAllViews()
        // The back card is added first so the front card ends up as the last child and draws on
        // top; swipe relies on this when it takes getChildAt(childCount - 1). With index 5 and six
        // cards, pos 6 is skipped and only one card shows.
        for (i in 1 downTo 0) {               // tampilkan 2 kartu teratas
            val pos = index + i
            if (pos >= cards.length()) continue
            val c = cards.getJSONObject(pos)
            val v = buildCard(c)
            // The back card is scaled to 94%, shifted 26px down and set to 75% alpha so it peeks
            // out behind the front card.
            val scale = if (i == 0) 1f else 0.94f
            v.scaleX = scale; v.scaleY = scale
            v.translationY = if (i == 0) 0f else 26f
            v.alpha = if (i == 0) 1f else 0.75f
            deck.addView(v)
            if (i == 0) attachDrag(v, c)
        }
    }

    /**
     * Inflates one card and fills it from the profile JSON, using opt* getters so missing fields
     * become defaults instead of exceptions.
     */
    private fun buildCard(c: JSONObject): View {
        val v = layoutInflater.inflate(R.layout.item_swipe_card, deck, false)
        v.findViewById<TextView>(R.id.name).text = c.optString("displayName", "Tanpa nama")
        v.findViewById<TextView>(R.id.age).text = "${c.optInt("age")}"
        val sub = mutableListOf<String>()
        c.optString("city").takeIf { it.isNotBlank() }?.let { sub.add(it) }
        // isNull is true for both a missing key and an explicit JSON null, so no "0 km" appears
        // when the distance is unknown.
        if (!c.isNull("distanceKm")) sub.add("${c.optInt("distanceKm")} km")
        c.optString("job").takeIf { it.isNotBlank() }?.let { sub.add(it) }
        v.findViewById<TextView>(R.id.sub).text = sub.joinToString(" · ")
        val bio = c.optString("bio")
        v.findViewById<TextView>(R.id.bio).apply {
            text = bio
            // org.json's optString turns a JSON null into the text "null", so that text is treated
            // as blank and the bio is hidden.
            visibility = if (bio.isBlank() || bio == "null") View.GONE else View.VISIBLE
        }
        v.findViewById<View>(R.id.verified).visibility = if (c.optBoolean("isVerified")) View.VISIBLE else View.GONE
        v.findViewById<View>(R.id.badgeOnline).visibility = if (c.optBoolean("isOnline")) View.VISIBLE else View.GONE
        v.findViewById<View>(R.id.badgeAi).visibility = if (c.optBoolean("isPersona")) View.VISIBLE else View.GONE

        // tags
        val tags = v.findViewById<LinearLayout>(R.id.tags)
        tags.removeAllViews()
        val interests = c.optJSONArray("interests") ?: JSONArray()
        // At most three interest chips are built, but the row is hidden only when the array is
        // empty.
        for (i in 0 until minOf(interests.length(), 3)) {
            val t = TextView(requireContext())
            t.text = interests.optString(i)
            t.textSize = 11f
            t.setTextColor(0xFFFFFFFF.toInt())
            t.setBackgroundResource(R.drawable.bg_tag)
            t.setPadding(22, 9, 22, 9)
            val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            lp.marginEnd = 8
            t.layoutParams = lp
            tags.addView(t)
        }
        tags.visibility = if (interests.length() > 0) View.VISIBLE else View.GONE

        // foto
        val photo = c.optString("photoUrl").takeIf { it.isNotBlank() && it != "null" }
            ?: c.optJSONArray("photos")?.optString(0)?.takeIf { it.isNotBlank() && it != "null" }
        if (photo != null) {
            Glide.with(this).load(ApiClient.mediaUrl(photo)).transform(CenterCrop())
                .placeholder(R.drawable.bg_card).into(v.findViewById<ImageView>(R.id.photo))
        }
        return v
    }

    /**
     * Start coordinates live in this closure, one pair per card view, and raw screen coordinates
     * are used so the card's own movement does not skew them.
     */
    private fun attachDrag(v: View, c: JSONObject) {
        var startX = 0f; var startY = 0f
        v.setOnTouchListener { view, e ->
            when (e.action) {
                MotionEvent.ACTION_DOWN -> { startX = e.rawX; startY = e.rawY; true }
                MotionEvent.ACTION_MOVE -> {
                    val dx = e.rawX - startX; val dy = e.rawY - startY
                    view.translationX = dx; view.translationY = dy * 0.25f
                    // Tilt grows with horizontal drag: a drag equal to the card's width gives 12
                    // degrees.
                    view.rotation = (dx / view.width) * 12f
                    // Fades as the card moves out but never below 0.65. For a 1000px card dragged
                    // 800px, 800/1600 = 0.5 is clamped to 0.35, giving alpha 0.65.
                    val a = 1f - (kotlin.math.abs(dx) / (view.width * 1.6f)).coerceIn(0f, 0.35f)
                    view.alpha = a; true
                }
                MotionEvent.ACTION_UP -> {
                    val dx = e.rawX - startX
                    // A release more than 260px from the start commits a swipe (right is LIKE,
                    // left is NOPE); anything shorter animates the card back to rest over 220ms.
                    if (kotlin.math.abs(dx) > 260) {
                        swipe(if (dx > 0) "LIKE" else "NOPE", dx)
                    } else {
                        view.animate().translationX(0f).translationY(0f).rotation(0f).alpha(1f).setDuration(220).start()
                    }
                    true
                }
                else -> false
            }
        }
    }

    private fun swipe(action: String, dx: Float = 0f) {
        // Ignores the call while an animation is running or when no cards are left.
        if (busy || index >= cards.length()) return
        busy = true
        // The target is read now because index changes only in the animation's end action.
        val target = cards.getJSONObject(index)
        val top = deck.getChildAt(deck.childCount - 1)
        // LIKE flies right and NOPE left by 1.4 deck widths with an 18-degree tilt; SUPERLIKE has
        // dir 0, so it rises by 90% of the deck height without rotating.
        val dir = when (action) { "LIKE" -> 1f; "NOPE" -> -1f; else -> 0f }
        top?.animate()?.translationX(if (dir == 0f) 0f else deck.width * dir * 1.4f)
            ?.translationY(if (action == "SUPERLIKE") -deck.height * 0.9f else 0f)
            ?.rotation(dir * 18f)?.alpha(0f)?.setDuration(280)?.withEndAction {
                index++; busy = false
                if (index >= cards.length()) { empty.visibility = View.VISIBLE; deck.removeAllViews() } else renderStack()
            }?.start()

        // The server call runs alongside the animation and does not wait for it; if it fails, a
        // toast is shown but the card stays swiped locally.
        Thread {
            try {
                // getString throws when userId is missing, which lands in the catch and shows the
                // failure toast.
                val body = JSONObject().put("toUserId", target.getString("userId")).put("action", action)
                val res = ApiClient.post("/discover/swipe", body.toString())
                if (res.optBoolean("matched")) {
                    val n = target.optString("displayName"); val cv = res.optString("conversationId")
                    activity?.runOnUiThread { showMatchDialog(n, cv) }
                }
            } catch (_: Exception) {
                activity?.runOnUiThread { (activity as? BaseActivity)?.toast("Swipe gagal terkirim") }
            }
        }.start()
    }

    /**
     * Builds the match popup on the host activity at 86% of the screen width; it does nothing if
     * the fragment is already detached.
     */
    private fun showMatchDialog(name: String, conv: String) {
        val a = activity ?: return
        val d = Dialog(a)
        d.requestWindowFeature(Window.FEATURE_NO_TITLE)
        d.setContentView(R.layout.dialog_match)
        d.window?.setBackgroundDrawableResource(android.R.color.transparent)
        d.window?.setLayout((resources.displayMetrics.widthPixels * 0.86).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        d.findViewById<TextView>(R.id.matchName).text = "$name juga menyukaimu"
        // The dialog is dismissed before ChatActivity opens with the conversation id and name as
        // extras.
        d.findViewById<View>(R.id.btnChatNow).setOnClickListener {
            d.dismiss()
            val i = Intent(a, ChatActivity::class.java)
            i.putExtra("conversationId", conv); i.putExtra("name", name); a.startActivity(i)
        }
        d.findViewById<View>(R.id.btnKeepSwiping).setOnClickListener { d.dismiss() }
        d.show()
    }

    /**
     * After the server accepts the rewind, the whole deck is fetched again through load rather
     * than index being stepped back locally.
     */
    private fun rewind() {
        Thread {
            try {
                ApiClient.post("/discover/rewind", "{}")
                activity?.runOnUiThread { load() }
            } catch (e: Exception) {
                activity?.runOnUiThread { (activity as? MainActivity)?.let { Toast.makeText(it, "Tidak bisa rewind", Toast.LENGTH_SHORT).show() } }
            }
        }.start()
    }

    /**
     * Builds the filter form in code. The fields always start at 18, 60 and 50, not at previously
     * saved values.
     */
    private fun showFilter() {
        val a = activity ?: return
        val d = Dialog(a)
        d.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val box = LinearLayout(a)
        box.orientation = LinearLayout.VERTICAL
        box.setPadding(48, 56, 48, 48)
        box.setBackgroundResource(R.drawable.bg_card)
        // Local view builders shared by the three numeric fields and their labels.
        fun label(t: String) = TextView(a).apply { text = t; textSize = 12f; setTextColor(0xFF9D94B3.toInt()); setPadding(0, 28, 0, 8) }
        fun num(v: String) = EditText(a).apply { setText(v); inputType = android.text.InputType.TYPE_CLASS_NUMBER; setTextColor(0xFFF3EEF9.toInt()); setBackgroundResource(R.drawable.bg_input); setPadding(30, 26, 30, 26) }

        box.addView(TextView(a).apply { text = "Filter pencarian"; textSize = 18f; setTextColor(0xFFF3EEF9.toInt()); setTypeface(null, android.graphics.Typeface.BOLD) })
        box.addView(label("Umur minimal")); val minA = num("18"); box.addView(minA)
        box.addView(label("Umur maksimal")); val maxA = num("60"); box.addView(maxA)
        box.addView(label("Jarak maks (km, 0 = semua)")); val dist = num("50"); box.addView(dist)
        val online = CheckBox(a).apply { text = "Hanya yang online sekarang"; setTextColor(0xFFF3EEF9.toInt()); setPadding(0, 22, 0, 0) }
        box.addView(online)
        val save = TextView(a).apply {
            text = "Terapkan"; gravity = Gravity.CENTER; setTextColor(0xFFFFFFFF.toInt())
            setBackgroundResource(R.drawable.bg_btn_primary); setPadding(0, 34, 0, 34)
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = 36 }
        }
        box.addView(save)
        save.setOnClickListener {
            // Empty or unparseable fields fall back to the same defaults; for example, a blank max
            // age sends 60.
            val f = JSONObject().put("minAge", minA.text.toString().toIntOrNull() ?: 18)
                .put("maxAge", maxA.text.toString().toIntOrNull() ?: 60)
                .put("maxDistance", dist.text.toString().toIntOrNull() ?: 50)
                .put("onlineOnly", online.isChecked)
            // The deck reloads once the filters are stored, so it already honours them.
            Thread {
                // A failed save is swallowed, and the deck reloads either way.
                try { ApiClient.put("/discover/filters", f.toString()) } catch (_: Exception) {}
                activity?.runOnUiThread { load() }
            }.start()
            // The dialog closes at once without waiting for the save request.
            d.dismiss()
        }
        d.setContentView(box)
        d.window?.setBackgroundDrawableResource(android.R.color.transparent)
        d.window?.setLayout((resources.displayMetrics.widthPixels * 0.9).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        d.show()
    }
}
