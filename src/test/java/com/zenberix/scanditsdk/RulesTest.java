/*
 * Checks the scanning rules through their public results: codes parsed from hand-written engine
 * JSON, the choice among new codes, duplicate filtering and caching in ScanSession, the MSI
 * Plessey checksum type the engine passes on, and the active scanning area of the scan settings.
 * Codes are built by code() and, where age matters, backdated by reflection. The checksum test
 * swaps the engine's private reader for a recording subclass, so no frame is ever decoded.
 */
package com.zenberix.scanditsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.RectF;

import com.zenberix.scanditsdk.internal.Code;
import com.zenberix.scanditsdk.internal.EngineThread;
import com.zenberix.scanditsdk.internal.ScanSession;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The rules that scanning rests on: codes from the engine, the session's arithmetic, the checksum
 * fallback and the scanning area.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private static Code code(String data, int hint) throws JSONException {
        // With null data the data and symbology keys are left out altogether, which gives an
        // undecoded code; every code gets the same location (centre 1,2, size 3x4, angle 90) and
        // only the hint varies.
        return Code.createFromJSON("{" + (data == null ? "" : "\"data\":\"" + data + "\",\"symbology\":\"EAN13\",")
                + "\"center_x\":1,\"center_y\":2,\"size_x\":3,\"size_y\":4,\"angle\":90,\"hint\":" + hint + "}");
    }

    /**
     * A code found the given number of milliseconds ago.
     */
    private static Code codeFoundAgo(String data, long ago) throws Exception {
        Code code = code(data, 0);
        // Overwrites the private timestamp with now minus ago, so a session sees the code as found
        // that long before the next update.
        Field timeStamp = Code.class.getDeclaredField("mTimeStamp");
        timeStamp.setAccessible(true);
        timeStamp.setLong(code, System.currentTimeMillis() - ago);
        return code;
    }

    @Test
    public void codesFromJsonNeedTheirLocationAndMapTheirHint() throws JSONException {
        // The empty catch is the passing path; reaching fail() means parsing accepted JSON without
        // center_x.
        try {
            Code.createFromJSON("{\"data\":\"1\",\"symbology\":\"QR\",\"center_y\":2,\"size_x\":3,\"size_y\":4,\"angle\":0,\"hint\":0}");
            fail("a missing center_x must throw");
        } catch (JSONException expected) {
        }
        // As asserted here, hint 3 maps to UNKNOWN with a score of 0, while hint 5 maps to
        // LOCATED_WITH_HIGH_CONFIDENCE.
        Code unknown = code("1", 3);
        assertEquals(Code.Hint.UNKNOWN, unknown.getHint());
        assertEquals(0, unknown.getScore());
        Code high = code(null, 5);
        assertEquals(Code.Hint.LOCATED_WITH_HIGH_CONFIDENCE, high.getHint());
        assertTrue(high.hasAccurateLocation());
        assertFalse(high.isDecoded());
        assertEquals(90.0, high.getAngle(), 0);
    }

    @Test
    public void bestNewCodeHasTheHighestScoreAndTheEarliestOnATie() throws JSONException {
        ScanSession session = new ScanSession(-1);
        Code recognized = code(null, 0);
        // Hints 4, 5, 0, 0, 1: the assertion needs hint 0 to outscore 4, 5 and 1, and the first
        // hint-0 code to beat the second one on the tie.
        session.update(Arrays.asList(code(null, 4), code(null, 5), recognized, code(null, 0), code(null, 1)));
        assertSame(recognized, session.getBestNewCode());

        // After this update none of the five earlier codes is counted as new, and neither the
        // hint-6 nor the hint-3 code is chosen as best.
        session.update(Arrays.asList(code(null, 6), code(null, 3)));
        assertNull(session.getBestNewCode());
        // Undecoded codes are always new and never kept.
        assertEquals(2, session.getNewCodes().size());
        assertEquals(Collections.emptyList(), session.getAllCodes());
        assertFalse(session.hasNewlyDecodedCodes());
    }

    @Test
    public void duplicateFilterAndCachingCountFromEachCodesTimeStamp() throws Exception {
        // Cache 1000 ms, duplicate filter 500 ms, and each age is checked against them.
        ScanSession session = new ScanSession(1000);
        session.setCodeDuplicateFilter(500);
        session.update(Arrays.asList(codeFoundAgo("a", 450), codeFoundAgo("b", 550), codeFoundAgo("c", 1100)));
        session.update(Arrays.asList(code("a", 0), code("b", 0), code("c", 0)));
        List<String> fresh = new ArrayList<String>();
        for (Code code : session.getNewCodes()) {
            fresh.add(code.getData());
        }
        // "a" is within the filter; "b" is past it; "c" has expired from the cache.
        assertEquals(Arrays.asList("b", "c"), fresh);
        // Four matches a and b from the first update, both younger than 1000 ms, plus the newly
        // found b and c.
        assertEquals(4, session.getAllCodes().size());

        // With -1 for both the cache and the filter, a code found 1,000,000 ms ago still counts as
        // a duplicate, so nothing is new.
        ScanSession keeping = new ScanSession(-1);
        keeping.setCodeDuplicateFilter(-1);
        keeping.update(Arrays.asList(codeFoundAgo("a", 1000000)));
        keeping.update(Arrays.asList(code("a", 0)));
        assertEquals(Collections.emptyList(), keeping.getNewCodes());
    }

    @Test
    public void msiPlesseyChecksumTypeFallsBackToOneOutsideItsRange() throws Exception {
        final List<Integer> types = new ArrayList<Integer>();
        EngineThread engine = new EngineThread();
        Field reader = EngineThread.class.getDeclaredField("mBarcodeReader");
        reader.setAccessible(true);
        // The anonymous subclass records each checksum type that reaches the reader, in the order
        // it arrives.
        reader.set(engine, new BelritraSDKBarcodeReader() {
            @Override
            public void setMsiPlesseyChecksumType(int checksumType) {
                types.add(checksumType);
            }
        });

        for (int type : new int[] { -1, 0, 4, 5 }) {
            engine.setMsiPlesseyChecksumType(type);
        }
        engine.quit();
        // 0 and 4 pass through unchanged, while -1 and 5 lie outside that range and become 1.
        assertEquals(Arrays.asList(1, 0, 4, 1), types);
    }

    @Test
    public void activeScanningAreaIsTheWholeFrameTheAreaSetOrABandAroundTheHotSpot() {
        BelritraSDKScanSettings settings = new BelritraSDKScanSettings();
        settings.setScanningHotSpotHeight(0.2f);
        // Restricted scanning is still off here, so the hot spot height has no effect and the
        // whole frame is used.
        assertEquals(new RectF(0, 0, 1, 1), settings.getActiveScanningArea(1));

        settings.enableRestrictedAreaScanning(true);
        // A band 0.2 high centred on the default hot spot y of 0.5 runs from 0.4 to 0.6.
        assertEquals(new RectF(0, 0.4f, 1, 0.6f), settings.getActiveScanningArea(1));
        settings.setScanningHotSpot(0.5f, 0.05f);
        // With the hot spot at y 0.05 the band would run from -0.05 to 0.15; its top is clipped to
        // 0 rather than the band being moved down.
        assertEquals(new RectF(0, 0, 1, 0.15f), settings.getActiveScanningArea(1));

        settings.setActiveScanningArea(0, new RectF(0.1f, 0.2f, 0.3f, 0.4f));
        // The area set for 0 is kept apart from the one for 1, which keeps the hot-spot band.
        assertEquals(new RectF(0.1f, 0.2f, 0.3f, 0.4f), settings.getActiveScanningArea(0));
        assertEquals(new RectF(0, 0, 1, 0.15f), settings.getActiveScanningArea(1));
    }
}
