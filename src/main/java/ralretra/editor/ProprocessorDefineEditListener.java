package ralretra.editor;

import ralretra.editor.texteditor.DscriptTextEditor;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

/**
 * Manages the handling of pre-processor defines by monitoring edits in the open editor window.
 */
public class ProprocessorDefineEditListener implements DocumentListener {

    private final String defineKeyword = "#define";
    /**
     * Matches all three line-ending forms. "\r\n" is listed first so it matches as one separator
     * rather than two.
     */
    private final Pattern lineSeparatorPattern = Pattern.compile("\r\n|\r|\n");
    private Matcher matcher;
    /**
     * Holds the text as of the previous event plus a trailing "\n", so indexOf('\n', ...) finds a
     * line end even on the last line. Edits read the pre-edit text from here, so it must be set
     * before they run.
     */
    String documentText;
    /**
     * Must be assigned before the first edit event, because offsets and line numbers come from it.
     */
    DscriptTextEditor editor;

    /**
     * Follows the given editor's document, leaving the previous one. Image tabs give null.
     */
    public final void setEditor(DscriptTextEditor ed) {
        if (editor != null) {
            editor.getDocument().removeDocumentListener(this);
        }
        editor = ed;
        if (ed != null) {
            documentText = ed.getDocumentText() + "\n";
            ed.getDocument().addDocumentListener(this);
        }
    }

    @Override
    public void insertUpdate(DocumentEvent e) {

        try {

            //If the inserted text contains newline characters.
            matcher = lineSeparatorPattern.matcher(e.getDocument().getText(e.getOffset(), e.getLength()));

            // Multi-line insert: the old define of the line it starts on is dropped, and every
            // define on the lines it now spans is added. The split keeps the "\n" at the end of
            // each piece; a lone "\r" is detected but not split on.
            if (matcher.find()) {

                try {

                    int lineStart = editor.getLineStartOffset(editor.getLineOfOffset(e.getOffset()));
                    String oldName = extractDefineName(stripComment(documentText.substring(lineStart, documentText.indexOf('\n', e.getOffset()))));
                    if (oldName != null) {
                        PreoprcessorDefineList.undefine(oldName);
                    }
                    //Split the touched lines into an array of lines.
                    List<String> lines = Arrays.asList(e.getDocument().getText(lineStart, editor.getLineEndOffset(editor.getLineOfOffset(e.getOffset() + e.getLength())) - lineStart).split("(?<=[\\n])"));
                    for (String line : lines) {

                        //Cache Java object.
                        String currentLine = line;
                        //If the line exists.
                        if (currentLine != null) {

                            //If the line being checked contains #define
                            if (currentLine.contains(defineKeyword)) {

                                //Remove any comments
                                currentLine = stripComment(currentLine);
                                //If the line contains the keyword after any comments have been removed.
                                if (currentLine.contains(defineKeyword)) {

                                    //Attempt to extract the definition name.
                                    String definitionName = extractDefineName(currentLine.trim());
                                    if (definitionName != null) {

                                        PreoprcessorDefineList.define(definitionName);
                                    }
                                }
                            }
                        }
                    }
                } catch (BadLocationException ex) {

                    Logger.getLogger(EditorWindow.class.getName()).log(Level.SEVERE, null, ex);
                }
            } else {//The inserted text is on a single line.

                // Text without a line break is handled by comparing the old and new state of the
                // one line.
                handleSingleLineEdit(e);
            }

        } catch (BadLocationException ex) {

            Logger.getLogger(EditorWindow.class.getName()).log(Level.SEVERE, null, ex);
        }

        // Refreshed only after handling, because the handlers above compare against the text as it
        // was before this edit.
        try {
            //Cache the whole document after each edit.
            documentText = e.getDocument().getText(0, e.getDocument().getLength()).concat("\n");
        } catch (BadLocationException ex) {

            Logger.getLogger(EditorWindow.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public void removeUpdate(DocumentEvent e) {

        // The removed text no longer exists in the document, so it is read from the cached copy
        // at the event's offset and length.
        matcher = lineSeparatorPattern.matcher(documentText.substring(e.getOffset(), e.getOffset() + e.getLength()));

        //If the removed text contains newline characters.

        if (matcher.find()) {

            // Covers whole lines, from the start of the line where the removal began to the line
            // end after the removed range in the old text. Every define on those lines is
            // undefined, then the define of the joined line that remains is added back.
            try {

                //Find the next newline in the document. This signifies the end of the last line with or without text.
                int carriageReturnIndex = documentText.indexOf('\n', e.getOffset() + e.getLength());

                //Split the text. Use a postive lookbehind to include the new line character in the arrays entries.
                List<String> lines = Arrays.asList(documentText.substring(editor.getLineStartOffset(editor.getLineOfOffset(e.getOffset())), carriageReturnIndex).split("(?<=[\\n])"));
                //Iterate through the larger array
                for (String line : lines) {

                    //Cache Java object.
                    String currentLine = line;
                    //If the line exists.
                    if (currentLine != null) {

                        //If the line being checked contains #define
                        if (currentLine.contains(defineKeyword)) {

                            //Remove any comments
                            currentLine = stripComment(currentLine);
                            //If the line contains the keyword after any comments have been removed.
                            if (currentLine.contains(defineKeyword)) {

                                //Attempt to extract the definition name.
                                String definitionName = extractDefineName(currentLine.trim());
                                if (definitionName != null) {

                                    PreoprcessorDefineList.undefine(definitionName);
                                }
                            }
                        }
                    }
                }
                int joinedLine = editor.getLineOfOffset(e.getOffset());
                String joinedName = extractDefineName(stripComment(e.getDocument().getText(editor.getLineStartOffset(joinedLine), editor.getLineEndOffset(joinedLine) - editor.getLineStartOffset(joinedLine))));
                if (joinedName != null) {
                    PreoprcessorDefineList.define(joinedName);
                }
            } catch (BadLocationException ex) {

                Logger.getLogger(ProprocessorDefineEditListener.class.getName()).log(Level.SEVERE, null, ex);
            }
            //The removed text is on a single line.
        } else {
            try {
                handleSingleLineEdit(e);
            } catch (BadLocationException ex) {
                Logger.getLogger(ProprocessorDefineEditListener.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        try {
            //Cache the whole document after each edit.
            documentText = e.getDocument().getText(0, e.getDocument().getLength()).concat("\n");
        } catch (BadLocationException ex) {

            Logger.getLogger(EditorWindow.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        //Nothing to be done on attribute change
        //Plain text component
    }

    /*
     * Removes a single-line comment from the inputted string if present. The comment symbol is ";"
     * @param str The string to strip comment from
     * @return A String with the comment removed.
     */
    private static String stripComment(String str) {

        //Copy the reference
        String strCopy = str;

        //If the line has a comment
        if (str.contains(";")) {

            //Remove the comment.
            strCopy = str.substring(0, str.indexOf(";"));
        }

        // Everything from the first ";" is dropped, so "#define A ; note" becomes "#define A ".
        return strCopy;
    }

    /**
     * Returns the definition name from the string, or null if it could not be located.
     *
     * @param line The string to search for the definition name.
     * @return The definition name, or null.
     */
    private static String extractDefineName(String line) {

        //No definition found yet
        String name = null;

        //If the string doesn't contain #define.
        if (!line.contains("#define")) {
            //Don't do anything else.
            return name;
        }

        //Name is found boolean
        boolean nameFound = false;

        //Split the array of strings into an array of substrings using runs of spaces as the separator/regex.
        for (String word : line.split(" +")) {

            //if the found name flag is true
            if (nameFound) {

                // The name is the token right after the first token equal to "#define".
                name = word;
                break;

            } else {

                //If the instruction equals #define
                if (word.equals("#define")) {

                    //The next split string will be the definition name.
                    nameFound = true;
                    continue;
                }
            }
        }

        // Splitting is on runs of spaces. "#define  FOO 1" gives "FOO", while "#define\tFOO" or a
        // bare "#define" gives null.
        return name;
    }

    /*
     * Applies define updates to all the preprocessor list for modification that is entirely within a line.
     */
    private void handleSingleLineEdit(DocumentEvent e) throws BadLocationException {


        //The offset at which the edit has been made
        int offset = e.getOffset();
        //The line of the offset
        int lineNumber = editor.getLineOfOffset(offset);
        //Get offsets of the new line.
        int lineStart = editor.getLineStartOffset(lineNumber);
        int lineEnd = editor.getLineEndOffset(lineNumber);

        // Line boundaries come from the current document, but the old line is taken from the
        // cached pre-edit text up to its next "\n".
        int indexOfCarriageReturn = documentText.indexOf('\n', offset);
        String priorEditString = documentText.substring(lineStart, indexOfCarriageReturn);
        //If the last edit did not contain a definition.
        String priorEditName = extractDefineName(stripComment(priorEditString));
        // No define on the old line, so only a newly typed define needs adding.
        if (priorEditName == null) {

            String lineString = e.getDocument().getText(lineStart, lineEnd - lineStart);
                //If the current edit does not contain a definition
                String definitionName = extractDefineName(stripComment(lineString));
                if (definitionName == null) {

                    //Nothing to be done so return.
                    return;
                }
                
                PreoprcessorDefineList.define(definitionName);
                
        } else {

            // End column of the old name within its line; "#define FOO 1" gives 8 + 3 = 11. Edits
            // past it, such as to the value, are ignored.
            int columnOfDefinitionLabel = documentText.substring(lineStart, indexOfCarriageReturn)
                    .indexOf(priorEditName) + priorEditName.length();

            //If the edit was made within the original define name recorded and the current name found is different. 
            if (e.getOffset() >= lineStart && e.getOffset() <= lineStart + columnOfDefinitionLabel) {

                //The name
                String newDefinitionName = null;

                //Get the resulting string from the change to the document and extract the definition name.
                String lineString = e.getDocument().getText(lineStart, lineEnd - lineStart);
                newDefinitionName = extractDefineName(stripComment(lineString));

                // The edit touched the name. A still-valid define replaces the old name; otherwise
                // the old name is removed.
                if (newDefinitionName != null) {

                    //Replace the old definition with the new.
                    PreoprcessorDefineList.redefine(priorEditName, newDefinitionName);

                } else {

                    PreoprcessorDefineList.undefine(priorEditName);
                }
            }
        }
    }
}
