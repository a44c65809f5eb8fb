// Stand-in for the Flutter engine (not served by any registry): it runs no Dart; it only owns the
// DartExecutor whose messenger the channels register on.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
