/*
 * Drives BillingHandler through the launched app's messenger against the stub billing client and
 * checks the map each purchase call answers. Each case sets BillingClient.answers and sends a
 * purchase call through FlutterCall. It then idles the main looper so the stub's posted callbacks
 * run before the answer is read. The billing.products property set before every test makes
 * gems_100 the only catalogue product.
 */
package app.billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode.ERROR
import com.android.billingclient.api.BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED
import com.android.billingclient.api.BillingClient.BillingResponseCode.OK
import com.android.billingclient.api.BillingClient.BillingResponseCode.USER_CANCELED
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BillingHandlerTest {
  private val gems = mapOf("productId" to "gems_100")
  /**
   * Same product plus a stored purchase token; with ITEM_ALREADY_OWNED the handler is expected to
   * consume this token and report it as purchased.
   */
  private val gemsWithToken = gems + ("purchaseToken" to "old-token")

  @Before
  fun setUp() {
    System.setProperty("billing.products", "gems_100")
  }

  /**
   * The answer stays null until the looper is idled, because the stub posts its setup, query and
   * update callbacks to the main looper. The cast fails if the handler answered with error or
   * notImplemented.
   */
  private fun purchase(arguments: Map<String, Any?>, answers: BillingClient.Answers = BillingClient.Answers()): Map<*, *> {
    BillingClient.answers = answers
    val call = FlutterCall(launchApp(), "purchase", arguments)
    runMainLooper()
    return call.answer as Map<*, *>
  }

  /**
   * Builds Answers whose launch update reports code with the debug message boom and the given
   * purchases. consume sets the answer to the consume call made for an owned item.
   */
  private fun update(code: Int, vararg purchases: Purchase, consume: Int = OK) =
    BillingClient.Answers(consume = BillingResult(consume), update = { BillingResult(code, "boom") to purchases.toMutableList() })

  @Test
  fun purchaseFromFlutterIsPendingWhileUnpaid() {
    // Default Answers make the stub report an unpaid PENDING purchase with a random token, so the
    // receipt can only be checked against the answer's own token.
    val answer = purchase(gems)
    assertEquals("purchase_pending", answer["status"])
    val receipt = answer["receiptPayload"] as Map<*, *>
    assertEquals(answer["purchaseToken"], receipt["purchaseToken"])
    assertEquals(listOf("gems_100"), receipt["products"])
  }

  @Test
  fun updatesAreAnsweredByTheirCodeAndPurchase() {
    val paid = Purchase(listOf("gems_100"), Purchase.PurchaseState.PURCHASED, "token-1", "app.muklawa_app", "order-1")
    val answer = purchase(gems, update(OK, paid))
    assertEquals(listOf(true, "purchased", "gems_100", "order-1", "token-1"), listOf("success", "status", "productId", "transactionId", "purchaseToken").map { answer[it] })
    // USER_CANCELED, a purchase for another product (gems_500) and a purchase with state 0, which
    // the stub's PurchaseState does not name, each map to their own status.
    assertEquals("purchase_cancelled", purchase(gems, update(USER_CANCELED))["status"])
    assertEquals("purchase_missing", purchase(gems, update(OK, Purchase(listOf("gems_500"), 1, "t", "p")))["status"])
    assertEquals("purchase_state_invalid", purchase(gems, update(OK, Purchase(listOf("gems_100"), 0, "t", "p")))["status"])
    // For any other code the update's debug message, boom, becomes the answer's message.
    assertEquals(mapOf("success" to false, "status" to "purchase_failed", "message" to "boom"), purchase(gems, update(ERROR)))
  }

  @Test
  fun alreadyOwnedItemIsConsumedOnlyWithAStoredToken() {
    // Without a stored purchaseToken there is nothing to consume, so an owned item ends in this
    // message.
    assertEquals("This Google Play item is already owned.", purchase(gems, update(ITEM_ALREADY_OWNED))["message"])
    assertEquals(mapOf("success" to true, "status" to "purchased", "productId" to "gems_100", "purchaseToken" to "old-token"), purchase(gemsWithToken, update(ITEM_ALREADY_OWNED)))
    // A failing consume turns the recovery into a failure, although the launch reported the item
    // as owned.
    val failed = purchase(gemsWithToken, update(ITEM_ALREADY_OWNED, consume = ERROR))
    assertEquals("Google Play item could not be consumed for recovery.", failed["message"])
  }

  @Test
  fun setupProductAndLaunchFailures() {
    // Setup failure is answered before any product check, so even an empty argument map gets
    // billing_unavailable and not product_unavailable.
    assertEquals(mapOf("success" to false, "status" to "billing_unavailable", "message" to "Google Play Billing is unavailable."), purchase(emptyMap(), BillingClient.Answers(setup = BillingResult(ERROR))))
    assertEquals("product_unavailable", purchase(mapOf("productId" to "unknown"))["status"])
    // A missing productId is answered like an unknown one.
    assertEquals("product_unavailable", purchase(emptyMap())["status"])
    val launchFailed = purchase(gems, BillingClient.Answers(launch = BillingResult(ERROR)))
    assertEquals(listOf("billing_launch_failed", "Google Play billing could not be opened."), listOf(launchFailed["status"], launchFailed["message"]))
  }

  @Test
  fun secondPurchaseInFlightIsBusyAndOtherMethodsAreNotImplemented() {
    // All three calls are sent before the looper runs. The second arrives while the first is still
    // in flight and is refused at once with error busy, the first still ends pending, and restore
    // is not a handled method.
    BillingClient.answers = BillingClient.Answers()
    val messenger = launchApp()
    val first = FlutterCall(messenger, "purchase", gems)
    val second = FlutterCall(messenger, "purchase", gems)
    val other = FlutterCall(messenger, "restore", emptyMap())
    runMainLooper()
    assertEquals("error busy: Another Google Play purchase is already in progress.", second.answer)
    assertEquals("purchase_pending", (first.answer as Map<*, *>)["status"])
    assertEquals("notImplemented", other.answer)
  }
}
