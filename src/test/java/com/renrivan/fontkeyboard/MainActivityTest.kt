/*
 * Drives MainActivity under Robolectric with the billing and ads stubs. Test state sits in two
 * places. The fk_preference SharedPreferences are seeded by launch so that the first-run purchase
 * screen and the PRO check are skipped. The StoreAccount object is emptied by clearStore after
 * every test. Main-looper work runs only through idle, or through adArrives, which also moves the
 * clock so the stub's rewarded ad loads. The PRO check's stored answer is polled by awaitPro.
 */
package com.renrivan.fontkeyboard

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.view.menu.MenuBuilder
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.StoreAccount
import com.google.android.gms.ads.AdView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * MainActivity and PurchaseActivity read and write this same file. Robolectric starts each
     * test with a fresh application, so values do not carry from one test to the next.
     */
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("fk_preference", Context.MODE_PRIVATE)

    @After
    fun clearStore() {
        // StoreAccount is a plain JVM object that Robolectric's per-test reset does not touch.
        // Without this, a purchase added in one test would be seen by the next test's PRO check.
        StoreAccount.purchases.clear()
    }

    /** A returning user: the first-launch purchase screen and this hour's PRO check are behind. */
    private fun launch(pro: Boolean = false, intent: Intent? = null): ActivityController<MainActivity> {
        // commit writes synchronously before the activity is built. A LastTimeCheckingPRO of now
        // is within the hour that must pass before the check reruns, as the 59-minute case in
        // proCheckRunsAtMostHourlyAndAgainAfterThirtyDays shows.
        prefs.edit().putBoolean("showingPurchaseDialogKey", true).putBoolean("isPROMemberKey", pro)
            .putLong("LastTimeCheckingPRO", System.currentTimeMillis()).commit()
        // setup runs create, start, postCreate, resume and visible, so what onResume decides is
        // already on screen when the controller returns.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    private fun enableKeyboard(activity: MainActivity) {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Robolectric's InputMethodManager lists no enabled methods until told. This entry names
        // this package's FontKeyboardService, which resumeShowsSetupUntilKeyboardIsEnabled expects
        // MainActivity to treat as the keyboard being enabled.
        shadowOf(imm).setEnabledInputMethodInfoList(
            listOf(InputMethodInfo(activity.packageName, "${activity.packageName}.FontKeyboardService", "Font Keyboard", null))
        )
    }

    private fun visibility(activity: MainActivity, id: Int) = activity.findViewById<View>(id).visibility

    /**
     * Runs every task already due on the main looper without moving the clock, which is what
     * dialog button clicks need.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Moving the clock one second runs the stub's rewarded-ad load, which is posted with a 1000 ms
     * delay.
     */
    private fun adArrives() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /** The PRO check stores its answer from a background thread. */
    private fun awaitPro(expected: Boolean) {
        // Makes up to 500 reads 10 ms apart, about five seconds in all. The default is the
        // opposite of expected, so an absent key never counts as a match.
        repeat(500) {
            if (prefs.getBoolean("isPROMemberKey", !expected) == expected) return
            Thread.sleep(10)
        }
        throw AssertionError("the PRO check did not store $expected")
    }

    private fun thumbnail(activity: MainActivity, position: Int): ImageView {
        val list = activity.findViewById<RecyclerView>(R.id.themeListID)
        // Only laid-out rows have holders, so a position outside the visible grid gives null and
        // the !! throws.
        return list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById(R.id.themeImage)
    }

    @Test
    fun firstLaunchShowsGridBannerAndPurchaseScreenOnce() {
        // Built without launch, so showingPurchaseDialogKey is absent and the first-run purchase
        // screen must start.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(PurchaseActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        val list = activity.findViewById<RecyclerView>(R.id.themeListID)
        assertEquals(32, list.adapter!!.itemCount)
        assertEquals(2, (list.layoutManager as GridLayoutManager).spanCount)
        assertNotNull(activity.findViewById<AdView>(R.id.adView).request)

        // The first launch stored the flag, so a second activity starts nothing.
        val second = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNull(shadowOf(second).nextStartedActivity)
    }

    @Test
    fun setupKeyboardOpensInputMethodSettings() {
        val activity = launch().get()
        activity.findViewById<Button>(R.id.setupKeyboard).performClick()
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun resumeShowsSetupUntilKeyboardIsEnabled() {
        val controller = launch()
        val activity = controller.get()
        // Before a keyboard is enabled, the title and grid are INVISIBLE and keep their space,
        // while the banner is GONE.
        assertEquals(View.VISIBLE, visibility(activity, R.id.setupKeyboard))
        assertEquals(View.INVISIBLE, visibility(activity, R.id.keyboard_theme_title))
        assertEquals(View.INVISIBLE, visibility(activity, R.id.themeListID))
        assertEquals(View.GONE, visibility(activity, R.id.adView))

        enableKeyboard(activity)
        // pause then resume repeats the enabled check on the same activity, so the views fetched
        // earlier stay valid.
        controller.pause().resume()
        assertEquals(View.GONE, visibility(activity, R.id.setupKeyboard))
        assertEquals(View.GONE, visibility(activity, R.id.setupFKLabel))
        assertEquals(View.VISIBLE, visibility(activity, R.id.themeListID))
        assertEquals(View.VISIBLE, visibility(activity, R.id.adView))
        assertEquals("Choose Theme", activity.findViewById<TextView>(R.id.keyboard_theme_title).text.toString())
    }

    @Test
    fun selectKeyboardOpensPickerAndHidesSelectControls() {
        val controller = launch()
        val activity = controller.get()
        activity.findViewById<Button>(R.id.selectKeyboard).performClick()
        // The click itself stores the flag, while the controls hide only on the next resume.
        assertTrue(prefs.getBoolean("keyboardSelected", false))
        controller.pause().resume()
        assertEquals(View.GONE, visibility(activity, R.id.selectKeyboard))
        assertEquals(View.GONE, visibility(activity, R.id.tvKeyboard))
    }

    @Test
    fun doneActionAndScrollingHideSoftKeyboard() {
        val activity = launch().get()
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val field = activity.findViewById<EditText>(R.id.tvKeyboard)
        imm.showSoftInput(field, 0)
        // DONE goes through the field's action listener, which must hide the soft keyboard.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertFalse(shadowOf(imm).isSoftInputVisible)

        val list = activity.findViewById<RecyclerView>(R.id.themeListID)
        imm.showSoftInput(field, 0)
        list.scrollBy(0, 10)
        assertTrue(shadowOf(imm).isSoftInputVisible)
        // The scroll listener must leave the keyboard up after a 10 px move yet hide it after the
        // next 11 px move.
        list.scrollBy(0, 11)
        assertFalse(shadowOf(imm).isSoftInputVisible)
    }

    @Test
    fun soundOffAsksFirstAndSoundOnIsImmediate() {
        val activity = launch().get()
        val button = activity.findViewById<Button>(R.id.soundOptionButton)
        // createdFromResId tells which drawable the background was built from; sound starts on.
        assertEquals(R.drawable.ic_baseline_volume_on, shadowOf(button.background).createdFromResId)

        button.performClick()
        val confirm = ShadowAlertDialog.getLatestAlertDialog()
        // The value is still true after the click, because turning sound off waits for the
        // confirmation's positive button.
        assertTrue(prefs.getBoolean("soundOptionKey", true))
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // AlertDialog delivers button listeners through a handler message, so the looper must run
        // before the preference changes.
        idle()
        assertFalse(prefs.getBoolean("soundOptionKey", true))
        assertEquals(R.drawable.ic_baseline_volume_off, shadowOf(button.background).createdFromResId)

        button.performClick()
        // The default of false proves true was written, and the unchanged latest dialog proves no
        // confirmation was shown.
        assertTrue(prefs.getBoolean("soundOptionKey", false))
        assertEquals(confirm, ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun changeThemeLaunchShowsDialogAndMarksKeyboardSelected() {
        val activity = launch(intent = Intent().putExtra("from", "change_theme")).get()
        // The change_theme extra makes the activity show this dialog during setup and store
        // keyboardSelected at once, so no resume is needed to hide the select controls.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Please change the theme of your Font Keyboard", shadowOf(dialog).title.toString())
        assertTrue(prefs.getBoolean("keyboardSelected", false))
        assertEquals(View.GONE, visibility(activity, R.id.selectKeyboard))
        assertEquals(View.GONE, visibility(activity, R.id.tvKeyboard))

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(PurchaseActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun becomeProLaunchAndCartOpenPurchaseScreen() {
        val activity = launch(intent = Intent().putExtra("from", "become_pro")).get()
        assertEquals(PurchaseActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        activity.findViewById<Button>(R.id.cartBtn).performClick()
        // nextStartedActivity removes each intent it returns, so this second check sees the cart
        // button's own start rather than the launch's.
        assertEquals(PurchaseActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun optionMenuIsInflatedAndHandled() {
        val activity = launch().get()
        val menu = MenuBuilder(activity)
        assertTrue(activity.onCreateOptionsMenu(menu))
        activity.onOptionsItemSelected(menu.findItem(R.id.option_menu))
        assertTrue(ShadowLog.getLogsForTag("Option Menu").any { it.msg == "Menu item clicked" })
    }

    @Test
    fun proUserSetsTappedThemeIdAtOnce() {
        val activity = launch(pro = true).get()
        val image = thumbnail(activity, 0)
        // Each thumbnail's CardView has 2 dp corners, converted to pixels by the display density.
        assertEquals(2f * activity.resources.displayMetrics.density, (image.parent as CardView).radius, 0.001f)

        image.performClick()
        // For a PRO user, position 0 stores theme id 15 with no ad.
        assertEquals(15, prefs.getInt("themeOptionKey", -1))
        assertEquals(View.VISIBLE, (image.parent as View).findViewById<View>(R.id.checkicon).visibility)
        // The confirmation dialog is expected within one second of looper time after the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val dialog = ShadowDialog.getLatestDialog() as CustomDialogAlert
        assertEquals(
            "The selected theme has been set on your Font Keyboard",
            dialog.findViewById<TextView>(R.id.dialogMessage).text.toString()
        )
    }

    @Test
    fun nonProUserWatchesRewardedAdToSetTheme() {
        val activity = launch().get()
        fun tapAndAnswer(position: Int, button: Int) {
            thumbnail(activity, position).performClick()
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
            idle()
        }
        // Declining the offer stores nothing. Accepting before any ad has loaded shows the
        // try-again dialog instead.
        tapAndAnswer(0, AlertDialog.BUTTON_NEGATIVE)
        tapAndAnswer(0, AlertDialog.BUTTON_POSITIVE)
        val tryAgain = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("The ad is not loaded yet. Please try again!", shadowOf(tryAgain).title.toString())
        assertFalse(prefs.contains("themeOptionKey"))

        // One second of looper time delivers the pending stub ad, and accepting then stores theme
        // id 15 for position 0.
        adArrives()
        tapAndAnswer(0, AlertDialog.BUTTON_POSITIVE)
        assertEquals(15, prefs.getInt("themeOptionKey", -1))
        // the used ad is gone until a new one arrives
        tapAndAnswer(1, AlertDialog.BUTTON_POSITIVE)
        assertEquals(15, prefs.getInt("themeOptionKey", -1))
        // Another second brings a fresh ad, so the activity must ask for one after showing the
        // last; position 1 then stores 29.
        adArrives()
        tapAndAnswer(1, AlertDialog.BUTTON_POSITIVE)
        assertEquals(29, prefs.getInt("themeOptionKey", -1))
    }

    @Test
    fun proCheckStoresAcknowledgedSubscriptionAndHidesCartAndBanner() {
        // This purchase of pro_subscription is acknowledged. Building the activity directly leaves
        // LastTimeCheckingPRO unset, so the check runs during setup.
        StoreAccount.purchases.add(Purchase("""{"productIds":["pro_subscription"],"purchaseToken":"t1","acknowledged":true}""", ""))
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        awaitPro(true)

        val activity = controller.get()
        enableKeyboard(activity)
        // The keyboard is enabled and the activity resumed only after the answer is stored, so
        // resume builds the screen from it.
        controller.pause().resume()
        assertEquals(View.GONE, visibility(activity, R.id.cartBtn))
        assertEquals(View.GONE, visibility(activity, R.id.adView))
        assertEquals("PRO version", activity.findViewById<TextView>(R.id.keyboard_theme_title).text.toString())
    }

    @Test
    fun proCheckWithoutSubscriptionStoresFalse() {
        // The stored true must be overwritten, and removing the timestamp forces the check to run.
        prefs.edit().putBoolean("isPROMemberKey", true).remove("LastTimeCheckingPRO").commit()
        // Without acknowledged, the purchase does not count, so false is expected even though the
        // product id matches.
        StoreAccount.purchases.add(Purchase("""{"productIds":["pro_subscription"],"purchaseToken":"t1"}""", ""))
        Robolectric.buildActivity(MainActivity::class.java).setup()
        awaitPro(false)
    }

    @Test
    fun proCheckRunsAtMostHourlyAndAgainAfterThirtyDays() {
        // Backdates the last check by since and reports whether setup replaced the timestamp. The
        // value is read right after setup, so the check must write it before setup returns.
        fun checkedAfter(since: Duration): Boolean {
            val last = System.currentTimeMillis() - since.toMillis()
            prefs.edit().putBoolean("showingPurchaseDialogKey", true).putLong("LastTimeCheckingPRO", last).commit()
            Robolectric.buildActivity(MainActivity::class.java).setup()
            return prefs.getLong("LastTimeCheckingPRO", last) != last
        }
        // 59 minutes is inside the hour and skips the check; 61 minutes and 30 days both run it.
        assertFalse(checkedAfter(Duration.ofMinutes(59)))
        assertTrue(checkedAfter(Duration.ofMinutes(61)))
        assertTrue(checkedAfter(Duration.ofDays(30)))
    }
}
