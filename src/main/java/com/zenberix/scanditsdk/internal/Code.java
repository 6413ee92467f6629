package com.zenberix.scanditsdk.internal;

import android.graphics.Point;

import com.zenberix.scanditsdk.interfaces.BelritraSDKCode;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A code that was either decoded or only located. Data and symbology may be null for located-only
 * codes, which is why isDecoded checks both.
 */
public class Code implements BelritraSDKCode {

	/**
	 * Hints describing how confidently a code was recognized and located.
	 */
	public enum Hint {
		RECOGNIZED_WITH_LOCATION, /**< A barcode was found and its location
									 (center, size and angle) is known.
								   */
		RECOGNIZED_WITHOUT_LOCATION, /**< A barcode was found but its location
										is not known.
									 */
		NEARLY_RECOGNIZED_WITH_LOCATION, /**< A barcode was nearly recognized.
										 */
		LOCATED_WITH_LOW_CONFIDENCE, /**< A barcode was located with low
										confidence.
									 */
		LOCATED_WITH_HIGH_CONFIDENCE, /**< A barcode was located with high
										 confidence.
									  */
		NO_BARCODE, /**< No confidence that there is a barcode here
					 */
		UNKNOWN /** Unknown or invalid hint value
				*/
	}
	private Point mCenter = null;
	private Point mSize = null;
	private float mAngle = 0;
	private Hint mHint = Hint.UNKNOWN;
	private final String mSymbology;
	private final String mData;
	private final long mTimeStamp;
	/**
	 * @return calculate score based on encoded hint
	 *
	 */
	public int getScore(){
		// Ranks hints for ScanSession.getBestNewCode. LOCATED_WITH_HIGH_CONFIDENCE scores 2, above
		// LOW at 1. NO_BARCODE and UNKNOWN score 0 and so are never picked.
		int score = 0;
		switch (mHint) {
		case RECOGNIZED_WITH_LOCATION:
			score = 5;
			break;
		case RECOGNIZED_WITHOUT_LOCATION:
			score = 4;
			break;
		case NEARLY_RECOGNIZED_WITH_LOCATION:
			score = 3;
			break;
		case LOCATED_WITH_LOW_CONFIDENCE:
			score = 1;
			break;
		case LOCATED_WITH_HIGH_CONFIDENCE:
			score = 2;
			break;
		case NO_BARCODE:
			score = 0;
			break;
		case UNKNOWN:
			score = 0;
			break;
		}
		return score;
	}
	
	public Code(String data, String symbology)
	{
		mSymbology = symbology;
		mData = data;
		// Set at construction; ScanSession uses it to expire cached codes and to filter
		// duplicates.
		mTimeStamp = System.currentTimeMillis();
	}

	@Override
	public String getSymbologyString() {
		return mSymbology;
	}

	@Override
	public String getData() {
		return mData;
	}
	
	/**
	 * Create a code from a serialized JSON object
	 * @param json JSON object with serialized data
	 * @return Decoded code
	 * @throws JSONException
	 */
	public static Code createFromJSON(String json) throws JSONException
	{
		JSONObject jsonObject = new JSONObject(json);
		String data = null;
		String symbology = null;
		// Data and symbology are optional and stay null when absent. The location and hint keys
		// below are required, and getInt throws JSONException if one is missing.
		if(jsonObject.has("data"))
			data = jsonObject.getString("data");
		
		if(jsonObject.has("symbology"))
			symbology = jsonObject.getString("symbology");
			
		Code result = new Code(data, symbology);

		int center_x = jsonObject.getInt("center_x");
		int center_y = jsonObject.getInt("center_y");
		int size_x = jsonObject.getInt("size_x");
		int size_y = jsonObject.getInt("size_y");
		
		result.mCenter = new Point(center_x,center_y);
		result.mSize = new Point(size_x,size_y);
		result.mAngle = (float)jsonObject.getDouble("angle");
		result.mHint = intToHint(jsonObject.getInt("hint"));
		return result;
	}
	
	private static Hint intToHint(int value)
	{
		Hint hint;
		// Value 3 has no case, so it maps to UNKNOWN like any other unlisted value.
		switch (value) {
			case 0: {
				hint = Code.Hint.RECOGNIZED_WITH_LOCATION;
				break;
			}
			case 1: {
				hint = Code.Hint.RECOGNIZED_WITHOUT_LOCATION;
				break;
			}
			case 2: {
				hint = Code.Hint.NEARLY_RECOGNIZED_WITH_LOCATION;
				break;
			}
			case 4: {
				hint = Code.Hint.LOCATED_WITH_LOW_CONFIDENCE;
				break;
			}
			case 5: {
				hint = Code.Hint.LOCATED_WITH_HIGH_CONFIDENCE;
				break;
			}
			case 6: {
				hint = Code.Hint.NO_BARCODE;
				break;
			}
			default: {
				hint = Code.Hint.UNKNOWN;
				break;
			}
		}
		return hint;
	}
	public Point getSize() { return mSize; }

	public Point getCenter() {
		return mCenter;
	}

	public boolean isDecoded() {
		return mData != null && mSymbology != null;
	}

	public boolean hasAccurateLocation() {
		return mHint == Hint.LOCATED_WITH_HIGH_CONFIDENCE ||
		       mHint == Hint.NEARLY_RECOGNIZED_WITH_LOCATION ||
			   mHint == Hint.RECOGNIZED_WITH_LOCATION;
	}
	
	public boolean isNearlyRecognized(){
		return mHint == Hint.NEARLY_RECOGNIZED_WITH_LOCATION;
	}
	
	public Hint getHint(){
		return mHint;
	}
	
	public double getAngle() {
		return mAngle;
	}

	public long getTimeStamp() {
		return mTimeStamp;
	}

	public boolean symbologyAndDataMatches(Code other) {
		// The null checks come first so equals is never called on a null field. A code lacking
		// data or symbology never matches anything.
		return other.getData() != null && mData != null &&
		       other.getSymbologyString() != null && mSymbology != null &&
		       other.mData.equals(mData) && other.mSymbology.equals(mSymbology);
	}
}
