/*
 * Builds the Project menu with build, compile-and-run and project-settings items. The items are
 * exposed as public fields so callers can attach listeners; only labels and accelerators are set
 * here.
 */
package ralretra.editor.menus;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

public class ProjectMenu {
    public JMenu menu;
    public ProjectMenu(){
        menu = new JMenu();
        menu.setText("Project");
        
        buildItem.setText("Build project");
        buildItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B, shortcutKeyMask));
        compileAndRunItem.setText("Compile and run project");
        // Adding Shift turns shortcut+B from build into compile and run. Settings use
        // shortcut+Shift+comma, the Shift variant of FileMenu's Preferences key.
        compileAndRunItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B, shortcutKeyMask | KeyEvent.SHIFT_MASK));

        setWebDirItem.setText("Set web directory");

        settingsItem.setText("Project settings");
        settingsItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_COMMA, shortcutKeyMask | KeyEvent.SHIFT_MASK));

        menu.add(buildItem);
        menu.add(compileAndRunItem);
        JPopupMenu.Separator s6 = new JPopupMenu.Separator();
        menu.add(s6);
        menu.add(settingsItem);
    }
    public final JMenuItem buildItem = new JMenuItem();
    public final JMenuItem compileAndRunItem = new JMenuItem();
    private final JMenuItem setWebDirItem = new JMenuItem();
    public final JMenuItem settingsItem = new JMenuItem();
    private static final int shortcutKeyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
}
