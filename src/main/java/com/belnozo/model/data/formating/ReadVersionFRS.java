/*
 * Splits a fixed-layout version reply of at least 51 bytes into named fields, as hex or text, by
 * offset.
 */
package com.belnozo.model.data.formating;

public class ReadVersionFRS extends DataMsgFRS {
    /**
     * Declared separately from the inherited field and never assigned here; the getters read the
     * inherited one.
     */
    byte[] data;
    
    public ReadVersionFRS(byte[] data) {
        super(data);
    }

    public String scannerType(){
        return getHexString(0,2);
    }
    
    public String hostInterfaceHardware(){
        return getHexString(2,2);
    }
    
    public String scaleInterfaceHardware(){
        return getHexString(4,2);
    }

    public String applicationCode(){ 
        // Offsets 6 to 15 read as text, with NULs shown as spaces.
        return getAsciiString(6,10);
    }
    
    public String cometROMNumber(){ 
        return getAsciiString(16,10);
    }
    
    public String cpldRevisionNumber(){
        return getHexString(26,2);
    }
    
    public String scannerInterfaceSelected(){ 
        return getHexString(28,2);
    }
    
    public String scaleInterfaceSelected(){
        return getHexString(30,2);
    }
    
    public String softwareVersionNumber(){ 
        // Four text bytes at 32 to 35.
        return getAsciiString(32,4);
    }
    
    public String addressOfBootLoader(){ 
        return getHexString(36,4);
    }
    
    public String compileTimeStringAddress(){ 
        return getHexString(40,4);
    }
    
    public String crc(){ 
        return getHexString(44,2);
    }
    
    public String r99VersionForMCF(){
        // The last field covers bytes 46 to 50, so a shorter reply is padded with zero bytes that
        // read as spaces.
        return getAsciiString(46,5);
    }
}
