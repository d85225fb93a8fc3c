/*
 * Shows a preferences window with General, Font and Look and feel tabs, filled from a PrefsBundle
 * and written back to it when OK is pressed. The constructor builds the widgets through
 * initComponents, fills the font family and theme lists, and wires the buttons. It then copies the
 * stored preferences into the widgets, and only after that adds the preview and theme listeners,
 * so loading values does not trigger them. OK copies each setting into the bundle, saves it, calls
 * the PrefFormActionListener and closes; Cancel and the window's close button only dispose. A
 * syntax-highlighted preview area shows the chosen font and the stored theme.
 */
package ralretra.editor.editorpreferences;

import ralretra.themes.ThemeData;
import ralretra.themes.ThemeReader;

import java.awt.Component;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.event.ListSelectionEvent;

import org.fife.ui.rsyntaxtextarea.Theme;
import org.json.simple.parser.ParseException;

/**
 * Being a JFrame rather than a modal dialog, showing it does not block the code that shows it; a
 * submit is reported only through formListener.
 */
public class PrefsForm extends JFrame
{
    /**
     * Callback invoked only from the OK handler after the preferences are saved; Cancel and
     * closing the window never call it.
     */
    private PrefFormActionListener formListener;
    /**
     * Bundle created once per form; it supplies the initial widget values and is updated in place
     * and saved by the OK handler.
     */
    private PrefsBundle prefs;
    
    /** 
     * Creates new form PrefsForm 
     */
    public PrefsForm(PrefFormActionListener listener)
    {
        formListener = listener;
        // Created before the widgets are built so its stored values can be copied into them once
        // initComponents has run.
        prefs = new PrefsBundle();
        
        // Assigns every widget field; all code below uses those fields, so this call must come
        // before any of it.
        initComponents();
        
        // Uses the editor's dScript highlighting so the sample program in the preview is coloured
        // like real code; the margin line stays hidden in the preview whatever the margin setting
        // is.
        previewArea.setSyntaxEditingStyle("text/dScript");
        previewArea.setMarginLineEnabled(false);
        
        // get font list
        ArrayList<String> fontNames = new ArrayList<>(
                Arrays.asList(GraphicsEnvironment.
                                    getLocalGraphicsEnvironment().
                                    getAvailableFontFamilyNames()));
        // "Default" goes to index 0, ahead of the installed families, which is the index Restore
        // all defaults selects; it names no installed family, so the preview Font falls back to
        // Java's default logical font for it.
        fontNames.add(0, "Default");
        fontFamilyList.setListData(fontNames.toArray(new String[0]));
        
        // setup action listeners
        restoreDefaultsButton.addActionListener((ActionEvent event) ->
        {
            // Index 0 is the "Default" family entry inserted above.
            fontFamilyList.setSelectedIndex(0);
            // Index 4 of the size list {9, 10, 11, 12, 14, ...} is "14", so the default size is 14
            // pt.
            fontSizeList.setSelectedIndex(4);
            checkUpdatesCheck.setSelected(true);
            highlightLineCheck.setSelected(true);
            showLineNumbersCheck.setSelected(true);
            showMarginCheck.setSelected(false);
            // The string must match a caretStyleCombo item exactly, because a non-editable combo
            // ignores a setSelectedItem value it does not contain.
            caretStyleCombo.setSelectedItem("Thick vertical line");
            // If another theme was selected and "Default" is in the list, this change fires
            // ThemeChangeListener and shows the restart notice; nothing is saved until OK.
            themeCombo.setSelectedItem("Default");
            cursorBlinkCheck.setSelected(true);
            codeFoldingCheck.setSelected(true);
            saveOnCompileCheck.setSelected(true);
            showToolBarCheck.setSelected(true);
            showEolCheck.setSelected(true);
        });
        
        // Discards all widget changes, since prefs is only written in the OK handler.
        cancelButton.addActionListener((ActionEvent event) ->
        {
            dispose();
        });
        
        okButton.addActionListener((ActionEvent event) ->
        {
            // Copies each setting from its widget into the same bundle that filled the form, then
            // persists it in one save call.
            prefs.fontName = fontFamilyList.getSelectedValue();
            // Sizes are held as strings; "14" parses to 14.0f here, and the form casts the stored
            // float back to int when it opens again.
            prefs.fontSize = Float.parseFloat(fontSizeList.getSelectedValue());
            prefs.checkUpdates = checkUpdatesCheck.isSelected();
            prefs.highlightLine = highlightLineCheck.isSelected();
            prefs.lineNumbers = showLineNumbersCheck.isSelected();
            prefs.marginLine = showMarginCheck.isSelected();
            // The caret style and theme are stored as their displayed text, so the combo item
            // strings are the stored values.
            prefs.caratStyle = caretStyleCombo.getSelectedItem().toString();
            prefs.themeName = themeCombo.getSelectedItem().toString();
            prefs.blink = cursorBlinkCheck.isSelected();
            prefs.codeFold = codeFoldingCheck.isSelected();
            prefs.saveOnCompile = saveOnCompileCheck.isSelected();
            prefs.showTools = showToolBarCheck.isSelected();
            prefs.lineEnds = showEolCheck.isSelected();
            // Saving runs before prefFormSubmitted, so the callback happens only after the new
            // values have been written.
            prefs.save();
            
            formListener.prefFormSubmitted();
            
            // Closes the form only after the listener has returned.
            dispose();
        });
        
        // get screen info (result is not used)
        Toolkit.getDefaultToolkit().getScreenSize();
        
        /*
            setup the components with the preferancse
        */
        fontFamilyList.setSelectedValue(prefs.fontName, true);
        // The stored float size is truncated to int to match the string list, e.g. 14.0f becomes
        // "14" and 14.6f becomes "14" as well.
        fontSizeList.setSelectedValue(String.valueOf((int)prefs.fontSize), true);
        checkUpdatesCheck.setSelected(prefs.checkUpdates);
        showLineNumbersCheck.setSelected(prefs.lineNumbers);
        highlightLineCheck.setSelected(prefs.highlightLine);
        showMarginCheck.setSelected(prefs.marginLine);
        caretStyleCombo.setSelectedItem(prefs.caratStyle);
        cursorBlinkCheck.setSelected(prefs.blink);
        codeFoldingCheck.setSelected(prefs.codeFold);
        saveOnCompileCheck.setSelected(prefs.saveOnCompile);
        showToolBarCheck.setSelected(prefs.showTools);
        showEolCheck.setSelected(prefs.lineEnds);
        
        // setup the listeners
        // font preview
        fontFamilyList.addListSelectionListener((ListSelectionEvent e) ->
        {
            // Each update rebuilds a plain font from the current family and size selections, e.g.
            // "Default" and "14" give a 14 pt plain font. These listeners are attached after the
            // initial selections above, so loading the stored values does not update the preview
            // font through them.
            Font f = new Font(fontFamilyList.getSelectedValue(),Font.PLAIN,
                (int)Float.parseFloat(fontSizeList.getSelectedValue()));
            previewArea.setFont(f);
        });
        
        // Same rebuild as the family listener, triggered by size changes.
        fontSizeList.addListSelectionListener((ListSelectionEvent e) ->
        {
            Font f = new Font(fontFamilyList.getSelectedValue(),Font.PLAIN,
                (int)Float.parseFloat(fontSizeList.getSelectedValue()));
            previewArea.setFont(f);
        });
        
        /*
            setup the theme options and show preview, ThemeChangeListener
            reports a changed theme selection
        */
        // theme list
        for(String theme : ThemeReader.listThemeNames())
        {
            // Theme names come from ThemeReader; the first name added becomes the combo's
            // selection until the stored name is selected below.
            themeCombo.addItem(theme);
        }
        // Selecting the stored theme before ThemeChangeListener is attached keeps the restart
        // notice from appearing while the form opens.
        themeCombo.setSelectedItem(prefs.themeName);
        // The form passes itself as the dialog parent, so the notice is placed over the
        // preferences window.
        themeCombo.addItemListener(new ThemeChangeListener(this));
        
        // show current theme in preview area
        ThemeData theme;
        try
        {
            // The preview shows the stored theme, not the combo selection; later combo changes do
            // not restyle the preview.
            theme = ThemeReader.loadTheme(prefs.themeName);
        }
        catch (IOException | ParseException ex)
        {
            // On a read or parse failure, a default-constructed ThemeData is used instead, so the
            // constructor carries on rather than aborting.
            theme = new ThemeData();
        }
        try 
        {
            // Theme.load reads the theme XML from the stream, and apply restyles the preview area
            // with it.
            Theme.load(theme.openXmlStream()).apply(previewArea);
        }
        catch (IOException ex)
        {
            // A failure here is only logged; the form still opens, with the preview keeping the
            // colours it already had.
            Logger.getLogger(PrefsForm.class.getName()).
                    log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * ItemListener that tells the user a newly selected theme is only
     * applied after the editor restarts
     */
    final class ThemeChangeListener implements ItemListener
    {
        private PrefsForm form;

        /**
         * Component the notice dialog is positioned relative to; the form passes itself.
         */
        private Component dialogParent;
        
        public ThemeChangeListener(Component dialogParent)
        {
            this.form = PrefsForm.this;
            this.dialogParent = dialogParent;
        }
        
        @Override
        public final void itemStateChanged(ItemEvent e)
        {
            // A selection change fires a DESELECTED event for the old item and a SELECTED event
            // for the new one; reacting only to SELECTED shows the notice once per change.
            if (e.getStateChange() == ItemEvent.SELECTED)
            {
                JOptionPane.showMessageDialog(dialogParent, "The editor theme "
                                                    + "will not be applied untill"
                                                    + " the editor has been "
                                                    + "restarted.", 
                                              "theme changed", 
                                              JOptionPane.INFORMATION_MESSAGE);
            }
        }
    }
    
    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        okButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();
        restoreDefaultsButton = new javax.swing.JButton();
        tabbedPane = new javax.swing.JTabbedPane();
        generalPanel = new javax.swing.JPanel();
        checkUpdatesCheck = new javax.swing.JCheckBox();
        saveOnCompileCheck = new javax.swing.JCheckBox();
        fontPanel = new javax.swing.JPanel();
        fontSizeScroll = new javax.swing.JScrollPane();
        fontSizeList = new javax.swing.JList<>();
        fontFamilyScroll = new javax.swing.JScrollPane();
        fontFamilyList = new javax.swing.JList<>();
        previewScroll = new javax.swing.JScrollPane();
        previewArea = new org.fife.ui.rsyntaxtextarea.RSyntaxTextArea();
        lookAndFeelPanel = new javax.swing.JPanel();
        highlightLineCheck = new javax.swing.JCheckBox();
        showLineNumbersCheck = new javax.swing.JCheckBox();
        showMarginCheck = new javax.swing.JCheckBox();
        caretStyleCombo = new javax.swing.JComboBox<>();
        caretStyleLabel = new javax.swing.JLabel();
        colourThemeLabel = new javax.swing.JLabel();
        themeCombo = new javax.swing.JComboBox<>();
        cursorBlinkCheck = new javax.swing.JCheckBox();
        codeFoldingCheck = new javax.swing.JCheckBox();
        showToolBarCheck = new javax.swing.JCheckBox();
        showEolCheck = new javax.swing.JCheckBox();

        // Closing the window disposes it without saving, with the same effect as Cancel.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Preferences");
        // Platform placement is later replaced by setLocationRelativeTo(null) at the end of this
        // method, which centres the frame on screen.
        setLocationByPlatform(true);
        setResizable(false);

        okButton.setText("OK");

        cancelButton.setText("Cancel");

        restoreDefaultsButton.setText("Restore all defaults");

        tabbedPane.setBorder(null);

        generalPanel.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)));

        // Pre-checked here, but the constructor overwrites these states with the stored
        // preferences.
        checkUpdatesCheck.setSelected(true);
        checkUpdatesCheck.setText("Check for updates on launch");

        saveOnCompileCheck.setSelected(true);
        saveOnCompileCheck.setText("Save on compile");

        javax.swing.GroupLayout generalPanelLayout = new javax.swing.GroupLayout(generalPanel);
        generalPanel.setLayout(generalPanelLayout);
        generalPanelLayout.setHorizontalGroup(
            generalPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(generalPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(generalPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(saveOnCompileCheck)
                    .addComponent(checkUpdatesCheck))
                .addContainerGap(325, Short.MAX_VALUE))
        );
        generalPanelLayout.setVerticalGroup(
            generalPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(generalPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(saveOnCompileCheck)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(checkUpdatesCheck)
                .addContainerGap(304, Short.MAX_VALUE))
        );

        tabbedPane.addTab("General", generalPanel);

        fontPanel.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)));

        // A raw AbstractListModel, which is why this method carries
        // @SuppressWarnings("unchecked"); the sizes are strings because the font handlers parse
        // them with Float.parseFloat.
        fontSizeList.setModel(new javax.swing.AbstractListModel()
        {
            private String[] fontSizes = { "9", "10", "11", "12", "14", "16", "18", "20", "22", "24", "28", "36", "48", "72" };
            public int getSize() { return fontSizes.length; }
            public Object getElementAt(int i) { return fontSizes[i]; }
        });

        fontSizeScroll.setViewportView(fontSizeList);

        fontFamilyScroll.setViewportView(fontFamilyList);

        previewArea.setColumns(20);
        previewArea.setRows(5);
        // Sample dScript program shown in the preview, with labels, tabs and string indexing so
        // both font and highlighting are visible.
        previewArea.setText(";Font preview!\nstring\ts1[100]\nserialport LCD05 1 10 90\n\nmain:\tthreadsleep 100\t\n\ts1 = \"   Hello World\"\t\n\ts1[0] = 12\t\t\n\ts1[1] = 19\t\t\n\ts1[2] = 4\t\t\n\tLCD05.Write(s1,0,s1.Length)\t\n\tthreadsuspend\t\t\n");
        previewScroll.setViewportView(previewArea);

        javax.swing.GroupLayout fontPanelLayout = new javax.swing.GroupLayout(fontPanel);
        fontPanel.setLayout(fontPanelLayout);
        fontPanelLayout.setHorizontalGroup(
            fontPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(fontPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(fontFamilyScroll, javax.swing.GroupLayout.PREFERRED_SIZE, 177, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(fontSizeScroll, javax.swing.GroupLayout.PREFERRED_SIZE, 38, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(previewScroll, javax.swing.GroupLayout.DEFAULT_SIZE, 313, Short.MAX_VALUE)
                .addContainerGap())
        );
        fontPanelLayout.setVerticalGroup(
            fontPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(fontPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(fontPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                    .addComponent(fontFamilyScroll)
                    .addComponent(fontSizeScroll, javax.swing.GroupLayout.DEFAULT_SIZE, 255, Short.MAX_VALUE)
                    .addComponent(previewScroll))
                .addContainerGap(101, Short.MAX_VALUE))
        );

        tabbedPane.addTab("Font", fontPanel);

        lookAndFeelPanel.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)));

        highlightLineCheck.setSelected(true);
        highlightLineCheck.setText("Highligh current line");

        showLineNumbersCheck.setSelected(true);
        showLineNumbersCheck.setText("Show line numbers");

        showMarginCheck.setText("Show margin line");

        // The last item, "Thick vertical line", is the one Restore all defaults selects.
        caretStyleCombo.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "Vertical line", "Underline", "Block", "Block border", "Thick vertical line" }));

        caretStyleLabel.setText("Carat style");

        colourThemeLabel.setText("Colour theme");

        cursorBlinkCheck.setSelected(true);
        cursorBlinkCheck.setText("Cursor blink");

        codeFoldingCheck.setSelected(true);
        codeFoldingCheck.setText("Code folding enabled");

        showToolBarCheck.setSelected(true);
        showToolBarCheck.setText("Show tool bar");

        // Starts unchecked here while Restore all defaults checks it; the constructor then sets it
        // from the stored preference in any case.
        showEolCheck.setText("Show EOL markers");

        javax.swing.GroupLayout lookAndFeelPanelLayout = new javax.swing.GroupLayout(lookAndFeelPanel);
        lookAndFeelPanel.setLayout(lookAndFeelPanelLayout);
        lookAndFeelPanelLayout.setHorizontalGroup(
            lookAndFeelPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(lookAndFeelPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(lookAndFeelPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(colourThemeLabel)
                    .addComponent(caretStyleLabel)
                    .addGroup(lookAndFeelPanelLayout.createSequentialGroup()
                        .addGap(6, 6, 6)
                        .addGroup(lookAndFeelPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(themeCombo, javax.swing.GroupLayout.PREFERRED_SIZE, 220, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(caretStyleCombo, javax.swing.GroupLayout.PREFERRED_SIZE, 220, javax.swing.GroupLayout.PREFERRED_SIZE)))
                    .addComponent(showLineNumbersCheck)
                    .addGroup(lookAndFeelPanelLayout.createSequentialGroup()
                        .addGroup(lookAndFeelPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(cursorBlinkCheck)
                            .addComponent(highlightLineCheck)
                            .addComponent(showMarginCheck))
                        .addGap(86, 86, 86)
                        .addGroup(lookAndFeelPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(showToolBarCheck)
                            .addComponent(codeFoldingCheck)))
                    .addComponent(showEolCheck))
                .addContainerGap(116, Short.MAX_VALUE))
        );
        lookAndFeelPanelLayout.setVerticalGroup(
            lookAndFeelPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(lookAndFeelPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(colourThemeLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(themeCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(caretStyleLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(caretStyleCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addGroup(lookAndFeelPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(cursorBlinkCheck)
                    .addComponent(showToolBarCheck))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(lookAndFeelPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(highlightLineCheck)
                    .addComponent(codeFoldingCheck))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(showLineNumbersCheck)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(showMarginCheck)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(showEolCheck)
                .addContainerGap(73, Short.MAX_VALUE))
        );

        tabbedPane.addTab("Look and feel", lookAndFeelPanel);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The tabs fill the left side and the three buttons share a column on the right, each
        // stretched to the width of the widest button.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(tabbedPane)
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                    .addComponent(cancelButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(restoreDefaultsButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(okButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addGap(19, 19, 19))
        );
        // The buttons stack from 28 px below the top, independently of the tabbed pane's height.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(tabbedPane)
                .addContainerGap())
            .addGroup(layout.createSequentialGroup()
                .addGap(28, 28, 28)
                .addComponent(okButton)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(cancelButton)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(restoreDefaultsButton)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // pack sizes the frame from the layout before it is centred, so the centring uses the
        // final size.
        pack();
        setLocationRelativeTo(null);
    }// </editor-fold>//GEN-END:initComponents

    // Variables declaration//GEN-BEGIN:variables
    private javax.swing.JButton cancelButton;
    private javax.swing.JComboBox<String> caretStyleCombo;
    private javax.swing.JLabel caretStyleLabel;
    private javax.swing.JCheckBox checkUpdatesCheck;
    private javax.swing.JCheckBox codeFoldingCheck;
    private javax.swing.JLabel colourThemeLabel;
    private javax.swing.JCheckBox cursorBlinkCheck;
    private javax.swing.JScrollPane fontFamilyScroll;
    /**
     * The first entry is "Default"; the rest are the installed font families, filled in by the
     * constructor.
     */
    private javax.swing.JList<String> fontFamilyList;
    private javax.swing.JPanel fontPanel;
    private javax.swing.JScrollPane fontSizeScroll;
    /**
     * Holds the size strings from the model set in initComponents.
     */
    private javax.swing.JList<String> fontSizeList;
    private javax.swing.JPanel generalPanel;
    private javax.swing.JCheckBox highlightLineCheck;
    private javax.swing.JPanel lookAndFeelPanel;
    private javax.swing.JButton okButton;
    /**
     * Preview editor whose font follows the two font lists and whose colours come from the stored
     * theme.
     */
    private org.fife.ui.rsyntaxtextarea.RSyntaxTextArea previewArea;
    private javax.swing.JScrollPane previewScroll;
    private javax.swing.JButton restoreDefaultsButton;
    private javax.swing.JCheckBox saveOnCompileCheck;
    private javax.swing.JCheckBox showEolCheck;
    private javax.swing.JCheckBox showLineNumbersCheck;
    private javax.swing.JCheckBox showMarginCheck;
    private javax.swing.JCheckBox showToolBarCheck;
    private javax.swing.JTabbedPane tabbedPane;
    /**
     * Empty after initComponents; the constructor fills it with the names from ThemeReader.
     */
    private javax.swing.JComboBox<String> themeCombo;
    // End of variables declaration//GEN-END:variables
}
