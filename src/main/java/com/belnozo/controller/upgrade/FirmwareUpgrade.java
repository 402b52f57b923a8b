/*
 * Empty class; its public no-argument constructor does nothing and it stores nothing.
 */
package com.belnozo.controller.upgrade;

public class FirmwareUpgrade {
    public FirmwareUpgrade() {
    }
}
