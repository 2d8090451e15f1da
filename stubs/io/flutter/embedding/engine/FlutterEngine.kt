// Stand-in for the Flutter embedding (io.flutter.*): no engine, only the Dart executor's messenger.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine(@Suppress("UNUSED_PARAMETER") context: Context) {
    val dartExecutor = DartExecutor()
}
