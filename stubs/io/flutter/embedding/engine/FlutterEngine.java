// Stand-in for the Flutter embedding: the engine with its messenger, plug-ins and platform views.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.FlutterInjector;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.loader.FlutterLoader;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.plugin.platform.PlatformViewRegistry;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final PlatformViewRegistry platformViewRegistry = new PlatformViewRegistry();
    private final PluginRegistry plugins;
    private final String aotSharedLibraryName;

    public FlutterEngine(Context context) {
        FlutterLoader loader = FlutterInjector.instance().flutterLoader();
        // No native engine is attached here; the real engine also calls
        // ensureInitializationComplete after this.
        loader.startInitialization(context.getApplicationContext());
        aotSharedLibraryName = loader.aotSharedLibraryName();
        plugins = new PluginRegistry(context.getApplicationContext(), this);
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    public PlatformViewRegistry getPlatformViewRegistry() {
        return platformViewRegistry;
    }

    /** The compiled Dart library this engine loaded. */
    public String getAotSharedLibraryName() {
        return aotSharedLibraryName;
    }
}
