/*
 * Stand-in for com.datalogic.decode.BarcodeManager of the Datalogic device SDK (a vendor jar that
 * is not served here). The device has one barcode reader: every BarcodeManager hands each barcode
 * that the reader decodes to the listeners added to it, in the order they were added. The reader
 * itself (the hardware and its trigger) is what decode(String) plays: whoever plays the device
 * (a test, the start command) calls it with the content of the barcode read.
 */
package com.datalogic.decode;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BarcodeManager {

    /** The listeners of every manager of the device, since they share its one reader. */
    private static final List<ReadListener> READER_LISTENERS = new CopyOnWriteArrayList<>();

    public BarcodeManager() {
    }

    public void addReadListener(ReadListener listener) {
        READER_LISTENERS.add(listener);
    }

    public void removeReadListener(ReadListener listener) {
        READER_LISTENERS.remove(listener);
    }

    /** The device's reader decoding a barcode of that content. */
    public static void decode(final String text) {
        final DecodeResult result = new DecodeResult() {
            @Override
            public String getText() {
                return text;
            }
        };
        for (ReadListener listener : READER_LISTENERS) {
            listener.onRead(result);
        }
    }
}
