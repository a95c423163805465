/*
 * Plays the logo's scale-and-fade animation and, after 900 ms, decides where to go. A stored login
 * is checked against /auth/me on a background thread: success opens MainActivity, and failure
 * clears the local login. Without a login, or after that clearing, the onboarding_done flag picks
 * AuthActivity or OnboardingActivity.
 */
package id.evvodex.app

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.OvershootInterpolator

/** Splash → Main (sesi masih valid) / Auth (onboarding selesai) / Onboarding. */
class SplashActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // ApiClient is initialised before the delayed isLoggedIn check and the requests below use
        // it.
        ApiClient.init(applicationContext)

        findViewById<View>(R.id.logoBox).apply {
            // The logo starts at 60% size and invisible. It grows to full size over 620 ms with
            // overshoot, finishing before the 900 ms routing delay.
            scaleX = 0.6f; scaleY = 0.6f; alpha = 0f
            animate().scaleX(1f).scaleY(1f).alpha(1f)
                .setInterpolator(OvershootInterpolator(1.4f)).setDuration(620).start()
        }

        Handler(Looper.getMainLooper()).postDelayed({
            if (ApiClient.isLoggedIn) verifySession() else routeToOnboarding()
        }, 900)
    }

    private fun verifySession() {
        Thread {
            try {
                ApiClient.get("/auth/me")
                runOnUiThread { goTo(MainActivity::class.java, true) }
            } catch (_: Exception) {
                // Any failure on /auth/me, not only a rejected session, drops the local login
                // before routing.
                ApiClient.logoutLocal()
                runOnUiThread { routeToOnboarding() }
            }
        }.start()
    }

    private fun routeToOnboarding() {
        // The flag defaults to false, so a first run goes to onboarding.
        val done = Prefs.getBool(this, "onboarding_done", false)
        goTo(if (done) AuthActivity::class.java else OnboardingActivity::class.java, true)
    }
}
