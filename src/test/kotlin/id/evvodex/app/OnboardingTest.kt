/*
 * Tests first launch through onboarding without a backend. A fresh install must open
 * OnboardingActivity. Walking all three slides or pressing skip must set "onboarding_done", end on
 * AuthActivity, and make later launches skip onboarding.
 */
package id.evvodex.app

import android.content.Intent
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun keystore() = FakeAndroidKeyStore.install()

    /**
     * Same as AppTest.startApp: returns the activity the splash screen opens next.
     */
    private fun startApp() = launch(Intent(app, SplashActivity::class.java)).let { nextActivity()!! }

    @Test fun freshInstallWalksTheSlidesThenSignIn() {
        val onboarding = startApp() as OnboardingActivity
        val pager = onboarding.findViewById<ViewPager2>(R.id.pager)
        val next = onboarding.findViewById<TextView>(R.id.btnNext)
        next.performClick()
        assertTrue(waitUntil { pager.currentItem == 1 })
        // The button keeps the label "Lanjut" on the middle slide.
        assertEquals("Lanjut", next.text)
        next.performClick()
        assertTrue(waitUntil { next.text == "Mulai sekarang" })
        assertEquals(2, pager.currentItem)
        // The flag stays unset until the last slide's button is pressed.
        assertEquals(false, Prefs.getBool(app, "onboarding_done"))
        next.performClick()
        assertTrue(nextActivity() is AuthActivity)
        assertTrue(onboarding.isFinishing)
        assertTrue(Prefs.getBool(app, "onboarding_done"))
    }

    @Test fun skipEndsOnboardingForGood() {
        val onboarding = startApp()
        onboarding.findViewById<TextView>(R.id.skip).performClick()
        assertTrue(nextActivity() is AuthActivity)
        assertTrue(Prefs.getBool(app, "onboarding_done"))
        // A relaunch goes straight to AuthActivity.
        assertTrue(startApp() is AuthActivity)
    }
}
