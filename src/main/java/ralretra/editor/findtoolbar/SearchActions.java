/*
 * Callback through which PopInPanelBar sends search events and reads the editor's selected text.
 */
package ralretra.editor.findtoolbar;

public interface SearchActions {
    void onSearchEvent(SearchEvent evt);
    String getSearchText();
}
