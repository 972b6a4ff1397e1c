// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), which no registry
// here serves: only the members this project calls. It shows no ads.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.google.android.gms.ads.rewarded.RewardItem

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

/** The banner: it takes its request and draws nothing. */
class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var request: AdRequest? = null
        private set

    fun loadAd(adRequest: AdRequest) {
        // It only keeps the request; the real AdView loads an ad.
        request = adRequest
    }
}

class LoadAdError

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(rewardItem: RewardItem)
}
