/*
 * Base for device replies held as raw bytes, giving subclasses slices of them as hex or as text.
 */
package com.belnozo.model.data.formating;

import java.util.Arrays;

import legacy.smart.util.SmartUtil;

/**
 * All the FRS data object MUST extend this class.
 */
public abstract class DataMsgFRS {
    protected byte[] data;
    
    public DataMsgFRS(byte[] data)
    {
        this.data = data;
    }
    
    protected String getHexString(int start, int length)
    {
        // Arrays.copyOfRange pads with zero bytes when start+length runs past the end, and throws
        // when start is beyond it.
        return SmartUtil.byteArrayToHexString(Arrays.copyOfRange(data, start, start+length));
    }
    
    protected String getAsciiString(int start, int length)
    {
        String ret = (new String(Arrays.copyOfRange(data, start, start+length)));
        // NUL padding is shown as spaces, so fixed-width fields keep their width.
        ret = ret.replace('\0', ' ');
        return ret;
    }
}
