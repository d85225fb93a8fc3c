/*
 * Find row of the search bar: a combo of recent searches, next and previous buttons, and three
 * option boxes that PopInPanelBar reads. Every trigger sends "find next" or "find previous" to
 * closeListener: the buttons, F3 and Shift+F3 anywhere in the window, and Enter and Shift+Enter in
 * the combo's text field. It then offers the search text to the recent list and saves the list to
 * user Preferences if it changed. The constructor loads that saved list back.
 */
package ralretra.editor.findtoolbar;

import veltetix.ToolbarPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;

public class FindPanelItem extends ToolbarPanel {
    
    private JLabel label;
    public FTBComboBox comboBox;
    private JButton nextButton;
    private JButton previousButton;
    /**
     * Package-private so PopInPanelBar can read them when it builds a SearchContext.
     */
    JCheckBox matchCaseBox;
    JCheckBox wholeWordBox;
    JCheckBox regexBox;
    
    public FindPanelItem(ActionListener listener) {
        super(listener);
        layoutControls();
        registerListeners();
        // Captured because inside the anonymous actions below, this refers to the action and not
        // the panel.
        FindPanelItem panel = this;
        // WHEN_IN_FOCUSED_WINDOW makes F3 fire from anywhere in the window, so the action checks
        // visibility and does nothing while the bar is hidden.
        getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("F3"), "fnx");
        getActionMap().put("fnx", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                if (panel.isVisible()) {
                    // The event's source is the action, not the panel; PopInPanelBar's
                    // actionPerformed reads only the command string.
                    ActionEvent e = new ActionEvent(
                            this, 0, "find next");
                    panel.closeListener.actionPerformed(e);
                    if (panel.comboBox.addRecentItem(getSearchText()))
                        FindPanelItem.persistRecent(panel);
                }
            }
        });
        getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F3, InputEvent.SHIFT_MASK), "fpr");
        getActionMap().put("fpr", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                if (panel.isVisible()) {
                    ActionEvent e = new ActionEvent(
                        this, 0, "find previous");
                    panel.closeListener.actionPerformed(e);
                    if (panel.comboBox.addRecentItem(getSearchText()))
                        FindPanelItem.persistRecent(panel);
                }
            }
        });
        // The editable combo's editor component is its text field. Enter is bound WHEN_FOCUSED
        // there, so it fires only while typing in the field and needs no visibility check.
        JTextComponent comboBoxTextArea = (JTextComponent) panel.comboBox.getEditor().getEditorComponent();
        comboBoxTextArea.getInputMap(JComponent.WHEN_FOCUSED)
                .put(KeyStroke.getKeyStroke("ENTER"), "fn");
        comboBoxTextArea.getActionMap().put("fn", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                ActionEvent e = new ActionEvent(
                        this, 0, "find next");
                panel.closeListener.actionPerformed(e);
                if (panel.comboBox.addRecentItem(getSearchText()))
                    FindPanelItem.persistRecent(panel);
            }
        });
        comboBoxTextArea.getInputMap(JComponent.WHEN_FOCUSED)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_MASK), "fp");
        comboBoxTextArea.getActionMap().put("fp", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                ActionEvent e = new ActionEvent(
                        this, 0, "find previous");
                panel.closeListener.actionPerformed(e);
                if (panel.comboBox.addRecentItem(getSearchText()))
                    FindPanelItem.persistRecent(panel);
            }
        });
        
        // Uses the same node and key as saveRecentItems; the empty default means nothing has been
        // saved yet, so the list stays as built.
        Preferences prefs = Preferences.userRoot().node(this.getClass().getName());
        String recentString = prefs.get("recent items", "");
        if (!recentString.equals("")) {
            comboBox.restoreItems(recentString);
        }
        
    }
    
    /**
     * Called from the constructor before registerListeners, which needs the buttons created here.
     */
    @Override
    public final void layoutControls() {
        label = new JLabel("find: ");
        comboBox = createComboBox();
        nextButton = createButton("next");
        previousButton = createButton("previous");
        matchCaseBox = new JCheckBox("Match case");
        wholeWordBox = new JCheckBox("Match whole word");
        regexBox = new JCheckBox("Match regex");
        addSmallGap();
        add(label);
        addSmallGap();
        add(comboBox);
        addSmallGap();
        add(nextButton);
        addSmallGap();
        add(previousButton);
        addLargeGap();
        // The three boxes are read at the moment a search fires, so toggling one affects only
        // later searches.
        add(matchCaseBox);
        add(wholeWordBox);
        add(regexBox);
        super.addCloseButton();
    }
    
    @Override
    public final void registerListeners() {
        
        nextButton.addActionListener(evt -> {
            ActionEvent e = new ActionEvent(
                    this, 0, "find next");
            closeListener.actionPerformed(e);
            if (comboBox.addRecentItem(getSearchText())) {
                saveRecentItems();
            }
        });
        
        previousButton.addActionListener(evt -> {
            ActionEvent e = new ActionEvent(
                    this, 0, "find previous");
            closeListener.actionPerformed(e);
            if (comboBox.addRecentItem(getSearchText())) {
                saveRecentItems();
            }
        });
        
    }
    
    private void saveRecentItems() {
        Preferences prefs = Preferences.userRoot().node(this.getClass().getName());
        prefs.put("recent items", comboBox.joinItems());
    }
    
    /**
     * Reads the editor's live text instead of the selected item, so text that was typed but not
     * committed is what gets searched and stored.
     */
    public final String getSearchText() {
        return ((JTextComponent) comboBox.getEditor().getEditorComponent())
                .getText();
    }
    
    /**
     * On an editable combo, setting the selected item also puts the text into its editor field.
     */
    public final void setSearchText(String text) {
        comboBox.setSelectedItem(text);
    }
    
    /**
     * Static entry point the key actions use to save through the captured panel reference.
     */
    public static void persistRecent(FindPanelItem findPanelItem) {
        findPanelItem.saveRecentItems();
    }
    
}
