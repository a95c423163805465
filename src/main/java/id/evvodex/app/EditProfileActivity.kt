/*
 * Shows an editable profile form and a horizontal strip of profile photos, all loaded from the
 * profile endpoint when the screen opens. load fetches the profile on a background thread, then
 * fills the text fields and the shared photos list on the UI thread. save sends the form back as
 * JSON and closes the screen once the server accepts it. Picking an image leads to upload, which
 * sends the file, registers the returned URL as a photo and calls load again; deleting a photo
 * from the adapter also ends in load.
 */
package id.evvodex.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONArray
import org.json.JSONObject

class EditProfileActivity : BaseActivity() {

    private lateinit var photoRv: RecyclerView
    private lateinit var msg: TextView
    /**
     * Backs PhotoAdapter; it is changed only on the UI thread inside load, so reads during binding
     * see a complete list.
     */
    private val photos = mutableListOf<JSONObject>()
    /**
     * Request code that onActivityResult matches to tell a returning image pick from other
     * results.
     */
    private val PICK_IMG = 201

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)
        photoRv = findViewById(R.id.photoList); msg = findViewById(R.id.message)
        // Horizontal, so photo cards sit side by side in one row.
        photoRv.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        photoRv.adapter = PhotoAdapter()

        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<View>(R.id.btnSave).setOnClickListener { save() }
        findViewById<View>(R.id.btnAddPhoto).setOnClickListener { pickImage() }
        load()
    }

    /**
     * Runs the network call off the main thread and does every view or list change inside
     * runOnUiThread.
     */
    private fun load() {
        Thread {
            try {
                val p = ApiClient.get("/profile")
                val prof = p.optJSONObject("profile")
                val pics = p.optJSONArray("photos") ?: JSONArray()
                val ints = p.optJSONArray("interests") ?: JSONArray()
                runOnUiThread {
                    findViewById<EditText>(R.id.inName).setText(prof?.optString("displayName") ?: "")
                    // An age of 0 or a missing age shows an empty field, so 0 never appears as a
                    // real value; an age of 25 shows "25".
                    findViewById<EditText>(R.id.inAge).setText(if ((prof?.optInt("age", 0) ?: 0) > 0) "${prof!!.optInt("age")}" else "")
                    // A JSON null comes back from optString as the text "null", so that text and a
                    // null profile both become blank.
                    findViewById<EditText>(R.id.inCity).setText(prof?.optString("city").let { if (it == null || it == "null") "" else it })
                    findViewById<EditText>(R.id.inJob).setText(prof?.optString("job").let { if (it == null || it == "null") "" else it })
                    findViewById<EditText>(R.id.inBio).setText(prof?.optString("bio").let { if (it == null || it == "null") "" else it })
                    // Joined with ", " so the text splits back the same way in save, e.g.
                    // ["music","travel"] gives "music, travel".
                    findViewById<EditText>(R.id.inInterests).setText((0 until ints.length()).joinToString(", ") { ints.optString(it) })
                    // The list is cleared before refilling, so reloading after an upload or delete
                    // replaces entries instead of duplicating them.
                    photos.clear(); for (i in 0 until pics.length()) photos.add(pics.getJSONObject(i))
                    photoRv.adapter?.notifyDataSetChanged()
                }
            } catch (_: Exception) {
                // Without the stored profile the form would save blanks over it, so the screen closes.
                runOnUiThread { toast("Gagal memuat profil"); finish() }
            }
        }.start()
    }

    private fun save() {
        val body = JSONObject()
            .put("displayName", findViewById<EditText>(R.id.inName).text.toString().trim())
            .put("age", findViewById<EditText>(R.id.inAge).text.toString().trim().toIntOrNull() ?: 18)
            .put("city", findViewById<EditText>(R.id.inCity).text.toString().trim())
            .put("job", findViewById<EditText>(R.id.inJob).text.toString().trim())
            .put("bio", findViewById<EditText>(R.id.inBio).text.toString().trim())
            .put("interests", JSONArray(findViewById<EditText>(R.id.inInterests).text.toString().split(",").map { it.trim() }.filter { it.isNotEmpty() }.take(10)))
        msg.text = "Menyimpan…"
        Thread {
            try {
                // The screen closes only after this call returns; on an exception its message is
                // shown in red and the form stays open.
                ApiClient.put("/profile", body.toString())
                runOnUiThread { msg.setTextColor(0xFF34D399.toInt()); msg.text = "Tersimpan ✓"; finish() }
            } catch (e: Exception) { runOnUiThread { msg.setTextColor(0xFFF87171.toInt()); msg.text = e.message ?: "Gagal menyimpan" } }
        }.start()
    }

    private fun pickImage() {
        // From API 33 on, reading images needs READ_MEDIA_IMAGES instead of the storage
        // permission.
        val perm = if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE
        // Without the permission this only asks for it and returns without opening the picker.
        if (checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) { requestPermissions(arrayOf(perm), 901); return }
        startActivityForResult(Intent(Intent.ACTION_PICK).apply { type = "image/*"; data = MediaStore.Images.Media.EXTERNAL_CONTENT_URI }, PICK_IMG)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A pick that was cancelled or returned no URI is ignored.
        if (requestCode == PICK_IMG && resultCode == Activity.RESULT_OK && data?.data != null) upload(data.data!!)
    }

    private fun upload(uri: Uri) {
        msg.text = "Mengunggah foto…"
        Thread {
            // The timestamp in the file name keeps separate uploads from writing to the same cache
            // file.
            val tmp = File(cacheDir, "p_${System.currentTimeMillis()}.jpg")
            try {
                contentResolver.openInputStream(uri)?.use { inp -> tmp.outputStream().use { inp.copyTo(it) } }
                val rb = MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("file", "photo.jpg", tmp.asRequestBody("image/jpeg".toMediaType())).build()
                val req = Request.Builder().url(ApiClient.BASE + "/upload/avatar")
                    .header("Authorization", "Bearer ${ApiClient.accessToken}").post(rb).build()
                // An empty response body parses as "{}", which has no url, so the blank check
                // below throws.
                val j = JSONObject(OkHttpClient().newCall(req).execute().body?.string() ?: "{}")
                val url = j.optString("url")
                if (url.isBlank()) throw Exception("upload gagal")
                // The uploaded file's URL is then added to the profile's photo list; only after
                // both calls succeed does load refresh the strip.
                ApiClient.post("/profile/photos", JSONObject().put("url", url).toString())
                tmp.delete(); runOnUiThread { msg.text = "Foto ditambahkan ✓"; load() }
            } catch (e: Exception) { tmp.delete(); runOnUiThread { msg.text = "Gagal upload: ${e.message}" } }
        }.start()
    }

    inner class PhotoAdapter : RecyclerView.Adapter<PhotoAdapter.VH>() {
        override fun onCreateViewHolder(p: ViewGroup, t: Int): VH {
            val root = FrameLayout(p.context).apply {
                // Card size and margins are raw pixel values, not dp.
                layoutParams = RecyclerView.LayoutParams(280, 360).apply { setMargins(0,0,12,0) }
            }
            root.addView(ImageView(p.context).apply {
                id = R.id.img; layoutParams = FrameLayout.LayoutParams(-1, -1); scaleType = ImageView.ScaleType.CENTER_CROP
                setBackgroundResource(R.drawable.bg_card)
            })
            root.addView(TextView(p.context).apply {
                tag = "del"; text = "✕"; setTextColor(0xFFFFFFFF.toInt()); textSize = 12f; gravity = Gravity.CENTER
                setBackgroundResource(R.drawable.bg_circle_pink)
                layoutParams = FrameLayout.LayoutParams(60, 60).apply { gravity = Gravity.END or Gravity.TOP; setMargins(0,8,8,0) }
            })
            return VH(root)
        }
        override fun getItemCount() = photos.size
        override fun onBindViewHolder(h: VH, pos: Int) {
            val ph = photos[pos]
            Glide.with(this@EditProfileActivity).load(ApiClient.mediaUrl(ph.optString("url"))).transform(CenterCrop()).into(h.img)
            // Deletes by the photo's id and then reloads the list; if the call fails, nothing is
            // shown and the list stays as it was.
            h.del.setOnClickListener { Thread { try { ApiClient.delete("/profile/photos/${ph.optString("id")}"); runOnUiThread { load() } } catch (_: Exception) {} }.start() }
        }
        /**
         * Finds the image by the id and the delete button by the tag that onCreateViewHolder gave
         * them.
         */
        inner class VH(v: View) : RecyclerView.ViewHolder(v) { val img: ImageView = v.findViewById(R.id.img); val del: TextView = v.findViewWithTag("del") }
    }
}
