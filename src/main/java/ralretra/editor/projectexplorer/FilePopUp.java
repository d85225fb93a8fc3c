/*
 * Builds the file node's right-click menu, whose items each call the matching
 * ProjectExplorerListener method through the handle field.
 */
package ralretra.editor.projectexplorer;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Right-click menu of a file node.
 */
public class FilePopUp extends JPopupMenu {
    /**
     * Each item reads this field when it is clicked, not when build runs, so a handle set after
     * build is still used.
     */
    public ProjectExplorerListener handle;

    /**
     * Creates the items; called once the handle is set.
     */
    public void build(){
        JMenuItem openItem = new JMenuItem("Open");
        openItem.addActionListener((e) -> handle.openFile());
        JMenuItem renameItem = new JMenuItem("Rename");
        renameItem.addActionListener((e) -> handle.renameFile());
        JMenuItem removeItem = new JMenuItem("Remove from project");
        removeItem.addActionListener((e) -> handle.removeFile());
        JMenuItem compileOnItem = new JMenuItem("Compile on");
        compileOnItem.addActionListener((e) -> handle.enableCompile());
        JMenuItem compileOffItem = new JMenuItem("Compile off");
        compileOffItem.addActionListener((e) -> handle.disableCompile());
        // Each call to build adds another full set of items, so build runs once per menu.
        add(openItem);
        add(renameItem);
        add(removeItem);
        addSeparator();
        add(compileOnItem);
        add(compileOffItem);
    }
}
