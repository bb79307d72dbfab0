// Stand-in for the Flutter embedding: the process-wide holder of the Flutter loader.
package io.flutter;

import io.flutter.embedding.engine.loader.FlutterLoader;

public final class FlutterInjector {
    private static FlutterInjector instance = new FlutterInjector();
    private final FlutterLoader flutterLoader = new FlutterLoader();

    public static FlutterInjector instance() {
        return instance;
    }

    /** A new process starts with a new loader. */
    public static void reset() {
        instance = new FlutterInjector();
    }

    public FlutterLoader flutterLoader() {
        return flutterLoader;
    }
}
