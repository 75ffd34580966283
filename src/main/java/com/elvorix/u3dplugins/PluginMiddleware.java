/*
 * Singleton that loads the plugins named in the platform config and forwards Unity player events
 * and activity callbacks to each one, in load order. initialize must run first. It reads
 * disablePlugins and, unless that is "true", builds plugins and pluginsMap from the
 * comma-separated "plugins" entry. Each forwarding method returns at once when disable is set.
 * Otherwise it walks plugins, so calling one before initialize throws NullPointerException.
 */
package com.elvorix.u3dplugins;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;

import com.elvorix.AppContext;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class PluginMiddleware {
    private static PluginMiddleware instance = null;
    private UnityPlayerActivity activity;

    public boolean disable = false;

    /**
     * Created on the first call, and later calls return the same object.
     */
    public static PluginMiddleware getInstance(){
        if (instance == null)
        {
            instance = new PluginMiddleware();
        }
        return instance;
    }

    /**
     * Holds plugins in config order, and each lifecycle call visits them in this order.
     */
    public List<PluginBase> plugins;
    /**
     * Keyed by the trimmed name exactly as written in config, short or fully qualified. A repeated
     * name overwrites its map entry, while the list keeps both instances.
     */
    public HashMap<String, PluginBase> pluginsMap;
    private PluginBase loadPluginInstance(String pluginName) throws Exception{
        // Names starting with "com." are taken as fully qualified. Any other name is resolved
        // under PLUGIN_PACKAGE_NAME, so "Foo" becomes "com.ralsarel.plugins.Foo".
        String className = pluginName.startsWith("com.") ? pluginName : PLUGIN_PACKAGE_NAME + "." + pluginName;
        Class<?> mclz = Class.forName(className);
        // Throws if the class is missing, has no public no-argument constructor, or is not a
        // PluginBase. initialize catches that per plugin and continues.
        return (PluginBase)mclz.getConstructor().newInstance();
    }


    public static final String PLUGIN_PACKAGE_NAME = "com.ralsarel.plugins";
    /**
     * Name of the Unity GameObject that sendUnityMessege targets. It is public and static, so it
     * can be changed at run time.
     */
    public static String u3dCallbackObject = "PlatformUtils";

    public UnityPlayerActivity currentActivity() {
        return activity;
    }

    public void initialize(UnityPlayerActivity activity) {
        this.activity = activity;

        try {
            // Only the exact string "true" disables plugins. Any other value, or a missing key,
            // leaves them enabled.
            disable = AppContext.platformConfig.has("disablePlugins") && AppContext.platformConfig.getString("disablePlugins").equals("true");
            if (disable){
                return ;
            }
            AppUtils.logD("will initialize PluginMiddleware ...");

            pluginsMap = new HashMap<>();
            plugins = new ArrayList<>();
            // A value of "Foo, ,com.x.Bar" trims to "Foo", "" and "com.x.Bar", and the empty entry
            // is skipped below.
            String[] pluginNames = AppContext.platformConfig.getString("plugins").split(",");
            for (String pluginName:pluginNames){
                String name = pluginName.trim();
                if (!name.isEmpty())
                    try {
                        PluginBase plugin = loadPluginInstance(name);
                        if (plugin != null){
                            // The plugin is added to both collections before its initialize runs,
                            // so if initialize throws, the plugin is still kept and receives later
                            // events.
                            plugins.add(plugin);
                            pluginsMap.put(name, plugin);
                            plugin.initialize(this);
                            AppUtils.logD("Plugin: " + name + " instatiated and initialized !!");
                        }
                    }
                    catch (Exception e){
                        e.printStackTrace();
                        AppUtils.logE("Instatiate plugin instance named: " + pluginName + " failed !!! what:" + e.toString());
                    }
            }

            AppUtils.logD("initialize PluginMiddleware finished!");
        } catch (JSONException e) {
            e.printStackTrace();
            AppUtils.logE("parse plugins from platform failed !!! what:" + e.toString());
        }
    }


    public void sendUnityMessege(String methodName, String result) {
        // Messages are dropped until initialize has stored an activity.
        if (activity != null) {
            UnityPlayer.UnitySendMessage(u3dCallbackObject, methodName, result);
        }
    }

    public void onPlayerEvent(String json) {
        if (disable) {
            return;
        }
        // Each plugin's handler runs in turn, and an exception from one stops the loop for the
        // plugins after it.
        for (PluginBase plugin : plugins) {
            plugin.onPlayerEvent(json);
        }
    }

    public void onActivityConfigurationChanged(Configuration newConfig) {
        if (disable) {
            return;
        }
        for (PluginBase plugin : plugins) {
            plugin.onConfigurationChanged(newConfig);
        }
    }

    public void onCreate() {
        if (disable) {
            return;
        }
        for (PluginBase plugin : plugins) {
            plugin.onActivityCreate();
        }
    }

    // [ = Activity Bundle Mehod = ]
    public void onRestart() {
        if (disable) {
            return;
        }
        for (PluginBase plugin : plugins) {
            plugin.onActivityRestart();
        }
    }

    public void onStart() {
        if (disable) {
            return;
        }
        for (PluginBase plugin : plugins) {
            plugin.onActivityStart();
        }
    }

    public void onResume() {
        if (disable) {
            return;
        }
        for (PluginBase plugin : plugins) {
            plugin.onActivityResume();
        }
    }

    public void onPause() {
        if (disable) {
            return;
        }
        for (PluginBase plugin : plugins) {
            plugin.onActivityPause();
        }
    }

    public void onStop() {
        if (disable) {
            return;
        }
        for (PluginBase plugin : plugins) {
            plugin.onActivityStop();
        }
    }

    public void onDestroy() {
        if (disable) {
            return;
        }
        for (PluginBase plugin : plugins) {
            plugin.onActivityDestroy();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (disable) {
            return;
        }
        for (PluginBase plugin : plugins) {
            plugin.onActivityResult(requestCode, resultCode, intent);
        }
    }

    public void onNewIntent(Intent intent) {
        if (disable) {
            return;
        }
        for (PluginBase plugin : plugins) {
            plugin.onActivityNewIntent(intent);
        }
    }

    /**
     * Always returns false and consults no plugin, even when plugins are enabled.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public void onActivityBackPressed() {
        if (disable) {
            return;
        }
        for (PluginBase plugin : plugins) {
            plugin.onBackPressed();
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult) {
        if (disable) {
            return;
        }
        for (PluginBase plugin : plugins) {
            plugin.onRequestPermissionsResult(requestCode, permissions, grantResult);
        }
    }

}
