/*
 * Clicks PurchaseActivity's buy button against the billing stub, whose connect, lookup, flow and
 * acknowledgement all answer synchronously, so each outcome can be checked right after buy
 * returns.
 */
package com.renrivan.fontkeyboard

import android.content.Context
import android.widget.Button
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.StoreAccount
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PurchaseActivityTest {

    @After
    fun clearStore() {
        StoreAccount.purchases.clear()
        // nextFlowPurchase also lives in the process-wide StoreAccount, so a value left unused
        // would leak into the next test.
        StoreAccount.nextFlowPurchase = null
    }

    private fun buy(): PurchaseActivity {
        val activity = Robolectric.buildActivity(PurchaseActivity::class.java).setup().get()
        activity.findViewById<Button>(R.id.buyProButton).performClick()
        return activity
    }

    private fun isPro(activity: PurchaseActivity) =
        activity.getSharedPreferences("fk_preference", Context.MODE_PRIVATE).getBoolean("isPROMemberKey", false)

    @Test
    fun cancelledFlowLeavesUserNonPro() {
        val activity = buy()
        // With no nextFlowPurchase, the flow ends USER_CANCELED, which the activity ignores.
        assertFalse(isPro(activity))
        assertTrue(StoreAccount.purchases.isEmpty())
    }

    @Test
    fun purchaseIsAcknowledgedAndStoredAsPro() {
        StoreAccount.nextFlowPurchase = Purchase("""{"productIds":["pro_subscription"],"purchaseToken":"t2"}""", "")
        val activity = buy()
        // single also proves the flow added the purchase exactly once, and isFinishing shows
        // finish ran after the OK acknowledgement.
        assertTrue(StoreAccount.purchases.single().isAcknowledged)
        assertTrue(isPro(activity))
        assertTrue(activity.isFinishing)
    }
}
