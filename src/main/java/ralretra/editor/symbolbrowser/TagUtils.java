package ralretra.editor.symbolbrowser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public final class TagUtils {

    /**
     * Cuts the text at the first ';', '"' or '\'' and returns it up to its
     * last ')' if it holds a function or thread signature with balanced
     * parentheses.
     *
     * @param sig the text of a line
     * @return the signature, or null if there is none
     */
    public static String extractSignature(String sig) {
        // Cuts happen in the order ';', '"', '\'', each followed by a trim. Example: "function
        // f(a) ; x" becomes "function f(a)".
        if (sig == null)
            return null;
        if (sig.contains(";")) 
            sig = sig.substring(0, sig.indexOf(";")).trim();
        
        if (sig.contains("\"")) 
            sig = sig.substring(0, sig.indexOf("\"")).trim();
        
        if (sig.contains("'")) 
            sig = sig.substring(0, sig.indexOf("'")).trim();
        
        // The keyword may appear anywhere in the text, not only at its start.
        if (sig.contains("function")) {
            if (!hasBalancedParens(sig)) 
                return null;
        }
        else if (sig.contains("thread")) {
            if (!hasBalancedParens(sig)) 
                return null;
        }
        else 
            return null;
        // Balanced text holds at least one ')', so the index is never -1; anything after the last
        // ')' is dropped.
        return sig.substring(0, sig.lastIndexOf(')')+1);
    }

    /**
     * Finds the line that declares the given symbol.
     *
     * @param docText the document text
     * @param symbolText the signature without its function or thread keyword
     * @return the line number and the offset of the signature's end, or null
     */
    public static TagSearchContext findSymbol(String docText, String symbolText) {
        String line, trimSignature, symbolName;
        // Offsets assume one-character "\n" line breaks.
        List<String> lines = new ArrayList<String>(Arrays.asList(docText.split("\n")));
        int lineOffset = 0;
        int lineNumber = 0;
        for (Iterator<String> it = lines.iterator(); it.hasNext();) {
            line = it.next();
            // A quick filter; the exact match is the equals test below.
            if (line.contains(symbolText)) {
                if ((trimSignature = extractSignature(line.trim())) != null) {
                    if (trimSignature.contains("function")) {
                        symbolName = trimSignature.replaceFirst("function", "").trim();
                    } else if (trimSignature.contains("thread")) {
                        symbolName = trimSignature.replaceFirst("thread", "").trim();
                    } else {
                        symbolName = trimSignature;
                    }
                    if (symbolName.equals(symbolText)) {
                        // The signature starts after the line's indentation.
                        TagSearchContext queryResult = new TagSearchContext(
                                symbolText, lineNumber, (lineOffset + line.indexOf(trimSignature) + (trimSignature.length())));
                        return queryResult;
                    }
                }
            }
            lineOffset += line.length() + 1;
            ++lineNumber;
        }
        // No match was made.
        return null;
    }

    /**
     * Tells whether the text has parentheses, as many '(' as ')'.
     *
     * @param sig the text to check
     * @return true if the parentheses are balanced and present
     */
    public static boolean hasBalancedParens(String sig) {
        if (sig.contains("(") & sig.contains(")")) {
            // Counts each bracket by how much the text shrinks when it is removed; order is not
            // checked, so ")(" counts as balanced.
            int openCount = (sig.length() - sig.replace("(", "").length());
            int closeCount = (sig.length() - sig.replace(")", "").length());
            if ((openCount == closeCount) & (openCount != 0) & (closeCount != 0)) {
                return true;
            }
        }
        return false;
    }

}
