/*
 * No fields or methods beyond an empty public no-argument constructor.
 */
package com.belnozo.model.connection.serial;

public class SerialCOM {
    public SerialCOM() {
    }
}
