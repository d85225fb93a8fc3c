/*
 * Loads the colour theme named in the saved editor preferences and copies its colours, borders and
 * a few look settings into the global Swing defaults table through UIManager.put. The constructor
 * does the loading, so a missing or malformed theme fails there with IOException or ParseException
 * and no defaults are touched. apply then runs one private group method per component family. Each
 * group writes its own keys, and no key is set by two groups, so the call order inside apply does
 * not change the outcome. Swing components read these defaults when their UI delegate is
 * installed, so apply has to run before the components it should style are built.
 */
package ralretra.editor;

import ralretra.editor.editorpreferences.PrefsBundle;
import ralretra.themes.ThemeData;
import ralretra.themes.ThemeReader;

import java.awt.Insets;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.UIManager;

import org.json.simple.parser.ParseException;

public class Themer {

    /**
     * Assigned only by the constructor and read afterwards by every group method except the two
     * static ones. Most keys take guiBackground, guiText or guiHighlight, and editorBackground is
     * kept for lists, tables and text inputs.
     */
    private ThemeData theme;

    /**
     * A fresh PrefsBundle is built here, so the theme name is whatever is stored at construction
     * time, not a cached copy; load and parse errors propagate out of the constructor.
     */
    public Themer() throws IOException, ParseException {
        PrefsBundle p = new PrefsBundle();
        theme = ThemeReader.loadTheme(p.themeName);
    }

    /**
     * Final so subclasses cannot replace the sequence. A later UIManager.put for the same key
     * overwrites the earlier value, so a second apply replaces these settings, but components
     * already created keep what they read until their UI delegate is reinstalled.
     */
    public final void apply() {
        buttonColors();
        tabbedPaneColors();
        scrollBarStyle();
        panelColors();
        checkBoxColors();
        comboBoxColors();
        labelColors();
        listColors();
        menuColors();
        popupMenuColors();
        scrollPaneColors();
        separatorColors();
        splitPaneColors();
        tableColors();
        textFieldColors();
        toggleButtonColors();
        toolBarColors();
        treeStyle();
        textAreaColors();
        optionPaneColors();
    }

    /**
     * The shadow keys reuse the background colour, so shaded edges are drawn in the same colour as
     * the fill rather than in a separate shade.
     */
    private void buttonColors() {
        UIManager.put("Button.background", theme.guiBackground);
        UIManager.put("Button.darkShadow", theme.guiBackground);
        UIManager.put("Button.shadow", theme.guiBackground);
        UIManager.put("Button.foreground", theme.guiText);
    }

    /**
     * Selected tabs use guiHighlight while unselected tabs and edges use guiBackground. The focus
     * and tab-area colours use brighter(), which divides each channel by 0.7 and caps it at 255,
     * so a background of (70, 70, 70) becomes (100, 100, 100).
     */
    private void tabbedPaneColors() {
        UIManager.put("TabbedPane.borderHightlightColor", theme.guiBackground);
        UIManager.put("TabbedPane.darkShadow", theme.guiBackground);
        UIManager.put("TabbedPane.light", theme.guiBackground);
        UIManager.put("TabbedPane.selectHighlight", theme.guiHighlight);
        UIManager.put("TabbedPane.selected", theme.guiHighlight);
        UIManager.put("TabbedPane.darkShadow", theme.guiBackground);
        UIManager.put("TabbedPane.focus", theme.guiBackground.brighter());
        UIManager.put("TabbedPane.borderColor", theme.guiBackground);
        UIManager.put("TabbedPane.highlight", theme.guiBackground);
        UIManager.put("TabbedPane.unselectedBackground", theme.guiBackground);
        UIManager.put("TabbedPane.tabAreaBackground", theme.guiBackground.brighter());
        // Zero insets remove the padding between the tab strip and the content area, so the
        // selected panel sits directly under the tabs.
        UIManager.put("TabbedPane.contentBorderInsets", new Insets(0, 0, 0, 0));
        UIManager.put("TabbedPane.foreground", theme.guiText);
    }

    /**
     * Static because it needs no theme colour.
     */
    private static void scrollBarStyle() {
        // Swing looks up the component's UI class ID, here ScrollBarUI, in the defaults and loads
        // the class named by this string whenever a scroll bar is created. Renaming or moving that
        // class therefore breaks scroll bar creation without any compile error.
        UIManager.put("ScrollBarUI", "ralretra.editor.EditorScrollBar");
        // Read as the scroll bar thickness in pixels.
        UIManager.put("ScrollBar.width", 7);
    }

    /**
     * Panels take guiHighlight as their foreground, unlike the other groups, which use guiText.
     */
    private void panelColors() {
        UIManager.put("Panel.background", theme.guiBackground);
        UIManager.put("Panel.foreground", theme.guiHighlight);
    }

    private void checkBoxColors() {
        UIManager.put("CheckBox.background", theme.guiBackground);
        UIManager.put("CheckBox.foreground", theme.guiText);
        // An empty border drops the default padding and outline around the box and its label.
        UIManager.put("CheckBox.border", BorderFactory.createEmptyBorder());
    }

    private void comboBoxColors() {
        UIManager.put("ComboBox.background", theme.guiBackground);
        UIManager.put("ComboBox.buttonBackground", theme.guiBackground);
        UIManager.put("ComboBox.buttonDarkShadow", theme.guiBackground);
        UIManager.put("ComboBox.buttonHighlight", theme.guiHighlight);
        UIManager.put("ComboBox.buttonShadow", theme.guiBackground);
        // Selected entries show guiText on guiHighlight, matching lists, menus and tables.
        UIManager.put("ComboBox.selectionBackground", theme.guiHighlight);
        UIManager.put("ComboBox.foreground", theme.guiText);
        UIManager.put("ComboBox.selectionForeground", theme.guiText);
    }

    private void labelColors() {
        UIManager.put("Label.background", theme.guiBackground);
        UIManager.put("Label.foreground", theme.guiText);
    }

    /**
     * Lists, tables and text inputs use editorBackground rather than guiBackground, so content
     * areas stand apart from the surrounding controls.
     */
    private void listColors() {
        UIManager.put("List.background", theme.editorBackground);
        UIManager.put("List.selectionBackground", theme.guiHighlight);
        UIManager.put("List.selectionForeground", theme.guiText);
        UIManager.put("List.foreground", theme.guiText);
    }

    /**
     * Covers three key families: Menu, MenuBar and MenuItem. The bar's selection background equals
     * its plain background, so an open top-level menu gets no fill, while items in the drop-down
     * are highlighted with guiHighlight.
     */
    private void menuColors() {
        UIManager.put("Menu.background", theme.guiBackground);
        UIManager.put("Menu.disabledBackground", theme.guiBackground);
        UIManager.put("Menu.selectionBackground", theme.guiHighlight);
        UIManager.put("Menu.selectionForeground", theme.guiText);
        UIManager.put("Menu.disabledForeground", theme.guiText);
        UIManager.put("Menu.acceleratorForeground", theme.guiText);
        UIManager.put("Menu.foreground", theme.guiText);
        // Empty borders together with borderPainted false keep the menu delegates from drawing any
        // outline.
        UIManager.put("Menu.border", BorderFactory.createEmptyBorder());
        UIManager.put("Menu.borderPainted", false);
        UIManager.put("Menu.consumesTabs", true);
        UIManager.put("Menu.opaque", true);
        UIManager.put("MenuBar.acceleratorForeground", theme.guiText);
        UIManager.put("MenuBar.background", theme.guiBackground);
        UIManager.put("MenuBar.selectionBackground", theme.guiBackground);
        UIManager.put("MenuBar.border", BorderFactory.createEmptyBorder());
        UIManager.put("MenuBar.borderPainted", false);
        UIManager.put("MenuBar.foreground", theme.guiText);
        UIManager.put("MenuBar.selectionForeground", theme.guiText);
        UIManager.put("MenuBar.highlight", theme.guiHighlight);
        UIManager.put("MenuBar.disabledBackground", theme.guiBackground);
        UIManager.put("MenuItem.acceleratorForeground", theme.guiText);
        UIManager.put("MenuItem.background", theme.guiBackground);
        UIManager.put("MenuItem.border", BorderFactory.createEmptyBorder());
        UIManager.put("MenuItem.borderPainted", false);
        UIManager.put("MenuItem.foreground", theme.guiText);
        UIManager.put("MenuItem.selectionBackground", theme.guiHighlight);
        UIManager.put("MenuItem.selectionForeground", theme.guiText);
        UIManager.put("MenuItem.disabledBackground", theme.guiBackground);
        UIManager.put("MenuItem.opaque", false);
    }

    private void popupMenuColors() {
        UIManager.put("PopupMenu.background", theme.guiBackground);
        UIManager.put("PopupMenu.foreground", theme.guiText);
        UIManager.put("PopupMenu.selectionBackground", theme.guiHighlight);
        UIManager.put("PopupMenu.selectionForeground", theme.guiText);
        UIManager.put("PopupMenu.border", BorderFactory.createEmptyBorder());
    }

    /**
     * A scroll pane draws its own border and its viewport border separately, so both are emptied
     * to leave no line around scrolled content.
     */
    private void scrollPaneColors() {
        UIManager.put("ScrollPane.background", theme.guiBackground);
        UIManager.put("ScrollPane.foreground", theme.guiText);
        UIManager.put("ScrollPane.border", BorderFactory.createEmptyBorder());
        UIManager.put("ScrollPane.viewportBorder", BorderFactory.createEmptyBorder());
    }

    private void separatorColors() {
        UIManager.put("Separator.background", theme.guiBackground);
        UIManager.put("Separator.foreground", theme.guiText);
    }

    private void splitPaneColors() {
        UIManager.put("SplitPane.background", theme.guiBackground);
        UIManager.put("SplitPane.darkShadow", theme.guiBackground);
        UIManager.put("SplitPane.shadow", theme.guiBackground);
        UIManager.put("SplitPane.highlight", theme.guiBackground);
        UIManager.put("SplitPane.border", BorderFactory.createEmptyBorder());
    }

    /**
     * Grid lines and header cell borders use guiHighlight so rows and columns stay visible against
     * editorBackground. The scroll pane wrapped around a table gets no border.
     */
    private void tableColors() {
        UIManager.put("Table.background", theme.editorBackground);
        UIManager.put("Table.selectionBackground", theme.guiHighlight);
        UIManager.put("Table.foreground", theme.guiText);
        UIManager.put("Table.selectionForeground", theme.guiText);
        UIManager.put("Table.gridColor", theme.guiHighlight);
        UIManager.put("TableHeader.background", theme.editorBackground);
        UIManager.put("TableHeader.foreground", theme.guiText);
        UIManager.put("TableHeader.cellBorder", BorderFactory.createLineBorder(theme.guiHighlight));
        UIManager.put("Table.scrollPaneBorder", BorderFactory.createEmptyBorder());
    }

    /**
     * Only the background is set; the foreground and caret keep the look-and-feel defaults.
     */
    private void textAreaColors() {
        UIManager.put("TextArea.background", theme.editorBackground);
    }

    private void textFieldColors() {
        UIManager.put("TextField.background", theme.editorBackground);
        UIManager.put("TextField.foreground", theme.guiText);
    }

    private void toggleButtonColors() {
        UIManager.put("ToggleButton.background", theme.guiBackground);
        UIManager.put("ToggleButton.foreground", theme.guiText);
    }

    private void toolBarColors() {
        UIManager.put("ToolBar.background", theme.guiBackground);
        UIManager.put("ToolBar.darkShadow", theme.guiBackground);
        UIManager.put("ToolBar.dockingBackground", theme.guiBackground);
        UIManager.put("ToolBar.floatingBackground", theme.guiBackground);
        UIManager.put("ToolBar.foreground", theme.guiText);
        UIManager.put("ToolBar.dockingForeground", theme.guiText);
        UIManager.put("ToolBar.floatingForeground", theme.guiText);
    }

    /**
     * Static since it uses no theme colour; turning off Tree.paintLines hides the connecting lines
     * between tree nodes.
     */
    private static void treeStyle() {
        UIManager.put("Tree.paintLines", false);
    }

    private void optionPaneColors() {
        UIManager.put("OptionPane.background", theme.guiBackground);
        UIManager.put("OptionPane.foreground", theme.guiText);
        // messageForeground is set alongside foreground so the message text also uses guiText.
        UIManager.put("OptionPane.messageForeground", theme.guiText);
        UIManager.put("OptionPane.buttonAreaBorder", BorderFactory.createEmptyBorder());
    }

}
