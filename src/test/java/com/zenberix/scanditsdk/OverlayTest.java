/*
 * Builds a ScanHost and works on the overlay, child 1 of the picker. It checks button visibility
 * and placement, the icons shown, deprecated setters that only log, and the search bar's path to
 * the host's scan results and to its own listeners. Placement is checked as layout margins in
 * pixels derived from the overlay's size, and each check follows a draw of the overlay into an
 * offscreen bitmap.
 */
package com.zenberix.scanditsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.belritra.base.system.SbSystemUtils;
import com.zenberix.scanditsdk.interfaces.BelritraSDKOverlay;
import com.zenberix.scanditsdk.internal.gui.view.BelritraSDKCameraButton;
import com.zenberix.scanditsdk.internal.gui.view.BelritraSDKSearchBar;
import com.zenberix.scanditsdk.internal.gui.view.BelritraSDKTorchButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The overlay's buttons, deprecated setters and search bar.
 */
@RunWith(RobolectricTestRunner.class)
public class OverlayTest {

    @After
    public void tearDown() {
        ScanHost.resetSingletons();
    }

    private static void draw(View view) {
        // Fails early if the view has not been laid out, since a zero size would make
        // Bitmap.createBitmap throw.
        assertTrue(view.getWidth() > 0 && view.getHeight() > 0);
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private static void assertShows(ImageButton button, String rawName) {
        // Looks the raw resource up by name at runtime and compares pixels with sameAs; the cast
        // assumes the button holds a BitmapDrawable.
        int id = button.getResources().getIdentifier(rawName, "raw", button.getContext().getPackageName());
        Bitmap expected = BitmapFactory.decodeResource(button.getResources(), id);
        assertTrue(rawName, ((BitmapDrawable) button.getDrawable()).getBitmap().sameAs(expected));
    }

    @Test
    public void buttonsShowOnlyWhenTheyShouldWhereTheyArePlaced() {
        ScanHost.addCameras(true);
        // The seeded torch mode makes the torch button show, while the camera switch stays gone by
        // default.
        CameraControlTest.seed(0, "flash-mode-values", "off,torch");
        ScanHost host = new ScanHost(new BelritraSDKScanSettings());
        ViewGroup overlay = (ViewGroup) host.picker.getChildAt(1);
        BelritraSDKTorchButton torch = CameraControlTest.child(overlay, BelritraSDKTorchButton.class);
        BelritraSDKCameraButton camera = CameraControlTest.child(overlay, BelritraSDKCameraButton.class);

        draw(overlay);
        assertEquals(View.VISIBLE, torch.getVisibility());
        assertEquals(View.GONE, camera.getVisibility());
        assertShows(torch, "flashlight_turn_on_icon");
        // Positions are fractions of the overlay: for an overlay 480 × 800 px, 0.3 and 0.1 give a
        // left margin of 144 and a top margin of 80.
        host.picker.getOverlayView().setTorchButtonPosition(0.3f, 0.1f, 40, 20);
        draw(overlay);
        RelativeLayout.LayoutParams torchParams = (RelativeLayout.LayoutParams) torch.getLayoutParams();
        assertEquals(Arrays.asList((int) (overlay.getWidth() * 0.3f), (int) (overlay.getHeight() * 0.1f)),
                Arrays.asList(torchParams.leftMargin, torchParams.topMargin));

        BelritraSDKOverlay ui = host.picker.getOverlayView();
        // Disabling the torch hides its button, and visibility setting 1 still leaves the camera
        // button gone here.
        ui.setTorchEnabled(false);
        ui.setCameraSwitchVisibility(1);
        draw(overlay);
        assertEquals(View.GONE, torch.getVisibility());
        assertEquals(View.GONE, camera.getVisibility());

        ui.setCameraSwitchVisibility(2);
        // The camera button is placed from the right edge, and its 60 × 30 dp size is converted to
        // pixels, so the width is twice the height.
        ui.setCameraSwitchButtonPosition(0.1f, 0.2f, 60, 30);
        draw(overlay);
        assertEquals(View.VISIBLE, camera.getVisibility());
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) camera.getLayoutParams();
        int height = SbSystemUtils.pxFromDp(host.activity, 30);
        assertEquals(Arrays.asList((int) (overlay.getWidth() * 0.1f), (int) (overlay.getHeight() * 0.2f), 2 * height, height),
                Arrays.asList(params.rightMargin, params.topMargin, params.width, params.height));
        assertShows(camera, "camera_swap_icon");
        // A click swaps the icon for the pressed version.
        camera.performClick();
        assertShows(camera, "camera_swap_icon_pressed");

        // Camera info is cleared before cameras are added again, so the new host sees only the set
        // added with false, where setting 2 does not show the button.
        ShadowCamera.clearCameraInfo();
        ScanHost.addCameras(false);
        host = new ScanHost(new BelritraSDKScanSettings());
        overlay = (ViewGroup) host.picker.getChildAt(1);
        host.picker.getOverlayView().setCameraSwitchVisibility(2);
        draw(overlay);
        assertEquals(View.GONE, CameraControlTest.child(overlay, BelritraSDKCameraButton.class).getVisibility());
    }

    @Test
    public void deprecatedSettersOnlyLog() {
        ScanHost.addCameras(false);
        ScanHost host = new ScanHost(new BelritraSDKScanSettings());
        BelritraSDKOverlay ui = host.picker.getOverlayView();
        int children = ((ViewGroup) ui).getChildCount();
        // Cleared so only the logs from the setters below are counted.
        ShadowLog.clear();

        ui.showTitleBar(true);
        ui.showToolBar(true);
        ui.showMostLikelyBarcodeUIElement(true);
        ui.setInfoBannerY(0.5f);
        ui.drawViewfinderTextHook(true);
        ui.setTextForInitialScanScreenState("a");
        ui.setTextForBarcodePresenceDetected("a");
        ui.setTextForBarcodeDecodingInProgress("a");
        ui.setTextForMostLikelyBarcodeUIElement("a");
        ui.setTextIfNoBarcodeWasRecognized("a");
        ui.setTextToSuggestManualEntry("a");
        ui.setTitleMessage("a");
        ui.setLeftButtonCaption("a");
        ui.setLeftButtonCaptionWhenKeypadVisible("a");
        ui.setRightButtonCaption("a");
        ui.setRightButtonCaptionWhenKeypadVisible("a");

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("BelritraSDK");
        // Sixteen setters were called and sixteen messages logged, each mentioning deprecated, and
        // no child view was added or removed.
        assertEquals(16, logs.size());
        for (ShadowLog.LogItem log : logs) {
            assertTrue(log.msg, log.msg.contains("deprecated"));
        }
        assertEquals(children, ((ViewGroup) ui).getChildCount());
    }

    @Test
    public void searchEnteredReachesBothListenersUntilResetEmptiesIt() {
        ScanHost.addCameras(false);
        ScanHost host = new ScanHost(new BelritraSDKScanSettings());
        BelritraSDKOverlay ui = host.picker.getOverlayView();
        final List<String> entries = new ArrayList<String>();
        ui.addSearchBarListener(entry -> entries.add(entry));
        ui.showSearchBar(true);
        BelritraSDKSearchBar bar = CameraControlTest.child((ViewGroup) ui, BelritraSDKSearchBar.class);
        // Child 0 of the bar is its text field, and child 1 is the button that submits it.
        EditText field = (EditText) bar.getChildAt(0);
        ui.setSearchBarPlaceholderText("Code");
        assertEquals("Code", field.getHint().toString());

        field.setText("4006381333931");
        // The entry reaches the host's scan results as "search:" followed by the text, and the
        // bar's own listener as the bare text.
        bar.getChildAt(1).performClick();
        assertEquals(Arrays.asList("search:4006381333931"), host.scanned);
        assertEquals(Arrays.asList("4006381333931"), entries);

        ui.resetGUI();
        // The reset takes effect only after idle, and then the bar's text is empty.
        host.idle();
        assertEquals("", bar.getText());
    }
}
