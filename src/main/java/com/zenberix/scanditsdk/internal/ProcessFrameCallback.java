/*
 * Single-method callback that hands over the ScanSession for a completed frame.
 */
package com.zenberix.scanditsdk.internal;

public interface ProcessFrameCallback {
    void onFrameCompleted(ScanSession session);
}
