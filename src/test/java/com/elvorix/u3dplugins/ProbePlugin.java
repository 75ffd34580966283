/*
 * A PluginBase subclass that PluginMiddleware builds from a class name; it appends one short tag
 * per call to a static list that tests read back. initialize calls super first, so the base keeps
 * its middleware before the tag is added. Every activity hook and player event is recorded, along
 * with the intent action, request codes or JSON the call carries.
 */
package com.elvorix.u3dplugins;

import android.content.Intent;
import android.content.res.Configuration;

import java.util.ArrayList;
import java.util.List;

/** A plug-in a test names in platform.json: it records what reaches it. */
public class ProbePlugin extends PluginBase {
    /**
     * Shared by all instances and appended in call order.
     */
    public static final List<String> calls = new ArrayList<>();

    @Override public void initialize(PluginMiddleware m) { super.initialize(m); calls.add("initialize"); }
    @Override public void onPlayerEvent(String json) { calls.add("event " + json); }
    @Override public void onActivityCreate() { calls.add("onCreate"); }
    @Override public void onActivityStart() { calls.add("onStart"); }
    @Override public void onActivityResume() { calls.add("onResume"); }
    @Override public void onActivityPause() { calls.add("onPause"); }
    @Override public void onActivityStop() { calls.add("onStop"); }
    @Override public void onActivityRestart() { calls.add("onRestart"); }
    @Override public void onActivityDestroy() { calls.add("onDestroy"); }
    @Override public void onActivityNewIntent(Intent i) { calls.add("onNewIntent " + i.getAction()); }
    @Override public void onActivityResult(int req, int res, Intent i) { calls.add("onActivityResult " + req + " " + res); }
    @Override public void onRequestPermissionsResult(int req, String[] p, int[] g) { calls.add("onRequestPermissionsResult " + req); }
    @Override public void onConfigurationChanged(Configuration c) { calls.add("onConfigurationChanged"); }
    @Override public void onBackPressed() { calls.add("onBackPressed"); }
}
