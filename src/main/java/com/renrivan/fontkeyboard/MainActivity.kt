/*
 * Hosts the keyboard's main settings screen: it guides the user to enable and pick the input
 * method, shows a two-column grid of themes, toggles key sound and opens the purchase screen.
 * Everything it remembers lives in the "fk_preference" SharedPreferences: onCreate wires the views
 * and listeners, and onResume reads the stored flags to decide which controls are visible. Non-PRO
 * users must watch a rewarded ad before setTheme runs. updateIAP refreshes the PRO flag in the
 * background, at most about once an hour, and only the next onResume picks up the new value.
 */
package com.renrivan.fontkeyboard

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.QueryPurchasesParams
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import java.util.concurrent.Executors
import kotlin.math.abs

class MainActivity : AppCompatActivity() {

    /**
     * Theme entries in grid order, so a grid position indexes into this list, not a theme ID.
     */
    lateinit var themeList: ArrayList<ThemeInfo>
    lateinit var themeListAdapter: CustomImageThemeAdapter
    /**
     * Replaced by a new dialog on every setTheme call and shown only after that call's animation
     * ends.
     */
    lateinit var dialogAlert: CustomDialogAlert
    /**
     * Must be assigned in onCreate before anything reads it, since onResume and every listener
     * depend on it.
     */
    lateinit var sharedPreferences: SharedPreferences
    /**
     * Built in onCreate; updateIAP dereferences it with !!, so it must not be called before then.
     */
    private var billingClient: BillingClient? = null
    /**
     * Null until a load succeeds, and reset to null after a failed load or once a reward is
     * earned, so a null value means there is no ad to show.
     */
    private var rewardedAd: RewardedAd? = null
    private var TAG = "MainActivity"
    lateinit var mAdView: AdView

    /**
     * Recomputes all visibility from stored state each time the screen returns to the front, for
     * example after the user comes back from the input-method settings or the purchase screen.
     */
    override fun onResume() {
        super.onResume()

        // Read once per resume, so the click handler below uses this snapshot until the next
        // resume, even if updateIAP changes the stored flag meanwhile.
        val isPROMember = sharedPreferences.getBoolean("isPROMemberKey", false)

        if(isPROMember){
            findViewById<Button>(R.id.cartBtn).visibility = View.GONE
            mAdView.visibility = View.GONE
        }else{
            findViewById<Button>(R.id.cartBtn).visibility = View.VISIBLE
            mAdView.visibility = View.VISIBLE
        }

        // The ad view visibility set above can be overridden here: when the keyboard is not
        // enabled, the ad is hidden even for non-PRO users.
        if (checkCustomKeyboardEnabled()) {
            Log.d("Keyboard Check", "Keyboard Enabled")
            findViewById<Button>(R.id.setupKeyboard).visibility = View.GONE
            findViewById<TextView>(R.id.setupFKLabel).visibility = View.GONE
            findViewById<TextView>(R.id.keyboard_theme_title).visibility = View.VISIBLE

            if(isPROMember){
                findViewById<TextView>(R.id.keyboard_theme_title).text = "PRO version"
            }else{
                findViewById<TextView>(R.id.keyboard_theme_title).text = "Choose Theme"
                mAdView.visibility = View.VISIBLE
            }

            findViewById<RecyclerView>(R.id.themeListID).visibility = View.VISIBLE

        } else {
            Log.d("Keyboard Check", "Keyboard not Enabled")
            findViewById<Button>(R.id.setupKeyboard).visibility = View.VISIBLE
            findViewById<TextView>(R.id.keyboard_theme_title).visibility = View.INVISIBLE
            findViewById<RecyclerView>(R.id.themeListID).visibility = View.INVISIBLE
            mAdView.visibility = View.GONE
        }

        // keyboardSelected is set once the picker has been opened or the screen was reached with
        // the "change_theme" extra; after that the select controls stay hidden.
        if(sharedPreferences.getBoolean("keyboardSelected", false)){
            findViewById<Button>(R.id.selectKeyboard).visibility = View.GONE
            findViewById<EditText>(R.id.tvKeyboard).visibility = View.GONE

            if(!isPROMember){
                findViewById<Button>(R.id.cartBtn).visibility = View.VISIBLE
            }

        }else{
            findViewById<Button>(R.id.selectKeyboard).visibility = View.VISIBLE
        }

        // Registered again on each resume so the handler sees this resume's PRO flag; it first
        // hides the soft keyboard over the test field.
        themeListAdapter.setOnItemClick { pos, imageview ->
            val inputService =
                getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputService.hideSoftInputFromWindow(
                findViewById<EditText>(R.id.tvKeyboard).windowToken,
                0
            )

            // PRO users apply the theme directly; everyone else goes through a dialog that offers
            // the rewarded ad.
            if(isPROMember){
                setTheme(pos, imageview)
            }else{
                val builder = AlertDialog.Builder(this)
                builder.setTitle("Please watch an ad to change the keyboard theme")
                builder.setPositiveButton("Watch an ad"){
                    _, _ ->

                    rewardedAd?.let { ad ->
                        ad.show(this, OnUserEarnedRewardListener {
                            Log.d(TAG, "User earned the reward.")
                            setTheme(pos, imageview)
                            rewardedAd = null
                            loadRewardedAds()
                        })
                    } ?: run {
                        Log.d(TAG, "The rewarded ad wasn't ready yet.")
                        val builder = AlertDialog.Builder(this)
                        builder.setTitle("The ad is not loaded yet. Please try again!")
                        builder.setPositiveButton("OK"){
                                _, _ ->
                            loadRewardedAds()
                        }
                        builder.create().show()
                    }
                }

                builder.setNegativeButton("Cancel"){
                    _, _ ->

                }

                val myDialog = builder.create()
                myDialog.setCanceledOnTouchOutside(false)
                myDialog.show()
            }

        }

        // Preloads an ad so it is ready by the time a non-PRO user taps a theme.
        if(!isPROMember){
            loadRewardedAds()
        }

        // Re-check the subscription status at most once an hour
        val currentTime = System.currentTimeMillis()
        // The default is currentTime, so on the first run nothing is stored yet, the equality
        // holds and a check runs at once.
        val lastTimeOfCheckingPRO = sharedPreferences.getLong("LastTimeCheckingPRO", currentTime)
        val diff = currentTime - lastTimeOfCheckingPRO

        // With a stored value of 1,000,000 and a current time of 2,800,000, diff is 1,800,000, so
        // the check is skipped; at 4,600,000 diff reaches 3,600,000 and it runs. The timestamp is
        // written before the asynchronous check, so a failed check still waits another hour.
        if (currentTime == lastTimeOfCheckingPRO || diff >= 3600_000) {
            sharedPreferences.edit().putLong("LastTimeCheckingPRO", currentTime).apply()
            updateIAP()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Every key this activity reads or writes lives in this one private preferences file.
        sharedPreferences = this.getSharedPreferences("fk_preference", MODE_PRIVATE)

        // The purchases-updated listener is empty, so this client is used only to query existing
        // subscriptions.
        billingClient = BillingClient.newBuilder(this).setListener { _, _ -> }.enablePendingPurchases().build()

        // Returns true so the Done action is treated as handled after the keyboard is hidden.
        findViewById<EditText>(R.id.tvKeyboard).setOnEditorActionListener { _, _, _ ->
            val inputService =
                getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputService.hideSoftInputFromWindow(
                findViewById<EditText>(R.id.tvKeyboard).windowToken,
                0
            )
            true
        }

        mAdView = findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)

        // The Done action together with single-line text input makes the editor action listener
        // above fire.
        findViewById<EditText>(R.id.tvKeyboard).imeOptions = EditorInfo.IME_ACTION_DONE
        findViewById<EditText>(R.id.tvKeyboard).setRawInputType(InputType.TYPE_CLASS_TEXT)

        findViewById<Button>(R.id.setupKeyboard).setOnClickListener {

            // Opens the system input method settings where the user enables this keyboard;
            // onResume re-checks the result on return.
            val intent = Intent(Settings.ACTION_INPUT_METHOD_SETTINGS)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)

        }

        // The flag is stored as soon as the picker opens, whatever the user then chooses in it.
        findViewById<Button>(R.id.selectKeyboard).setOnClickListener {
            val imm =
                applicationContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showInputMethodPicker()

            sharedPreferences.edit().putBoolean("keyboardSelected", true).apply()
        }

        updateSoundButtonBackground(sharedPreferences.getBoolean("soundOptionKey", true))

        // Flips the stored sound flag; for example, if it was true, newSoundOption becomes false
        // and a confirmation dialog appears. Turning sound back on applies without asking.
        findViewById<Button>(R.id.soundOptionButton).setOnClickListener {

            var newSoundOption = sharedPreferences.getBoolean("soundOptionKey", true)
            newSoundOption = !newSoundOption

            // If the activity is finishing, no dialog is shown and turning sound off is applied at
            // once through the else branch.
            if (!newSoundOption && !isFinishing) {
                AlertDialog.Builder(this)
                    .setTitle("Turn off sound confirmation")
                    .setMessage("Do you really want to turn off sound for Font Keyboard?")
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setPositiveButton(android.R.string.yes) { _, _ ->
                        updateSoundButtonBackground(newSoundOption)
                        // The new state is saved and drawn only when the user confirms; choosing
                        // No leaves both unchanged.
                        sharedPreferences.edit().putBoolean("soundOptionKey", newSoundOption)
                            .apply()
                    }
                    .setNegativeButton(android.R.string.no, null).show()
            } else {

                updateSoundButtonBackground(newSoundOption)
                sharedPreferences.edit().putBoolean("soundOptionKey", newSoundOption).apply()
            }
        }

        findViewById<Button>(R.id.cartBtn).setOnClickListener{

            // Reads the current stored flag rather than the onResume snapshot, so a PRO status
            // written by updateIAP takes effect here at once.
            if(!sharedPreferences.getBoolean("isPROMemberKey", false)){
                val intent = Intent(this, PurchaseActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
            }

        }

        // Each entry pairs a theme ID with its preview image; the list order sets the grid order,
        // so position 0 maps to ID 15 and position 3 maps to ID 0.
        themeList = arrayListOf<ThemeInfo>(
            ThemeInfo (15, R.drawable.theme_15),
            ThemeInfo (29, R.drawable.theme_29),
            ThemeInfo (28, R.drawable.theme_28),
            ThemeInfo (0, R.drawable.theme_00),
            ThemeInfo (31, R.drawable.theme_31),
            ThemeInfo (18, R.drawable.theme_18),
            ThemeInfo (1, R.drawable.theme_01),
            ThemeInfo (30, R.drawable.theme_30),
            ThemeInfo (17, R.drawable.theme_17),
            ThemeInfo (13, R.drawable.theme_13),
            ThemeInfo (11, R.drawable.theme_11),
            ThemeInfo (2, R.drawable.theme_02),
            ThemeInfo (3, R.drawable.theme_03),
            ThemeInfo (20, R.drawable.theme_20),
            ThemeInfo (21, R.drawable.theme_21),
            ThemeInfo (4, R.drawable.theme_04),
            ThemeInfo (5, R.drawable.theme_05),
            ThemeInfo (22, R.drawable.theme_22),
            ThemeInfo (7, R.drawable.theme_07),
            ThemeInfo (6, R.drawable.theme_06),
            ThemeInfo (24, R.drawable.theme_24),
            ThemeInfo (8, R.drawable.theme_08),
            ThemeInfo (9, R.drawable.theme_09),
            ThemeInfo (25, R.drawable.theme_25),
            ThemeInfo (10, R.drawable.theme_10),
            ThemeInfo (12, R.drawable.theme_12),
            ThemeInfo (16, R.drawable.theme_16),
            ThemeInfo (14, R.drawable.theme_14),
            ThemeInfo (19, R.drawable.theme_19),
            ThemeInfo (23, R.drawable.theme_23),
            ThemeInfo (26, R.drawable.theme_26),
            ThemeInfo (27, R.drawable.theme_27)
        )
        // The grid is looked up inside the root layout; onResume looks up the same view by ID.
        val recyclerView = findViewById<ConstraintLayout>(R.id.wholeScreenView).findViewById<RecyclerView>(R.id.themeListID)
        themeListAdapter = CustomImageThemeAdapter(themeList, this)

        val mLayoutManager = GridLayoutManager(this, 2)
        recyclerView.layoutManager = mLayoutManager
        recyclerView.adapter = themeListAdapter

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // Ignores small scroll steps of 10 pixels or less, so only a real scroll closes
                // the keyboard over the test field.
                if (abs(dy) > 10) {
                    val inputService =
                        getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    inputService.hideSoftInputFromWindow(
                        findViewById<EditText>(R.id.tvKeyboard).windowToken,
                        0
                    )
                }
            }
        })

        // The "from" extra decides whether the screen opens with a theme reminder or goes straight
        // to the purchase screen.
        if(intent.getStringExtra("from") == "change_theme" ){

            val builder = AlertDialog.Builder(this)
            builder.setTitle("Please change the theme of your Font Keyboard")
            builder.setNegativeButton("OK"){
                _, _ ->
            }
            builder.setPositiveButton("Become PRO"){
                _, _ ->
                val intent = Intent(this, PurchaseActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
            }

            val myAlert = builder.create()
            myAlert.setCanceledOnTouchOutside(false)
            myAlert.show()

            // Reaching the screen this way marks the keyboard as already selected and hides the
            // select controls immediately instead of waiting for onResume.
            sharedPreferences.edit().putBoolean("keyboardSelected", true).apply()
            findViewById<Button>(R.id.selectKeyboard).visibility = View.GONE
            findViewById<EditText>(R.id.tvKeyboard).visibility = View.GONE

        }else if( intent.getStringExtra("from") == "become_pro"){
            if(!sharedPreferences.getBoolean("isPROMemberKey", false)) {
                val intent = Intent(this, PurchaseActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
            }
        }

        // Opens the purchase screen once per install, on the first launch, whatever the PRO
        // status; the flag is saved before the activity starts.
        if(!sharedPreferences.getBoolean("showingPurchaseDialogKey", false)){
            sharedPreferences.edit().putBoolean("showingPurchaseDialogKey", true).apply()
            val intent = Intent(this, PurchaseActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }
    }

    /**
     * Saves the chosen theme ID and confirms it with an animation. The precondition is that
     * imageView's parent also holds a view with ID checkicon.
     */
    fun setTheme(pos: Int, imageView: ImageView){
        // Stores the theme ID, not the position; for example, pos 1 stores 29.
        sharedPreferences.edit().putInt("themeOptionKey", themeList[pos].themeID).apply()
        val mainView = imageView.parent as ViewGroup
        val checkIcon = mainView.findViewById<ImageView>(R.id.checkicon)
        checkIcon.visibility = View.VISIBLE
        checkIcon.alpha = 1f
        // The check icon starts almost invisible in size, at 0.01, so the animators below can grow
        // it to 1.
        checkIcon.scaleX = 0.01f
        checkIcon.scaleY = 0.01f

        val transitionAnimator = AnimatorSet()
        val scaleYAnimator = ObjectAnimator.ofFloat(checkIcon, "scaleY", 1f)
        val scaleXAnimator = ObjectAnimator.ofFloat(checkIcon, "scaleX", 1f)

        // The time is stored as Long milliseconds, the same form used for LastTimeCheckingPRO.
        val currentTime = System.currentTimeMillis()
        sharedPreferences.edit().putLong("LastTimeSettingThemeKey", currentTime).apply()

        dialogAlert = CustomDialogAlert(
            this,
            "The selected theme has been set on your Font Keyboard"
        )
        dialogAlert.window?.setBackgroundDrawable(
            ColorDrawable(Color.TRANSPARENT)
        )

        // Both scale animators share the 350 ms duration set on the set, because they are played
        // together.
        transitionAnimator.duration = 350L
        transitionAnimator.addListener(object : AnimatorListenerAdapter() {
            // Once the icon has grown, it fades out over 350 ms after a 200 ms delay. The adapter
            // is then refreshed and the confirmation dialog appears, unless the activity is
            // finishing.
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                checkIcon.animate().alpha(0f).setDuration(350L).setStartDelay(200L).start()
                themeListAdapter.notifyDataSetChanged()

                if (!isFinishing) {
                    dialogAlert.show()
                }

            }

        })

        transitionAnimator.playTogether(scaleXAnimator, scaleYAnimator)
        transitionAnimator.start()
    }

    /**
     * Chooses the speaker-on or speaker-off icon; it is called at startup and after each saved
     * toggle so the icon matches the stored flag.
     */
    fun updateSoundButtonBackground(soundOption: Boolean) {
        if (soundOption) {
            findViewById<Button>(R.id.soundOptionButton).setBackgroundResource(R.drawable.ic_baseline_volume_on)
        } else {
            findViewById<Button>(R.id.soundOptionButton).setBackgroundResource(R.drawable.ic_baseline_volume_off)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.option_menu, menu);
        return true
    }

    /**
     * Only logs the menu item; handling always falls through to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.option_menu) {
            Log.d("Option Menu", "Menu item clicked")
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Scans the list of enabled input methods for one from this app's package, returning false
     * when the list is empty or holds no match.
     */
    fun checkCustomKeyboardEnabled(): Boolean {
        val imeManager =
            getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val enabledIMEList =
            imeManager.enabledInputMethodList
        var customKeyboardEnabled = false
        for (inputM in enabledIMEList) {
            if (inputM.packageName == packageName) {
                customKeyboardEnabled = true
            }
        }
        return customKeyboardEnabled
    }

    /**
     * Loads one rewarded ad asynchronously; only the callbacks change rewardedAd, so a tap made
     * before loading ends still sees null.
     */
    private fun loadRewardedAds() {
        val adRequest = AdRequest.Builder().build()

        RewardedAd.load(this,"ca-app-pub-0000000000000000/0000000000", adRequest, object : RewardedAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                Log.d(TAG, adError.toString())
                rewardedAd = null
            }

            override fun onAdLoaded(ad: RewardedAd) {
                Log.d(TAG, "Ad was loaded.")
                rewardedAd = ad
            }
        })
    }

    /**
     * Connects to billing and then queries subscriptions on a newly created single-thread
     * executor. The result is written only to isPROMemberKey, which later reads pick up.
     */
    private fun updateIAP(){

        billingClient!!.startConnection(object : BillingClientStateListener {
            // Runs whatever the setup result code is; the query's own result code is also ignored.
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                Log.d("BILLING_CLIENT","Connect finished")
                val executor = Executors.newSingleThreadExecutor()
                executor.execute {
                    billingClient!!.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(ProductType.SUBS).build()){
                            _, purchasesList ->
                        for (purchase in purchasesList){
                            if(purchase != null && purchase.isAcknowledged) {
                                sharedPreferences.edit().putBoolean("isPROMemberKey", true).apply()
                                Log.d("BILLING_CLIENT", "PRO user")
                                val nSize = purchase.products.size
                                for(i in 0..nSize - 1) {
                                    Log.e("BILLING_CLIENT", purchase.products.get(i).toString());
                                }
                            }else{
                                Log.d("BILLING_CLIENT", "Not a PRO user")
                                sharedPreferences.edit().putBoolean("isPROMemberKey", false).apply()
                            }
                        }

                        // An empty list never enters the loop, so this branch is what clears the
                        // flag when there are no subscriptions.
                        if(purchasesList.size == 0){
                            Log.d("BILLING_CLIENT", "Actually Not a PRO user")
                            sharedPreferences.edit().putBoolean("isPROMemberKey", false).apply()
                        }
                    }
                }
            }

            // Only logged; no reconnect is attempted, and the next check waits for the hourly gate
            // in onResume.
            override fun onBillingServiceDisconnected() {
                Log.e("BILLING_CLIENT", "onBillingServiceDisconnected");
            }

        })

    }

}
