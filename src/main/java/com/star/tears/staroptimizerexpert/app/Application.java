/*
 * Exposes the app object statically; getInstance returns null until onCreate has run.
 */
package com.star.tears.staroptimizerexpert.app;

public class Application extends android.app.Application {
    private static Application instance;

    public static android.app.Application getInstance(){
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance=this;
    }
}
