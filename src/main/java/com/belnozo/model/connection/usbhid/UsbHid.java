/*
 * Holds no state or behavior apart from a public no-argument constructor.
 */
package com.belnozo.model.connection.usbhid;

public class UsbHid {
    public UsbHid() {
    }
}
