/*
 * Wraps a flag and a payload as the status/message map sent to Flutter.
 */
package app.bridge

class PluginResult(private var success: Boolean, private var message: Map<String, Any?>) {
  fun toMap(): Map<String, Any> {
    return mapOf(
      "status" to success,
      "message" to message
    )
  }
}
