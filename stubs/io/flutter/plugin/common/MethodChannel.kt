// Stands in for the Flutter embedding: the Flutter engine and its Dart side can't run here.
package io.flutter.plugin.common

data class MethodCall(val method: String, val arguments: Any?)

/** The Dart end. */
class BinaryMessenger {
	val handlers = HashMap<String, MethodChannel.MethodCallHandler?>()
	val received = ArrayList<MethodCall>()
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
	fun interface Result { fun success(result: Any?) }

	fun interface MethodCallHandler { fun onMethodCall(call: MethodCall, result: Result) }

	fun setMethodCallHandler(handler: MethodCallHandler?) { messenger.handlers[name] = handler }

	/**
	 * This only records the call, where Flutter's sends it to Dart.
	 */
	fun invokeMethod(method: String, arguments: Any?) { messenger.received += MethodCall(method, arguments) }
}
