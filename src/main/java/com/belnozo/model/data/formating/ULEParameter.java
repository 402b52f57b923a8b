/*
 * Static helpers that turn device command text into readable content.
 */
package com.belnozo.model.data.formating;

public class ULEParameter {

    public static String newLine = "\n";
    private static String ParameterPrefix = "$C";

    /**
     * Collects the parameter lines of the ULE into the AF.
     */
    public static String makeAFFromULE(String _uleInfo) throws Exception {
        String af = "";
        String[] uleLines = _uleInfo.split (newLine);
        for (String uleLine : uleLines) {
            if (uleLine.startsWith(ParameterPrefix)) {
                af += uleLine;
                af += newLine;
            }
        }

        return af;
    }

    /**
     * Needs at least 18 characters, drops the first 16 and decodes the rest as hex pairs into
     * characters until an "FF" pair. For example, a remainder of "4142FF00" gives "AB".
     */
    public static String makeScriptFromCmds (String _uleCmd)throws Exception  {
        if (_uleCmd != null && _uleCmd.length()>= (8+5+5)) {
            _uleCmd = _uleCmd.substring(16);
            StringBuilder sb = new StringBuilder();

            // A trailing odd character is never read, and a pair that is not hex throws
            // NumberFormatException.
            for (int i=0; i<_uleCmd.length()-1; i+=2) {
                String ch = _uleCmd.substring(i,i+2);
                if (ch.equalsIgnoreCase("FF")) {
                    break;
                }
                int ci = Integer.parseInt(""+ch, 16 );
                String cs = new Character((char)ci).toString();
                sb.append(cs);

            }


            return sb.toString();
        }
        return "";
    }

    /**
     * Same decoding as makeScriptFromCmds but with no "FF" stop, so every pair after the first 16
     * characters is kept. Null or short input gives an empty string.
     */
    public static String makeCertFromCmds (String _certCmd) throws Exception {
        if (_certCmd != null && _certCmd.length()>= (8+5+5)) {
            _certCmd = _certCmd.substring(16);
            StringBuilder sb = new StringBuilder();


            for (int i=0; i<_certCmd.length()-1; i+=2) {
                String ch = _certCmd.substring(i,i+2);
                int ci = Integer.parseInt(""+ch, 16 );
                String cs = new Character((char)ci).toString();
                sb.append(cs);
            }


            return sb.toString();
        }
        return "";
    }

}
