// Stand-in for androidx.multidex (not on Maven Central): on this JVM every class is on one class
// path, so there are no secondary dex files to install.
package androidx.multidex;

import android.content.Context;
import android.util.Log;

public final class MultiDex {
    private MultiDex() {
    }

    public static void install(Context context) {
        Log.i("MultiDex", "install: " + context.getPackageName() + " has no secondary dex files");
    }
}
