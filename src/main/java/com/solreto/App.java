/*
 * Application subclass that hands itself to ApiClient.init when the app process starts.
 */
package com.solreto;

import android.app.Application;

import com.solreto.api.ApiClient;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        ApiClient.init(this);
    }

}
