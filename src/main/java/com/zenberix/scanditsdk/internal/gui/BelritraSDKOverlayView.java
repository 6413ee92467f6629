/*
 * Draws the scanner overlay on top of the camera preview: a viewfinder frame, a logo, an indicator
 * around the best detected code, torch and camera-switch buttons, and an optional search bar. The
 * engine thread reports camera events and finished frames through the callbacks and
 * frameCompleted, which only post messages. The inner handler then updates the preview size,
 * transforms, indicator and listeners on the thread that built the view. Two matrices built by
 * updateTransform are shared: onDraw maps preview pixels to the view with one, and onTouchEvent
 * maps taps back for autofocus with the other. Public setters store settings and request a redraw.
 */
package com.zenberix.scanditsdk.internal.gui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.zenberix.scanditsdk.interfaces.BelritraSDKCode;
import com.zenberix.scanditsdk.interfaces.BelritraSDKListener;
import com.zenberix.scanditsdk.interfaces.BelritraSDKOverlay;
import com.zenberix.scanditsdk.interfaces.BelritraSDKSearchBarListener;
import com.zenberix.scanditsdk.internal.Code;
import com.zenberix.scanditsdk.internal.EngineThread;
import com.zenberix.scanditsdk.internal.ScanSession;
import com.zenberix.scanditsdk.internal.gui.view.BelritraSDKCameraButton;
import com.zenberix.scanditsdk.internal.gui.view.BelritraSDKLogo;
import com.zenberix.scanditsdk.internal.gui.view.BelritraSDKSearchBar;
import com.zenberix.scanditsdk.internal.gui.view.BelritraSDKTorchButton;
import com.belritra.base.camera.SbCamera;
import com.belritra.base.camera.SbCameraListener;
import com.belritra.base.camera.SbDeviceProfile;
import com.belritra.base.geometry.SbRectangle;
import com.belritra.base.system.SbSystemUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Belritra SDK main UI view.
 *
 */
@SuppressLint("ViewConstructor") // since this view is only laid out programmatically
public final class BelritraSDKOverlayView extends RelativeLayout implements BelritraSDKOverlay, SbCameraListener {

	/**
	 * Handler is needed to move message processing to the main thread.
	 */
	Handler mHandler = null;

	/**
	 * The engine thread that drives the camera and the scanning.
	 */
	EngineThread mEngineThread = null;

    /**
     * Search bar UI element.
     */
    private BelritraSDKSearchBar mSearchBar = null;
    /**
     * Receives the search bar text on submit. Unlike mListeners, nothing filters null or duplicate
     * entries here, so a listener added twice is called twice.
     */
    private ArrayList<BelritraSDKSearchBarListener> mSearchBarListeners = new ArrayList<BelritraSDKSearchBarListener>();

	/**
	 * Barcode indicator, transformed to the correct orientation.
	 */
	private BarcodeIndicator mIndicator = null;
	
	/**
	 * Indicates whether coordinates should be mirrored (for when front-facing camara is active).
	 */
	private boolean mMirrorCoordinates = false;
	
	/**
	 * Transform between camera image (landscape) coordinates and display coordinates.
	 */
	private Matrix mLandscapeToViewTransform = new Matrix();
	
	/**
	 * Transform between display coordinates and camera image (landscape) coordinates.
	 */
	private Matrix mViewToLandscapeTransform = new Matrix();
	
	/**
	 * Preview size last used to build the transforms. It stays 0 until the first finished frame
	 * arrives, so the matrices stay identity until then.
	 */
	private int mPreviewWidth = 0;
	private int mPreviewHeight = 0;
	
	/**
	 * The central ViewFinder for SBSDKOverlayView. 
	 */
	private final ViewFinder mViewFinder;
	
	/**
	 * If true, the location of codes that are not decoded yet is indicated as well.
	 */
	private boolean mShowPresumedBarcodeLocation = false;
	
	/**
	 * If true, the legacy UI is used.
	 */
	private boolean mIsLegacy = false;
	
	/**
	 * If the ViewfinderVisible is set to NO, the ViewFinder won't be drawn.
	 */
	private boolean mViewfinderVisible = true;
	
	/**
	 * The Belritra logo.
	 */
	private final BelritraSDKLogo mLogo;
	
	/**
	 * The torch on/off button
	 */
	private final BelritraSDKTorchButton mTorchButton;
	
	/**
	 * Camera switch button. It is disabled on each click and enabled again when the engine reports
	 * a newly initialized camera.
	 */
	private final BelritraSDKCameraButton mCameraButton;
	
    /**
     * Holds the viewfinder size and center as fractions of the view, plus the normal and decoded
     * colors. onSizeChanged turns them into pixels.
     */
    private final ViewFinderUserSettings mViewFinderUserSettings;

    private SbDeviceProfile mDeviceProfile = null;
	
	private ScanFeedback mScanFeedback = null;


	/**
	 * Listeners notified of scans and manual searches. addListener keeps the list free of null and
	 * duplicates.
	 */
	private ArrayList<BelritraSDKListener> mListeners = new ArrayList<BelritraSDKListener>();

	/**
	 * Constructor.
	 */
	public BelritraSDKOverlayView(Context context, EngineThread engine, SbDeviceProfile deviceProfile,  boolean isLegacy) {
		// The handler is created before the view registers as camera listener, so camera callbacks
		// always find mHandler set.
		super(context);

		// Initialize the handler.
		mHandler = new BarcodeOverlayMessageHandler(this);

		// Initialize engine thread reference.
		mEngineThread = engine;
		
		mIsLegacy = isLegacy;
		
		mDeviceProfile = deviceProfile;
		
		// Only the logo depends on the device profile at construction; the camera button reads it
		// again on every draw.
		mLogo = new BelritraSDKLogo(context, isLegacy, mDeviceProfile.isTablet());
		
		// Initialize indicator.
		mIndicator = new BarcodeIndicator(context);
		
		
		// The viewfinder, indicator and logo are not child views; onDraw paints them directly.
		mViewFinder = new ViewFinder(context);
		mViewFinderUserSettings = new ViewFinderUserSettings();
		// The indicator starts hidden and is shown only by updateIndicator once a code has an
		// accurate location.
		mIndicator.setVisible(false);
		
		// Register this view as an event listener at engine thread.
		mEngineThread.addCameraListenerAsync(this);
		
		// Initialize the torch button
		mTorchButton = new BelritraSDKTorchButton(context, isLegacy);
		// The buttons are real child views, so clicks reach them before this view's onTouchEvent.
		mTorchButton.setOnClickListener(new TorchSwitchButtonListener());
		addView(mTorchButton);
		
		mCameraButton = new BelritraSDKCameraButton(context, isLegacy);
		mCameraButton.setOnClickListener(new CameraSwitchButtonListener());
		addView(mCameraButton);
		
		// A RelativeLayout skips onDraw by default; without this line the viewfinder, logo and
		// indicator would never be painted.
		this.setWillNotDraw(false);
		
		// ScanFeedback gives the beep and vibration on each decoded best code; its settings come
		// from setBeepEnabled and setVibrateEnabled.
		mScanFeedback = new ScanFeedback(context);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Update view finder rectangle location and size.
		super.onSizeChanged(w, h, oldw, oldh);
		// Viewfinder pixels are the stored fractions times the view size. Example: a 1080 x 1920
		// view with size (0.8, 0.4) and center (0.5, 0.5) gives an 864 x 768 viewfinder centered
		// at (540, 960).
		int rotation = SbSystemUtils.getDisplayRotation(getContext());
		PointF viewFinderUserSetSize = mViewFinderUserSettings.getViewFinderSize(rotation, mIsLegacy);
		PointF viewFinderUserSetCenter = mViewFinderUserSettings.getViewFinderCenter();
		mViewFinder.setSize((int)(w*viewFinderUserSetSize.x), (int)(h*viewFinderUserSetSize.y));
		mViewFinder.setLocation((int)(w*viewFinderUserSetCenter.x), (int)(h*viewFinderUserSetCenter.y));

		// The transforms depend on the view size, so they are rebuilt here with the stored preview
		// size.
		updateTransform(rotation, w, h, mPreviewWidth, mPreviewHeight);
		invalidate();
	}
	
	/**
	 * Builds both matrices from the display rotation, view size, preview size and mirror flag.
	 * Each call resets them first, so calls do not stack.
	 */
	private void updateTransform(int rotation, int width, int height, int previewWidth, int previewHeight) {
		mLandscapeToViewTransform.reset();
		mViewToLandscapeTransform.reset();
		
		// With no known preview size the matrices stay identity, which also avoids dividing by
		// zero.
		if (previewWidth != 0 && previewHeight != 0) {
			// Forward map: preview pixels to 0..1, mirror x as 1 - x if needed, rotate about the
			// center, then scale to view pixels. Example with a 640 x 480 preview, rotation 90 and
			// a 1080 x 1920 view: preview (320, 240) becomes (0.5, 0.5) and then (540, 960), and
			// preview (0, 0) becomes (1, 0) and lands at view (1080, 0).
			mLandscapeToViewTransform.postScale(1.0f/previewWidth, 1.0f/previewHeight);
			if (mMirrorCoordinates) {
				mLandscapeToViewTransform.postScale(-1.0f, 1.0f, 0.5f, 0.5f);
			}
			mLandscapeToViewTransform.postRotate(rotation, 0.5f, 0.5f);
			mLandscapeToViewTransform.postScale(width, height);
			
			// The reverse map only normalizes the view, rotates back by the opposite angle and
			// undoes mirroring, so it returns normalized 0..1 coordinates rather than preview
			// pixels.
			mViewToLandscapeTransform.postScale(1.0f/width, 1.0f/height);
			// Steps run in reverse order. With the numbers above, a tap at (1080, 0) becomes (1,
			// 0) and the 270 degree turn brings it to (0, 0).
			mViewToLandscapeTransform.postRotate(360 - rotation, 0.5f, 0.5f);
			if (mMirrorCoordinates) {
				mViewToLandscapeTransform.postScale(-1.0f, 1.0f, 0.5f, 0.5f);
			}
		}
	}

	@Override
	public void didInitializeCamera(SbCamera.CameraFacing facing, int previewWidth, int previewHeight) {
		// Camera callbacks are only posted, so the view is touched solely on the handler's thread.
		// arg1 and arg2 carry the preview width and height.
		mHandler.sendMessage(mHandler.obtainMessage(BarcodeOverlayMessageHandler.INITIALIZED_CAMERA, previewWidth, previewHeight));
	}

	@Override
	public void didCloseCamera() {
		// The redraw lets dispatchDraw hide the torch button once the engine reports no torch.
		mHandler.sendEmptyMessage(BarcodeOverlayMessageHandler.CLOSED_CAMERA);
	}

	/**
	 * The torch button shows only when the camera has a torch and setTorchEnabled has allowed it.
	 */
	private boolean shouldDisplayTorchOnOffButton() {
		return mEngineThread.hasTorch()
				&& mTorchButton.isVisibleIfTorchAvailable();
	}

    /**
     * Any visibility value other than 1 or 2 hides the button. Even when allowed, the button needs
     * both a back and a front camera.
     */
    private boolean shouldDisplayCameraSwitchButton() {
		boolean displayButton = false;
		// Visibility 1 shows the button on tablets only, 2 shows it always.
		if (mCameraButton.getVisibilityIfAvailable() == 1) {
			if (mDeviceProfile.isTablet()) {
				displayButton = true;
			}
		} else if (mCameraButton.getVisibilityIfAvailable() == 2) {
			displayButton = true;
		}
		if (displayButton && mDeviceProfile.hasBackCamera() && mDeviceProfile.hasFrontCamera()) {
			return true;
		}
		return false;
    }

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);

		// Button visibility is worked out again on every draw pass, so any invalidate() applies
		// the latest torch state, camera facing and settings.
		if (shouldDisplayTorchOnOffButton()) {
			mTorchButton.setVisibility(View.VISIBLE);
		} else {
			mTorchButton.setVisibility(View.GONE);
		}
		
        if (shouldDisplayCameraSwitchButton()) {
			mCameraButton.setVisibility(View.VISIBLE);
		} else {
			mCameraButton.setVisibility(View.GONE);
		}

        // The search bar height, or 0 without a bar, is passed on so the button placement can take
        // the bar at the top into account.
        int yOffset = 0;
        if (mSearchBar != null) {
            yOffset = mSearchBar.getHeight();
        }


		// The torch button is synced with the engine's torch state on every draw, so it also
		// follows torch changes made outside the click handler.
		mTorchButton.updateEnabled(mEngineThread.getTorchState());
		mTorchButton.adjustPlacement(getWidth(), getHeight(), yOffset);
		
		mCameraButton.adjustPlacement(getWidth(), getHeight(), yOffset);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// Uses view coordinates, wherever the view sits on the screen. The result is normalized
		// 0..1 in landscape camera space.
		float[] pos = { e.getX(), e.getY() };
		// Each touch event, including down, move and up, sends a focus request.
		mViewToLandscapeTransform.mapPoints(pos);
		mEngineThread.autoFocusAtPointAsync(new PointF(pos[0], pos[1]));
		return super.onTouchEvent(e);
	}


	@Override
	protected void onDraw(Canvas canvas) {
		// Paint order: logo first, then viewfinder, then indicator, so the indicator ends up on
		// top.
		mLogo.draw(getContext(), canvas, mViewFinder, getHeight());
		// Draw view finder rectangle.
		mViewFinder.draw(canvas);
		// Draw indicator in camera image coordinates.
		canvas.save();
		// The indicator's size and location are stored in preview pixels; concatenating the
		// forward matrix places them in view coordinates. save and restore keep this mapping from
		// affecting later drawing.
		canvas.concat(mLandscapeToViewTransform);
		mIndicator.draw(canvas);
		canvas.restore();
		
	}

     /**
	 * Notifies the BarcodeOverlayView that we just finished a ScanSession.
	 */
	public void frameCompleted(ScanSession scanSession) {
		// We need to:
		// 1. Inform delegate if barcode is found. 
		List<BelritraSDKCode> newlyDecodedCodes = scanSession.getNewlyDecodedCodes();
		
		// DID_SCAN_BARCODE is posted before FRAME_COMPLETED, so listeners hear of a scan before
		// the indicator for that frame is updated.
		if (!newlyDecodedCodes.isEmpty()) {
			mHandler.sendMessage(mHandler.obtainMessage(BarcodeOverlayMessageHandler.DID_SCAN_BARCODE, newlyDecodedCodes));
		}

		// 2. Redraw the indicator.
		Code code = scanSession.getBestNewCode();
		// This message is posted for every frame, even when no best code exists, so preview size
		// changes are always seen. arg1 and arg2 are the preview width and height.
		Message m = mHandler.obtainMessage(BarcodeOverlayMessageHandler.FRAME_COMPLETED, scanSession.getPreviewWidth(), scanSession.getPreviewHeight(), code);
		mHandler.sendMessage(m);
	}
	
	
	
	
	// ----------- Implementation of the public interface of BelritraSDKOverlay ------------
    @Override
    public void showSearchBar(boolean visible) {
        // A bar is created only when shown, in the non-legacy UI, and when none exists yet;
        // repeated calls do nothing.
        if (visible && mSearchBar == null && !mIsLegacy) {
            mSearchBar = new BelritraSDKSearchBar(getContext(), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSearchClicked();
                }
            });
            RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            rParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            addView(mSearchBar, rParams);
            requestChildFocus(null, null);
        } else if (!visible && mSearchBar != null) {
            removeView(mSearchBar);
            // Clearing the field makes the placeholder and keyboard setters and CLEAR_SEARCH_BAR
            // do nothing until a new bar is shown.
            mSearchBar = null;
        }
    }

    @Override
    public void addSearchBarListener(BelritraSDKSearchBarListener listener) {
        mSearchBarListeners.add(listener);
    }

	@Override
    public void showTitleBar(boolean visible) {
		Log.w("BelritraSDK", "The method 'showTitleBar' is deprecated and has no functionality anymore. You can safely remove it from your app");
		return;
	}


    @Override
    public void showToolBar(boolean visible) {
        Log.w("BelritraSDK", "The method 'showToolBar' is deprecated and has no functionality anymore. You can safely remove it from your app");
        return;
    }
	
	
	@Override
	public void showMostLikelyBarcodeUIElement(boolean visible) {
        Log.w("BelritraSDK", "The method 'showMostLikelyBarcodeUIElement' is deprecated and has no functionality anymore. " +
                "You can safely remove it from your app");
        return;
	}

	@Override
	public void resetGUI() {
		// Both steps are posted rather than run directly, so they take effect on the handler's
		// thread after messages already queued.
		mHandler.sendEmptyMessage(BarcodeOverlayMessageHandler.HIDE_BARCODE_INDICATOR);
		mHandler.sendEmptyMessage(BarcodeOverlayMessageHandler.CLEAR_SEARCH_BAR);
	}

	@Override
	public void setInfoBannerY(float y) {
		Log.w("BelritraSDK", "The method 'setInfoBannerY' is deprecated and has no functionality anymore. " +
				"You can safely remove it from your app");
		return;
	}

	@Override
	public void setLogoOffsets(int portraitXOffset, int portraitYOffset,
			int landscapeXOffset, int landscapeYOffset) {
		mLogo.setOffsetPortrait(new Point(portraitXOffset, portraitYOffset));
		mLogo.setOffsetLandscape(new Point(landscapeXOffset, landscapeYOffset));
		
	}

	public void setViewfinderCenter(PointF center) {
		// The new center is turned into pixels in onSizeChanged, which is where the stored
		// fractions are applied.
		mViewFinderUserSettings.setViewFinderCenter(center);
		invalidate();
	}
	
	@Override
	public void setViewfinderDimension(float width, float height) {
		// The same size is stored for portrait and landscape; onSizeChanged picks one of them by
		// display rotation.
		mViewFinderUserSettings.setViewFinderSize(new PointF(width, height), new PointF(width, height));
		invalidate();
	}

	@Override
	public void setViewfinderDimension(float portraitWidth,
			float portraitHeight, float landscapeWidth, float landscapeHeight) {
		mViewFinderUserSettings.setViewFinderSize(new PointF(portraitWidth, portraitHeight), new PointF(landscapeWidth, landscapeHeight));
		invalidate();
	}
	
	@Override
	public void drawViewfinder(boolean visible){
		mViewfinderVisible = visible;
		mViewFinder.setVisible(mViewfinderVisible);
		// Hiding the viewfinder hides the indicator too, and updateIndicator will not show it
		// again while this flag is false.
		mIndicator.setVisible(mViewfinderVisible);
		invalidate();
	};
	
	public void setViewfinderLineWidth(int width){
		mViewFinder.setStrokeWidth(width);
		mIndicator.setStrokeWidth(width);
		invalidate();
	};
	
	public void setViewfinderCornerRadius(int radius){
		mViewFinder.setCornerRadius(radius);
		mIndicator.setCornerRadius(radius);
		invalidate();
	};
	
	@Override
	public void drawViewfinderTextHook(boolean visible) {
		Log.w("BelritraSDK", "The function 'drawViewfinderTextHook' is deprecated and has no functionality anymore.");
	}
	
	@Override
	public void setBeepEnabled(boolean enabled) {
		mScanFeedback.setBeepEnabled(enabled);
	}
	
	@Override
	public void setVibrateEnabled(boolean enabled) {
		mScanFeedback.setVibrateEnabled(enabled);
	}

	
	@Override
	public void setTorchEnabled(boolean visible) {
		mTorchButton.setVisibleIfTorchAvailable(visible);
	}

	@Override
	public void setTorchOnImage(Bitmap image) {
		Log.w("BelritraSDK", "The function 'setTorchOnImage(Bitmap)' is deprecated. Use setTorchOnImage(Bitmap,Bitmap) instead.");
		// The same bitmap is used for the normal and pressed "on" states.
		setTorchOnImage(image, image);
	}

	@Override
	public void setTorchOnImage(Bitmap image, Bitmap imageHighlighted) {
		mTorchButton.setBitmapForState("on", image);
		mTorchButton.setBitmapForState("on_pressed", imageHighlighted);
	}
	
	@Override
	public void setTorchOffImage(Bitmap image) {
		Log.w("BelritraSDK", "The function 'setTorchOffImage(Bitmap)' is deprecated. Use setTorchOffImage(Bitmap,Bitmap) instead.");
		// The same bitmap is used for the normal and pressed "off" states.
		setTorchOffImage(image, image);
	}

	@Override
	public void setTorchOffImage(Bitmap image, Bitmap imageHighlighted) {
		mTorchButton.setBitmapForState("off", image);
		mTorchButton.setBitmapForState("off_pressed", imageHighlighted);
	}
	
	@Override
	public void setTorchButtonPosition(float relativeX, float relativeY, int width, int height) {
		mTorchButton.setRect(new SbRectangle(relativeX, relativeY, width, height));
	}
	
	@Override
	public void setCameraSwitchVisibility(int visibility){
		mCameraButton.setVisibilityIfAvailable(visibility);
		invalidate();
	}
	
	@Override
	public void setCameraSwitchImage(Bitmap normalImage, Bitmap pressedImage){
		mCameraButton.setBitmapForState("normal", normalImage);
		mCameraButton.setBitmapForState("pressed", pressedImage);
	}
	
	@Override
	public void setCameraSwitchButtonPosition(float invertedRelativeX, float relativeY, int width, int height){
		mCameraButton.setRect(new SbRectangle(invertedRelativeX, relativeY, width, height));
	}
	
	
	@Override
	public void setTextForInitialScanScreenState(String text) {
		Log.w("BelritraSDK", "The function 'setTextForInitialScanScreenState' is deprecated and has no functionality anymore.");
	}
	
	@Override
	public void setTextForBarcodePresenceDetected(String text) {
		Log.w("BelritraSDK", "The function 'setTextForBarcodePresenceDetected' is deprecated and has no functionality anymore.");
	}
	
	@Override
	public void setTextForBarcodeDecodingInProgress(String text) {
		Log.w("BelritraSDK", "The function 'setTextForBarcodeDecodingInProgress' is deprecated and has no functionality anymore.");
	}

    @Override
    public void setSearchBarPlaceholderText(String text) {
        if (mSearchBar != null) {
            mSearchBar.setHint(text);
        }
    }

    @Override
    public void setSearchBarKeyboardType(int keyboardType) {
        if (mSearchBar != null) {
            mSearchBar.setInputType(keyboardType);
        }
    }

    @Override
	public void setTextForMostLikelyBarcodeUIElement(String text) {
        Log.w("BelritraSDK", "The function 'setTextForMostLikelyBarcodeUIElement' is deprecated and has no functionality anymore.");
	}
	
	@Override
	public void setTextIfNoBarcodeWasRecognized(String text) {
		Log.w("BelritraSDK", "The function 'setTextIfNoBarcodeWasRecognized' is deprecated and has no functionality anymore.");
	}
	@Override
	public void setTextToSuggestManualEntry(String text) {
		Log.w("BelritraSDK", "The function 'setTextToSuggestManualEntry' is deprecated and has no functionality anymore.");
	}
	@Override
	public void setTitleMessage(String text) {
		Log.w("BelritraSDK", "The function 'setTitleMessage' is deprecated and has no functionality anymore.");
	}
	@Override
	public void setLeftButtonCaption(String text) {
		Log.w("BelritraSDK", "The function 'setLeftButtonCaption' is deprecated and has no functionality anymore.");
	}
	@Override
	public void setLeftButtonCaptionWhenKeypadVisible(String text) {
		Log.w("BelritraSDK", "The function 'setLeftButtonCaptionWhenKeypadVisible' is deprecated and has no functionality anymore.");
	}
	@Override
	public void setRightButtonCaption(String text) {
		Log.w("BelritraSDK", "The function 'setRightButtonCaption' is deprecated and has no functionality anymore.");
	}
	@Override
	public void setRightButtonCaptionWhenKeypadVisible(String text) {
		Log.w("BelritraSDK", "The function 'setRightButtonCaptionWhenKeypadVisible' is deprecated and has no functionality anymore.");
	}
	
	
	// color modifiers
	
	@Override
	public void setViewfinderColor(float red, float green, float blue) {
		mViewFinderUserSettings.setViewFinderColor(red, green, blue);
		// The normal color is applied to the viewfinder at once; the decoded color is only stored
		// and read by updateIndicator and hideBarcodeIndicator.
		mViewFinder.setBorderColor(mViewFinderUserSettings.getViewFinderColor(false));
		invalidate();
	}
	
	@Override
	public void setViewfinderDecodedColor(float red, float green, float blue) {
		mViewFinderUserSettings.setViewFinderDecodedColor(red, green, blue);
		invalidate();
	}

	// listeners

	@Override
	public void addListener(BelritraSDKListener listener) {
		// Null and duplicate listeners are ignored, so each listener is called at most once per
		// event.
		if (listener != null && !mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	@Override
	public void removeListener(BelritraSDKListener listener) {
		mListeners.remove(listener);
	}

	@Override
	public void removeAllListenes() {
		mListeners.clear();
	}
	
	// ---------- End of public interface implementation ----------

	
	/**
	 * Handles the view's messages on the main thread.
	 *
	 */
	private static final class BarcodeOverlayMessageHandler extends Handler {
		static final int FRAME_COMPLETED = 0;
		static final int HIDE_BARCODE_INDICATOR = 1;
		static final int DID_SCAN_BARCODE = 2;
		static final int INITIALIZED_CAMERA = 3;
		static final int CLOSED_CAMERA = 4;
        static final int CLEAR_SEARCH_BAR = 5;

		/**
		 * A weak reference lets a pending message not keep the view alive; messages that arrive
		 * after the view is collected are dropped by the null check.
		 */
		WeakReference<BelritraSDKOverlayView> mView;

		BarcodeOverlayMessageHandler(BelritraSDKOverlayView view) {
			mView = new WeakReference<BelritraSDKOverlayView>(view);
		}

		@Override
		public void handleMessage(Message msg) {
			// Determine whether we received a valid Reference.
			BelritraSDKOverlayView view = mView.get();

			if (view != null) {
				switch (msg.what) {
				case FRAME_COMPLETED:
					// Received coded frame.
					if (msg.arg1 != view.mPreviewWidth || msg.arg2 != view.mPreviewHeight) {
						view.mPreviewWidth = msg.arg1;
						view.mPreviewHeight = msg.arg2;
						view.updateTransform(SbSystemUtils.getDisplayRotation(view.getContext()), 
												view.getWidth(), view.getHeight(), view.mPreviewWidth, view.mPreviewHeight);
					}
					
					view.updateIndicator((Code) msg.obj);
					break;
				case HIDE_BARCODE_INDICATOR:
					hideBarcodeIndicator();
					break;
				case DID_SCAN_BARCODE:
					// frameCompleted posts this message only for a non-empty list, so get(0) has
					// an element; only this first code reaches the listeners.
					List<Code> decodedCodes = (List<Code>) msg.obj;
					Code code = decodedCodes.get(0);

					for (BelritraSDKListener listener : view.mListeners) {
						listener.didScanBarcode(code.getData(), code.getSymbologyString());
					}
					break;
				case INITIALIZED_CAMERA:
					// Re-enables the button that CameraSwitchButtonListener disabled while the
					// camera was being switched.
					view.mCameraButton.setEnabled(true);
					// Facing direction 1 is the front camera.
					boolean shouldMirror = (view.mEngineThread.getCameraFacingDirection() == Camera.CameraInfo.CAMERA_FACING_FRONT);
					if (shouldMirror != view.mMirrorCoordinates) {
						view.mMirrorCoordinates = shouldMirror;
						// Mirroring is switched, and the transforms rebuilt, only when the camera
						// facing changes.
						view.updateTransform(SbSystemUtils.getDisplayRotation(view.getContext()), view.getWidth(), view.getHeight(), msg.arg1, msg.arg2);
					}
					view.invalidate();	// Redraw because the torch button could need to be re-shown or replaced
					break;
				case CLOSED_CAMERA:
					view.invalidate();
					break;
                case CLEAR_SEARCH_BAR:
                    if (view.mSearchBar != null) {
                        view.mSearchBar.clear();
                    }
                    break;
				default:
					break;
				}
			}
		}

		private void hideBarcodeIndicator() {
			BelritraSDKOverlayView view = mView.get();

			// Runs about one second after the last indicated code. It restores the viewfinder to
			// the user's visibility choice and its normal color.
			view.mIndicator.setVisible(false);
			// Reset view finder color.
			view.mViewFinder.setVisible(view.mViewfinderVisible);
			view.mViewFinder.setBorderColor(view.mViewFinderUserSettings.getViewFinderColor(false));
			view.invalidate();
		}
	}


	/**
	 * Feedback fires for each decoded best code. The indicator or highlighted viewfinder is shown
	 * only while the viewfinder is visible.
	 */
	private void updateIndicator(Code bestCode) {
		// Indicator is displayed when a code is completely decoded or when we want to indicate the presumed location of a barcode; otherwise it's invisible.
		if (bestCode != null) {
			if (bestCode.isDecoded()) {
				mScanFeedback.handleSuccessfulScan();
			}

			boolean shouldIndicateLocation = bestCode.isDecoded() || mShowPresumedBarcodeLocation;
			
			if (shouldIndicateLocation && mViewfinderVisible) {
				// The indicator is used only if the code's location is accurate.
				boolean indicatorVisible = bestCode.hasAccurateLocation();
				// With an accurate location, the indicator replaces the viewfinder and takes the
				// code's angle, size and center in preview pixels. Without one, the viewfinder
				// stays and is recolored with the decoded color.
				if (indicatorVisible) {
					mViewFinder.setVisible(false);
					mIndicator.setVisible(true);
					// The angle is negated before it is set as the indicator's rotation.
					mIndicator.setRotation((float) -bestCode.getAngle());
					
					mIndicator.setSize(bestCode.getSize().x, bestCode.getSize().y);
					mIndicator.setLocation(bestCode.getCenter().x, bestCode.getCenter().y);
					mIndicator.setBorderColor(mViewFinderUserSettings.getViewFinderColor(true));
				} else {
					mViewFinder.setVisible(true);
					mIndicator.setVisible(false);
					mViewFinder.setBorderColor(mViewFinderUserSettings.getViewFinderColor(true));
				}

				invalidate();

                // Removing the pending hide restarts the one-second timer. Example: codes at 0 ms
                // and 300 ms leave the highlight up until 1300 ms.
                mHandler.removeMessages(BarcodeOverlayMessageHandler.HIDE_BARCODE_INDICATOR);
				mHandler.sendEmptyMessageDelayed(BarcodeOverlayMessageHandler.HIDE_BARCODE_INDICATOR, 1000);
			}
		}
	}


    /**
     * Manual-search listeners get the text first, then search bar listeners, each in the order
     * they were added.
     */
    private void onSearchClicked() {
        for (BelritraSDKListener listener : mListeners) {
            listener.didManualSearch(mSearchBar.getText());
        }

        for (BelritraSDKSearchBarListener listener : mSearchBarListeners) {
            listener.didEnter(mSearchBar.getText());
        }
    }

	private final class TorchSwitchButtonListener implements OnClickListener {
		@Override
		public void onClick(View view) {
			// States other than OFF and ON leave the click without effect. The button image
			// changes at once, before the engine applies the switch.
			if (mEngineThread.getTorchState() == SbCamera.TorchState.OFF) {
				mTorchButton.switchOn();
				mEngineThread.switchTorchOnAsync(true);
			} else if (mEngineThread.getTorchState() == SbCamera.TorchState.ON) {
				mTorchButton.switchOff();
				mEngineThread.switchTorchOnAsync(false);
			}
		}
	}
	
	private final class CameraSwitchButtonListener implements OnClickListener	{
		@Override
		public void onClick(View view) {
			// Facing direction 1 is the front camera, 0 the back camera.
			if (mEngineThread.getCameraFacingDirection() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				// The button stays disabled until the next INITIALIZED_CAMERA message, so extra
				// clicks cannot queue switches while the camera reopens. Any facing other than
				// front switches to the front camera.
				mCameraButton.setEnabled(false);
				mEngineThread.setCameraFacingDirectionAsync(Camera.CameraInfo.CAMERA_FACING_BACK);
			} else {
				mCameraButton.setEnabled(false);
				mEngineThread.setCameraFacingDirectionAsync(Camera.CameraInfo.CAMERA_FACING_FRONT);
			}
			
		}
	}
}
