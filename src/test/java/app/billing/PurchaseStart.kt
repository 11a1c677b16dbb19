package app.billing

import android.app.Activity
import android.os.Looper
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the manifest's launcher activity and returns its engine's messenger. */
fun launchApp(): BinaryMessenger {
  val context = RuntimeEnvironment.getApplication()
  val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
  @Suppress("UNCHECKED_CAST")
  val type = Class.forName(intent.component!!.className) as Class<Activity>
  val activity = Robolectric.buildActivity(type, intent).setup().get() as FlutterActivity
  return activity.flutterEngine.dartExecutor.binaryMessenger
}

/** Plays the Flutter side: sends one call on the billing channel and keeps its answer. */
class FlutterCall(messenger: BinaryMessenger, method: String, arguments: Map<String, Any?>) : MethodChannel.Result {
  var answer: Any? = null

  init {
    messenger.send("muklawa.mobile_billing", MethodCall(method, arguments), this)
  }

  override fun success(result: Any?) { answer = result }
  override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = "error $errorCode: $errorMessage" }
  override fun notImplemented() { answer = "notImplemented" }
}

fun runMainLooper() = shadowOf(Looper.getMainLooper()).idle()

/**
 * The start: mvn -q test -Dtest=PurchaseStart -Dbilling.products=ID,... -Dids=ID,...
 * Buys each of ids in turn (an empty item sends no productId) and prints each answer.
 */
@RunWith(RobolectricTestRunner::class)
class PurchaseStart {
  @Test
  fun start() {
    val messenger = launchApp()
    for (id in System.getProperty("ids", "").split(',')) {
      val call = FlutterCall(messenger, "purchase", if (id.isEmpty()) emptyMap() else mapOf("productId" to id))
      runMainLooper()
      println("$id -> ${call.answer}")
    }
  }
}
