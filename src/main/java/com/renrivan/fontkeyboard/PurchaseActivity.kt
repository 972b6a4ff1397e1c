/*
 * Sells the subscription named by PRO_PRODUCT_ID through Play Billing. A tap on buyProButton
 * connects, looks up that product, picks its first offer and opens the billing flow. Results of
 * the flow reach the listener built in onCreate, which acknowledges each purchase. Only an
 * acknowledgement answered OK stores isPROMemberKey as true in fk_preference and closes the
 * screen.
 */
package com.renrivan.fontkeyboard

import android.os.Bundle
import android.util.Log
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams

/**
 * The screen that buys the PRO subscription; MainActivity's hourly check reads what it stores.
 */
class PurchaseActivity : AppCompatActivity() {

    private lateinit var billingClient: BillingClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_purchase)

        // Only OK results are acted on, so a cancelled or failed flow leaves the screen open and
        // stores nothing; a null purchase list is skipped.
        billingClient = BillingClient.newBuilder(this).setListener { billingResult, purchases ->
            if (billingResult.responseCode == BillingResponseCode.OK) {
                purchases?.forEach { acknowledge(it) }
            }
        }.enablePendingPurchases().build()

        findViewById<Button>(R.id.buyProButton).setOnClickListener { buyPro() }
    }

    private fun buyPro() {
        // Each tap opens the connection again, and the product lookup runs inside the setup
        // callback so it never starts before setup has answered.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                val product = QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(PRO_PRODUCT_ID).setProductType(ProductType.SUBS).build()
                val params = QueryProductDetailsParams.newBuilder().setProductList(listOf(product)).build()
                billingClient.queryProductDetailsAsync(params) { _, productDetailsList ->
                    val details = productDetailsList.firstOrNull() ?: return@queryProductDetailsAsync
                    val offerToken = details.subscriptionOfferDetails?.firstOrNull()?.offerToken
                        ?: return@queryProductDetailsAsync
                    val productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(details).setOfferToken(offerToken).build()
                    val flowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(listOf(productParams)).build()
                    // runOnUiThread runs the launch at once when already on the main thread and
                    // posts it to that thread otherwise.
                    runOnUiThread { billingClient.launchBillingFlow(this@PurchaseActivity, flowParams) }
                }
            }

            override fun onBillingServiceDisconnected() {
                Log.e("BILLING_CLIENT", "onBillingServiceDisconnected")
            }
        })
    }

    // MainActivity counts only acknowledged subscriptions as PRO.
    private fun acknowledge(purchase: Purchase) {
        val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
        billingClient.acknowledgePurchase(params) { billingResult ->
            if (billingResult.responseCode == BillingResponseCode.OK) {
                // apply updates the in-memory value at once and writes to disk later; if
                // acknowledgement fails, nothing is stored and the screen stays open.
                getSharedPreferences("fk_preference", MODE_PRIVATE).edit()
                    .putBoolean("isPROMemberKey", true).apply()
                finish()
            }
        }
    }

    companion object {
        /**
         * This is the only product id queried; the tests' purchases list the same string under
         * productIds.
         */
        const val PRO_PRODUCT_ID = "pro_subscription"
    }
}
