/*
 * Reads an event log record whose field positions shift with its length.
 */
package com.belnozo.model.data.formating;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class EventLogFRS extends DataMsgFRS {    
    
    public EventLogFRS(byte[] data) {
        super(data);
    }

    public boolean lastRecord(){
        // A reply shorter than 12 bytes carries no record and marks the end of the log.
        if(data.length<12)
            return true;
        else
            return false;
    }
    
    public String typeOfCode(){
        // %X on a byte prints it unsigned, so 0xFF gives "FF", not a negative value.
        return String.format("%02X ", data[0]);
    }
    
    public String module(){
        return String.format("%02X ",data[1]);
    }
    
    public String moduleCode(){
        return String.format("%02X ",data[2]);
        
    }
    
    public String eventData(){        
        return getHexString(3, 4);
    }
    
    /**
     * Records of exactly 12 bytes have a 2-byte field at 7; longer ones have 4 bytes there, moving
     * hours and count forward by 2.
     */
    public String additionalEventData(){ 
        String additionalEventData;
        if(data.length==12)
            additionalEventData=getHexString(7, 2);
        else
            additionalEventData=getHexString(7, 4);
        // Strips leading zeros but keeps the last character, so "0005" becomes "5" and "0000"
        // becomes "0".
        return additionalEventData.replaceFirst("^0+(?!$)", "");
    }
    
    public String hours(){ 
        int value;
        if(data.length==12)
            value=ByteBuffer.wrap(Arrays.copyOfRange(data, 9, 11)).getChar();
        else
            value=ByteBuffer.wrap(Arrays.copyOfRange(data, 11, 13)).getChar();
        return Integer.toString(value);
    }
    
    public String eventCount(){
        if(data.length==12)
            return String.format("%X ", data[11]);
        else
            return String.format("%X ", data[13]);
    }
}
