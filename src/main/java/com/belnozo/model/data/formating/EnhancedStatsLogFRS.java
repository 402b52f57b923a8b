/*
 * Formats one enhanced statistics record from a reply and tells the reader whether more records
 * follow.
 */
package com.belnozo.model.data.formating;

import com.belnozo.model.device.DeviceFRS;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class EnhancedStatsLogFRS extends DataMsgFRS {
    
    public static String formatString = "%-8s:%-8s:%-8s:%s";
    
    public EnhancedStatsLogFRS(byte[] data) {
        super(data);
    }
    
    public boolean getContinue(){
        // Reading stops when the reply is exactly the BEL or CAN byte sequence defined by
        // DeviceFRS.
        return !(Arrays.equals(data, DeviceFRS.BEL)||Arrays.equals(data,DeviceFRS.CAN));
    }
    
    public String eventMessage(){
        // Big-endian layout: 2-byte unsigned index, 2-byte unsigned id, 4-byte signed value, then
        // text whose last byte is dropped, so a record needs at least 9 bytes.
        ByteBuffer bb= ByteBuffer.wrap(data);
        int index=bb.getChar();
        int id=bb.getChar();
        int value=bb.getInt();
        byte[] descriptionBytes=new byte[bb.remaining()];
        bb.get(descriptionBytes);
        String description=new String(descriptionBytes);        
        description=description.substring(0, description.length()-1);
        return String.format(formatString, index, id, value, description );
    }
    
}
