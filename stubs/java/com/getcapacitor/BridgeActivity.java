/*
 * Stand-in for Capacitor's BridgeActivity (com.getcapacitor, Android bridge): the app's activity.
 * Plugins registered before onCreate are created there, and a call sent by plugin name, method
 * name and JSON options reaches that plugin's @PluginMethod, as the web app's calls do.
 */
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BridgeActivity extends Activity {

    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
    // A plugin's index here is the request code of its permission requests.
    private final List<Plugin> plugins = new ArrayList<>();
    private final Map<String, Plugin> pluginsByName = new HashMap<>();

    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        pluginClasses.add(pluginClass);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            Plugin plugin;
            try {
                plugin = pluginClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException("Cannot create plugin " + pluginClass.getName(), error);
            }
            plugin.load(this, plugins.size());
            plugins.add(plugin);
            pluginsByName.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
        }
    }

    /** Sends one call from the web app; the callback gets its outcome. */
    public void sendCall(String pluginName, String methodName, JSObject options, PluginCall.Callback callback) {
        PluginCall call = new PluginCall(methodName, options, callback);
        Plugin plugin = pluginsByName.get(pluginName);
        if (plugin == null) {
            call.reject("Plugin " + pluginName + " does not exist");
            return;
        }
        try {
            Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
            if (!method.isAnnotationPresent(PluginMethod.class)) {
                throw new NoSuchMethodException(methodName);
            }
            method.invoke(plugin, call);
        } catch (NoSuchMethodException error) {
            call.reject("Method " + methodName + " not implemented by " + pluginName);
        } catch (InvocationTargetException error) {
            call.reject("Method " + methodName + " failed: " + error.getCause());
        } catch (IllegalAccessException error) {
            call.reject("Method " + methodName + " failed: " + error);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode >= 0 && requestCode < plugins.size()) {
            plugins.get(requestCode).onPermissionsAnswered();
        }
    }
}
