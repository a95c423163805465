/*
 * Tests MainActivity as Budi. It covers the bottom tabs, presence and socket registration on the
 * backend, realtime toasts and the chat badge, the discover deck with its swipe buttons, rewind
 * and remaining-swipe subtitle, and the filter dialog narrowing the deck.
 */
package id.evvodex.app

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class MainTest : AppTest() {
    private fun MainActivity.tab() = supportFragmentManager.findFragmentById(R.id.fragmentHost)
    /**
     * The last child of deckHost is the one drawn on top.
     */
    private fun MainActivity.topCard(): View = findViewById<FrameLayout>(R.id.deckHost).let { it.getChildAt(it.childCount - 1) }
    private fun toast(text: String) = waitUntil { ShadowToast.getTextOfLatestToast() == text }
    private fun swipe(token: String, to: String, action: String = "LIKE") =
        api("POST", "/discover/swipe", token, JSONObject().put("toUserId", to).put("action", action))

    @Test fun tabsPresenceAndRealtime() {
        val main = openAs("budi")
        // Opening the app must mark u5 online and register at least one socket for it on the
        // backend.
        assertTrue(waitUntil { backend.users.getValue("u5").online && backend.sockets["u5"]?.isNotEmpty() == true })
        main.click(R.id.navLikes)
        assertTrue(waitUntil { main.tab() is LikesFragment })
        // The selected tab's label takes the first colour and the others take the second.
        assertEquals(0xFFFF2E77.toInt(), main.findViewById<TextView>(R.id.lblLikes).currentTextColor)
        assertEquals(0xFF9D94B3.toInt(), main.findViewById<TextView>(R.id.lblDiscover).currentTextColor)

        val sari = login("sari").getString("accessToken")
        swipe(sari, "u5")
        assertTrue(toast("Ada yang menyukai profilmu"))
        swipe(login("budi").getString("accessToken"), "u2")
        // Budi liking Dewi produces the match toast.
        assertTrue(toast("It's a match! \uD83D\uDC95"))

        val dewi = login("dewi").getString("accessToken")
        val conv = api("GET", "/discover/matches", dewi).getJSONArray("matches").getJSONObject(0).getString("conversationId")
        val badge = main.findViewById<TextView>(R.id.chatBadge)
        // Sends n messages from Dewi in their match conversation.
        fun say(n: Int) = repeat(n) { api("POST", "/chat/$conv/messages", dewi, JSONObject().put("content", "hai $it")) }
        say(1)
        assertTrue(waitUntil { badge.visibility == View.VISIBLE && badge.text == "1" })
        main.click(R.id.navChats)
        say(1)
        // The condition never holds, so this only lets time pass for a late socket event before
        // the badge is checked.
        waitUntil(1000) { false }
        // With the chats tab open, the new message does not raise the badge.
        assertEquals("1", badge.text)
        main.click(R.id.navDiscover)
        say(9)
        // Nine more messages push the count past nine, which shows as "9+"; one more still shows
        // "9+".
        assertTrue(waitUntil { badge.text == "9+" })
        say(1)
        waitUntil(1000) { false }
        assertEquals("9+", badge.text)

        // Ends the session locally and then on the server; the app must end up on AuthActivity.
        ApiClient.logoutLocal()
        api("POST", "/auth/logout", login("budi").getString("accessToken"), JSONObject())
        assertTrue(nextActivity() is AuthActivity)
    }

    @Test fun discoverDeck() {
        val main = openAs("budi")
        assertTrue(waitUntil { main.text(R.id.subtitle) == "50 swipe tersisa hari ini" })
        val card = main.topCard()
        assertEquals(listOf("Sari", "24", "Jakarta · Desainer UI", "Suka kopi susu dan jalan sore."),
            listOf(R.id.name, R.id.age, R.id.sub, R.id.bio).map { card.text(it) })
        // Sari's card shows three tags and the verified mark, and has no AI badge.
        assertEquals(3, card.findViewById<LinearLayout>(R.id.tags).childCount)
        assertEquals(View.VISIBLE, card.findViewById<View>(R.id.verified).visibility)
        assertEquals(View.GONE, card.findViewById<View>(R.id.badgeAi).visibility)

        main.click(R.id.btnLike)
        assertTrue(waitUntil { main.topCard().text(R.id.name) == "Dewi" })
        val sari = login("sari").getString("accessToken")
        // The like must reach the server: Sari's likes list starts with u5.
        assertEquals("u5", api("GET", "/discover/likes", sari).getJSONArray("likes").getJSONObject(0).getString("userId"))
        main.click(R.id.btnLike)
        assertTrue(waitUntil { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.matchName)?.text == "Dewi juga menyukaimu" })
        // The match dialog's chat button opens ChatActivity on the match conversation.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnChatNow).performClick()
        val chat = nextActivity() as ChatActivity
        assertEquals(api("GET", "/discover/matches", login("dewi").getString("accessToken"))
            .getJSONArray("matches").getJSONObject(0).getString("conversationId"), chat.intent.getStringExtra("conversationId"))

        assertTrue(waitUntil { main.topCard().text(R.id.name) == "Nadia" })
        main.click(R.id.btnSuperLike)
        assertTrue(waitUntil { main.topCard().text(R.id.name) == "Putri" })
        main.click(R.id.btnNope)
        // After the super like on Nadia and the nope on Putri, the deck is empty.
        assertTrue(waitUntil { main.findViewById<View>(R.id.emptyState).visibility == View.VISIBLE })
        main.click(R.id.btnReload)
        assertTrue(waitUntil { main.text(R.id.subtitle) == "Belum ada profil baru" })
        main.click(R.id.btnRewind)
        assertTrue(waitUntil { main.findViewById<FrameLayout>(R.id.deckHost).childCount == 1 && main.topCard().text(R.id.name) == "Putri" })
        // After four swipes and one rewind, the subtitle must read 47.
        assertEquals("47 swipe tersisa hari ini", main.text(R.id.subtitle))
    }

    @Test fun filtersShapeTheDeck() {
        // Marks Putri online before Budi opens the app, so the online-only filter keeps her.
        api("POST", "/presence", login("putri").getString("accessToken"), JSONObject().put("online", true))
        val main = openAs("budi")
        assertTrue(waitUntil { main.findViewById<FrameLayout>(R.id.deckHost).childCount == 2 })
        main.click(R.id.btnFilter)
        val box = (ShadowDialog.getLatestDialog() as Dialog).findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        val fields = (0 until box.childCount).map { box.getChildAt(it) }
        (fields.filterIsInstance<EditText>()).zip(listOf("25", "35")).forEach { (e, v) -> e.setText(v) }
        fields.filterIsInstance<CheckBox>().single().isChecked = true
        // The dialog's last child is the button that applies the filters.
        fields.last().performClick()
        assertTrue(waitUntil { main.findViewById<FrameLayout>(R.id.deckHost).childCount == 1 && main.topCard().text(R.id.name) == "Putri" })
        val f = backend.users.getValue("u5").filters
        assertEquals(listOf(25, 35, true), listOf(f.getInt("minAge"), f.getInt("maxAge"), f.getBoolean("onlineOnly")))
    }
}
