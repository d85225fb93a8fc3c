/*
 * Extends a syntax-highlighting text area with editing aids for a script language whose line
 * comments start with ';'. Two template menus, the right-click submenu and a popup bound to the
 * platform menu shortcut plus I, send their item's action command to insertTemplate.
 * insertTemplate writes the matching block after the caret's line, indented like that line, and
 * puts the caret where the user types next. commentLines and uncommentLines widen the selection to
 * whole lines before rewriting them, and gotoLine moves the caret to a clamped line and then calls
 * centerCaret to scroll it to mid-view. A document listener records whether the text has changed.
 */
package ralretra.editor.texteditor;

import ralretra.texteditor.FontBundle;

import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;

import org.apache.commons.lang3.StringUtils;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.SyntaxScheme;
import org.fife.ui.rsyntaxtextarea.Token;

public class DscriptTextEditor extends RSyntaxTextArea
{
    /**
     * Created by a field initialiser, so it already exists when either constructor body registers
     * it on the document.
     */
    private final ChangeTracker changeTracker = new ChangeTracker();
    /**
     * Shown by InsertPopupAction; both constructors give it the same callback as the right-click
     * submenu, so both menus end up in insertTemplate.
     */
    private final InsertPopUp insertPopUp;

    public DscriptTextEditor(int numRows, int numColumns)
    {
        super(numRows, numColumns);

        getDocument().addDocumentListener(changeTracker);

        // Replace the popup menu's item at index 10 with the insert menu
        JPopupMenu popupMenu = getPopupMenu();
        // Container.remove(int) needs the default popup to hold more than ten components; the
        // following add appends the insert menu at the end of the popup rather than at index 10.
        popupMenu.remove(10);
        popupMenu.add(new InsertMenuItem((e) -> insertTemplate(e.getActionCommand())));

        // Create the popup and action for 'ctrl + I' at position of the caret
        insertPopUp = new InsertPopUp((e) -> insertTemplate(e.getActionCommand()));

        // The menu shortcut mask is Ctrl on most platforms and Command on macOS, so the binding
        // follows the platform's convention.
        final int accelerator = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
        // The key stroke maps to a name in the input map and the name maps to the action in the
        // action map; the key fires nothing unless both entries exist.
        getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_I, accelerator), "insertPopup");
        getActionMap().put("insertPopup", new InsertPopupAction());

        // Typed tabs are emulated with spaces only in editors built by this constructor.
        setTabsEmulated(true);
    }

    /**
     * Same setup as the sized constructor, without turning on tab emulation.
     */
    public DscriptTextEditor()
    {
        super();

        getDocument().addDocumentListener(changeTracker);

        // Replace the popup menu's item at index 10 with the insert menu
        JPopupMenu popupMenu = getPopupMenu();
        popupMenu.remove(10);
        popupMenu.add(new InsertMenuItem((e) -> insertTemplate(e.getActionCommand())));

        // Create the popup and action for 'ctrl + I' at position of the caret
        insertPopUp = new InsertPopUp((e) -> insertTemplate(e.getActionCommand()));

        final int accelerator = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
        getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_I, accelerator), "insertPopup");
        getActionMap().put("insertPopup", new InsertPopupAction());
    }

    /**
     * Queues the work on the event dispatch thread, so it can be called from any thread and may
     * take effect after this method returns. Edits go into a clone of the current scheme, which
     * replaces the old scheme through setSyntaxScheme only once every style is set.
     */
    public final void applyFontBundle(final FontBundle fontBundle)
    {
        SwingUtilities.invokeLater(() ->
        {
            final SyntaxScheme scheme = (SyntaxScheme) this.getSyntaxScheme().clone();
            {
                for (int i = 0; i < scheme.getStyleCount(); i++)
                {
                    // Slots the scheme leaves unset are null and are skipped.
                    if (scheme.getStyle(i) != null)
                    {
                        scheme.getStyle(i).font = fontBundle.plain;
                    }
                }
                // Runs after the loop so these slots override the plain font: the comment types
                // become italic, reserved words bold.
                scheme.getStyle(Token.COMMENT_EOL).font = fontBundle.italic;
                scheme.getStyle(Token.COMMENT_DOCUMENTATION).font = fontBundle.italic;
                scheme.getStyle(Token.COMMENT_MULTILINE).font = fontBundle.italic;
                scheme.getStyle(Token.COMMENT_MARKUP).font = fontBundle.italic;
                scheme.getStyle(Token.COMMENT_KEYWORD).font = fontBundle.italic;
                scheme.getStyle(Token.RESERVED_WORD).font = fontBundle.bold;

            }
            this.setSyntaxScheme(scheme);
            // setFont covers the text area's own font, and revalidate lets layout react to the new
            // font metrics.
            this.setFont(fontBundle.plain);
            this.revalidate();
        });
    }

    /**
     * Works from the caret's line: pos starts at that line's end offset, and the line's leading
     * whitespace becomes the indent for the block templates. An unknown type inserts no template,
     * but the line break added before the switch still happens.
     */
    public final void insertTemplate(String type)
    {
        int pos = getLineEndOffsetOfCurrentLine();
        int lineNum = getCaretLineNumber();

        // Leading spaces/tabs of the current line, used to indent the template
        final String trimmed;
        try
        {
            String line = getText(getLineStartOffset(lineNum), getLineEndOffset(lineNum) - getLineStartOffset(lineNum));
            String leading;
            // An all-blank line is used whole as the indent, newline included until chomp removes
            // it; otherwise the indent is everything before the first non-whitespace character, so
            // '\tx = 1' gives '\t'.
            if (line.trim().length() == 0)
            {
                leading = line;
            }
            else
            {
                int trimStart = line.indexOf(line.trim());
                leading = line.substring(0, trimStart);
            }

            // Insert on new line
            if (!leading.endsWith("\n"))
            {
                insert("\n", pos);
                pos++;
            }
            // chomp drops one trailing newline, so a blank line's indent keeps only its spaces and
            // tabs.
            trimmed = StringUtils.chomp(leading);
        }
        catch (BadLocationException ex)
        {
            // The offsets are read before anything is inserted, so on this exception the document
            // and caret stay unchanged.
            return;
        }

        // Cases match the action commands set by InsertPopUp and InsertMenuItem, not their labels:
        // the 'for loop' item sends 'for'.
        switch (type)
        {
            case "thread" ->
            {
                // The thread and function templates ignore the indent; each caret offset is the
                // keyword text plus its space, putting the caret just before '('. 'thread ' is 7
                // characters.
                insert("thread ()\nendthread\n\n", pos);
                setCaretPosition(pos + 7);
            }
            case "function" ->
            {
                insert("function ()\nendfunction\n\n", pos);
                setCaretPosition(pos + 9);
            }
            case "function int8" ->
            {
                // 'function int8 ' is 14 characters; the int16 and int32 forms below are 15.
                insert("function int8 ()\n\treturn\nendfunction\n\n", pos);
                setCaretPosition(pos + 14);
            }
            case "function int16" ->
            {
                insert("function int16 ()\n\treturn\nendfunction\n\n", pos);
                setCaretPosition(pos + 15);
            }
            case "function int32" ->
            {
                insert("function int32 ()\n\treturn\nendfunction\n\n", pos);
                setCaretPosition(pos + 15);
            }
            case "if statement" ->
            {
                insert(trimmed + "if  then\n" + trimmed + "endif\n" + trimmed + "\n", pos);
                // pos already counts a break inserted above: pos + indent + "if ". With pos 101
                // and one tab, the caret lands at 105, between "if " and " then".
                setCaretPosition(pos + 3 + trimmed.length());
            }
            case "if else statement" ->
            {
                insert(trimmed + "if  then\n" + trimmed + "else\n" + trimmed + "endif\n" + trimmed + "\n", pos);
                setCaretPosition(pos + 3 + trimmed.length());
            }
            case "select" ->
            {
                insert(trimmed + "select \n" + trimmed + "\tcase\n" + trimmed + "\tcase\n" + trimmed + "\telse\n" + trimmed + "endselect\n" + trimmed + "\n", pos);
                // Same scheme: indent + 7 for "select ".
                setCaretPosition(pos + 7 + trimmed.length());
            }
            case "for" ->
            {
                insert(trimmed + "for  to\n" + trimmed + "next\n" + trimmed + "\n", pos);
                // indent + 4 for "for ".
                setCaretPosition(pos + 4 + trimmed.length());
            }
            case "do" ->
            {
                insert(trimmed + "do\n" + trimmed + "loop while \n" + trimmed + "\n", pos);
                // The indent comes twice before the caret: indent + "do\n" (3) + indent +
                // "loop while " (11) = 14 + 2 × indent.
                setCaretPosition(pos + 14 + 2 * trimmed.length());
            }
            case "red" ->
            {
                // The caret goes past the declaration's newline: 'digitalport RedLed 35' is 21
                // characters, so with an empty indent pos + 22 is the start of the empty line that
                // follows.
                insert(trimmed + "digitalport RedLed 35\n\n", pos);
                setCaretPosition(pos + 22);
            }
            case "green" ->
            {
                // 'digitalport GreenLed 34' is 23 characters, hence 24.
                insert(trimmed + "digitalport GreenLed 34\n\n", pos);
                setCaretPosition(pos + 24);
            }
            case "blue" ->
            {
                // 'digitalport BlueLed 33' is 22 characters, hence 23.
                insert(trimmed + "digitalport BlueLed 33\n\n", pos);
                setCaretPosition(pos + 23);
            }
            default ->
            {
            }
        }
    }

    /**
     * Prefixes ';' to every line the selection touches. The caret is moved to each end of the
     * selection to read the start of the first line and the end offset of the last; start and end
     * are saved first because setCaretPosition clears the selection.
     */
    public final void commentLines()
    {
        int selectionStart;
        int prevLineStart;
        int selectionEnd;
        int nextLineStart;
        selectionStart = getSelectionStart();
        selectionEnd = getSelectionEnd();

        setCaretPosition(selectionStart);
        prevLineStart = getLineStartOffsetOfCurrentLine();
        setCaretPosition(selectionEnd);
        nextLineStart = getLineEndOffsetOfCurrentLine();

        select(prevLineStart, nextLineStart);
        String replacedString = "";
        // The lookbehind split keeps each line's newline on it, so blank lines, the last one
        // included, still get ';', and a last line without a newline gets none added.
        for (String part : StringUtils.defaultString(getSelectedText()).split("(?<=\n)"))
        {
            replacedString += ';' + part;
        }

        replaceRange(replacedString, prevLineStart, nextLineStart);
        // Reselects the rewritten lines without the final newline: 'a\nb\n' becomes ';a\n;b\n',
        // and the new selection spans 5 characters.
        select(prevLineStart, prevLineStart + StringUtils.chomp(replacedString).length());
    }

    /**
     * Reverses commentLines over the same widened line range, removing at most one leading ';' per
     * line, so ';;x' becomes ';x' and lines without ';' stay unchanged.
     */
    public final void uncommentLines()
    {
        int selectionStart;
        int prevLineStart;
        int selectionEnd;
        int nextLineStart;
        selectionStart = getSelectionStart();
        selectionEnd = getSelectionEnd();

        setCaretPosition(selectionStart);
        prevLineStart = getLineStartOffsetOfCurrentLine();
        setCaretPosition(selectionEnd);
        nextLineStart = getLineEndOffsetOfCurrentLine();
        select(prevLineStart, nextLineStart);

        String replacedString = "";
        // defaultString turns a null selection into an empty string, which splits into a single
        // empty part.
        String[] parts = StringUtils.defaultString(getSelectedText()).split("(?<=\n)");
        for (String part : parts)
        {
            String partColored = part;
            if (partColored.startsWith(";"))
            {
                partColored = partColored.substring(1);
            }
            replacedString += partColored;
        }

        replaceRange(replacedString, prevLineStart, nextLineStart);
        select(prevLineStart, prevLineStart + StringUtils.chomp(replacedString).length());
    }

    /**
     * Reads the whole document; on BadLocationException it logs at SEVERE and returns null, so
     * callers must handle a null result.
     */
    public final String getDocumentText()
    {
        try
        {
            return getDocument().getText(0, getDocument().getLength());
        }
        catch (BadLocationException ex)
        {
            Logger.getLogger(DscriptTextEditor.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    /**
     * Line numbers are 1-based and clamped: 0 or less goes to the first line, past the end to the
     * last. With 3 lines, line 10 picks element 2. Clamping happens on the long, before the int
     * cast.
     */
    public final void gotoLine(long line)
    {
        Element root = this.getDocument().getDefaultRootElement();
        this.setCaretPosition(root.getElement((int) Math.min(Math.max(line, 1), root.getElementCount()) - 1).getStartOffset());
        // Centering comes after the caret move because it reads the caret's new position.
        this.centerCaret();
    }

    /**
     * Scrolls the enclosing viewport so the caret's line sits mid-view, always resetting x to 0;
     * with no JViewport ancestor it returns without scrolling.
     */
    public final void centerCaret()
    {
        Container viewport = SwingUtilities.getAncestorOfClass(JViewport.class, this);
        if (viewport == null)
        {
            return;
        }

        try
        {
            Rectangle caretRect = this.modelToView(this.getCaretPosition());
            JViewport view = (JViewport) viewport;
            int extentHeight = view.getExtentSize().height;
            int viewHeight = view.getViewSize().height;

            // Example: a caret at y 500 with height 16 in a 200-high extent gives 500 - 92 = 408;
            // in a 450-high view the limit 450 - 200 = 250 is smaller, so the view scrolls to 250.
            int y = Math.max(0, caretRect.y - (extentHeight - caretRect.height) / 2);
            y = Math.min(y, viewHeight - extentHeight);

            view.setViewPosition(new Point(0, y));
            view.repaint();
            this.repaint();
        }
        catch (BadLocationException e)
        {
        }
    }

    /**
     * This class causes the popup to be shown with the click of ctrl + I.
     */
    final class InsertPopupAction extends AbstractAction
    {
        /**
         * Opens the popup at the caret's magic position in editor coordinates and marks the thread
         * item as selected.
         */
        @Override
        public final void actionPerformed(ActionEvent ae)
        {
            insertPopUp.show(DscriptTextEditor.this, getCaret().getMagicCaretPosition().x,
                getCaret().getMagicCaretPosition().y);

            insertPopUp.setSelected(insertPopUp.threadItem);
        }
    }

    /**
     * Keeps track of whether the contents has changed.
     */
    final class ChangeTracker implements DocumentListener
    {
        /**
         * Starts false and becomes true on any insert, removal or attribute change; no method of
         * this class sets it back.
         */
        private boolean modified;
        /**
         * Holds the enclosing editor instance.
         */
        private DscriptTextEditor editor;

        public ChangeTracker()
        {
            editor = DscriptTextEditor.this;
            this.modified = false;
        }

        @Override
        public final void insertUpdate(DocumentEvent de)
        {
            this.modified = true;
        }

        @Override
        public final void removeUpdate(DocumentEvent de)
        {
            this.modified = true;
        }

        @Override
        public final void changedUpdate(DocumentEvent de)
        {
            this.modified = true;
        }
    }
}
