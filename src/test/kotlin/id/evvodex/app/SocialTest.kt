/*
 * Checks the likes list, the matches grid, the profile viewer and the story viewer under
 * Robolectric. Each test sets server state with api calls made as other users, opens the app as
 * budi, taps views, and waits with waitUntil for asynchronous loads before asserting on texts and
 * on the activities started. Some checks hold the backend's lock so that a screen is tapped or
 * closed while its request waits, then run the looper so the late answer is delivered.
 */
package id.evvodex.app

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast

class SocialTest : AppTest() {
    /**
     * Null until the RecyclerView has laid out and bound that position, so the tests wait for a
     * row before using it.
     */
    private fun RecyclerView.row(i: Int) = findViewHolderForAdapterPosition(i)?.itemView
    /**
     * Returns the id of the conversation between username and userId. Backend's personas route
     * reuses a pair's existing conversation, so this equals the id the app passed to ChatActivity.
     */
    private fun conversationWith(username: String, userId: String) =
        api("POST", "/personas/$userId/open", login(username).getString("accessToken"), JSONObject()).getString("conversationId")

    @Test fun likesListAndLikeBack() {
        // Sari (u1) superlikes budi (u5), so together with Dewi's like budi sees two likers.
        api("POST", "/discover/swipe", login("sari").getString("accessToken"), JSONObject().put("toUserId", "u5").put("action", "SUPERLIKE"))
        val main = openAs("budi")
        main.click(R.id.navLikes)
        val list = { main.findViewById<RecyclerView>(R.id.list) }
        assertTrue(waitUntil { main.text(R.id.subtitle) == "2 orang menyukaimu" && list().row(1) != null })
        assertEquals(listOf("Dewi", "27 · Bandung"), listOf(R.id.name, R.id.sub).map { list().row(1)!!.text(it) })
        list().row(0)!!.performClick()
        assertEquals("u1", (nextActivity() as ProfileViewActivity).intent.getStringExtra("userId"))
        // Liking back makes a match: the chat with u1 opens and Sari leaves the list, because
        // Backend leaves out likers that budi has already swiped on.
        list().row(0)!!.findViewById<View>(R.id.btnLike).performClick()
        val chat = nextActivity() as ChatActivity
        assertEquals("u1", chat.intent.getStringExtra("otherUserId"))
        assertTrue(waitUntil { main.text(R.id.subtitle) == "1 orang menyukaimu" })
        // Dewi's row may reuse the holder whose button was just tapped; it still offers a like back.
        val button = list().row(0)!!.findViewById<TextView>(R.id.btnLike)
        assertEquals(listOf("Dewi", "Suka balik", true), listOf(list().row(0)!!.text(R.id.name), button.text.toString(), button.isEnabled))
    }

    @Test fun matchesGrid() {
        api("POST", "/profile/photos", login("dewi").getString("accessToken"), JSONObject().put("url", "/media/s3.jpg"))
        api("POST", "/discover/swipe", login("sari").getString("accessToken"), JSONObject().put("toUserId", "u5").put("action", "LIKE"))
        // Budi matches u2 before u1. Backend lists matches in the order their conversations were
        // created, which puts Dewi at position 0.
        api("POST", "/discover/swipe", login("budi").getString("accessToken"), JSONObject().put("toUserId", "u2").put("action", "LIKE"))
        api("POST", "/discover/swipe", login("budi").getString("accessToken"), JSONObject().put("toUserId", "u1").put("action", "LIKE"))
        val main = openAs("budi")
        main.click(R.id.navProfile)
        assertTrue(waitUntil { main.findViewById<View?>(R.id.menuMatches) != null })
        main.click(R.id.menuMatches)
        val matches = nextActivity() as MatchesActivity
        assertTrue(waitUntil { "Match saya (2)" in visibleTexts(matches) })
        // The grid is found by its position in MatchesActivity's view tree, so reordering that
        // layout breaks this lookup.
        val grid = ((matches.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(1) as RecyclerView)
        assertEquals("Dewi", grid.row(0)!!.text(R.id.name))
        grid.row(0)!!.performClick()
        val chat = nextActivity() as ChatActivity
        assertEquals(conversationWith("dewi", "u5"), chat.intent.getStringExtra("conversationId"))
        // Dewi's cell, recycled for Sari who has no photo, no longer shows Dewi's photo.
        val cell = grid.findViewHolderForAdapterPosition(0) as MatchesActivity.Adapter.VH
        // Dewi's photo must be showing first, or the null check after rebinding would prove
        // nothing.
        assertTrue(waitUntil { cell.img.drawable != null })
        (grid.adapter as MatchesActivity.Adapter).bindViewHolder(cell, 1)
        assertEquals(listOf("Sari", null), listOf(cell.name.text.toString(), cell.img.drawable))
    }

    @Test fun profileViewAndSayHi() {
        openAs("budi")
        val view = launch(Intent(app, ProfileViewActivity::class.java).putExtra("userId", "u3")) as ProfileViewActivity
        assertTrue(waitUntil { view.text(R.id.name) == "Nadia" })
        // Nadia's bio is empty, so the placeholder text is expected; city and job are joined by a
        // middle dot.
        assertEquals(listOf("22", "Yogyakarta · Mahasiswi", "Belum mengisi bio."), listOf(R.id.age, R.id.sub, R.id.bio).map { view.text(it) })
        val chips = view.findViewById<ChipGroup>(R.id.interests)
        assertEquals(listOf("Musik", "Buku"), (0 until chips.childCount).map { (chips.getChildAt(it) as Chip).text.toString() })
        assertEquals(0, view.findViewById<LinearLayout>(R.id.gallery).childCount)
        view.click(R.id.btnSayHi)
        val chat = nextActivity() as ChatActivity
        assertEquals(conversationWith("budi", "u3"), chat.intent.getStringExtra("conversationId"))

        // Back before the profile arrives: its photo is not loaded into the closed screen.
        api("POST", "/profile/photos", login("sari").getString("accessToken"), JSONObject().put("url", "/media/s1.jpg"))
        // Backend.dispatch is synchronized on the backend object, so while this block holds that
        // lock the request for u1's profile cannot be answered. The screen is opened, backed out
        // of and destroyed before the answer comes.
        synchronized(backend) {
            Robolectric.buildActivity(ProfileViewActivity::class.java, Intent(app, ProfileViewActivity::class.java).putExtra("userId", "u1"))
                .setup().also { it.get().click(R.id.btnBack) }.pause().stop().destroy()
        }
        // Runs the looper for a full second with no exit condition, so the delayed response
        // arrives after the screen is gone.
        waitUntil(1000) { false }

        val unknown = launch(Intent(app, ProfileViewActivity::class.java).putExtra("userId", "nobody"))
        assertTrue(waitUntil { unknown.isFinishing })
        assertEquals("Gagal memuat profil", ShadowToast.getTextOfLatestToast())
    }

    @Test fun stories() {
        openAs("budi")
        val chat = launch(Intent(app, ChatActivity::class.java).putExtra("conversationId", conversationWith("budi", "u1"))
            .putExtra("name", "Sari").putExtra("otherUserId", "u1"))
        chat.click(R.id.avatarRing)
        val story = nextActivity() as StoryViewActivity
        val caption = { story.text(R.id.sub) }
        // Showing a story records a (story id, viewer) pair, and u5 is budi.
        assertTrue(waitUntil { caption() == "Senja di Ancol" && ("s1" to "u5") in backend.storyViews })
        // A tap on the content root's first view advances to the next story; after the last story,
        // the same tap finishes the viewer.
        story.window.decorView.findViewById<ViewGroup>(android.R.id.content).getChildAt(0).performClick()
        assertTrue(waitUntil { caption() == "Kopi pagi" && ("s2" to "u5") in backend.storyViews })
        story.window.decorView.findViewById<ViewGroup>(android.R.id.content).getChildAt(0).performClick()
        assertTrue(story.isFinishing)

        // A tap while the stories load, and a viewer closed before they arrive.
        val feed = synchronized(backend) {
            // Launched without a userId while the lock is held, so the tap lands before any story
            // has loaded, and it must not close the viewer.
            launch(Intent(app, StoryViewActivity::class.java)).also { it.window.decorView.findViewById<ViewGroup>(android.R.id.content).getChildAt(0).performClick() }
        }
        assertTrue(waitUntil { feed.text(R.id.sub) == "Senja di Ancol" })
        assertTrue(!feed.isFinishing)
        synchronized(backend) {
            Robolectric.buildActivity(StoryViewActivity::class.java, Intent(app, StoryViewActivity::class.java)).setup()
                .also { it.get().finish() }.pause().stop().destroy()
        }
        waitUntil(1000) { false }
        // u5 is budi himself, for whom no story is expected.
        val none = launch(Intent(app, StoryViewActivity::class.java).putExtra("userId", "u5"))
        assertTrue(waitUntil { none.isFinishing })
        assertEquals("Tidak ada story", ShadowToast.getTextOfLatestToast())
    }
}
