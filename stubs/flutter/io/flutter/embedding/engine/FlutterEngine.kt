// Stand-in for the Flutter engine: no Dart VM runs; its executor only carries the messenger on
// which the host's channels are registered.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }

    val dartExecutor = DartExecutor()
}
