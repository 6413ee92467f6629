package com.zenberix.scanditsdk.internal;

import com.zenberix.scanditsdk.interfaces.BelritraSDKCode;
import com.zenberix.scanditsdk.interfaces.BelritraSDKScanSession;

import java.util.ArrayList;
import java.util.List;

/**
 * The ScanSession class is passed to various callbacks to allow getting information about and controlling the scanning
 * session
 */

public class ScanSession implements BelritraSDKScanSession
{
    /**
     * Milliseconds, compared against currentTimeMillis. A value of -1 keeps codes until clear() is
     * called.
     */
    private int mCodeCachingDuration = 0;
    /**
     * Milliseconds. At 0 a repeated code is reported again on every frame, because the current
     * time is never earlier than the stored timestamp.
     */
    private int mDuplicateFilter = 0;

    private boolean mUserRequestsStop = false;
    private boolean mUserRequestsPause = false;
    private int mPreviewWidth;
    private int mPreviewHeight;

    /**
     * Codes that have at some point been found by this session.
     * Call getAllCodes and getNewlyDecodedCodes to get a list of the found codes.
     */
    private ArrayList<Code> mAllCodes = new ArrayList<Code>();

    private ArrayList<Code> mNewCodes = new ArrayList<Code>();

    public ScanSession(int codeCachingDuration)
    {
        mCodeCachingDuration = codeCachingDuration;
        reset();
    }

    /**
     * Prepare for a new scanning session
     */
    void reset()
    {
        clear();
        mUserRequestsStop = false;
        mUserRequestsPause = false;
    }

    /**
     * The width and height of the preview image.
     */
    public void setPreviewSize(int width, int height)
    {
        mPreviewWidth = width;
        mPreviewHeight = height;
    }

    public int getPreviewWidth()
    {
        return mPreviewWidth;
    }

    public int getPreviewHeight()
    {
        return mPreviewHeight;
    }

    /**
     * Updates the scan session with the new codes.
     *
     * @param newCodes the barcodes found
     */
    public void update(List<Code> newCodes)
    {
        // A single timestamp is used for both expiry and the duplicate check, so the whole frame
        // is judged at one instant.
        long cTime = System.currentTimeMillis();
        if (mCodeCachingDuration != -1)
        {
            // Expiry runs before the duplicate check, so an expired code counts as new. For
            // example, with a duration of 1000, a code stored at t=0 is dropped at t=1500 and
            // reported again.
            removeCodesOlderThan(cTime - mCodeCachingDuration);
        }
        mNewCodes.clear();
        for (Code newCode : newCodes)
        {
            boolean isDecoded = newCode.isDecoded();
            // Undecoded codes always count as new, but they are never stored in mAllCodes.
            if (!isDecoded || (isDecoded && addUniqueCode(newCode, cTime)))
            {
                mNewCodes.add(newCode);
            }
        }
    }

    private void removeCodesOlderThan(long timestamp)
    {
        ArrayList<Code> result = new ArrayList<Code>();
        for (Code code : mAllCodes)
        {
            if (code.getTimeStamp() >= timestamp)
            {
                result.add(code);
            }
        }
        mAllCodes = result;
    }

    private boolean addUniqueCode(Code newCode, long timestamp)
    {
        for (Code oldCode : mAllCodes)
        {
            // Example with a filter of 500 and an old match at t=1000: at t=1400, 900 < 1000, so
            // the code is suppressed. At t=1600, 1100 is not below 1000, so it is added again. Any
            // later match can still suppress.
            if (newCode.symbologyAndDataMatches(oldCode))
            {
                // A duplicate filter of -1 suppresses repeated codes for as long as they are kept
                if (mDuplicateFilter == -1 || timestamp - mDuplicateFilter < oldCode.getTimeStamp())
                {
                    return false;
                }
            }
        }
        // A re-seen code is added as another entry, so mAllCodes can hold the same data more than
        // once.
        mAllCodes.add(newCode);
        return true;
    }

    /**
     * @return all codes that were marked as new in the latest update.
     */
    public ArrayList<Code> getNewCodes()
    {
        // Returns the internal list, which is cleared and refilled on every update.
        return mNewCodes;
    }

    /**
     * @return try to return the best of the new codes
     */
    public Code getBestNewCode()
    {
        // Starting at 0 means zero-score codes are never chosen. Ties keep the earliest code.
        // Returns null when nothing scores above 0.
        int bestScore = 0;
        int bestIdx = -1;
        int i = 0;
        for (Code newCode : mNewCodes)
        {
            int score = newCode.getScore();
            if (score > bestScore)
            {
                bestScore = score;
                bestIdx = i;
            }
            i++;
        }

        return bestIdx >= 0 ? mNewCodes.get(bestIdx) : null;
    }

    /**
     * @return all codes decoded by the latest update to the session.
     */
    @Override
    public List<BelritraSDKCode> getNewlyDecodedCodes()
    {
        ArrayList<BelritraSDKCode> decodedCodes = new ArrayList<BelritraSDKCode>();
        for (Code code : mNewCodes)
        {
            if (code.isDecoded())
            {
                decodedCodes.add(code);
            }
        }
        return decodedCodes;
    }

    @Override
    public List<BelritraSDKCode> getAllCodes()
    {
        // Create a copy to make sure no changes are made without going through ScanSession
        return new ArrayList<BelritraSDKCode>(mAllCodes);
    }

    @Override
    public void stopScanning()
    {
        mUserRequestsStop = true;
    }

    @Override
    public void pauseScanning()
    {
        mUserRequestsPause = true;
    }

    public boolean hasUserRequestedStop()
    {
        return mUserRequestsStop;
    }

    /**
     * @return whether the user has requested scanning to be paused.
     */
    public boolean hasUserRequestedPause()
    {
        return mUserRequestsPause;
    }

    /**
     * Calling this method resets the pause/stop state that can be changed by calling stopScanning or pauseScanning.
     * Note that this does not clear all found codes.
     *
     * @see #clear()
     */
    public void resetUserRequests()
    {
        mUserRequestsPause = false;
        mUserRequestsStop = false;
    }

    /**
     * @return whether this session contains new codes with an actual data object
     */
    public boolean hasNewlyDecodedCodes()
    {
        for (Code code : mNewCodes)
        {
            if (code.isDecoded())
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public void clear()
    {
        mAllCodes.clear();
        mNewCodes.clear();
    }

    /**
     * Set code caching duration.
     */
    public void setCodeCachingDuration(int cachingDuration)
    {
        mCodeCachingDuration = cachingDuration;
    }

    /**
     * Sets the duplicate filter window in milliseconds.
     */
    public void setCodeDuplicateFilter(int duplicateFilter)
    {
        mDuplicateFilter = duplicateFilter;
    }

}
