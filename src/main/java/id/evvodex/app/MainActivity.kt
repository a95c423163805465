/*
 * Hosts four tabs behind a bottom bar. Each tap records currentTab, recolors the bar and replaces
 * the host container's fragment with a new instance. onCreate opens the realtime socket, whose
 * listener shows toasts for likes and matches and bumps the chat badge unless the chats tab is
 * open. onDestroy closes the socket. Each resume posts an online flag on a worker thread and
 * ignores failures.
 */
package id.evvodex.app

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import org.json.JSONObject

/** Host bottom-nav. Fragment di-swap, lalu soket realtime. */
class MainActivity : BaseActivity() {

    private lateinit var host: FrameLayout
    private lateinit var navItems: List<LinearLayout>
    private lateinit var labels: List<TextView>
    /**
     * Read by the socket listener, where 2 is the chats tab and suppresses the badge.
     */
    private var currentTab = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        host = findViewById(R.id.fragmentHost)
        // The order here, in labels and in selectTab's when must agree, because all three are
        // matched by index.
        navItems = listOf(
            findViewById(R.id.navDiscover), findViewById(R.id.navLikes),
            findViewById(R.id.navChats), findViewById(R.id.navProfile)
        )
        labels = listOf(
            findViewById(R.id.lblDiscover), findViewById(R.id.lblLikes),
            findViewById(R.id.lblChats), findViewById(R.id.lblProfile)
        )

        navItems.forEachIndexed { i, item -> item.setOnClickListener { selectTab(i) } }
        // Every onCreate starts on tab 0, replacing whatever fragment the manager holds.
        selectTab(0)

        // Mulai sinkron realtime background
        startRealtime()
    }

    override fun onResume() {
        super.onResume()
        // heartbeat presence: tandai online setiap layar aktif
        Thread { try { ApiClient.post("/presence", "{\"online\":true}") } catch (_: Exception) {} }.start()
    }

    private fun selectTab(idx: Int) {
        currentTab = idx
        // update visual nav
        navItems.forEachIndexed { i, item ->
            val active = i == idx
            labels[i].setTextColor(Color.parseColor(if (active) "#FF2E77" else "#9D94B3"))
            item.alpha = if (active) 1f else 0.7f
            // tint icon
            (item.getChildAt(0) as? android.widget.ImageView)?.setColorFilter(
                Color.parseColor(if (active) "#FF2E77" else "#9D94B3"))
            // juga icon di dalam FrameLayout
            item.getChildAt(0).let { child ->
                if (child is FrameLayout) {
                    (child.getChildAt(0) as? android.widget.ImageView)?.setColorFilter(
                        Color.parseColor(if (active) "#FF2E77" else "#9D94B3"))
                }
            }
        }
        // swap fragment
        val frag: Fragment = when (idx) {
            // A new instance is built on every tap, even for the tab already shown, so its data
            // loads again.
            0 -> DiscoverFragment()
            1 -> LikesFragment()
            2 -> ChatsFragment()
            else -> ProfileFragment()
        }
        // commitAllowingStateLoss lets the swap run even after the activity saved its state, at
        // the cost of that transaction not being restored.
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
            .replace(R.id.fragmentHost, frag)
            .commitAllowingStateLoss()
    }

    private fun startRealtime() {
        RealtimeSocket.connect(object : RealtimeSocket.Listener {
            override fun onEvent(type: String, payload: JSONObject) {
                when (type) {
                    "new_like" -> toast("Ada yang menyukai profilmu")
                    "match" -> toast("It's a match! \uD83D\uDC95")
                    "message" -> if (currentTab != 2) bumpBadge()
                }
            }
            // It redirects only when the socket drops and no access token is left; a drop with a
            // token present does nothing here.
            override fun onState(connected: Boolean) {
                // sesi hilang: arahkan ke login
                if (!connected && ApiClient.accessToken.isNullOrBlank())
                    goTo(AuthActivity::class.java, finishCurrent = true)
            }
        })
    }

    /**
     * Called on each message event while another tab is open; nothing in this class hides the
     * badge again.
     */
    private fun bumpBadge() {
        val badge = findViewById<TextView>(R.id.chatBadge)
        badge.visibility = View.VISIBLE
        // The count is read back from the badge text. For example, "3" becomes "4", and anything
        // over 9 shows "9+", which stays "9+".
        val n = (badge.text.toString().removeSuffix("+").toIntOrNull() ?: 0) + 1
        badge.text = if (n > 9) "9+" else n.toString()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the connect in onCreate, so the socket lives as long as this activity.
        RealtimeSocket.disconnect()
    }
}
