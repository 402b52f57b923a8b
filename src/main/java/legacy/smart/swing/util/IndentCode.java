/*
 * Re-indents brace-structured text by tracking brace depth. At the first character after each line
 * break it inserts that many tabs. Existing leading whitespace is kept after the inserted tabs,
 * and blank lines get no indent.
 */
package legacy.smart.swing.util;

import java.io.IOException;

import legacy.smart.util.FileUtil;

public class IndentCode {

    /**
     * A zero or negative count returns an empty string, so unbalanced closing braces simply
     * produce no indent.
     */
    private static String insertIndent(int c) {
        String indent = "";
        for (int i = 0; i < c; i++) {
            indent += "\t";
        }
        return indent;
    }

    public static String indentCode(String t) {
        StringBuilder sb = new StringBuilder();
        int indentCount = 0;
        boolean newLine = false;
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            // Depth changes before the character is written. So a line starting with '}' is
            // already one level shallower: at depth 2, "}" gets one tab.
            if (c == '{') {
                indentCount++;
            } else if (c == '}') {
                indentCount--; 
            } 
            // A "\r\n" pair just sets the flag twice, and the indent goes before the first
            // character that is not a line break.
            if (c == '\r' || c == '\n') {
                newLine = true;
            } else {
                if (newLine) {
                    if (c == '{') {
                        // A leading '{' has already raised the depth, so subtracting one lines it
                        // up with the line it belongs to.
                        sb.append(insertIndent(indentCount-1)); // stay one indent back
                    } else {                      
                        sb.append(insertIndent(indentCount));                        
                    }                    
                }
                newLine = false;
            }
            sb.append(c);
        }
        return sb.toString();
    }

    public static void main(String[] args) throws IOException {
        String t = FileUtil.readFully("C:\\Documents and Settings\\user\\Documenti\\Aladdin\\ule\\indent.ule");
        System.out.println(t);
        String ti = indentCode(t);
        System.out.println(ti);
    }
}
