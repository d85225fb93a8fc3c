/*
 * Decides whether the text at an offset in a shared document lies in an #ifdef branch that the
 * current defines switch off. The document sits in a static field that must be set first; isActive
 * reads the text up to the offset, splits it into lines, and walks back to the nearest #ifdef,
 * stopping early at an #endif.
 */
package ralretra.editor;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

public final class PreProcessLineIdicator {
    private static Document document;
    
    public static void setDocument(Document doc){
        if(doc == null) document = null;
        document = doc;
    }
    
    /**
     * currentLine is used as a character offset, not a line number. A true result means the branch
     * is not taken: after "#ifdef A" it is true when A is undefined, and after a later #else it is
     * true when A is defined.
     */
    public static boolean isActive(int currentLine){
        if(document == null) return false;
        String[] lines;
        if((lines = getPreprocessorLines(currentLine)) == null){
            return false;
        }
        boolean elseFound = false;
        // Walk backwards to the nearest enclosing #ifdef / #else / #endif.
        for(int i = lines.length - 1; i >= 0; i--){
            String originalLine;
            String line = (originalLine = lines[i]).contains(";") ? originalLine.substring(0, originalLine.indexOf(";")) : originalLine;
            if(line.contains("#endif")) return false;
            else if(line.contains("#else")) {
                elseFound = true;
            }
            else if(line.contains("#ifdef")){
                String linefraction = line.substring(line.indexOf("#") + 6, line.length());
                // The character class splits on each single '|', so "A||B" gives A, an empty token
                // and B; define never stores an empty name.
                String[] defines = linefraction.split("[||]");
                boolean result = true;
                for(String str : defines){
                    if(PreoprcessorDefineList.isDefined(str.trim())){
                        result = false;
                    } 
                }
                if(elseFound){
                    if(!result) return true;
                    return false;
                }
                return result;
            }
        }
        return false;
    }
    
    private static String[] getPreprocessorLines(int currentLine){
        if(document == null) return null;
        if(currentLine > document.getLength() || currentLine < 0) return null;
        try {
            String locstring;
            if(!(locstring = document.getText(0, currentLine)).contains("#ifdef")) return null;
            String[] lines = locstring.split("\n");
            return lines;
        } catch (BadLocationException ex) {
            Logger.getLogger(PreProcessLineIdicator.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }
}
