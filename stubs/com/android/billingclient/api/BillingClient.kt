// Stand-in for Google Play Billing: no Play Store is reached. It answers on the main looper, as
// the real client does. The catalogue is the system property "billing.products" (product ids,
// comma-separated). A launch answers OK and then reports an unpaid PENDING purchase with a fresh
// token; tests may hand in other answers through BillingClient.answers.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.UUID
import org.json.JSONObject

class BillingResult(val responseCode: Int, val debugMessage: String = "")

fun interface PurchasesUpdatedListener {
  fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

interface BillingClientStateListener {
  fun onBillingSetupFinished(result: BillingResult)
  fun onBillingServiceDisconnected()
}

fun interface ProductDetailsResponseListener {
  fun onProductDetailsResponse(billingResult: BillingResult, products: List<ProductDetails>)
}

fun interface ConsumeResponseListener {
  fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String)
}

class ProductDetails(val productId: String)

class Purchase(
  val products: List<String>,
  val purchaseState: Int,
  val purchaseToken: String,
  val packageName: String,
  val orderId: String? = null,
  val purchaseTime: Long = System.currentTimeMillis(),
  val isAcknowledged: Boolean = false,
  val isAutoRenewing: Boolean = false,
  val signature: String = "",
) {
  val originalJson: String
    get() = JSONObject(mapOf("orderId" to orderId, "packageName" to packageName, "productIds" to products, "purchaseTime" to purchaseTime, "purchaseState" to purchaseState, "purchaseToken" to purchaseToken, "acknowledged" to isAcknowledged)).toString()

  object PurchaseState {
    const val PURCHASED = 1
    const val PENDING = 2
  }
}

// Each params type below is its own builder: newBuilder() makes one, the setters fill it, build() returns it.
class PendingPurchasesParams {
  fun enableOneTimeProducts() = this
  fun build() = this
  companion object { fun newBuilder() = PendingPurchasesParams() }
}

class QueryProductDetailsParams {
  var productList = listOf<Product>()
  fun setProductList(productList: List<Product>) = apply { this.productList = productList }
  fun build() = this
  companion object { fun newBuilder() = QueryProductDetailsParams() }

  class Product {
    var productId = ""
    var productType = ""
    fun setProductId(productId: String) = apply { this.productId = productId }
    fun setProductType(productType: String) = apply { this.productType = productType }
    fun build() = this
    companion object { fun newBuilder() = Product() }
  }
}

class BillingFlowParams {
  var productDetailsParamsList = listOf<ProductDetailsParams>()
  fun setProductDetailsParamsList(productDetailsParamsList: List<ProductDetailsParams>) = apply { this.productDetailsParamsList = productDetailsParamsList }
  fun build() = this
  companion object { fun newBuilder() = BillingFlowParams() }

  class ProductDetailsParams {
    lateinit var productDetails: ProductDetails
    fun setProductDetails(productDetails: ProductDetails) = apply { this.productDetails = productDetails }
    fun build() = this
    companion object { fun newBuilder() = ProductDetailsParams() }
  }
}

class ConsumeParams {
  var purchaseToken = ""
  fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }
  fun build() = this
  companion object { fun newBuilder() = ConsumeParams() }
}

class BillingClient(private val context: Context, private val listener: PurchasesUpdatedListener) {
  private val main = Handler(Looper.getMainLooper())
  var isReady = false
    private set

  /** What the stand-in answers. update, when given, makes the launch's update from the product. */
  class Answers(
    val setup: BillingResult = BillingResult(BillingResponseCode.OK),
    val launch: BillingResult = BillingResult(BillingResponseCode.OK),
    val consume: BillingResult = BillingResult(BillingResponseCode.OK),
    val update: ((ProductDetails) -> Pair<BillingResult, MutableList<Purchase>?>)? = null,
  )

  fun startConnection(stateListener: BillingClientStateListener) {
    main.post {
      isReady = answers.setup.responseCode == BillingResponseCode.OK
      stateListener.onBillingSetupFinished(answers.setup)
    }
  }

  /**
   * This stub ignores productType and isReady and always answers OK, whereas the real client
   * answers SERVICE_DISCONNECTED when it is not connected.
   */
  fun queryProductDetailsAsync(params: QueryProductDetailsParams, responseListener: ProductDetailsResponseListener) {
    val catalogue = System.getProperty("billing.products", "").split(',').map { it.trim() }.filter { it.isNotEmpty() }
    val found = params.productList.filter { it.productId in catalogue }.map { ProductDetails(it.productId) }
    main.post { responseListener.onProductDetailsResponse(BillingResult(BillingResponseCode.OK), found) }
  }

  /**
   * This stub does not check isReady and reads only the first product, whereas the real client
   * returns SERVICE_DISCONNECTED when it is not connected.
   */
  fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
    val launch = answers.launch
    if (launch.responseCode != BillingResponseCode.OK) return launch
    val product = params.productDetailsParamsList.first().productDetails
    val update = answers.update
    main.post {
      val (result, purchases) = update?.invoke(product)
        ?: (BillingResult(BillingResponseCode.OK) to mutableListOf(Purchase(listOf(product.productId), Purchase.PurchaseState.PENDING, UUID.randomUUID().toString(), context.packageName)))
      listener.onPurchasesUpdated(result, purchases)
    }
    return launch
  }

  /**
   * Whatever the token, this stub answers the fixed consume result and changes no purchase.
   */
  fun consumeAsync(params: ConsumeParams, responseListener: ConsumeResponseListener) {
    val consume = answers.consume
    main.post { responseListener.onConsumeResponse(consume, params.purchaseToken) }
  }

  class Builder(private val context: Context) {
    private var listener: PurchasesUpdatedListener? = null
    fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
    fun enablePendingPurchases(params: PendingPurchasesParams) = this
    /**
     * This stub throws NullPointerException for a missing listener and never requires
     * enablePendingPurchases, whereas the real build throws IllegalArgumentException in either
     * case.
     */
    fun build() = BillingClient(context, listener!!)
  }

  object ProductType {
    const val INAPP = "inapp"
  }

  object BillingResponseCode {
    const val OK = 0
    const val USER_CANCELED = 1
    const val ERROR = 6
    const val ITEM_ALREADY_OWNED = 7
  }

  companion object {
    var answers = Answers()
    fun newBuilder(context: Context) = Builder(context)
  }
}
