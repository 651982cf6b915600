/*
 * Stand-in for Capacitor's Plugin (com.getcapacitor, Android bridge): the base class of a native
 * plugin. It gives the plugin its activity, checks the permission aliases that the class's
 * @CapacitorPlugin declares, asks the activity for them, and runs the named @PermissionCallback
 * with the saved call once the user answers.
 */
package com.getcapacitor;

import android.content.Context;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.lang.reflect.Method;

public class Plugin {

    private BridgeActivity activity;
    private int requestCode;
    private PluginCall savedCall;
    private String savedCallback;

    void load(BridgeActivity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
    }

    public Context getContext() {
        return activity;
    }

    public PermissionState getPermissionState(String alias) {
        for (String permission : permissionStrings(alias)) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return PermissionState.DENIED;
            }
        }
        return PermissionState.GRANTED;
    }

    public void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        savedCall = call;
        savedCallback = callbackName;
        activity.requestPermissions(permissionStrings(alias), requestCode);
    }

    // Called by the activity with the user's answer, whatever it is.
    void onPermissionsAnswered() {
        PluginCall call = savedCall;
        String callbackName = savedCallback;
        savedCall = null;
        savedCallback = null;
        if (call == null) {
            return;
        }
        try {
            Method callback = getClass().getDeclaredMethod(callbackName, PluginCall.class);
            if (!callback.isAnnotationPresent(PermissionCallback.class)) {
                throw new NoSuchMethodException(callbackName + " is no @PermissionCallback");
            }
            callback.setAccessible(true);
            callback.invoke(this, call);
        } catch (ReflectiveOperationException error) {
            call.reject("Permission callback failed: " + error);
        }
    }

    private String[] permissionStrings(String alias) {
        for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            if (permission.alias().equals(alias)) {
                return permission.strings();
            }
        }
        throw new IllegalArgumentException("Unknown permission alias: " + alias);
    }
}
