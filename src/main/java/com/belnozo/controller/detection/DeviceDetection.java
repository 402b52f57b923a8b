/*
 * Empty class with only a public no-argument constructor and no fields.
 */
package com.belnozo.controller.detection;

public class DeviceDetection {
    public DeviceDetection() {
    }
}
