/*
 * An Activity that turns on EAN-13, UPC-A, Code 128 and QR in the scan settings, shows a picker
 * built from them as its whole content, and listens on the picker's overlay view. Scanning runs
 * only between onResume and onPause, and each barcode reported is printed as "symbology: data".
 */
package com.zenberix.scanditsdk.example;

import android.app.Activity;
import android.os.Bundle;

import com.zenberix.scanditsdk.BelritraSDKBarcodePicker;
import com.zenberix.scanditsdk.BelritraSDKScanSettings;
import com.zenberix.scanditsdk.interfaces.BelritraSDK;
import com.zenberix.scanditsdk.interfaces.BelritraSDKListener;

/**
 * The README's example: an Activity that scans EAN-13, UPC-A, Code 128 and QR codes and prints
 * each one it is told of.
 */
public class ScanExampleActivity extends Activity implements BelritraSDKListener {

    private BelritraSDKBarcodePicker mPicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BelritraSDKScanSettings settings = new BelritraSDKScanSettings();
        settings.setSymbologyEnabled(BelritraSDK.Symbology.EAN13, true);
        settings.setSymbologyEnabled(BelritraSDK.Symbology.UPC12, true);
        settings.setSymbologyEnabled(BelritraSDK.Symbology.CODE128, true);
        settings.setSymbologyEnabled(BelritraSDK.Symbology.QR, true);

        // The final false is the flag that ScanHost passes as isLegacy.
        mPicker = new BelritraSDKBarcodePicker(this, "your-app-key", settings, false);
        // Barcodes reach didScanBarcode through the overlay view's listeners, not through the
        // picker itself.
        mPicker.getOverlayView().addListener(this);
        setContentView(mPicker);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPicker.startScanning();
    }

    @Override
    protected void onPause() {
        mPicker.stopScanning();
        super.onPause();
    }

    @Override
    public void didScanBarcode(String barcode, String symbology) {
        System.out.println(symbology + ": " + barcode);
    }

    /**
     * Manual search entries are ignored.
     */
    @Override
    public void didManualSearch(String entry) {
    }
}
