/*
 * Base for plugins that PluginMiddleware creates by reflection and drives. initialize stores the
 * middleware, and every other method is an empty lifecycle or event hook that a subclass overrides
 * as needed. Subclasses need a public no-argument constructor, because loading uses
 * getConstructor().newInstance().
 */
package com.elvorix.u3dplugins;

import android.content.Intent;
import android.content.res.Configuration;

public abstract class PluginBase {
    protected PluginMiddleware middleware;

    public void initialize(PluginMiddleware middleware) {
        this.middleware = middleware;
    }

    public void deinitialize(){
    }

    public void onConfigurationChanged(Configuration newConfig){

    }

    public void onPlayerEvent(String json){

    }

    public void onActivityCreate(){

    }

    public void onActivityRestart(){

    }

    public void onActivityStart(){

    }

    public void onActivityResume(){

    }

    public void onActivityPause(){

    }

    public void onActivityStop(){

    }

    public void onActivityDestroy(){

    }

    public void onActivityResult(int reqCode, int resCode, Intent intent){

    }

    public void onBackPressed(){

    }

    public void onActivityNewIntent(Intent intent){

    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){

    }
}
