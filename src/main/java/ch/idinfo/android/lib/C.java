/*
 * Detects a Datalogic device by checking that the Datalogic SDK classes load and expose a non-null
 * barcode scanner type.
 */
package ch.idinfo.android.lib;

import com.datalogic.device.BootType;
import com.datalogic.device.info.SYSTEM;

public final class C extends Constants {
    public static boolean isDataLogicDevice() {
        boolean result = false;
        try {
            // Fails on devices without the Datalogic SDK
            BootType _bootTypeTest = SYSTEM.BOOT_TYPE;
            // The field is read by reflection, so a device SDK without it raises an exception and
            // the method answers false.
            return SYSTEM.class.getField("BARCODE_SCANNER_TYPE").get(null) != null;
        } catch (Exception e) {

        }
        return result;
    }

}
