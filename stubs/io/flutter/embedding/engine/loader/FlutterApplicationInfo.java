// Stand-in for the Flutter embedding: where the app's compiled Dart code is found.
package io.flutter.embedding.engine.loader;

public final class FlutterApplicationInfo {
    public final String aotSharedLibraryName;

    /**
     * Flutter's constructor also takes snapshot, asset and native-library paths and flags.
     */
    public FlutterApplicationInfo(String aotSharedLibraryName) {
        this.aotSharedLibraryName = aotSharedLibraryName;
    }
}
