/*
 * An empty stand-in for the scanning engine's native library, which can't be had here.
 * EngineThread loads the library by name before it creates the engine; the Java stand-in in
 * stubs/ (com.zenberix.scanditsdk.BelritraSDKBarcodeReader) does the engine's work.
 */
