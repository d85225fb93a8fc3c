/*
 * Replace row: a combo of recent replacement texts plus replace and replace all buttons. Each
 * button sends its command to closeListener, where PopInPanelBar reads the text through
 * getReplaceText. The text is then offered to the recent list, which is saved to user Preferences
 * if it changed. The constructor reloads that saved list.
 */
package ralretra.editor.findtoolbar;

import veltetix.ToolbarPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.text.JTextComponent;

public class ReplacePanelItem extends ToolbarPanel {
    
    private JLabel label;
    public FTBComboBox comboBox;
    private JButton replaceButton;
    private JButton replaceAllButton;
    
    /**
     * The controls are created before listeners are attached, and the saved list is restored last
     * onto the created combo.
     */
    public ReplacePanelItem(ActionListener listener) {
        super(listener);
        layoutControls();
        registerListeners();
        Preferences prefs = Preferences.userRoot().node(this.getClass().getName());
        String recentString = prefs.get("recent items", "");
        if (!recentString.equals("")) {
            comboBox.restoreItems(recentString);
        }
    }
    
    @Override
    public final void layoutControls() {
        label = new JLabel("replace: ");
        comboBox = createComboBox();
        replaceButton = createButton("replace");
        replaceAllButton = createButton("replace all");
        addSmallGap();
        add(label);
        addSmallGap();
        add(comboBox);
        addSmallGap();
        add(replaceButton);
        addSmallGap();
        // This row gets no close button; the find row adds one.
        add(replaceAllButton);      
    }
    
    @Override
    public final void registerListeners() {
        
        replaceButton.addActionListener(evt -> {
            ActionEvent e = new ActionEvent(
                    this, 0, "replace");
            closeListener.actionPerformed(e);
            if (comboBox.addRecentItem(getReplaceText())) {
                // Inside the lambda, this is the panel, so the node is named after this class. The
                // key matches the find row's, but the node differs, which keeps the two lists
                // apart.
                Preferences prefs = Preferences.userRoot().node(this.getClass().getName());
                prefs.put("recent items", comboBox.joinItems());
            }
        });
        
        replaceAllButton.addActionListener(evt -> {
            ActionEvent e = new ActionEvent(
                    this, 0, "replace all");
            closeListener.actionPerformed(e);
            if (comboBox.addRecentItem(getReplaceText())) {
                Preferences prefs = Preferences.userRoot().node(this.getClass().getName());
                prefs.put("recent items", comboBox.joinItems());
            }
        });
        
    }
    
    /**
     * Returns the editor's live text, so a replacement that was typed but not committed is used.
     */
    public final String getReplaceText() {
        return ((JTextComponent) comboBox.getEditor().getEditorComponent())
                .getText();
    }
    
}
