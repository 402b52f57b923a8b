/*
 * Static lookup tables for FRS scanner types, all filled once by the static initializer through
 * add, so every registered type has an entry in each table. A type byte indexes the text, timeout
 * and PID tables; the text leads to the folder name, and a hardware id leads back to the type
 * byte. The maps are public HashMaps, so any caller can change them.
 */
package com.belnozo.model.device;

import java.util.HashMap;
import java.util.Map;

/**
 * Tables for FRS scanners, keyed by the hardware type byte that the scanner reports in its version
 * reply (byte 63, '?', stands for an unknown type and is in no table).
 * scannerTypeToText gives the model shown to the user, scannerTextToXmlText the model name of
 * that scanner's folder in the ConfigRepository, hwidToScannerType the type for the hardware_id
 * that the scanner announces over mDNS.
 */
public class FRSScannerTypes {

    public static final Map<Byte, String> scannerTypeToText = new HashMap<Byte, String>();

    public static final Map<String, String> scannerTextToXmlText = new HashMap<String, String>();

    public static final Map<String, Byte> hwidToScannerType = new HashMap<String, Byte>();

    /** Software download timeout per type, in ms. */
    public static final Map<Byte, Integer> scannerTypeToHDLTimeout = new HashMap<Byte, Integer>();

    /** Timeout for the last line of a software download, in ms. */
    public static final Map<Byte, Integer> scannerTypeToHDLFinalLineTimeout = new HashMap<Byte, Integer>();

    /** PIDs of the S37 files each type accepts. */
    public static final Map<Byte, String[]> scannerTypeToPid = new HashMap<Byte, String[]>();

    /** Types that can carry a scale. */
    public static final byte[] canHaveScale = { 0x02 };

    static {
        // Type 0x01 uses 60 s both for the whole download and for its final line.
        add((byte) 0x01, "FRS Scanner", "FRS SCANNER", "FRS-01", 60000, 60000, new String[] { "0x7001" });
        // The scale type gets longer limits, 90 s per download and 120 s for the final line, and
        // is the only type listed in canHaveScale.
        add((byte) 0x02, "FRS Scanner Scale", "FRS SCANNER SCALE", "FRS-02", 90000, 120000, new String[] { "0x7002" });
    }

    /**
     * A text or hardware id that is already present overwrites its earlier mapping in the text and
     * hardware-id tables, while the type-keyed tables keep one entry per type.
     */
    private static void add(byte type, String text, String xmlText, String hwid, int hdlTimeout,
            int hdlFinalLineTimeout, String[] pids) {
        scannerTypeToText.put(type, text);
        scannerTextToXmlText.put(text, xmlText);
        hwidToScannerType.put(hwid, type);
        scannerTypeToHDLTimeout.put(type, hdlTimeout);
        scannerTypeToHDLFinalLineTimeout.put(type, hdlFinalLineTimeout);
        scannerTypeToPid.put(type, pids);
    }
}
