package com.zenberix.scanditsdk.interfaces;

/**
 * The BelritraSDK Interface holds the values that configure the scanning engine.
 */
public interface BelritraSDK {

	/**
	 * The symbologies that the engine can be asked to read.
	 */
	enum Symbology {
		/**
		 * Declaration order fixes ordinal() and EnumSet iteration order, so reordering changes
		 * both.
		 */
		EAN13, UPC12, UPCE, CODE39, PDF417, DATAMATRIX, QR, ITF, CODE128, CODE93,
		MSI_PLESSEY, GS1_DATABAR, GS1_DATABAR_EXPANDED, CODABAR, EAN8, AZTEC
	}

	/**
	 * The distance at which codes are expected.
	 */
	enum WorkingRange {
		/**
		 * Declaration order fixes ordinal(). Reordering the constants changes it.
		 */
		STANDARD_RANGE, LONG_RANGE, HIGH_DENSITY
	}
}
