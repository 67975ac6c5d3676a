// Stand-in for Flutter's FlutterEngine and DartExecutor: no Dart runs, the executor only holds the
// messenger that the channels register on.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
    val dartExecutor = DartExecutor()
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
