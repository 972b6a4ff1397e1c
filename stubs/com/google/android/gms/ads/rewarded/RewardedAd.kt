// Stand-in for the rewarded ads of Google Mobile Ads (com.google.android.gms:play-services-ads),
// which no registry here serves: only the members this project calls. An ad arrives on the main
// looper a second after it is asked for, as over a network, and showing it grants the reward at once.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener

class RewardItem

abstract class RewardedAdLoadCallback {
    open fun onAdLoaded(ad: RewardedAd) {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
}

class RewardedAd private constructor() {

    fun show(activity: Activity, listener: OnUserEarnedRewardListener) {
        listener.onUserEarnedReward(RewardItem())
    }

    companion object {
        fun load(context: Context, adUnitId: String, adRequest: AdRequest, loadCallback: RewardedAdLoadCallback) {
            // Loading always succeeds here; real loads can fail.
            Handler(Looper.getMainLooper()).postDelayed({ loadCallback.onAdLoaded(RewardedAd()) }, 1000)
        }
    }
}
