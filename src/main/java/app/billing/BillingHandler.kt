/*
 * Bridges the Flutter method channel "muklawa.mobile_billing" to Google Play Billing for one-time
 * in-app products. A "purchase" call stores its Result and ids in the pending fields, waits for a
 * connection through whenReady, queries the product details and launches the billing flow. The
 * outcome arrives in onPurchasesUpdated, which turns the response code into a result map.
 * sendResult is the only place that answers the stored Result, and it clears the pending state
 * when it does. As a result, only one purchase can be in flight, and any later sends for the same
 * call are dropped.
 */
package app.billing

import app.muklawa_app.MainActivity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/**
 * The activity serves two roles: launchBillingFlow uses it directly, and its application context
 * builds the client.
 */
class BillingHandler(activity: MainActivity, messenger: BinaryMessenger) : PurchasesUpdatedListener {
    private val context = activity
    private val channel =
        MethodChannel(messenger, "muklawa.mobile_billing")
    /**
     * The client reports to this object's onPurchasesUpdated. Pending purchases are enabled for
     * one-time products, so purchases in the PENDING state are delivered and must be handled.
     */
    private val billingClient: BillingClient = BillingClient.newBuilder(activity.applicationContext)
        .setListener(this)
        .enablePendingPurchases(
            PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts()
                .build()
        )
        .build()
    /**
     * Callbacks wait here while a connection is being set up, and onBillingSetupFinished drains
     * them all at once.
     */
    private val pendingCalls = mutableListOf<(Boolean, String) -> Unit>()
    /**
     * This flag stops a second startConnection while one is already running.
     */
    private var connecting = false
    /**
     * A non-null value means a purchase is in flight; only sendResult sets it back to null.
     */
    private var pendingResult: MethodChannel.Result? = null
    private var pendingProductId: String? = null
    /**
     * The Dart side may supply this token; it is used only to consume an already-owned item.
     */
    private var pendingPurchaseToken: String? = null

    init {
        channel.setMethodCallHandler { call, result ->
            if (call.method != "purchase") return@setMethodCallHandler result.notImplemented()
            // A second purchase is rejected at once, and the first call's Result is left
            // untouched.
            if (pendingResult != null) return@setMethodCallHandler result.error("busy", "Another Google Play purchase is already in progress.", null)
            val productId = call.argument<String>("productId")
            // The state is stored before connecting, so both the failure paths and
            // onPurchasesUpdated can answer this call.
            pendingResult = result
            pendingProductId = productId
            pendingPurchaseToken = call.argument<String>("purchaseToken")
            whenReady { ready, message ->
                if (!ready) return@whenReady sendResult(buildFailure("billing_unavailable", message))
                // A missing productId is still answered only after the connection attempt.
                if (productId == null) return@whenReady sendResult(buildFailure("product_unavailable", "Selected package is not configured in Google Play."))
                // The query's BillingResult is ignored; an empty or non-matching product list
                // becomes product_unavailable.
                billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(listOf(QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(BillingClient.ProductType.INAPP).build())).build()) { _, products ->
                    val product = products.firstOrNull { it.productId == productId } ?: return@queryProductDetailsAsync sendResult(buildFailure("product_unavailable", "Selected package is not configured in Google Play."))
                    // On OK, the answer comes later through onPurchasesUpdated; any other code
                    // answers immediately.
                    billingClient.launchBillingFlow(context, BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(product).build())).build()).also {
                        if (it.responseCode != BillingClient.BillingResponseCode.OK) sendResult(buildFailure("billing_launch_failed", it.debugMessage.ifBlank { "Google Play billing could not be opened." }))
                    }
                }
            }
        }
        // Connects early with a no-op callback, so the first purchase usually finds the client
        // ready.
        whenReady { _, _ -> }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                val productId = pendingProductId
                // Takes the first purchase listing the pending product, or any purchase when no
                // product is pending. For example, pending "coins_100" matches a purchase whose
                // products are ["coins_100"].
                val purchase = purchases.orEmpty().firstOrNull { productId == null || it.products.contains(productId) } ?: return sendResult(buildFailure("purchase_missing", "Google Play returned no matching purchase."))
                // A pending payment is reported as not successful, but its token, product ids and
                // receipt are still sent back.
                if (purchase.purchaseState == Purchase.PurchaseState.PENDING) return sendResult(mapOf("success" to false, "status" to "purchase_pending", "message" to "Google Play payment is pending. No package has been activated.", "purchaseToken" to purchase.purchaseToken, "productIds" to purchase.products, "receiptPayload" to buildReceiptPayload(purchase)))
                if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) return sendResult(buildFailure("purchase_state_invalid", "Google Play purchase is not completed."))
                sendResult(buildPurchaseResponse(purchase))
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> sendResult(buildFailure("purchase_cancelled", "Google Play purchase was cancelled."))
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                val productId = pendingProductId
                val purchaseToken = pendingPurchaseToken
                // Recovery needs both ids. Consuming the given token lets the item be bought
                // again, and success is then reported as a normal purchase.
                if (productId != null && purchaseToken != null) {
                    billingClient.consumeAsync(
                        ConsumeParams.newBuilder()
                            .setPurchaseToken(purchaseToken)
                        .build()
                    ) { consumeResult, consumedToken ->
                        if (consumeResult.responseCode == BillingClient.BillingResponseCode.OK) {
                            sendResult(
                                mapOf(
                                    "success" to true,
                                    "status" to "purchased",
                                    "productId" to productId,
                                    "purchaseToken" to consumedToken
                                )
                            )
                        } else {
                            sendResult(
                                buildFailure(
                                    "already_owned",
                                    "Google Play item could not be consumed for recovery."
                                )
                            )
                        }
                    }
                } else {
                    sendResult(buildFailure("already_owned", "This Google Play item is already owned."))
                }
            }
            else -> sendResult(buildFailure("purchase_failed", billingResult.debugMessage.ifBlank { "Google Play purchase failed." }))
        }
    }

    /**
     * All pending fields are cleared before replying, so a new purchase can start. With no pending
     * call, the value is dropped.
     */
    private fun sendResult(value: Map<String, Any?>) {
        val result = pendingResult ?: return
        pendingResult = null
        pendingProductId = null
        pendingPurchaseToken = null
        result.success(value)
    }

    // Runs the callback once the billing client is connected; connects first if needed.
    private fun whenReady(callback: (ready: Boolean, message: String) -> Unit) {
        // When already connected, the callback runs synchronously with an empty message.
        if (billingClient.isReady) return callback(true, "")
        pendingCalls.add(callback)
        // A connection already in progress will run this queued callback when it finishes.
        if (connecting) return
        connecting = true
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                connecting = false
                val ready = result.responseCode == BillingClient.BillingResponseCode.OK
                val message = if (ready) "" else result.debugMessage.ifBlank { "Google Play Billing is unavailable." }
                // The queue is copied and then cleared, so callbacks that call whenReady again add
                // to a fresh list instead of the one being iterated.
                val calls = pendingCalls.toList()
                pendingCalls.clear()
                calls.forEach { it(ready, message) }
            }
            // A disconnect only resets the flag. Queued callbacks stay until a later connection
            // attempt finishes setup.
            override fun onBillingServiceDisconnected() { connecting = false }
        })
    }

    companion object {
        fun buildFailure(status: String, message: String): Map<String, Any?> = mapOf("success" to false, "status" to status, "message" to message)
        /**
         * A null orderId becomes "", and the raw JSON and signature are passed through unchanged.
         */
        fun buildReceiptPayload(purchase: Purchase): Map<String, Any?> = mapOf("packageName" to purchase.packageName, "products" to purchase.products, "orderId" to purchase.orderId.orEmpty(), "purchaseToken" to purchase.purchaseToken, "purchaseTime" to purchase.purchaseTime, "purchaseState" to purchase.purchaseState, "acknowledged" to purchase.isAcknowledged, "autoRenewing" to purchase.isAutoRenewing, "originalJson" to purchase.originalJson, "signature" to purchase.signature)
        fun buildPurchaseResponse(purchase: Purchase): Map<String, Any?> {
            // productId is the first listed product, or "" when there is none; transactionId and
            // orderId carry the same value.
            return mapOf("success" to true, "status" to "purchased", "message" to "Google Play purchase completed. Verifying with Northbay...", "productIds" to purchase.products, "productId" to (purchase.products.firstOrNull().orEmpty()), "transactionId" to purchase.orderId.orEmpty(), "orderId" to purchase.orderId.orEmpty(), "purchaseToken" to purchase.purchaseToken, "purchaseState" to purchase.purchaseState, "purchaseTime" to purchase.purchaseTime, "acknowledged" to purchase.isAcknowledged, "autoRenewing" to purchase.isAutoRenewing, "receiptPayload" to buildReceiptPayload(purchase))
        }
    }
}
