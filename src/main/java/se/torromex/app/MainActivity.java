/*
 * Starts the Capacitor web app with PhoneLive registered before the bridge is built in
 * super.onCreate.
 */
package se.torromex.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override public void onCreate(Bundle savedInstanceState) {
        registerPlugin(PhoneLivePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
