// Stand-in for the Flutter embedding: finds the app's compiled Dart library at start-up; an
// engine built after that loads the library that flutterApplicationInfo names.
package io.flutter.embedding.engine.loader;

import android.content.Context;

public class FlutterLoader {
    private FlutterApplicationInfo flutterApplicationInfo;

    public void startInitialization(Context applicationContext) {
        if (flutterApplicationInfo == null) {
            // The name is fixed and the context is ignored; Flutter reads the name from manifest
            // metadata, with libapp.so as the default.
            flutterApplicationInfo = new FlutterApplicationInfo("libapp.so");
        }
    }

    /** The library the next engine loads. */
    public String aotSharedLibraryName() {
        return flutterApplicationInfo.aotSharedLibraryName;
    }
}
