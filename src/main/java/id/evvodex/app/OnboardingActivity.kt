/*
 * Runs a three-page intro in a ViewPager2 with a dot indicator and one action button. The slides
 * list drives the page count, the number of dots and the last-page check. Each page change
 * rebuilds the dots and relabels the button. Tapping the button on the last page, or tapping skip
 * at any time, stores the "onboarding_done" flag and moves on to AuthActivity.
 */
package id.evvodex.app

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

class OnboardingActivity : BaseActivity() {
  private lateinit var pager: ViewPager2
  private lateinit var dots: LinearLayout
  private lateinit var btn: TextView

  /**
   * Each Triple holds the icon resource, the title and the description text, in that order, as
   * read by onBindViewHolder.
   */
  private val slides = listOf(
    Triple(R.drawable.ic_heart, "Ketemu yang klik", "Lihat profil orang di sekitarmu. Geser kanan kalau kamu suka, kiri kalau nggak."),
    Triple(R.drawable.ic_chat, "Ngobrol kayak di WhatsApp", "Chat realtime dengan centang biru, balas pesan, kirim foto & voice note."),
    Triple(R.drawable.ic_verified, "Aman & terverifikasi", "Profil terverifikasi, blokir & laporkan kapan saja. Privasimu prioritas.")
  )

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_onboarding)
    pager = findViewById(R.id.pager); dots = findViewById(R.id.dots); btn = findViewById(R.id.btnNext)

    // offscreenPageLimit 1 keeps the next and previous pages built, so swiping does not wait for
    // binding.
    pager.adapter = Adapter(); pager.offscreenPageLimit = 1
    // Draws the dots for page 0 up front, because the page-change callback is not registered yet.
    buildDots()
    pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
      override fun onPageSelected(position: Int) {
        buildDots(position)
        btn.text = if (position == slides.lastIndex) "Mulai sekarang" else "Lanjut"
      }
    })
    btn.setOnClickListener {
      // Before the last page, the button only scrolls forward with animation; it does not record
      // completion.
      if (pager.currentItem < slides.lastIndex) pager.setCurrentItem(pager.currentItem + 1, true)
      else { Prefs.putBool(this, "onboarding_done", true); goTo(AuthActivity::class.java, true) }
    }
    findViewById<TextView>(R.id.skip).setOnClickListener {
      Prefs.putBool(this, "onboarding_done", true); goTo(AuthActivity::class.java, true)
    }
  }

  /**
   * Redraws every dot on each call instead of changing just two, which is cheap with three views.
   */
  private fun buildDots(active: Int = 0) {
    dots.removeAllViews()
    for (i in slides.indices) {
      val d = View(this)
      // The active dot becomes a 26dp pill and the rest are 8dp circles, all 8dp tall.
      val w = if (i == active) 26.dp() else 8.dp()
      d.layoutParams = LinearLayout.LayoutParams(w, 8.dp()).apply { marginEnd = 7.dp() }
      val bg = GradientDrawable().apply {
        // A radius far above half the height fully rounds the ends of both shapes.
        shape = GradientDrawable.RECTANGLE; cornerRadius = 99f
        if (i == active) {
          colors = intArrayOf(Color.parseColor("#FF2E77"), Color.parseColor("#8B5CF6"))
          orientation = GradientDrawable.Orientation.LEFT_RIGHT
        } else setColor(Color.parseColor("#3A3050"))
      }
      d.background = bg
      dots.addView(d)
    }
  }
  /**
   * Truncates, not rounds: at density 2.75, 26 becomes 71 pixels (71.5 cut down) and 8 becomes 22.
   */
  private fun Int.dp() = (this * resources.displayMetrics.density).toInt()

  inner class Adapter : RecyclerView.Adapter<Adapter.VH>() {
    inner class VH(v: View) : RecyclerView.ViewHolder(v) {
      val icon: ImageView = v.findViewById(R.id.artIcon)
      val title: TextView = v.findViewById(R.id.title)
      val desc: TextView = v.findViewById(R.id.desc)
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
      VH(LayoutInflater.from(parent.context).inflate(R.layout.item_onboarding, parent, false))
    override fun getItemCount() = slides.size
    override fun onBindViewHolder(h: VH, position: Int) {
      val s = slides[position]
      h.icon.setImageResource(s.first)
      h.icon.setColorFilter(Color.parseColor("#FFFFFF"))
      h.title.text = s.second
      h.desc.text = s.third
    }
  }
}
