// Stand-in for the Flutter embedding (io.flutter.*): runs no Dart, only holds the messenger.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
