/*
 * Writes timestamped, colour-styled messages into one shared text pane, and can draw a text
 * progress bar that is rewritten in place. All state is static. init must run first, because it
 * stores the pane and creates the four styles that applyTheme colours and every write uses. Each
 * message is appended at the end of the document, and the last appended string is remembered.
 * replaceLast uses it to cut exactly that many characters from the end before writing new text,
 * which is how ProgressPrinter redraws its bar line.
 */
package ralretra;

import ralretra.editor.editorpreferences.PrefsBundle;
import ralretra.editor.texteditor.DscriptTextEditor;
import ralretra.themes.ThemeData;
import ralretra.themes.ThemeReader;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;

import org.json.simple.parser.ParseException;

public final class DSLog {
    /**
     * The pane to hold the text.
     */
    private static JTextPane textPane;
    /**
     * The styles to use for the different message types.
     */
    static private Style errorStyle, messageStyle, okStyle, warnStyle;
    /**
     * Holds the bar for the task started by the latest PROGRESS_NEW, so PROGRESS_UPDATE and
     * PROGRESS_END need a PROGRESS_NEW before them.
     */
    private static ProgressPrinter progressPrinter;
    /**
     * Holds the text of the last successful append, which replaceLast assumes is still the tail of
     * the document.
     */
    private static String lastMessage;

    /* Types of message to be displayed. */
    public enum MessageType {
        INFO,
        ERROR,
        WARNING,
        OK,
        PROGRESS_NEW,
        PROGRESS_UPDATE,
        PROGRESS_END,
        PROGRESS_CANCEL;

        /**
         * Returns all message types in declaration order, as an array the caller may change.
         */
        public static MessageType[] copyValues() {
            return values().clone();
        }
    }//MessageType

    private DSLog() {
        //util class.
    }


    /**
     * Initialize the log.
     *
     * @param textPane_ Text pane to use.
     */
    static public void init(JTextPane textPane_) {

        textPane = textPane_;
        // The styles are created once per pane, and applyTheme only recolours them, so it can run
        // again later to pick up a new theme.
        messageStyle = textPane.addStyle("message", null);
        errorStyle = textPane.addStyle("error", null);
        okStyle = textPane.addStyle("ok", null);
        warnStyle = textPane.addStyle("warn", null);
        applyTheme();
    }//Init

    static public void applyTheme() {
        PrefsBundle prefs = new PrefsBundle();
        ThemeData theme;
        try {
            // If the theme fails to load or parse, a new ThemeData is used instead, so the four
            // styles still get colours.
            theme = ThemeReader.loadTheme(prefs.themeName);
        } catch (IOException | ParseException e) {
            theme = new ThemeData();
        }

        StyleConstants.setForeground(messageStyle, theme.logMessage);
        StyleConstants.setForeground(errorStyle, theme.logError);
        StyleConstants.setForeground(okStyle, theme.logOk);
        StyleConstants.setForeground(warnStyle, theme.logWarn);
    }//applyTheme

    static public void clear() {
        try {
            textPane.getDocument().remove(0, textPane.getDocument().getLength());
        } catch (BadLocationException ex) {
            Logger.getLogger(DscriptTextEditor.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    static private void append(String s, Style style) {
        try {
            textPane.getDocument().insertString(textPane.getDocument().getLength(), s, style);
            // Moving the caret to the end keeps the newest text scrolled into view.
            textPane.setCaretPosition(textPane.getDocument().getLength());
            // This is only reached after the insert succeeds.
            lastMessage = s;
        } catch (BadLocationException ex) {
            Logger.getLogger(DscriptTextEditor.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /* Overwrite the last message, assuming it is still at the end of the document. */
    static private void replaceLast(String s, Style style){
        try {
            // For example, if the document holds 100 characters and the last append was 60
            // characters long, offsets 40 to 99 are removed and the new text is appended at 40.
            int l = textPane.getDocument().getLength();
            textPane.getDocument().remove(l - lastMessage.length(), lastMessage.length());
            append(s, style);
        } catch (BadLocationException ex) {
            Logger.getLogger(DSLog.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Print a regular info message.
     */
    static public void write(String s) {
        Date d = new Date();
        // %tT gives hours, minutes and seconds, and %<tL reuses the same date for milliseconds.
        String timestamp = String.format("[%tT.%<tL] - ", d);
        append(timestamp + s + "\n", messageStyle);
    }//Info

    /**
     * Print an error message.
     */
    static public void writeError(String s) {
        Date d = new Date();
        String timestamp = String.format("[%tT.%<tL] - ", d);
        append(timestamp + s + "\n", errorStyle);
    }//Error

    /* Handle messages from various tools for presentation in different ways.  */
    static public void log(String s, MessageType mType, HashMap moreInfo) {
        // moreInfo is read only for progress types. PROGRESS_NEW needs a Long under "MAX" and
        // PROGRESS_UPDATE needs one under "PROG", because the (long) cast from Object unboxes a
        // Long and throws for any other type.
        Date d = new Date();
        String timestamp = String.format("[%tT.%<tL] - ", d);
        switch (mType) {
            case INFO:
                append(timestamp + s + "\n", messageStyle);
                break;
            case ERROR:
                append(timestamp + s + "\n", errorStyle);
                break;
            case WARNING:
                append(timestamp + s + "\n", warnStyle);
                break;
            case OK:
                append(timestamp + s + "\n", okStyle);
                break;
            case PROGRESS_NEW:
                // Progress messages without the extra map are ignored.
                if (moreInfo == null) return;
                progressPrinter = new ProgressPrinter((long) moreInfo.get("MAX"));
                // The empty 40-cell bar is written at once so that the first advance has a line to
                // replace.
                append(progressPrinter.prefix + "[                                        ] 0% ", messageStyle);
                break;
            case PROGRESS_UPDATE:
                if (moreInfo == null) return;
                progressPrinter.advance((long) moreInfo.get("PROG"));
                break;
            case PROGRESS_END:
                // The finished bar replaces the last one and ends with a newline, so later
                // messages start on their own line.
                replaceLast(progressPrinter.prefix + "[****************************************] 100% \n", messageStyle);
                break;
            case PROGRESS_CANCEL:
                // A cancelled bar stays as drawn and is only ended with a newline.
                append("\n", messageStyle);
                break;
        }//switch
    }//log


    /* Optionally keep track of a long running task, and display the progress.  */
    static public class ProgressPrinter {
        /**
         * The timestamp is taken when the printer is made, and every redraw of the bar reuses it.
         */
        String prefix;
        private double fraction = 0D;
        /**
         * The step count that fills the bar; advance divides by it.
         */
        private double total = 0D;
        //number of filled cells in the 40-cell bar
        private int filledSteps = 0;
        /**
         * The brackets surround 40 cells, so cell i sits at index i + 1 of the 42 characters.
         */
        private String bar;
        private String percentText;

        public ProgressPrinter() {
            Date d = new Date();
            prefix = String.format("[%tT.%<tL] - ", d);
            bar = "[                                        ]";
            percentText = "(0%%)";
            filledSteps = 0;
        }

        public ProgressPrinter(long numSteps) {
            Date d = new Date();
            prefix = String.format("[%tT.%<tL] - ", d);
            bar = "[                                        ]";
            percentText = "(0%%)";
            fraction = 0.0D;
            total = numSteps;
            filledSteps = 0;
        }

        public final void advance(long step) {
            // For example, with total 200 and step 50, prog is 0.25, which gives 10 filled cells
            // and the text " 25% ".
            double prog = step / total;
            int progSteps = (int) (prog * 40);
            // The bar is only redrawn when the number of filled cells changes, not on every step.
            if (progSteps == filledSteps) return;
            // Clamping keeps barChars[i + 1] inside the 42-character array when step is larger
            // than total.
            if (progSteps > 40) progSteps = 40;
            filledSteps = progSteps;
            percentText = String.format(" %.0f%% ", prog * 100);
            char[] barChars = bar.toCharArray();
            // Stars are only added, counting up from the first cell.
            for (int i = 0; i < progSteps; i++) {
                barChars[i + 1] = '*';
            }
            bar = new String(barChars);
            // This needs the previous bar to be the last text appended, since replaceLast cuts
            // lastMessage's length from the end.
            replaceLast(prefix + bar + percentText, messageStyle);
        }//advance
    }//class ProgressPrinter
}//DSLog
