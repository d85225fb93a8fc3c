/*
 * Builds the File menu: project and file creation, opening, saving, a recent-projects submenu and
 * preferences. The recent-projects submenu mirrors an observable list of project names loaded from
 * InternalData. Every change to that list rebuilds the submenu, and setRecentItems,
 * replaceRecentItem and removeRecentItem edit the list rather than the menu. The other items carry
 * only labels, action commands and accelerators, and are exposed as public fields so callers can
 * attach listeners.
 */
package ralretra.editor.menus;

import ralretra.InternalData;

import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.prefs.Preferences;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;

public class FileMenu {
    public JMenu menu;
    public FileMenu(){
        menu = new JMenu();
        menu.setText("File");

        newProjectItem.setText("New Project");
        newProjectItem.setActionCommand("new");
        menu.add(newProjectItem);

        newFileItem.setText("New file");
        newFileItem.setActionCommand("new_file");
        menu.add(newFileItem);

        // createFileMenu is declared below, but as a field initializer it is already built before
        // this constructor body runs.
        menu.add(createFileMenu.menu);

        JPopupMenu.Separator s6 = new JPopupMenu.Separator();
        menu.add(s6);
        
        openProjectItem.setText("Open project");
        openProjectItem.setActionCommand("open");
        menu.add(openProjectItem);
        openFileItem.setText("Open file");
        openFileItem.setActionCommand("open_file");
        menu.add(openFileItem);

        JPopupMenu.Separator s5 = new JPopupMenu.Separator();
        menu.add(s5);
        
        saveItem.setText("Save");
        saveItem.setActionCommand("save");
        menu.add(saveItem);
        saveAllItem.setText("Save all");
        saveAllItem.setActionCommand("save all");
        menu.add(saveAllItem);
        saveProjectAsItem.setText("Save project as");
        saveProjectAsItem.setActionCommand("save project as");
        menu.add(saveProjectAsItem);

        menu.add(separator);
        
        // Constructed here rather than as a field initializer; it loads the recent projects and
        // fills its submenu straight away.
        recentItemsMenu = new RecentItemsMenu();
        menu.add(recentItemsMenu.menu);

        preferencesItem.setText("Preferences");
        preferencesItem.setActionCommand("prefs");
        menu.add(separator2);
        menu.add(preferencesItem);

        // The plain and Shift variants split file from project, but not the same way for each key.
        // For O, shortcut+O opens a project and shortcut+Shift+O opens a file. For N, the plain
        // key makes a file and Shift makes a project.
        openProjectItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, shortcutKeyMask));
        openFileItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, shortcutKeyMask | KeyEvent.SHIFT_MASK));
        saveItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, shortcutKeyMask));
        saveAllItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, shortcutKeyMask | KeyEvent.SHIFT_MASK));
        newProjectItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, shortcutKeyMask | KeyEvent.SHIFT_MASK));
        newFileItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, shortcutKeyMask));
        preferencesItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_COMMA, shortcutKeyMask));
    }
    private static final int shortcutKeyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
    public RecentItemsMenu recentItemsMenu;
    public final JMenuItem newProjectItem = new JMenuItem();
    public final JMenuItem newFileItem = new JMenuItem();
    public final JMenuItem openProjectItem = new JMenuItem();
    public final JMenuItem openFileItem = new JMenuItem();
    public final JMenuItem saveItem = new JMenuItem();
    public final JMenuItem saveAllItem = new JMenuItem();
    public final JMenuItem saveProjectAsItem = new JMenuItem();
    public final JMenuItem preferencesItem = new JMenuItem();
    private final JPopupMenu.Separator separator = new JPopupMenu.Separator();
    private final JPopupMenu.Separator separator2 = new JPopupMenu.Separator();
    public final CreateFileMenu createFileMenu = new CreateFileMenu();
    
    /**
     * Inner, non-static class holding the recent-projects submenu together with the list it
     * mirrors.
     */
    public final class RecentItemsMenu{
        public final ObservableList<String> items;
        final JMenu menu = new JMenu();
        public ActionListener actionListener;
        RecentItemsMenu(){
            menu.setText("Recent Projects");
            // The observable list wraps the recent-projects list returned by InternalData; its
            // order is the order of entries in the submenu.
            items = FXCollections.observableList(new InternalData().getRecentProjects());
            // Rebuild the menu whenever the list of recent projects changes
            items.addListener((InvalidationListener) (Observable observable) -> {
                rebuild();
            });
            // Initial fill, because the listener only reacts to later changes.
            rebuild();
        }
        /**
         * Recreates the submenu from scratch: one item per entry, then a separator and a Clear
         * Items entry, so an empty list leaves just those two. actionListener is read when this
         * runs, so assigning it later affects only the items made by the next rebuild.
         */
        public final void rebuild(){
            menu.removeAll();
            for(String s: items){
                System.out.println("adding " + s);
                JMenuItem recentItem = new JMenuItem();
                recentItem.setText(s);
                // Every entry shares the command "recent", so the entries differ only by their
                // text.
                recentItem.setActionCommand("recent");
                recentItem.addActionListener(actionListener);
                menu.add(recentItem);
            }
            JSeparator jSeparator1 = new JSeparator();
            menu.add(jSeparator1);

            JMenuItem item = new JMenuItem();
            item.setText("Clear Items");
            item.addActionListener((e) -> {
                // Clearing the list fires the invalidation listener, so the submenu rebuilds down
                // to just the separator and Clear Items.
                items.clear();
                // Also clear the stored list of recent projects
                InternalData id = new InternalData();
                // The node path is the class name of InternalData's Prefs_4_03_001 inner class; an
                // instance is created only in order to call getClass on it.
                Preferences prefs = Preferences.userRoot().node(id.new Prefs_4_03_001().getClass().getName());
                prefs.put("recent projects", "");
            });
            menu.add(item);
        }
    }
    /**
     * Replaces the list's contents. clear and addAll each count as a change, so the submenu
     * rebuilds twice and ends up matching the new list, duplicates included.
     */
    public final void setRecentItems(List<String> list){
        if(this.recentItemsMenu.items != null){
            List<String> items = recentItemsMenu.items;
            items.clear();
            items.addAll(list);
        }
    }
    /**
     * Puts the new entry in the old one's place, and the change triggers a rebuild.
     */
    public final void replaceRecentItem(String oldItem, String newItem){
        List<String> list = recentItemsMenu.items;
        if(list.contains(oldItem)){
            // Only the first match is replaced: with [a, b, a], replacing a with c gives [c, b,
            // a].
            list.set(list.indexOf(oldItem), newItem);
        }
    }
    public final void removeRecentItem(String item){
        List<String> list = recentItemsMenu.items;
        if(list.contains(item)){
            // remove(Object) drops only the first occurrence, so later copies of a duplicated
            // entry stay. An absent item changes nothing and triggers no rebuild.
            list.remove(item);
        }
    }
}
