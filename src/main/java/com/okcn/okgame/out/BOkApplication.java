/*
 * Keeps this Application in a static field once it is created; SdkInitializer fills the field
 * otherwise.
 */
package com.okcn.okgame.out;

import android.app.Application;
import android.content.Context;

public class BOkApplication extends Application {

    public static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }
}
