/*
 * Container that stacks the find and replace rows vertically and turns their command strings into
 * SearchEvents. Each event carries a SearchContext built from the rows' current fields and is
 * passed to searchActions. searchActions must be assigned before display, toggle, Escape or any
 * row command, since each of these calls it. The bar starts hidden; display shows it, and Escape
 * or "close" hides it and sends a CLOSE event.
 */
package ralretra.editor.findtoolbar;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import org.fife.ui.rtextarea.SearchContext;

public class PopInPanelBar extends JPanel implements ActionListener {
    
    public FindPanelItem findPanel;
    public ReplacePanelItem replacePanel;
    public SearchActions searchActions;
    
    public PopInPanelBar() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        // Both rows receive this bar as their listener, so their commands arrive in
        // actionPerformed.
        findPanel = new FindPanelItem(this);
        replacePanel = new ReplacePanelItem(this);
        hidePanel();
        setBorder(null);
        
        // This sets up the ESC key to hide the toolbar.
        getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "hide");
        getActionMap().put("hide", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // Escape is bound for the whole window, so it acts only while the bar is shown.
                if (PopInPanelBar.this.isVisible()) {
                    // Close the toolbar.
                    PopInPanelBar.this.hidePanel();

                    // Tell the search actions that the toolbar was closed.
                    SearchEvent closeEvent = new SearchEvent(this, SearchEvent.Type.CLOSE, searchContextOf(PopInPanelBar.this));
                    searchActions.onSearchEvent(closeEvent);
                }
            }
        });
    }
    
    /**
     * Removes the rows before adding them back, so repeated calls never duplicate them. The
     * selection is copied into the find field before the bar is shown, and focus then moves to the
     * find combo.
     */
    public final void display() {
        hidePanel();
        removeAll();
        syncFindText();
        add(findPanel);
        add(replacePanel);
        setVisible(true);
        findPanel.comboBox.requestFocusInWindow();
    }
    
    /**
     * Shows the bar, or closes it as its close button does when it is already shown.
     */
    public final void toggle() {
        if (isVisible()) {
            actionPerformed(new ActionEvent(this, 0, "close"));
        } else {
            display();
        }
    }
    
    /**
     * Lays the rows out again after removeAll, before a row is added back.
     */
    public final void resetLayout() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        revalidate();
    }
    
    /**
     * Besides hiding the bar, this also sets its size to zero.
     */
    public final void hidePanel() {
        setVisible(false);
        setSize(new Dimension(0, 0));
    }
    
    /**
     * Copies the editor's selection only when it is one word: "foo" is copied, while null, "foo
     * bar" or text with a newline leaves the find field unchanged.
     */
    public final void syncFindText() {
        String selectedText = searchActions.getSearchText();
        if (selectedText == null) {
            return;
        }
        if (selectedText.contains("\n") || selectedText.contains(" ")) {
            return;
        }
        findPanel.setSearchText(selectedText);
    }
    
    /**
     * Find next and find previous differ only in direction, and both replace commands search
     * forward. "close" hides the bar before sending CLOSE. An unknown command returns without
     * sending any event.
     */
    @Override
    public void actionPerformed(ActionEvent evt) {
        SearchEvent se;
        switch (evt.getActionCommand()) {
            case "find next":
                se = new SearchEvent(this, SearchEvent.Type.FIND, 
                        buildSearchContext(true));
                break;
            case "find previous":
                se = new SearchEvent(this, SearchEvent.Type.FIND, 
                        buildSearchContext(false));
                break;
            case "replace":
                se = new SearchEvent(this, SearchEvent.Type.REPLACE, 
                        buildSearchContext(true));
                break;
            case "replace all":
                se = new SearchEvent(this, SearchEvent.Type.REPLACE_ALL, 
                        buildSearchContext(true));
                break;
            case "close":
                hidePanel();
                se = new SearchEvent(this, SearchEvent.Type.CLOSE, 
                        buildSearchContext(true));
                break;
            default:
                return;
        }
        searchActions.onSearchEvent(se);
    }
    
    /**
     * Mark-all is always off, and the replace text is included whatever the event type.
     */
    private SearchContext buildSearchContext(boolean isForward) {
        SearchContext context = new SearchContext();
        context.setSearchForward(isForward);
        context.setMarkAll(false);
        context.setMatchCase(findPanel.matchCaseBox.isSelected());
        context.setWholeWord(findPanel.wholeWordBox.isSelected());
        context.setSearchFor(findPanel.getSearchText());
        context.setRegularExpression(findPanel.regexBox.isSelected());
        context.setReplaceWith(replacePanel.getReplaceText());
        return context;
    }
    
    /**
     * Static access to a forward context, used by the Escape action.
     */
    public static SearchContext searchContextOf(PopInPanelBar panel) {
        return panel.buildSearchContext(true);
    }
    
}
