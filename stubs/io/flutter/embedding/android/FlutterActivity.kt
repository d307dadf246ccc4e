// Stands in for the Flutter embedding: the Flutter engine and its Dart side can't run here.
package io.flutter.embedding.android

import io.flutter.plugin.common.BinaryMessenger

open class FlutterActivity : android.app.Activity() {
	val flutterEngine: FlutterEngine? = FlutterEngine()
}

class FlutterEngine { val dartExecutor = DartExecutor() }

class DartExecutor { val binaryMessenger = BinaryMessenger() }
