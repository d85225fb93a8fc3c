package ralretra;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.text.BadLocationException;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.Token;
import org.fife.ui.rsyntaxtextarea.folding.Fold;
import org.fife.ui.rsyntaxtextarea.folding.FoldParser;
import org.fife.ui.rsyntaxtextarea.folding.FoldType;

/**
 * Defines a fold parser which locates 'bloc' folds. These will be any section
 * of DScript code from 'thread' to 'endthread' or 'function' to 'endfunction'
 * so that the editor will produce a foldable code region.
 */
public class DScriptFoldParser implements FoldParser {

    /*Match these incoming token strings .*/
    private static final char[] functionWord = "function".toCharArray();
    private static final char[] endFunctionWord = "endfunction".toCharArray();
    private static final char[] threadWord = "thread".toCharArray();
    private static final char[] endThreadWord = "endthread".toCharArray();


    /**
     * Reference comparison works because the stack only ever holds the two static end-word arrays;
     * an end word that does not close the innermost open region is ignored.
     */
    private static boolean isMatchingEnd(char[] endWord, Token token, Stack<char[]> stack) {
        //The end word must close the innermost open region.
        if (token.is(Token.RESERVED_WORD, endWord) && !stack.isEmpty() && (endWord == stack.peek())) {
            return true;
        } else return false;
    }

    //  Parse the text for function and thread regions.
    @Override
    public List<Fold> getFolds(RSyntaxTextArea textArea) {
        int lineCount;
        List<Fold> folds;

        Token token;
        Fold currentFold;
        Stack<char[]> stack;

        // Each open region pushes the end word that closes it, so regions must nest: in "thread
        // ... endfunction" the thread stays open.
        stack = new Stack<>();
        folds = new ArrayList<>();
        currentFold = null;
        lineCount = textArea.getLineCount();

        try {
            for (int line = 0; line < lineCount; line++) {
                token = textArea.getTokenListForLine(line);
                // A token that is not paintable ends the useful part of the line's token list.
                while (token != null && token.isPaintable()) {

                    if (token.is(Token.RESERVED_WORD, functionWord)) {
                        // A region opened while nothing is open becomes a new top-level fold;
                        // otherwise it nests inside the current one.
                        if (currentFold == null) {
                            currentFold = new Fold(FoldType.CODE, textArea, token.getOffset());
                            folds.add(currentFold);
                        } else {
                            currentFold = currentFold.createChild(FoldType.CODE, token.getOffset());
                        }
                        stack.push(endFunctionWord);
                    } else if (isMatchingEnd(endFunctionWord, token, stack)) {//endfunction
                        if (currentFold != null) {
                            currentFold.setEndOffset(token.getOffset());
                            // The parent is taken before any removal, so the enclosing fold, or
                            // null at top level, becomes current again.
                            Fold parentFold = currentFold.getParent();
                            stack.pop();
                            // Drop a fold that lies on a single line;
                            // a top-level one is removed from the list.
                            if (currentFold.isOnSingleLine()) {
                                // removeFromParent returns false for a top-level fold; that fold
                                // is then the last in the list, since no other top-level fold can
                                // be added while it is open.
                                if (!currentFold.removeFromParent()) {
                                    folds.remove(folds.size() - 1);
                                }
                            }
                            currentFold = parentFold;
                        }
                    } else if (token.is(Token.RESERVED_WORD, threadWord)) {//thread
                        if (currentFold == null) {
                            currentFold = new Fold(FoldType.CODE, textArea, token.getOffset());
                            folds.add(currentFold);
                        } else {
                            currentFold = currentFold.createChild(FoldType.CODE, token.getOffset());
                        }
                        stack.push(endThreadWord);
                    } else if (isMatchingEnd(endThreadWord, token, stack)) {//endthread
                        if (currentFold != null) {
                            currentFold.setEndOffset(token.getOffset());
                            Fold parentFold = currentFold.getParent();
                            stack.pop();
                            // Drop a fold that lies on a single line;
                            // a top-level one is removed from the list.
                            if (currentFold.isOnSingleLine()) {
                                if (!currentFold.removeFromParent()) {
                                    folds.remove(folds.size() - 1);
                                }
                            }
                            currentFold = parentFold;
                        }
                    }
                    token = token.getNextToken();
                }//inner-most while
            }//for
        } catch (BadLocationException ble) {
            Logger.getLogger(DScriptFoldParser.class.getName()).log(Level.SEVERE, null, ble);
        }//catch
        // Regions never closed remain in the list with no end offset set here.
        return folds;
    }//getFolds
}//class DScriptFoldParser
