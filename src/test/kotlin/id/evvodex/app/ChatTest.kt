/*
 * Tests the chat list and the chat screen as Budi. Before each test, conversations are seeded over
 * HTTP: an empty one with Sari, one where Budi greets Nadia and Nadia loads the messages, and a
 * match with Dewi that Dewi writes in. The tests then check list order, previews, unread counts,
 * ticks, refresh, search, long-press actions, and sending and receiving in ChatActivity.
 */
package id.evvodex.app

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

class ChatTest : AppTest() {
    private lateinit var budi: String
    private lateinit var dewi: String
    private lateinit var withDewi: String
    private fun say(token: String, conv: String, text: String) =
        api("POST", "/chat/$conv/messages", token, JSONObject().put("content", text).put("type", "TEXT"))
    /**
     * Opens or reuses a conversation with the given user id and returns its id.
     */
    private fun open(token: String, userId: String) = api("POST", "/personas/$userId/open", token, JSONObject()).getString("conversationId")
    private fun conversations() = api("GET", "/chat/conversations", budi).getJSONArray("conversations")
    /**
     * Only child views that are currently laid out. When there is no list, it returns an empty
     * list.
     */
    private fun MainActivity.rows() = findViewById<RecyclerView?>(R.id.list)?.let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) } }.orEmpty()
    private fun MainActivity.names() = rows().map { it.text(R.id.name) }

    @Before fun seedConversations() {
        budi = login("budi").getString("accessToken"); dewi = login("dewi").getString("accessToken")
        // u1 is Sari; no message is sent, so her row shows the placeholder preview.
        open(budi, "u1")
        say(budi, open(budi, "u3"), "Halo Nadia")
        val nadia = login("nadia").getString("accessToken")
        api("GET", "/chat/${open(nadia, "u5")}/messages", nadia)
        // Budi likes Dewi (u2). The id of the conversation returned by the swipe is kept as
        // withDewi.
        withDewi = api("POST", "/discover/swipe", budi, JSONObject().put("toUserId", "u2").put("action", "LIKE")).getString("conversationId")
        say(dewi, withDewi, "Hai Budi, apa kabar?")
    }

    private fun chatsTab(): MainActivity = openAs("budi").also { main ->
        main.click(R.id.navChats)
        // Ordered by latest activity: Dewi's message is the newest, and Sari's conversation has no
        // messages.
        assertTrue(waitUntil { main.names() == listOf("Dewi", "Nadia", "Sari") })
    }

    @Test fun chatsList() {
        val main = chatsTab()
        val (d, n, s) = main.rows()
        assertEquals("Hai Budi, apa kabar?", d.text(R.id.preview))
        assertEquals("1", d.text(R.id.unread))
        assertTrue(d.text(R.id.time)!!.matches(Regex("\\d\\d:\\d\\d")))
        // Dewi's row hides the tick because her last message is not Budi's. Nadia's row shows it
        // because Budi wrote last.
        assertEquals(View.GONE, d.findViewById<View>(R.id.tick).visibility)
        assertEquals(View.VISIBLE, n.findViewById<View>(R.id.tick).visibility)
        assertEquals(View.GONE, n.findViewById<View>(R.id.unread).visibility)
        assertEquals("Mulai percakapan", s.text(R.id.preview))
        assertEquals("1 pesan belum dibaca", main.text(R.id.subtitle))

        say(login("sari").getString("accessToken"), open(budi, "u1"), "Kopi yuk")
        val refresh = main.findViewById<SwipeRefreshLayout>(R.id.refresh)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(refresh)
            as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // Sari's new message moves her to the top.
        assertTrue(waitUntil { main.names() == listOf("Sari", "Dewi", "Nadia") })

        // After the reorder, index 1 is Dewi's row.
        main.rows()[1].performClick()
        assertEquals(withDewi, (nextActivity() as ChatActivity).intent.getStringExtra("conversationId"))
    }

    @Test fun chatsSearchAndActions() {
        val main = chatsTab()
        main.click(R.id.btnSearch)
        // The dialog's first content child holds the search box at index 0 and the results text at
        // index 1.
        val box = (ShadowDialog.getLatestDialog() as Dialog).findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        val input = box.getChildAt(0) as EditText; val results = box.getChildAt(1) as TextView
        input.setText("apa kabar"); input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // Each hit is shown as a bullet line followed by a blank line.
        assertTrue(waitUntil { results.text == "• Hai Budi, apa kabar?\n\n" })
        input.setText("zzz"); input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertTrue(waitUntil { results.text == "Tidak ditemukan" })
        ShadowDialog.getLatestDialog().dismiss()

        // Long-presses the named row and picks a menu item by index.
        fun action(name: String, item: Int) {
            main.rows().first { it.text(R.id.name) == name }.performLongClick()
            shadowOf(ShadowAlertDialog.getLatestDialog() as AlertDialog).clickOnItem(item)
        }
        action("Sari", 0)
        // Item 0 on Sari leaves the order unchanged.
        assertTrue(waitUntil { main.names() == listOf("Sari", "Dewi", "Nadia") })
        action("Nadia", 1)
        assertTrue(waitUntil { (0 until conversations().length()).any { conversations().getJSONObject(it).optBoolean("muted") } })
        action("Dewi", 2)
        // Item 2 on Dewi removes her conversation from the list.
        assertTrue(waitUntil { main.names() == listOf("Sari", "Nadia") })
    }

    @Test fun chat() {
        openAs("budi")
        val chat = launch(Intent(app, ChatActivity::class.java).putExtra("conversationId", withDewi)
            .putExtra("name", "Dewi").putExtra("otherUserId", "u2"))
        val list = chat.findViewById<RecyclerView>(R.id.list)
        // Null when that position is not laid out.
        fun row(i: Int) = list.findViewHolderForAdapterPosition(i)?.itemView
        assertTrue(waitUntil { row(0)?.text(R.id.text) == "Hai Budi, apa kabar?" })
        assertEquals(Gravity.START, row(0)!!.findViewById<LinearLayout>(R.id.bubbleRow).gravity and Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK)
        // Index 0 is Dewi's conversation, the most recent one. Opening the chat must leave it with
        // no unread messages.
        assertEquals(0, conversations().getJSONObject(0).getInt("unreadCount"))

        val input = chat.findViewById<EditText>(R.id.input)
        // The blank send makes no request: the server holds only two messages afterwards.
        input.setText("   "); chat.click(R.id.btnSend)
        input.setText(" Halo Dewi "); chat.click(R.id.btnSend)
        assertTrue(waitUntil { row(1)?.text(R.id.text) == "Halo Dewi" && input.text.isEmpty() })
        assertEquals(Gravity.END, row(1)!!.findViewById<LinearLayout>(R.id.bubbleRow).gravity and Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK)
        assertEquals(2, api("GET", "/chat/$withDewi/messages", dewi).getJSONArray("messages").length())
        say(dewi, withDewi, "Baik!")
        // ImageView.setColorFilter(int) installs a SRC_ATOP PorterDuffColorFilter, so an equal
        // filter is expected on the tick.
        val read = PorterDuffColorFilter(0xFF22D3EE.toInt(), PorterDuff.Mode.SRC_ATOP)
        // Dewi's reply comes in through the socket reload, which also brings the readAt that
        // recolours Budi's tick.
        assertTrue(waitUntil { row(2)?.text(R.id.text) == "Baik!" && row(1)!!.findViewById<ImageView>(R.id.tick).colorFilter == read })
    }
}
