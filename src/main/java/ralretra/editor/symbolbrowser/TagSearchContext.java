package ralretra.editor.symbolbrowser;

/**
 * Result of a symbol search.
 * Contains symbol name, line number, and caret offset.
 */
public class TagSearchContext {
    
    private int line;
    
    public int offset;
    
    private String symbol;
    
    /**
     * lineIndex counts from zero; charPos is where the caret goes.
     */
    public TagSearchContext(String symbol, int lineIndex, int charPos) {
        line = lineIndex;
        offset = charPos;
        this.symbol = symbol;
    }
}
