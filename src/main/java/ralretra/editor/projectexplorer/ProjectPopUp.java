/*
 * Builds the right-click menu for the project node and its folders, whose items each forward to a
 * ProjectExplorerListener method through the handle field.
 */
package ralretra.editor.projectexplorer;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Right-click menu of the project node and its folders.
 */
public class ProjectPopUp extends JPopupMenu {
    /**
     * The item actions read this field at click time, so it only has to be set before the first
     * click.
     */
    public ProjectExplorerListener handle;

    /**
     * Creates the items; called once the handle is set.
     */
    public void build(){
        JMenuItem newItem = new JMenuItem("New file");
        newItem.addActionListener((e) -> handle.newFile());
        JMenuItem importItem = new JMenuItem("Import file");
        importItem.addActionListener((e) -> handle.importFile());
        JMenuItem buildItem = new JMenuItem("Build");
        // No node is passed; the listener looks up the selected tree node itself, which the
        // explorer selects before showing the menu.
        buildItem.addActionListener((e) -> handle.buildProject());
        JMenuItem renameItem = new JMenuItem("Rename project");
        renameItem.addActionListener((e) -> handle.renameProject());
        JMenuItem propertiesItem = new JMenuItem("Properties");
        propertiesItem.addActionListener((e) -> handle.showProperties());
        add(newItem);
        add(importItem);
        add(buildItem);
        addSeparator();
        add(renameItem);
        add(propertiesItem);
    }
}
