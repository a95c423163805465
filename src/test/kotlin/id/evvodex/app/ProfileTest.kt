/*
 * Tests the profile tab and EditProfileActivity as Budi. It checks how the profile, stats and
 * interests are shown, how edited fields are parsed and saved to the backend, that the editor
 * closes when loading fails, and the photo flow: pick an image, upload it, show it and delete it.
 */
package id.evvodex.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

class ProfileTest : AppTest() {
    private fun profileTab(main: MainActivity): MainActivity {
        main.click(R.id.navProfile)
        // Waits until both the name and the likes stat have loaded.
        assertTrue(waitUntil { main.text(R.id.name) == "Budi" && main.text(R.id.statLikes) == "1" })
        return main
    }

    @Test fun profileTabShowsTheUser() {
        val main = profileTab(openAs("budi"))
        // The subtitle joins age, city and job with " · ".
        assertEquals("28 · Jakarta · Insinyur perangkat lunak", main.text(R.id.sub))
        assertEquals("Futsal tiap Kamis.", main.text(R.id.bio))
        assertEquals("85%", main.text(R.id.pct))
        // The percentage text and the progress bar show the same value.
        assertEquals(85, main.findViewById<ProgressBar>(R.id.bar).progress)
        assertEquals("0", main.text(R.id.statMatch))
        assertEquals("50", main.text(R.id.statSwipe))
        val chips = main.findViewById<ChipGroup>(R.id.interests)
        assertEquals(listOf("Futsal", "Game", "Kopi"), (0 until chips.childCount).map { (chips.getChildAt(it) as Chip).text.toString() })
    }

    @Test fun editProfileLoadsAndSaves() {
        val main = profileTab(openAs("budi"))
        main.click(R.id.btnEdit)
        val edit = nextActivity() as EditProfileActivity
        // The form is filled from the server, so the test waits for the city before reading other
        // fields.
        assertTrue(waitUntil { edit.text(R.id.inCity) == "Jakarta" })
        assertEquals("28", edit.text(R.id.inAge))
        assertEquals("Futsal, Game, Kopi", edit.text(R.id.inInterests))
        // An empty age is saved as 18.
        edit.findViewById<EditText>(R.id.inAge).setText("")
        edit.findViewById<EditText>(R.id.inCity).setText("Depok")
        // Interests are split on commas and blank entries are dropped, so "Catur, , Lari," is
        // stored as Catur and Lari.
        edit.findViewById<EditText>(R.id.inInterests).setText("Catur, , Lari,")
        edit.click(R.id.btnSave)
        assertTrue(waitUntil { edit.isFinishing })
        assertEquals(18, backend.users.getValue("u5").age)
        assertEquals(listOf("Catur", "Lari"), backend.users.getValue("u5").interests)
        main.click(R.id.navProfile)
        assertTrue(waitUntil { main.text(R.id.sub) == "18 · Depok · Insinyur perangkat lunak" })

        // With the session gone the profile can't be fetched: the editor closes instead of offering a blank form.
        ApiClient.saveSession("expired", "expired", "u5")
        // Launched without extras, with the bad session stored above.
        val failed = launch(Intent(app, EditProfileActivity::class.java))
        assertTrue(waitUntil { failed.isFinishing })
        assertEquals("Gagal memuat profil", ShadowToast.getTextOfLatestToast())
    }

    @Test fun addAndDeletePhoto() {
        openAs("budi")
        val edit = launch(Intent(app, EditProfileActivity::class.java)) as EditProfileActivity
        // Grants the image permission first, so the add button goes straight to the picker.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        edit.click(R.id.btnAddPhoto)
        val pick = shadowOf(edit).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        val image = File.createTempFile("pick", ".jpg").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        // Returns a four-byte temp file as the picked image.
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        val list = edit.findViewById<RecyclerView>(R.id.photoList)
        assertTrue(waitUntil { list.adapter!!.itemCount == 1 && list.findViewHolderForAdapterPosition(0) != null })
        assertEquals("Foto ditambahkan ✓", edit.text(R.id.message))
        val url = backend.users.getValue("u5").photos.single().getString("url")
        // The uploaded URL must serve back the same four bytes.
        assertEquals(listOf<Byte>(1, 2, 3, 4), java.net.URL(ApiClient.mediaUrl(url)).readBytes().toList())
        // The delete control in each photo row is found by its "del" tag.
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewWithTag<View>("del").performClick()
        assertTrue(waitUntil { list.adapter!!.itemCount == 0 })
        assertTrue(backend.users.getValue("u5").photos.isEmpty())
    }
}
