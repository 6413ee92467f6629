/*
 * Checks the JSON that the BelritraSDKDiagnostics singleton builds from values, arrays, events and
 * exceptions, and that its new-event listener fires once for each added entry. The instance is
 * shared, so the test cleans it first and checks that cleaning empties it.
 */
package com.zenberix.scanditsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenberix.scanditsdk.internal.BelritraSDKDiagnostics;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The diagnostics collection.
 */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {

    @Test
    public void valuesArraysEventsAndExceptionsComeOutInTheirShapes() throws Exception {
        BelritraSDKDiagnostics diagnostics = BelritraSDKDiagnostics.getInstance();
        // Cleared first because the singleton may still hold entries from earlier use.
        diagnostics.clean();
        final int[] notified = new int[1];
        diagnostics.setOnNewEventListener(() -> notified[0]++);

        diagnostics.addValue("text", "a");
        diagnostics.addValue("number", 3);
        diagnostics.addValue("flag", true);
        diagnostics.addValue("numbers", new int[] { 1, 2 });
        diagnostics.addValue("texts", new String[] { "b" });
        diagnostics.addValue("grid", new int[][] { { 1 }, { 2, 3 } });
        diagnostics.addEvent("event", "first");
        diagnostics.addEvent("event", "second");
        diagnostics.addEvent("number", "replaces the value");
        diagnostics.addException("failure", new IllegalStateException("boom"));
        // Six values, three events and one exception make 10 notifications.
        assertEquals(10, notified[0]);

        JSONObject root = new JSONObject(diagnostics.getPlaintext());
        JSONObject text = root.getJSONObject("text");
        assertEquals("a", text.getString("value"));
        assertTrue(text.has("time"));
        assertTrue(root.getJSONObject("flag").getBoolean("value"));
        JSONObject numbers = root.getJSONObject("numbers");
        assertEquals("numbers", numbers.getString("id"));
        assertEquals("[1,2]", numbers.getJSONArray("content").toString());
        // Arrays come out as an object with id and content and no time, while scalars carry value
        // and time.
        assertFalse(numbers.has("time"));
        assertEquals("[\"b\"]", root.getJSONObject("texts").getJSONArray("content").toString());
        // A two-dimensional array is written under value as nested arrays.
        assertEquals("[[1],[2,3]]", root.getJSONObject("grid").getJSONArray("value").toString());
        JSONArray events = root.getJSONArray("event");
        assertEquals("second", events.getJSONObject(1).getString("value"));
        // An event added under a key that held a value replaces it with a one-entry array.
        assertEquals(1, root.getJSONArray("number").length());
        String trace = root.getJSONObject("failure").getString("value");
        assertTrue(trace, trace.contains("IllegalStateException: boom") && trace.contains("\tat "));

        diagnostics.clean();
        assertEquals("{}", diagnostics.getPlaintext());
        // clean sends no notification, so the count stays at 10.
        assertEquals(10, notified[0]);
    }
}
