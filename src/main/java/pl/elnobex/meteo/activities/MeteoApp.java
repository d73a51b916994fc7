/*
 * Application subclass whose startup only runs the framework's default onCreate.
 */
package pl.elnobex.meteo.activities;

import android.app.Application;

public class MeteoApp extends Application {
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
