/*
 * Tracks the function and thread signatures in an editor's document and keeps a TagList's entries
 * matching them. Each insert or removal is treated as single-line or multi-line depending on
 * whether the changed text holds a line break. Single-line edits go through findContext,
 * multi-line ones through parseTags or findOutdatedTags, and the resulting TagEditContext edits go
 * to tagList.applyEdit or applyEdits. Old signatures are read from documentText, a snapshot of the
 * pre-edit text that each update refreshes at its end, so editor and documentText must be set, as
 * TagList.setEditor does, before events arrive. SelectionHandler works the other way, moving the
 * caret to the symbol picked in the list.
 */
package ralretra.editor.symbolbrowser;

import ralretra.editor.EditorWindow;
import ralretra.editor.texteditor.DscriptTextEditor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.BadLocationException;

/**
 * Keeps the symbol list in step with edits to the document and moves the
 * caret to a symbol selected in the list.
 */
public class SymbolListener implements DocumentListener {

    /**
     * Codes stored in TagEditContext.action and switched on by TagList.applyEdit and applyEdits.
     */
    static final int ACTION_REPLACE = 1;
    
    static final int ACTION_REMOVE = 2;
    
    static final int ACTION_ADD = 3;

    /**
     * Matches a CRLF, a lone CR or a LF; only whether it occurs in the changed text is used.
     */
    private static final Pattern NEWLINE_END = Pattern.compile("\r\n|\r|\n");

    private Matcher m;

    // Document text as of the last edit, with a trailing newline.
    public String documentText;

    public final TagList tagList;
      
    private List<String> lines;
    
    /**
     * Null until TagList.setEditor sets it; SelectionHandler does nothing while it is null, while
     * the update methods call it without checking.
     */
    public DscriptTextEditor editor;

    public SymbolListener(TagList tagList) {
        this.tagList = tagList;
        // Selecting an entry in the list moves the caret to that symbol's declaration.
        tagList.addListSelectionListener(new SelectionHandler());
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        try {
            // Inserted text with a line break may bring several signatures, so the old signature of
            // the line it starts on is dropped and the lines it now spans are scanned; otherwise only
            // the edited line is compared.
            m = NEWLINE_END.matcher(e.getDocument().getText(e.getOffset(), e.getLength()));
            if (m.find()) {
                try {
                    // The text before the insertion offset is unchanged, so this line start
                    // indexes both the current document and documentText.
                    int lineStart = editor.getLineStartOffset(editor.getLineOfOffset(e.getOffset()));
                    // In the old text the line runs from lineStart to the first line break at or
                    // after the offset; the newline appended to documentText means one is always
                    // found, even on the last line.
                    String oldSignature = TagUtils.extractSignature(documentText.substring(lineStart, documentText.indexOf('\n', e.getOffset())));
                    if (oldSignature != null) {
                        // Drops the first keyword, e.g. "function foo(a)" becomes "foo(a)", the
                        // form the list stores.
                        TagEditContext edit = new TagEditContext(oldSignature.replaceFirst(oldSignature.contains("function") ? "function" : "thread", "").trim(), null);
                        edit.action = ACTION_REMOVE;
                        tagList.applyEdit(edit);
                    }
                    // Rescans from that line start to the end of the line holding the last
                    // inserted character, so every line the insert now spans is parsed and the old
                    // signature comes back if its line still holds it; a null result from
                    // parseTags is ignored by applyEdits.
                    tagList.applyEdits(parseTags(e.getDocument().getText(lineStart, editor.getLineEndOffset(editor.getLineOfOffset(e.getOffset() + e.getLength())) - lineStart)));
                } catch (BadLocationException ex) {
                    Logger.getLogger(EditorWindow.class.getName()).log(Level.SEVERE, null, ex);
                }    
            }
            else {
                try {
                    // findContext returns null when the line's signature is unaffected, and
                    // applyEdit then leaves the list as it is.
                    tagList.applyEdit(findContext(e));
                    
                } catch (BadLocationException ex) {
                    Logger.getLogger(EditorWindow.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        } catch (BadLocationException ex) {
            // Only the read of the inserted text can fail here; the snapshot below is refreshed
            // anyway.
            Logger.getLogger(EditorWindow.class.getName()).log(Level.SEVERE, null, ex);
        }
        try {
            // Refreshed after every insert so the next event compares against this text; the
            // appended newline keeps indexOf('\n', offset) from returning -1 on the last line.
            documentText = e.getDocument().getText(0, e.getDocument().getLength()).concat("\n");
        } catch (BadLocationException ex) {
            Logger.getLogger(EditorWindow.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        // Reads the pre-removal text, so documentText and editor must already be set. A removal
        // counts as multi-line only if the removed range held a line break.
        m = NEWLINE_END.matcher(documentText.substring(e.getOffset(), e.getOffset() + e.getLength()));
        // The removed text is gone from the document by now, so it is taken from the snapshot
        // instead.
        if (m.find()) {
            try {
                tagList.applyEdits(findOutdatedTags(e));
            } catch (BadLocationException ex) {
                Logger.getLogger(EditorWindow.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
          
        else {
            try {
                tagList.applyEdit(findContext(e));
                
            } catch (BadLocationException ex) {
                Logger.getLogger(EditorWindow.class.getName()).log(Level.SEVERE, null, ex);
            }
            
        }
        try {
            // Same snapshot refresh as in insertUpdate; without it the next edit would be compared
            // with stale text.
            documentText = e.getDocument().getText(0, e.getDocument().getLength()).concat("\n");
        } catch (BadLocationException ex) {
            Logger.getLogger(EditorWindow.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Attribute changes leave the text, and so the signatures, as they are.
     */
    @Override
    public void changedUpdate(DocumentEvent e) {
    }

    // Turns every signature found in the given text into an add edit.
    public final List<TagEditContext> parseTags(String docText) {
        // Stays null unless some line holds a signature, and callers then get null back.
        List <TagEditContext> editContexts = null;
        // The lookbehind split keeps each line break on its own line, e.g. "a\nb" gives "a\n" and
        // "b".
        lines = Arrays.asList(docText.split("(?<=[\\n])"));
        for (String sig : lines) {
            if (sig != null) {
                // A line holding both words is handled as a function.
                if (sig.contains("function")) {
                    String fullSig;
                    if((fullSig = TagUtils.extractSignature(sig)) != null) {
                        if (!fullSig.equals("endfunction")) {
                            if (editContexts == null)
                                editContexts = new ArrayList<TagEditContext>();
                            if (TagUtils.hasBalancedParens(fullSig)) {
                                // Removes the first keyword only, e.g. "function foo(x)" becomes
                                // "foo(x)", the key the list and displayNames use.
                                fullSig = fullSig.replaceFirst("function", "").trim();
                                TagEditContext edit = new TagEditContext(null, fullSig);
                                edit.action = ACTION_ADD;
                                editContexts.add(edit);
                            }
                        }
                    }
                }
                else if (sig.contains("thread")) {
                    String fullSig;
                    if((fullSig = TagUtils.extractSignature(sig)) != null) {
                        if (!fullSig.equals("endthread")) {
                            if (editContexts == null)
                                editContexts = new ArrayList<TagEditContext>();
                            if (TagUtils.hasBalancedParens(fullSig)) {
                                fullSig = fullSig.replaceFirst("thread", "").trim();
                                TagEditContext edit = new TagEditContext(null, fullSig);
                                edit.action = ACTION_ADD;
                                editContexts.add(edit);
                            }
                        }
                    }
                }
            }
        }
        return editContexts;
    }

    // Compares the signatures on the lines hit by a multi-line removal with
    // the current line, adds the current line's own, and returns the edits the list needs.
    private List<TagEditContext> findOutdatedTags(DocumentEvent e) throws BadLocationException {
        List<TagEditContext> editContexts = null;
        // Ends at the line break after the removed range in the old text. The start of the line at
        // the removal offset is the same before and after the removal, so the editor's offsets
        // still index documentText.
        int removedEnd = documentText.indexOf('\n', e.getOffset() + e.getLength());
        // Where the removal starts in the first line.
        int removedColumn = e.getOffset() - editor.getLineStartOffset(editor.getLineOfOffset(e.getOffset()));
        // Sum of the lengths of the pieces already passed, line breaks included, so removedColumn
        // - lineOffset places the removal start relative to the current piece.
        int lineOffset = 0;
        // The old text of every line the removal touched, from the first line's start up to the
        // line break after the range, in pieces that each keep their line break.
        lines = Arrays.asList(documentText.substring(
                editor.getLineStartOffset(editor.getLineOfOffset(e.getOffset())), removedEnd).split("(?<=[\\n])"));
        for (String line : lines) {
            if (line != null) {
                // Lines with no ')' cannot hold a signature and are passed over.
                int closeParen = line.lastIndexOf(")");
                int lineLength = line.length();
                String oldSignature;
                int signatureEnd;
                // signatureEnd is the last ')' within the extracted signature and is used below as
                // a column.
                if (closeParen != -1 && (oldSignature = TagUtils.extractSignature(line)) != null
                        && (signatureEnd = oldSignature.lastIndexOf(")")) != -1) {
                    if (oldSignature.contains("function")) {
                        oldSignature = oldSignature.replaceFirst("function", "").trim();
                    } else if (oldSignature.contains("thread")) {
                        oldSignature = oldSignature.replaceFirst("thread", "").trim();
                    }
                    // E.g. removing 10 characters at column 5 from "function a()\n": signatureEnd
                    // is 11 and lineOffset is 0, and 11 is neither above 10-0+5=15 nor below
                    // 5-0=5, so the signature counts as removed.
                    TagEditContext edit;
                    // lineOffset holds the length of the earlier pieces, so this tests whether the
                    // signature reaches past the removed text or ends before it starts.
                    if (signatureEnd > e.getLength() - lineOffset + removedColumn || signatureEnd < removedColumn - lineOffset) {
                        // The signature is not inside the removed text: compare it with the current line.
                        int changedLine = editor.getLineOfOffset(e.getOffset());
                        int changedLineStart = editor.getLineStartOffset(changedLine);
                        int changedLineEnd = editor.getLineEndOffset(changedLine);
                        String newSignature;
                        if ((newSignature = TagUtils.extractSignature(e.getDocument()
                                .getText(changedLineStart, changedLineEnd - changedLineStart))) != null) {
                            if (newSignature.contains("function")) {
                                newSignature = newSignature.replaceFirst("function", "").trim();
                            } else if (newSignature.contains("thread")) {
                                newSignature = newSignature.replaceFirst("thread", "").trim();
                            }
                            if (editContexts == null)
                                editContexts = new ArrayList<TagEditContext>();
                            // The old signature is swapped for the joined line's current one;
                            // applyEdits adds it instead if the old one is not listed.
                            edit = new TagEditContext(oldSignature, newSignature);
                            edit.action = ACTION_REPLACE;
                        } else {
                            if (editContexts == null)
                                editContexts = new ArrayList<TagEditContext>();
                            // newSignature is null here, so this edit only removes the old
                            // signature.
                            edit = new TagEditContext(oldSignature, newSignature);
                            edit.action = ACTION_REMOVE;
                        }
                    } else {
                        if (editContexts == null)
                            editContexts = new ArrayList<TagEditContext>();
                        // The removed range cut into this signature, so it is dropped.
                        edit = new TagEditContext(oldSignature, null);
                        edit.action = ACTION_REMOVE;
                    }
                    editContexts.add(edit);
                }
                // Advanced for every piece, with or without a signature, so the columns of later
                // pieces stay aligned.
                lineOffset += lineLength;
            }
        }
        // The joined line may hold a signature that none of the old lines held.
        int joinedLine = editor.getLineOfOffset(e.getOffset());
        String joinedSignature = TagUtils.extractSignature(e.getDocument().getText(editor.getLineStartOffset(joinedLine),
                editor.getLineEndOffset(joinedLine) - editor.getLineStartOffset(joinedLine)));
        if (joinedSignature != null) {
            if (editContexts == null)
                editContexts = new ArrayList<TagEditContext>();
            // If a replace above already listed this signature, the add finds it and does nothing,
            // since applyEdits runs edits in list order.
            TagEditContext edit = new TagEditContext(null, joinedSignature.replaceFirst(joinedSignature.contains("function") ? "function" : "thread", "").trim());
            edit.action = ACTION_ADD;
            editContexts.add(edit);
        }
        return editContexts;
    }

    // Works out how a single-line edit changes the signature on the edited line.
    private TagEditContext findContext(DocumentEvent e) throws BadLocationException {
        int offset = e.getOffset();
        // Offsets come from the current document; the line start matches documentText because text
        // before the edit offset is unchanged.
        int changedLine = editor.getLineOfOffset(offset);
        int changedLineStart = editor.getLineStartOffset(changedLine);
        int changedLineEnd = editor.getLineEndOffset(changedLine);
        // End of the edited line in the old text; the trailing newline of documentText guarantees
        // a match.
        int lineBreak = documentText.indexOf('\n', offset);
        String oldSignature;
        String fullSignature;
        if ((oldSignature = TagUtils.extractSignature(documentText.substring(changedLineStart, lineBreak))) == null) {
            // The line held no signature before the edit; check whether it holds one now.
            if ((fullSignature = TagUtils.extractSignature(TagUtils.extractSignature(
                    e.getDocument().getText(changedLineStart, changedLineEnd - changedLineStart)))) == null) {
                // No signature before or after the edit, so there is nothing to change.
                return null;
            }
            if (fullSignature.contains("function")) {
                if (TagUtils.hasBalancedParens(fullSignature)) {
                    TagEditContext edit = new TagEditContext(null, fullSignature.replaceFirst("function", "").trim());
                    edit.action = ACTION_ADD;
                    return edit;
                }
            }
            else if (fullSignature.contains("thread") && TagUtils.hasBalancedParens(fullSignature)) {
                TagEditContext edit = new TagEditContext(null, fullSignature.replaceFirst("thread", "").trim());
                edit.action = ACTION_ADD;
                return edit;
            }
            return null;
        }
        // Position of the old signature's last ')', used as a column from the line start.
        int signatureEnd = oldSignature.lastIndexOf(')');
        // Only edits at or before that ')' can alter the signature; e.g. with the line starting at
        // 100 and ')' at 12, an edit at 105 is checked and one at 120 falls through to return
        // null.
        if (e.getOffset() >= changedLineStart && e.getOffset() <= changedLineStart + signatureEnd) {
            fullSignature = TagUtils.extractSignature(
                    e.getDocument().getText(changedLineStart, changedLineEnd - changedLineStart));
            // oldSignature always holds "function" or "thread", since extractSignature returns
            // nothing else, so one branch returns before fullSignature is used.
            if (fullSignature == null) {
                if (oldSignature.contains("function")) {
                    TagEditContext edit = new TagEditContext(oldSignature.replaceFirst("function", "").trim(),
                            fullSignature);
                    edit.action = ACTION_REMOVE;
                    return edit;
                }
                if (oldSignature.contains("thread")) {
                    TagEditContext edit = new TagEditContext(oldSignature.replaceFirst("thread", "").trim(),
                            fullSignature);
                    edit.action = ACTION_REMOVE;
                    return edit;
                }
            }
            // function takes precedence when both words appear, as in parseTags.
            if (fullSignature.contains("function")) {
                TagEditContext edit = new TagEditContext(oldSignature.replaceFirst("function", "").trim(), 
                        fullSignature.replaceFirst("function", "").trim());
                    // A new signature with unbalanced parentheses only removes the old entry.
                    if (TagUtils.hasBalancedParens(fullSignature))
                        edit.action = ACTION_REPLACE;
                    else
                        edit.action = ACTION_REMOVE;
                return edit;
            }
            if (fullSignature.contains("thread")) {
                TagEditContext edit = new TagEditContext(oldSignature.replaceFirst("thread", "").trim(), 
                        fullSignature.replaceFirst("thread", "").trim());
                    if (TagUtils.hasBalancedParens(fullSignature))
                        edit.action = ACTION_REPLACE;
                    else
                        edit.action = ACTION_REMOVE;
                return edit;
            }
        }
        // Reached when the edit lies past the old signature's ')' on its line, so the entry stays
        // as it is.
        return null;
    }

    /**
     * Moves the caret to the declaration of the entry picked in the list.
     */
    final class SelectionHandler implements ListSelectionListener {

        @Override
        public final void valueChanged(ListSelectionEvent e) {
            if (editor == null) {
                return;
            }
            // Waits until the selection settles, so dragging across entries does not move the
            // caret at each step.
            if (!e.getValueIsAdjusting()) {
                TagList source = (TagList) e.getSource();
                if (source.getSelectedValue() != null) {
                    String tagKey = (String) source.getSelectedValue();
                    SortedListModel itemModel = source.model;
                    // The list hands back the padded entry, which normalizeKey leaves unchanged,
                    // giving the key under which displayNames holds the signature as first given.
                    String displaySig = itemModel.displayNames.get(SortedListModel.normalizeKey(tagKey));
                    // Searches the current text for a line whose signature, without its keyword,
                    // equals that stored form.
                    TagSearchContext queryResult = TagUtils.findSymbol(editor.getDocumentText(), displaySig);
                    // The offset is the end of that signature in the document.
                    editor.setCaretPosition(queryResult.offset);
                    editor.centerCaret();
                    // Clearing fires another selection event whose selected value is null, which
                    // the check above ignores, and lets the same entry be picked again.
                    source.clearSelection();
                }
            }
        }
    }

}
