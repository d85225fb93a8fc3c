/*
 * Event telling the search handler to find, replace, replace all or close, with the search
 * settings read from the bar's rows.
 */
package ralretra.editor.findtoolbar;

import java.util.EventObject;

import org.fife.ui.rtextarea.SearchContext;

public class SearchEvent extends EventObject {

    public enum Type { FIND, REPLACE, REPLACE_ALL, CLOSE };
    public Type type;
    public SearchContext context;

    public SearchEvent(Object source, Type type, SearchContext context) {
        super(source);
        this.type = type;
        this.context = context;
    }
    
}
