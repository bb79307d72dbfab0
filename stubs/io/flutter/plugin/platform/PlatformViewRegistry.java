// Stand-in for the Flutter embedding: keeps the view factories by view type and creates a view
// when the Dart side asks for one.
package io.flutter.plugin.platform;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class PlatformViewRegistry {
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();

    public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        if (factories.containsKey(viewTypeId)) {
            return false;
        }
        factories.put(viewTypeId, factory);
        return true;
    }

    /** The Dart side creates a view; its creation arguments pass through the factory's codec. */
    public PlatformView createView(Context context, String viewType, int id, Object args) {
        // Flutter's registry has no createView; its platform views controller decodes the bytes
        // that the Dart side sent.
        PlatformViewFactory factory = factories.get(viewType);
        if (factory == null) {
            throw new IllegalStateException("Trying to create a platform view of unregistered type: " + viewType);
        }
        Object decoded = factory.getCreateArgsCodec().decodeMessage(factory.getCreateArgsCodec().encodeMessage(args));
        return factory.create(context, id, decoded);
    }
}
