/*
 * Assembles the Edit menu in four separated groups: undo/redo, cut/copy/paste, comment/uncomment,
 * and find/replace/goto, followed by an insert item. Cut, copy and paste carry their own
 * DefaultEditorKit actions, which act on whichever text component has focus. Every other item gets
 * only a label, an accelerator and an action command. A listener added elsewhere through the
 * public fields decides what those items do by reading that command.
 */
package ralretra.editor.menus;

import ralretra.editor.texteditor.InsertMenuItem;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.text.DefaultEditorKit;

public class EditMenu {
    public JMenu menu;
    public EditMenu(){
        menu = new JMenu();
        menu.setText("Edit");
        JPopupMenu.Separator sp1 = new JPopupMenu.Separator();
        JPopupMenu.Separator sp2 = new JPopupMenu.Separator();
        JPopupMenu.Separator sp3 = new JPopupMenu.Separator();
        JPopupMenu.Separator sp4 = new JPopupMenu.Separator();

        // Each Shift variant shares a key with its plain partner: shortcut+Z is undo and
        // shortcut+Shift+Z is redo, and the same pairing holds for comment/uncomment and for
        // find/find and replace.
        redoItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, shortcutKeyMask | KeyEvent.SHIFT_MASK));
        redoItem.setText("Redo");
        redoItem.setActionCommand("redo");
        undoItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, shortcutKeyMask));
        undoItem.setText("Undo");
        undoItem.setActionCommand("undo");
        commentItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_SEMICOLON, shortcutKeyMask));
        commentItem.setText("Comment");
        commentItem.setActionCommand("comment");
        uncommentItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_SEMICOLON, shortcutKeyMask | KeyEvent.SHIFT_MASK));
        uncommentItem.setText("Uncomment");
        uncommentItem.setActionCommand("uncomment");
        findItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, shortcutKeyMask));
        findItem.setText("Find");
        findItem.setActionCommand("find");
        findAndReplaceItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, shortcutKeyMask | KeyEvent.SHIFT_MASK));
        findAndReplaceItem.setText("Find and replace");
        findAndReplaceItem.setActionCommand("find_and_replace");
        gotoLineItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_G, shortcutKeyMask));
        gotoLineItem.setText("Goto line");
        gotoLineItem.setActionCommand("goto");
        DefaultEditorKit.CutAction cutAction = new DefaultEditorKit.CutAction();
        cutAction.putValue(Action.NAME, "Cut");
        cutItem.setText("Cut");
        // setAction takes the item's label from the action's NAME, which is why NAME is set first;
        // the label comes out as "Cut" whatever setText wrote before.
        cutItem.setAction(cutAction);
        // The accelerator is set after setAction because configuring a menu item from an action
        // also copies the action's accelerator key, which is unset here and would clear one set
        // earlier.
        cutItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, shortcutKeyMask));
        DefaultEditorKit.CopyAction copyAction = new DefaultEditorKit.CopyAction();
        copyAction.putValue(Action.NAME, "Copy");
        copyItem.setText("Copy");
        copyItem.setAction(copyAction);
        copyItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, shortcutKeyMask));
        DefaultEditorKit.PasteAction pasteAction = new DefaultEditorKit.PasteAction();
        pasteAction.putValue(Action.NAME, "Paste");
        pasteItem.setText("Paste");
        pasteItem.setAction(pasteAction);
        pasteItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, shortcutKeyMask));
        // The order of these adds fixes the menu layout from top to bottom. Each separator is a
        // separate object because a Swing component can have only one parent.
        menu.add(undoItem);
        menu.add(redoItem);
        menu.add(sp1);
        menu.add(cutItem);
        menu.add(copyItem);
        menu.add(pasteItem);
        menu.add(sp2);
        menu.add(commentItem);
        menu.add(uncommentItem);
        menu.add(sp3);
        menu.add(findItem);
        menu.add(findAndReplaceItem);
        menu.add(gotoLineItem);
        menu.add(sp4);
        menu.add(insertItem);
    }
    
    /**
     * Static, so it is read from the default toolkit once, when the class loads; it is the
     * platform's menu shortcut modifier (Control on most systems, Command on macOS).
     */
    private static final int shortcutKeyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
    
    /**
     * Private because the editor-kit actions set in the constructor already do the work, so
     * callers need no access to these items.
     */
    private final JMenuItem cutItem = new JMenuItem();
    private final JMenuItem copyItem = new JMenuItem();
    private final JMenuItem pasteItem = new JMenuItem();
    public final JMenuItem redoItem = new JMenuItem();
    public final JMenuItem undoItem = new JMenuItem();
    public final JMenuItem commentItem = new JMenuItem();
    public final JMenuItem uncommentItem = new JMenuItem();
    public final JMenuItem findItem = new JMenuItem();
    public final JMenuItem findAndReplaceItem = new JMenuItem();
    public final JMenuItem gotoLineItem = new JMenuItem();
    
    public final InsertMenuItem insertItem = new InsertMenuItem();
}
