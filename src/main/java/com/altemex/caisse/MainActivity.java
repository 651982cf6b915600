package com.altemex.caisse;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

// The app's start: registers the hardware plugin so that the web app can call "MoamHardware".
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(MoamHardwarePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
