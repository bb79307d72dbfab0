/*
 * Bridges the Flutter method channel named "dfa" to the patch code. The engine binding is stored
 * first. Only when an activity attaches does setup create the channel and a PatchPicker tied to
 * that activity, then register the picker for activity and permission results. Calls from Dart are
 * routed in onMethodCall, with every result wrapped in MainThreadResult before it is handed to
 * PatchPicker or answered directly from DfaLoader. Detaching from the activity, including for
 * configuration changes, removes the listeners, drops the picker and unhooks the channel;
 * reattaching runs setup again with a new picker.
 */
package com.chenenyu.dfa;

import android.app.Activity;
import android.app.Application;

import androidx.annotation.NonNull;

import com.chenenyu.dfa.model.PatchInfo;
import com.chenenyu.dfa.util.MainThreadResult;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

public class DfaPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    private MethodChannel channel;
    private PatchPicker picker;
    private Application application;
    private ActivityPluginBinding activityBinding;
    private FlutterPlugin.FlutterPluginBinding pluginBinding;

    /**
     * Shared by both embedding styles: one of registrar or activityBinding is expected to be
     * non-null, and the picker is registered with whichever is given so it receives the
     * file-picker result and the storage-permission answer.
     */
    private void setup(
            final BinaryMessenger messenger,
            final Application application,
            final Activity activity,
            final PluginRegistry.Registrar registrar,
            final ActivityPluginBinding activityBinding) {
        this.application = application;
        // A new picker is built on every attach, so a result pending in a previous picker is not
        // carried over.
        this.picker = new PatchPicker(activity);
        this.activityBinding = activityBinding;
        this.channel = new MethodChannel(messenger, "dfa");
        this.channel.setMethodCallHandler(this);
        if (registrar != null) {
            // V1 embedding setup for activity listeners.
            registrar.addActivityResultListener(this.picker);
            registrar.addRequestPermissionsResultListener(this.picker);
        } else if (activityBinding != null) {
            // V2 embedding setup for activity listeners.
            activityBinding.addActivityResultListener(this.picker);
            activityBinding.addRequestPermissionsResultListener(this.picker);
        }
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        // Relies on onAttachedToEngine having run first, because the messenger and the application
        // context come from pluginBinding.
        activityBinding = binding;
        setup(
                pluginBinding.getBinaryMessenger(),
                (Application) pluginBinding.getApplicationContext(),
                activityBinding.getActivity(),
                null,
                activityBinding);
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        pluginBinding = binding;
    }

    @Override
    public void onDetachedFromActivity() {
        teardown();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // Treated like a full detach; onReattachedToActivityForConfigChanges then rebuilds the
        // channel and picker through onAttachedToActivity.
        onDetachedFromActivity();
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        pluginBinding = null;
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // Wrapping first means every branch below, including results completed later from
        // background work, replies through MainThreadResult.
        result = new MainThreadResult(result);
        if ("installPatch".equals(call.method)) {
            String patchPath = call.argument("path");
            picker.installPatch(application, patchPath, result);
        } else if ("installedPatch".equals(call.method)) {
            // Answers with the stored patch's JSON, or null when nothing is recorded; the
            // loadedPatch branch follows the same shape.
            PatchInfo installedPatch = DfaLoader.loadInstalledPatch(application);
            if (installedPatch != null) {
                result.success(installedPatch.toJson());
            } else {
                result.success(null);
            }
        } else if ("loadedPatch".equals(call.method)) {
            PatchInfo loadedPatch = DfaLoader.loadLoadedPatch(application);
            if (loadedPatch != null) {
                result.success(loadedPatch.toJson());
            } else {
                result.success(null);
            }
        } else if ("cleanAll".equals(call.method)) {
            // Deletion and the preference reset happen before the reply, so Dart sees null only
            // after both have been requested.
            picker.clearInstalledPatch();
            result.success(null);
        } else if ("choosePatchFile".equals(call.method)) {
            // Not answered here; PatchPicker keeps the result until the permission and picker flow
            // finishes.
            picker.pickFile(result);
        } else {
            result.notImplemented();
        }
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        onAttachedToActivity(binding);
    }

    private void teardown() {
        // Listeners are removed while the binding is still held, since removal goes through it.
        if (activityBinding != null) {
            activityBinding.removeActivityResultListener(picker);
            activityBinding.removeRequestPermissionsResultListener(picker);
            activityBinding = null;
        }
        picker = null;

        channel.setMethodCallHandler(null);
        channel = null;
    }
}
