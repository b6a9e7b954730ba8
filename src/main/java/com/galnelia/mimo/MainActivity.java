package com.galnelia.mimo;

import android.os.Bundle;

import app.marker.ad.ResultCallback;
import app.scanner.AppActivity;
import app.scanner.CameraScannerFragment;
import app.scanner.ScannerFragment;

import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.loggers.Log;
import com.brilanex.sdk.Brilanex;

/**
 * The launcher: starts the SDK, asks for the camera and storage permissions and shows the
 * scanner.
 */
public class MainActivity extends AppActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Before super.onCreate, which may bring back a scanner fragment that needs the SDK.
        Brilanex.init(getApplication(), getResources().getInteger(R.integer.app_id), getString(R.string.app_token), new ResultCallback<Void>() {
            @Override
            public void onResult(Void result, Throwable error) {
                Log.info(TAG, "Brilanex started");
            }
        });
        super.onCreate(savedInstanceState);
        requestPermissions(CameraScannerFragment.mPermissions, 10);
        ScannerFragment scanner = (ScannerFragment) getFragmentManager().findFragmentById(android.R.id.content);
        if (savedInstanceState == null) {
            scanner = new ScannerFragment();
            getFragmentManager().beginTransaction().add(android.R.id.content, scanner).commit();
        }
        // The scanner gets the scanned codes first: it acts on an app-launch splash.
        Brilanex.getInstance().setBrilanexScannerCallback(scanner);
    }
}
