/*
 * Application entry point that runs AppBootstrapper setup right after the framework's own
 * onCreate.
 */
package com.android.mcm.interrupterconfig;

import android.app.Application;

import startup.support.core.AppBootstrapper;

public class App extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        AppBootstrapper.setup(this);
    }
}
