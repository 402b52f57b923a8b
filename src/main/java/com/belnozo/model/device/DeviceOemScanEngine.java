package com.belnozo.model.device;

import legacy.smart.hhr.device.DeviceMuseo;

/**
 * OEM scan engine: speaks the museo command set (its configuration erase is "$HA00", after which
 * service mode has to be entered again with "$S").
 */
public class DeviceOemScanEngine extends DeviceMuseo {
}
