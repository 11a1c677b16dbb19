// Stand-in for the Flutter engine and its Dart executor: no Dart runs here; the executor only
// carries the messenger on which the Flutter side's method calls arrive.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine(context: Context) {
  val dartExecutor = DartExecutor()
}

class DartExecutor {
  val binaryMessenger = BinaryMessenger()
}
