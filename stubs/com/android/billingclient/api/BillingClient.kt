// Stand-in for Google Play Billing (com.android.billingclient:billing), which no registry here
// serves: only the members this project calls. It answers unpaid: the account holds no purchase
// and a billing flow ends cancelled until a test's own call gives it one.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import org.json.JSONObject

/** The store account on this device, shared by every BillingClient in the process. */
object StoreAccount {
    val purchases = mutableListOf<Purchase>()

    /** What the next billing flow ends with; null ends it cancelled by the user. */
    var nextFlowPurchase: Purchase? = null
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {

    object ProductType {
        const val SUBS = "subs"
    }

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_NOT_OWNED = 8
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        /**
         * This does nothing, and build accepts a missing listener, whereas the real builder
         * rejects a build without pending purchases enabled or without a listener.
         */
        fun enablePendingPurchases() = this
        fun build() = BillingClient(listener)
    }

    /**
     * Answers OK synchronously and never disconnects, unlike the real client, which binds to the
     * Google Play service and calls back later.
     */
    fun startConnection(listener: BillingClientStateListener) {
        listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    /**
     * Returns every stored purchase whatever type params asks for; the real call filters by type.
     */
    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        listener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK), StoreAccount.purchases.toList())
    }

    /**
     * Answers each requested id with one offer, synchronously; the real query returns only
     * products configured in the store.
     */
    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        listener.onProductDetailsResponse(BillingResult(BillingResponseCode.OK), params.productList.map {
            ProductDetails(listOf(ProductDetails.SubscriptionOfferDetails("offer:" + it.productId)))
        })
    }

    /**
     * Shows no purchase screen: the StoreAccount outcome reaches the listener before this returns,
     * while the real flow reports after the user finishes.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val purchase = StoreAccount.nextFlowPurchase
        StoreAccount.nextFlowPurchase = null
        if (purchase == null) {
            listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
        } else {
            StoreAccount.purchases.add(purchase)
            listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), listOf(purchase))
        }
        return BillingResult(BillingResponseCode.OK)
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        val purchase = StoreAccount.purchases.find { it.purchaseToken == params.purchaseToken }
        purchase?.json?.put("acknowledged", true)
        listener.onAcknowledgePurchaseResponse(
            BillingResult(if (purchase == null) BillingResponseCode.ITEM_NOT_OWNED else BillingResponseCode.OK)
        )
    }

    companion object {
        fun newBuilder(context: Context) = Builder()
    }
}

class BillingResult(val responseCode: Int)

/** A purchase as the store describes it in JSON: productIds, purchaseToken, acknowledged. */
class Purchase(originalJson: String, signature: String) {
    internal val json = JSONObject(originalJson)
    val products: List<String>
        get() = json.optJSONArray("productIds")?.let { ids -> List(ids.length()) { ids.getString(it) } } ?: emptyList()
    val purchaseToken: String get() = json.optString("purchaseToken")
    val isAcknowledged: Boolean get() = json.optBoolean("acknowledged")
}

class ProductDetails(val subscriptionOfferDetails: List<SubscriptionOfferDetails>?) {
    class SubscriptionOfferDetails(val offerToken: String)
}

class QueryPurchasesParams private constructor() {
    class Builder {
        fun setProductType(productType: String) = this
        fun build() = QueryPurchasesParams()
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class QueryProductDetailsParams private constructor(val productList: List<Product>) {
    class Product private constructor(val productId: String) {
        class Builder {
            private var productId = ""
            fun setProductId(productId: String) = apply { this.productId = productId }
            fun setProductType(productType: String) = this
            fun build() = Product(productId)
        }

        companion object {
            fun newBuilder() = Builder()
        }
    }

    class Builder {
        private var productList = listOf<Product>()
        fun setProductList(productList: List<Product>) = apply { this.productList = productList }
        fun build() = QueryProductDetailsParams(productList)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

/** The flow's outcome is what StoreAccount holds for it, so what is bought is not kept. */
class BillingFlowParams private constructor() {
    class ProductDetailsParams private constructor() {
        class Builder {
            fun setProductDetails(productDetails: ProductDetails) = this
            fun setOfferToken(offerToken: String) = this
            fun build() = ProductDetailsParams()
        }

        companion object {
            fun newBuilder() = Builder()
        }
    }

    class Builder {
        fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = this
        fun build() = BillingFlowParams()
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {
    class Builder {
        private var purchaseToken = ""
        fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }
        fun build() = AcknowledgePurchaseParams(purchaseToken)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>)
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(billingResult: BillingResult, productDetailsList: List<ProductDetails>)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}
