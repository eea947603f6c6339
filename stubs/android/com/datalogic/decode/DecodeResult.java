/*
 * Stand-in for com.datalogic.decode.DecodeResult of the Datalogic device SDK (a vendor jar that is
 * not served here): one barcode read by the device's reader.
 */
package com.datalogic.decode;

public interface DecodeResult {
    /** The decoded content of the barcode. */
    String getText();
}
