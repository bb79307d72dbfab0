/*
 * Java face of the "nativeplayer" library. The constructor obtains a native handle, and each
 * instance method passes that handle to the matching native call. Where a result is returned, a
 * native return of 0 becomes true. Static helpers run a global native init and read the library
 * version, turning exceptions into false, -1 or an empty string. TypeSpec packs two 16-bit values
 * into one int.
 */
package com.caldalor.player.core;

import androidx.annotation.Keep;

public class NativePlayer {

    public interface PlayerListener {}

    /**
     * Set by nativeInit in the constructor, passed to every instance native call, and set to 0
     * after nativeFinalize.
     */
    private long nativeHandle;

    static {
        // Runs when the class is initialised; if the library cannot be loaded, System.loadLibrary
        // throws UnsatisfiedLinkError and the class cannot be used.
        System.loadLibrary("nativeplayer");
    }

    public static boolean initGlobal(){
        // Only Exception subclasses are turned into false; Errors such as UnsatisfiedLinkError
        // still propagate.
        try {
            return globalNativeInit();
        } catch (Exception exp) {
            return false;
        }
    }

    public static int getVersionCode(){
        try {
            return nativeGetVersionCode();
        } catch (Exception exp) {
            return -1;
        }
    }

    public static String getVersionName(){
        try {
            return nativeGetVersionName();
        } catch (Exception exp) {
            return "";
        }
    }

    private static native boolean globalNativeInit();
    private static native int nativeGetVersionCode();
    private static native String nativeGetVersionName();
    private native long nativeInit();
    private native void nativeFinalize(long handle);

    private native void nativeSetListener(PlayerListener listener, long handle);




    private native int nativeStart(String padJson, String url, SWPlayProperty property, long handle);
    private native int nativeStartEx(String padJson, String url, String appData, SWPlayProperty property, long handle);
    private native int nativeStop(long handle);

    private native int nativeSetProperty(String key, int value, long handle);

    private native int nativeSendKeyCode(int action, int keyCode, int metaState, long handle);

    private native int nativeSendKeyEvent(int action, int keyCode, long handle);

    private native int nativeSendTouchEvent(int action, int pointerCount, int[] xs, int[] ys, float[] pressures, long handle);


    /**
     * Type sits in the high 16 bits and subtype in the low 16; e.g. makeTypeSpec(2, 5) = 2 << 16 |
     * 5 = 131077, giving getType 2 and getSubType 5.
     */
    @Keep
    public static class TypeSpec{
        private static final int TYPE_SHIFT = 16;
        public static int getSubType(int spec) {
            return spec & 0xffff;
        }

        public static int getType(int spec) {
            // Arithmetic shift: a type with bit 15 set comes back negative, e.g.
            // makeTypeSpec(0x8000, 0) gives getType -32768.
            return spec >> TYPE_SHIFT;
        }

        public static int makeTypeSpec(int type, int subType) {
            // Both parts are masked to 16 bits before combining, so larger inputs lose their high
            // bits instead of overlapping.
            return (type & 0xffff) << TYPE_SHIFT | subType & 0xffff;
        }
    }

    public NativePlayer() {
        this.nativeHandle = this.nativeInit();
    }



    public void setListener(PlayerListener listener) {
        nativeSetListener(listener,nativeHandle);
    }


    /**
     * Releases the native side when the object is collected; super.finalize runs in finally even
     * if the native call throws.
     */
    protected void finalize() throws Throwable {
        try {
            nativeFinalize(this.nativeHandle);
            this.nativeHandle = 0L;

        } finally {
            super.finalize();
        }

    }

    /**
     * Argument order here is padJson then url, the reverse of IPlayEngine.start.
     */
    public boolean start(String padJson, String url, SWPlayProperty property) {
        return nativeStart(padJson, url, property, nativeHandle) == 0;
    }

    public boolean startEx(String padJson, String url, String appData, SWPlayProperty property){
        return nativeStartEx(padJson, url, appData, property, nativeHandle) == 0;
    }

    /**
     * stop and setProperty ignore the native return code.
     */
    public void stop() {
        nativeStop(nativeHandle);
    }

    public void setProperty(String key, int value) {
        nativeSetProperty(key, value, nativeHandle);
    }

    public boolean sendKeyEvent(int action, int keyCode) {
        return nativeSendKeyEvent(action, keyCode, nativeHandle) == 0;
    }

    public boolean sendKeyCode(int action, int keyCode, int metaState) {
        return nativeSendKeyCode(action, keyCode, metaState, nativeHandle) == 0;
    }

    /**
     * The arrays and pointerCount are passed unchanged to native code.
     */
    public boolean sendTouchEvent(int action, int pointerCount, int[] xs, int[] ys, float[] pressures) {
        return nativeSendTouchEvent(action, pointerCount, xs, ys, pressures, nativeHandle) == 0;
    }
}
