/*
 * Gives subclassing screens two helpers: starting another activity, with the option of finishing
 * the current one, and showing a short toast.
 */
package id.evvodex.app

import android.content.Intent
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

/** Dasar semua layar: navigasi antar-activity dan toast singkat. */
open class BaseActivity : AppCompatActivity() {

    fun goTo(cls: Class<*>, finishCurrent: Boolean) {
        startActivity(Intent(this, cls))
        if (finishCurrent) finish()
    }

    fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
