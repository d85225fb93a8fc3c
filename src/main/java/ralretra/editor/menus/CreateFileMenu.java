/*
 * Builds a "Create File" submenu of four labelled items that FileMenu nests under File; no
 * listeners or action commands are set here, so callers wire each item through its public field.
 */
package ralretra.editor.menus;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class CreateFileMenu {
    JMenu menu = new JMenu();
    public CreateFileMenu(){
        menu.setText("Create File");
        newSourceFileItem.setText("New source file (.dsi)");
        menu.add(newSourceFileItem);

        newHtmItem.setText("New htm file");
        menu.add(newHtmItem);

        newCssItem.setText("New css file");
        menu.add(newCssItem);

        newJavascriptItem.setText("New javascript file");
        menu.add(newJavascriptItem);
    }
    /**
     * These are field initializers, so they run before the constructor body, and the items already
     * exist when the constructor labels and adds them.
     */
    public final JMenuItem newSourceFileItem = new JMenuItem();
    public final JMenuItem newHtmItem = new JMenuItem();
    public final JMenuItem newJavascriptItem = new JMenuItem();
    public final JMenuItem newCssItem = new JMenuItem();
}
