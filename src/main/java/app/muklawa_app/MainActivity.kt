/*
 * Hosts the Flutter app and, once its engine is configured, attaches a BillingHandler to the
 * engine's Dart messenger.
 */
package app.muklawa_app

import app.billing.BillingHandler
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {
  override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    super.configureFlutterEngine(flutterEngine)
    BillingHandler(this, flutterEngine.dartExecutor.binaryMessenger)
  }
}
