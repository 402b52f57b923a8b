/*
 * Decodes a device flash dump into named values. readDump turns a hex text dump into byte values
 * and sums them into checksum. readConf then walks the XML configuration's pread elements over
 * those bytes. Each value is stored by name and, when the configuration has a parameter of that
 * name, also by its command code. virtualPread elements derive more values through BeanShell
 * expressions over values already read. readDump must run before readConf, because readConf
 * indexes memDump and adds the configured difference to checksum; testChecksum is meaningful only
 * after both. globalOffset carries the byte position from one pread to the next, so the order of
 * elements in the XML matters.
 */
package legacy.smart.hhr.device;

import bsh.Interpreter;

import com.belnozo.controller.system.ChromiumEngine;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import legacy.smart.hhr.configuration.Configuration;
import legacy.smart.hhr.configuration.ConfigurationFactory;
import legacy.smart.hhr.configuration.Parameter;
import legacy.smart.hhr.configuration.parametertype.ParameterStringHexRange;
import legacy.smart.hhr.configuration.tableref.TableRefEnum;
import legacy.smart.util.LRes;
import legacy.smart.util.SmartException;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

/**
 * Legge la memoryMap della flash del device da un readFlash ed il file di configurazione
 */
public class DeviceLinearMemoryMap1 {
// ---------------------------------------------------------------------------

    private ArrayList<Integer>  memDump = new ArrayList(0);
    /**
     * Every extracted value, keyed by full name (parent names plus record index, dot-separated); a
     * repeated name also gets name_1, name_2 and so on entries through setValueByName.
     */
    private Map<String, String> valByName = new HashMap<String, String>();
    /**
     * Values keyed by parameter command code, filled only for names that match a configuration
     * parameter; nameByCode maps the same codes back to the names.
     */
    private Map<String, String> valByCode = new HashMap<String, String>();
    private Map<String, String> nameByCode = new HashMap<String, String>();
    private Configuration       conf;
    private Interpreter         bsh;
    private int globalOffset = 0;
    private String chechksumField;
    /**
     * Number of times each name has been assigned again, used to build the _n suffixed keys.
     */
    private Map<String,Integer> multipleCounter = new HashMap<String, Integer>();

    public String deviceInfos;
    public int    checksum = 0;
// ---------------------------------------------------------------------------

    public void readDump (String fileName) {
        try {
            byte[]               b = new byte[2];
            String               memMap = "";
            // The file is read two bytes at a time, and each chunk is decoded with the platform
            // default charset and appended.
            BufferedInputStream  fileDump = new BufferedInputStream(new FileInputStream(fileName));
            int                  n;

            while ((n = fileDump.read(b)) != -1)  memMap += new String(b, 0, n);
            
            fileDump.close();
            elabDump(memMap);
        } catch (Exception ex) { ex.printStackTrace(); }
    }

    /**
     * Reads the text in two-character pairs. A pair of a non-hex character and a hex digit shifts
     * the window one place, so single separators are skipped. Example "0A 1F": "0A" adds 10, " 1"
     * moves i to 3 and "1F" adds 31, then i becomes 5 and the loop ends. A pair with no hex digit
     * adds nothing.
     */
    public void elabDump (String dump) {
        for (int i = 0;  i+2 <= dump.length();  i+=2) {
            String b = dump.substring(i,i+2);
            if (b.matches("[^0-9A-Fa-f][0-9A-Fa-f]")) b = dump.substring(++i,i+2);
            if (b.matches("[0-9A-Fa-f][0-9A-Fa-f]")) { memDump.add(Integer.parseInt(b,0x10)); checksum+= Integer.parseInt(b,0x10); }
        }
    }


// ---------------------------------------------------------------------------

    public void readConf (String fileName) throws Exception {
        deviceInfos = "";
        // A new interpreter per configuration; virtualPread binds its variables again before every
        // evaluation.
        bsh = new Interpreter();
        conf = ConfigurationFactory.elabConfigCache(fileName);

        SAXReader          reader = new SAXReader();
        // Entity references to external files in the configuration are not loaded.
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        Document           doc = reader.read(new InputSource(new FileInputStream(fileName)));
        // If the document has no device element, dev is null and attributeCount throws.
        Element            dev = (Element) doc.selectSingleNode("//device");

        // Traccia device info (prodotto) ..........................................
        int size = dev.attributeCount();
        // deviceInfos becomes "name:value " for each attribute of the device element, in attribute
        // order.
        for (int i = 0; i < size; i++) {
            Attribute a = dev.attribute(i);
            deviceInfos+=a.getName()+":"+a.getValue()+" ";
        }
        

        // Cicla gli elementi di pread ..........................................
        for (Element pread : (List<Element>) dev.selectNodes("//device//memoryMap//pread"))
            parsePread(pread,"",0);
        
        // Esegue le eventuali virtualPread basate sui dati presi in memoria
        virtualPread((Element) dev.selectSingleNode("//device//memoryMap"), valByName, "");

        // Somma al totale checksum quello calcolato dopo aver sottratto l'autochecksum memorizzato sul device
        Element chk = (Element) doc.selectSingleNode("//device//memoryMap//checksum");
        // Without a checksum element, chechksumField stays null and testChecksum finds no stored
        // value.
        if (chk!=null){
            checksum += Integer.parseInt(chk.valueOf("@diff"));
            chechksumField = chk.valueOf("@field");
        }
    }


    // ------------------------------------------------------------------------

    private String parsePread (Element pread, String prefix, Integer subOffset) throws Exception {
        // Nested preads get their parent's name plus "." as prefix, e.g. child "b" of record "a2"
        // becomes "a2.b".
        String         name = prefix + pread.valueOf("@name");
        if (name.equals("StFnString")) System.out.println("xxxx");
        String         offset = pread.valueOf("@offset");
        String         mask = pread.valueOf("@mask");
        String         shift = pread.valueOf("@shift");
        String         tr = pread.valueOf("@tr");
        
        // With no @offset, the pread is placed @d bytes (default 0) after the previous one:
        // previous offset 10 and d="2" give 12. The result is written back into the element so a
        // later parse of the same element reuses it.
        if (offset == "") {
            String inc = pread.valueOf("@d");
            if (inc=="") inc="0";
            offset = String.valueOf(Integer.parseInt(inc) + globalOffset);
            pread.addAttribute("offset", offset);
        }
        globalOffset = Integer.parseInt(offset);
        
        
        // A mask makes this a bit field of one byte at globalOffset + subOffset.
        if (mask != "") {
            int            shiftVal;
            
            if (shift=="") {
                // The default shift is the position of the mask's lowest set bit. Mask "30" is
                // binary 110000, reversed 000011, so the shift is 4; byte 0x2C & 0x30 = 32, and 32
                // / 2^4 gives 2.
                shiftVal = StringUtils.reverse(Integer.toBinaryString(Integer.parseInt(mask,0x10))).indexOf("1");
                // A zero mask has no set bit, so the shift falls back to 0.
                if (shiftVal == -1) shiftVal = 0;
            }
            else shiftVal = Integer.parseInt(shift);

            // Il comando non consente di sforare l'array: testa l'offset
            if (globalOffset + subOffset >= memDump.size()) {
                Object[]  arguments = { memDump.size() };
                String    text = MessageFormat.format(LRes.getString("MEMORYDUMP_DIM_ERROR_LABEL"), arguments);
                throw (new SmartException(text));
            }
            
            
            // Division by a power of two acts as a right shift of the masked byte.
            Integer value = (memDump.get(globalOffset + subOffset) & Integer.parseInt(mask,0x10))/ (int) Math.pow(2.0,shiftVal);
            String  strValue = value.toString();

            // @pad left-pads the decimal value with zeros, e.g. 7 with pad 3 becomes "007".
            if (pread.valueOf("@pad")!=null && pread.valueOf("@pad")!="") strValue = StringUtils.leftPad(value.toString(), new Integer(pread.valueOf("@pad")).intValue(),"0");
            // The table lookup runs after padding, so it matches the padded text.
            if (tr != "") strValue = trTable(strValue,tr);

            setValueByName(name,strValue,pread);
            return strValue;
        }
        
        String         value = "";
        String         subvalue = "";
        String         suffix = "";
        String         realname = name;
        String         dim = pread.valueOf("@dim");
        String         byteLenght = pread.valueOf("@byteLenght");
        // A container pread holds byteLenght / dim records of dim bytes each, e.g. byteLenght 6
        // and dim 2 give three records named name1, name2 and name3.
        Integer        dimArray = Integer.parseInt(byteLenght)/Integer.parseInt(dim);
        
        // Each record re-parses all children, shifted by (i-1)*dim bytes, and concatenates their
        // values into subvalue.
        for (int i=1; i<=dimArray; i++) {
            subvalue = "";

            if (dimArray > 1) realname = name + i;
            suffix = realname + ".";
            
            Map<String,String> valToSub = new HashMap<String, String>();
            
            for (Element subpread : (List<Element>) pread.elements("pread")) {
                String val = parsePread(subpread, suffix, (i-1)*Integer.parseInt(dim));
                String istr = subpread.valueOf("@tr");
                // Numeric untranslated child values are appended as two uppercase hex digits, e.g.
                // 10 becomes "0A" and 200 becomes "C8"; other values are appended unchanged.
                if (StringUtils.isNumeric(val) && istr=="") {
                            if (new Integer(val) < 16)
                                subvalue += ("0" + Integer.toHexString(new Integer(val)).toUpperCase());
                            else
                                subvalue += Integer.toHexString(new Integer(val)).toUpperCase();
                }
                else subvalue +=  val;
                // Keys here are bare child names, so the record's virtualPread expressions use
                // short names through vals.
                valToSub.put(subpread.valueOf("@name"), val);
            }
            
            // The record number is passed as text, so derived values are also stored under name +
            // index.
            virtualPread(pread,valToSub,Integer.toString(i));
            if (tr != "") subvalue = trTable(subvalue,tr);
            // With several records, each is registered under its indexed name and the results are
            // concatenated; a single record keeps the plain name.
            value += (dimArray > 1) ? multiCmd(pread, realname, subvalue) : subvalue;
        }
        
        // The whole value is also registered under the unindexed name.
        value = multiCmd(pread,name,value);
        // Children moved globalOffset only within the first record, so this moves it to the same
        // point in the last record.
        globalOffset += (dimArray-1)*Integer.parseInt(dim);
        
        return value;
    }



    // Gestisce la conversione di valori che possono prevedere comandi singoli multipli o singoli standarad
    private String multiCmd (Element pread, String name, String value) {
        String            code = "";
        Parameter         pw = conf.getParameterByName (name);

        if (pw != null) {
            code = pw.getCmdCode();

            // For string parameters every "FF" byte pair is dropped and the count of kept bytes is
            // prefixed in decimal: "414242FF" becomes "3414242". Hex range parameters keep the raw
            // value.
            if (pw.getType() != null && pw.getType().toLowerCase().equals("string")) { 
                Integer        n = 0;
                String          newvalue = "";
                String        term = "FF";
                
                for (int i=0; i < value.length(); i+=2) {
                    if (!value.substring(i,i+2).toUpperCase().equals(term)) {
                        n++; newvalue+= value.substring(i,i+2).toUpperCase();
                    }
                }
                if (pw instanceof ParameterStringHexRange) {
                    // per i range esadecimali il valore resta invariato
                    ParameterStringHexRange range = (ParameterStringHexRange) pw;
                } else {
                    value = n+newvalue;
                }
            }
            valByCode.put(code,value);
            nameByCode.put(code,name);
        }
        // The name entry is written whether or not a parameter matched.
        valByName.put(name,value);
        
        return value;
    }



    // ------------------------------------------------------------------------

    private void virtualPread (Element pread, Map<String,String> valToSub, String index) {
        // Handles each virtualPread child of the given element in order; a value set by one is
        // visible to the later ones through vals and all.
        for (Element subvPread : (List<Element>) pread.elements("virtualPread")){
            String test = subvPread.valueOf("@test");
            String noSet = subvPread.valueOf("@noSet");
            // When nothing is stored yet under the name, noSet is stored as its default, also
            // under the indexed name inside records.
            if (noSet != null && getValueByName(subvPread.valueOf("@name")) == null){
                setValueByName(subvPread.valueOf("@name"), noSet, subvPread);
                if (!index.equals("")) setValueByName(subvPread.valueOf("@name") + index, noSet, subvPread);
            }
            
            // The current value is exposed in vals before the test, so an expression can refer to
            // its own previous value.
            valToSub.put(subvPread.valueOf("@name"),getValueByName(subvPread.valueOf("@name")));

            try {
                bsh.set("index",index);
                bsh.set("vals",valToSub);
                bsh.set("all",valByName);
                bsh.set("specials", new MemoryMapSpecials(valToSub));
    
                // The test result's text must be "true". A failing evaluation is printed and the
                // loop goes on with the next virtualPread.
                if (new Boolean(bsh.eval(test).toString())){
                    // c'e value
                    if (subvPread.valueOf("@value")!="")
                    {
                        String    sValue = bsh.eval(subvPread.valueOf("@value")).toString();
                        setValueByName(subvPread.valueOf("@name"), sValue, subvPread);
                        if (!index.equals("")) setValueByName(subvPread.valueOf("@name") + index, sValue, subvPread);
                    }
                    // non ce' value in virtualPread ma eun insieme di references multiple "values"
                    else for (Element e : (List<Element>) subvPread.elements("values")) {
                        test = e.valueOf("@test");
                        // A values entry with a blank test always applies. Every matching entry
                        // assigns in turn, so the last match is left under the plain name.
                        if (StringUtils.isBlank(test)) test = "true";
                    
                        try {
                            if (new Boolean(bsh.eval(test).toString())){
                                String    sValue = bsh.eval(e.valueOf("@value")).toString();
                                setValueByName(subvPread.valueOf("@name"), sValue, subvPread);
                                // Controllo... sepreso indice lo mette ... altrimenti non mete multipla
                                if (!index.equals("")) setValueByName(subvPread.valueOf("@name") + index, sValue, subvPread);
                            }
                        } catch (Exception ex) { ex.printStackTrace(); }
                    }
                }
            } catch (Exception ex) { ex.printStackTrace(); }
            
            // vals is refreshed after any assignment so later virtualPreads and the caller see the
            // new value.
            valToSub.put(subvPread.valueOf("@name"),getValueByName(subvPread.valueOf("@name")));
        }
    }

    /**
     * Maps a value found in the table's viewList to the valueList entry at the same index; an
     * unknown table or value returns the input unchanged.
     */
    private String trTable (String value, String table) {
        TableRefEnum  trTab = (TableRefEnum) conf.getTableRef(table);
        
        if (trTab != null) {
            int   p = trTab.viewList.indexOf(value);
            if (p!=-1) return (String) trTab.valueList.get(p);
        }
        
        return value;
    }

// ---------------------------------------------------------------------------

    public String getNameByCode (String code) { return nameByCode.get(code); }
    public String getValueByName (String name) { return valByName.get(name); }
    /**
     * Returns null when no value was registered for the code.
     */
    public String getValueByCode (String code) throws Exception {
        
        if (!valByCode.containsKey(code)) {
            if (ChromiumEngine.getInstance().IsDeveloperMode()) return null;
            return null;
        }
        
        return valByCode.get(code);
    }
    
    public void setValueByCode (String code, String value) {
        valByCode.put(code,value);
        // The name comes from nameByCode, so a code never registered puts the value under a null
        // key.
        valByName.put(getNameByCode(code),value);
    }
    
    /**
     * Assigning an existing name also stores the new value under name_n, counting repeats: the
     * second assignment adds name_1, the third name_2; the plain name always holds the latest
     * value.
     */
    private String setValueByName(String name, String value, Element pread) {
        if (valByName.get(name) != null) {
            int             mc = 1;
            if (multipleCounter.get(name)!=null) mc = multipleCounter.get(name).intValue() + 1;
            multipleCounter.put(name,mc);
            setValueByName(name + "_" + mc,value,pread);
        }
        
        String          normValue = value; // normalizzata (esadecimale per i char)
        valByName.put(name,value);
        
        Parameter pw = conf.getParameterByName (name);

        if (pw != null){
            // Char parameters are stored by code as uppercase hex of the decimal text, e.g. "65"
            // becomes "41"; the name map keeps the decimal text.
            if (pw.getType() != null && pw.getType().toLowerCase().equals("char")) normValue = Integer.toHexString(new Integer(value)).toUpperCase();
            
            valByCode.put(pw.getCmdCode(),normValue);
            nameByCode.put(pw.getCmdCode(),name);
        }
        return normValue;
    }
    
    public ArrayList    getMemDumpArray () { return memDump; }
    public Map          getCodeMap () { return valByCode; }
    public Map          getNameMap () { return valByName; }

    
    /**
     * Returns the checksum stored in the dump when it differs from the computed one, otherwise -1;
     * it also returns -1 when the field has no value.
     */
    public int testChecksum () {
        if (getValueByName(chechksumField) != null){
            int hardwareChecksum = Integer.parseInt(getValueByName(chechksumField));
            if (hardwareChecksum != checksum)   return hardwareChecksum;
        }
        return -1;
    }
    
    
    
    
    
    
// ---------------------------------------------------------------------------

    public static void main (String[] args) {
        // Runs one dump and one configuration from fixed paths and prints the results and the
        // elapsed time.
        long    startTime = System.currentTimeMillis();

        DeviceLinearMemoryMap1        test = new DeviceLinearMemoryMap1();

        String memoryDump = "C:\\Documents and Settings\\utente\\Documenti\\Aladdin\\BUG\\Package_Sample_Development_Latest\\memory09.txt";
        String xml = "c:\\documents and settings\\utente\\documenti\\aladdin\\bug\\package_sample_development_latest\\powerscan bt8300-dk_610003800\\config_POWERSCAN BT8300-DK_610003800.xml";

        test.readDump(memoryDump);
        
        try { test.readConf(xml); } catch (Exception ex) { ex.printStackTrace(); }

        System.out.println(test.deviceInfos);
        try{
            System.out.println("------- NAME --------");
            // Names are sorted through the TreeSet; only the StFnString entry is fed into its
            // configuration parameter, and its command form is printed.
            for (Object name : new TreeSet(test.getNameMap().keySet()))
                if (name.toString().toLowerCase().equalsIgnoreCase("stfnstring")){
                    System.out.println(name+":"+test.getValueByName(name.toString()));
                    String value = test.getValueByName(name.toString());
                    test.conf.getParameterByName("StFnString").setActualValue(value);
                    test.conf.getParameterByName("StFnString").getActualValueForCmd();
                    test.conf.getParameterByName("StFnString").getActualViewValue();
                    
                    System.out.println(test.conf.getParameterByName("StFnString").getActualValueForCmd());
                }
            
            
            // testChecksum is called a second time to print the stored value next to the computed
            // sum.
            if (test.testChecksum()!=-1) System.out.println("Checksum Errato [letto:"+test.testChecksum()+" calcolato:"+test.checksum+"]");
        }
        catch (Exception ex) { ex.printStackTrace(); }
        
        
        System.out.println("\n[" + (System.currentTimeMillis()-startTime) + "ms]");
    }
// ---------------------------------------------------------------------------
}
