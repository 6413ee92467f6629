package com.zenberix.scanditsdk.internal.gui;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;

/**
 * Tells the user of a successful scan with a short beep and a short vibration, each of which can
 * be switched off.
 */
public class ScanFeedback {

    /**
     * The tone stops by itself after this many milliseconds.
     */
    private static final int BEEP_DURATION_MS = 150;
    private static final long VIBRATE_DURATION_MS = 200;

    private final Context mContext;
    private boolean mBeepEnabled = true;
    private boolean mVibrateEnabled = true;
    /**
     * Created on the first enabled beep and kept for later ones, so none exists while beeping
     * stays off.
     */
    private ToneGenerator mToneGenerator = null;

    /**
     * Both beep and vibration are on.
     */
    public ScanFeedback(Context context) {
        mContext = context;
    }

    /**
     * Switches the beep on or off.
     */
    public void setBeepEnabled(boolean enabled) {
        mBeepEnabled = enabled;
    }

    /**
     * Switches the vibration on or off.
     */
    public void setVibrateEnabled(boolean enabled) {
        mVibrateEnabled = enabled;
    }

    /**
     * Beeps and vibrates, where each is switched on.
     */
    public void handleSuccessfulScan() {
        if (mBeepEnabled) {
            if (mToneGenerator == null) {
                // Plays on the notification stream at full volume, so the device's notification
                // volume sets the loudness.
                mToneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
            }
            mToneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, BEEP_DURATION_MS);
        }
        // The vibrator service is looked up on each scan.
        if (mVibrateEnabled) {
            ((Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(VIBRATE_DURATION_MS);
        }
    }
}
