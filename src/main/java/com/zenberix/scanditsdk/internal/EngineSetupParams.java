/*
 * Plain mutable holder with no constructor or checks; unset fields keep Java defaults, and context
 * is held weakly, so its get() may return null.
 */
package com.zenberix.scanditsdk.internal;

import android.content.Context;

import com.zenberix.scanditsdk.BelritraSDKScanSettings;
import com.belritra.base.camera.SbDeviceProfile;

import java.io.File;
import java.lang.ref.WeakReference;

public class EngineSetupParams
{
    public String appKey;
    public boolean isLegacy;
    public SbDeviceProfile deviceProfile;
    public File workingDirectory;
    public String deviceId;
    public String packageName;
    public BelritraSDKScanSettings scanSettings = null;
    public WeakReference<Context> context = null;
}
