package com.zenberix.scanditsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;

import com.google.zxing.BarcodeFormat;
import com.zenberix.scanditsdk.interfaces.BelritraSDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PickerScanTest {

    private BelritraSDKScanSettings mSettings;

    @Before
    public void setUp() {
        ScanHost.addCameras(false);
        mSettings = new BelritraSDKScanSettings();
        mSettings.setSymbologyEnabled(BelritraSDK.Symbology.EAN13, true);
        mSettings.setSymbologyEnabled(BelritraSDK.Symbology.QR, true);
    }

    @Test
    public void cameraFrameWithCodeReachesBothListenersAndVibrates() {
        ScanHost host = new ScanHost(mSettings);

        host.frame(ScanHost.blank());
        assertEquals(Collections.emptyList(), host.scanned);
        assertEquals(Collections.emptyList(), host.sessions);

        host.frame(ScanHost.frameWith(BarcodeFormat.EAN_13, "5901234123457"));
        assertEquals(Arrays.asList("EAN13:5901234123457"), host.scanned);
        assertEquals(Arrays.asList("EAN13:5901234123457"), host.sessions);
        Vibrator vibrator = (Vibrator) host.activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
    }
}
