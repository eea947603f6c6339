/*
 * Stand-in for com.datalogic.decode.ReadListener of the Datalogic device SDK (a vendor jar that is
 * not served here): what a BarcodeManager calls back with each barcode its reader decodes.
 */
package com.datalogic.decode;

public interface ReadListener {
    void onRead(DecodeResult result);
}
