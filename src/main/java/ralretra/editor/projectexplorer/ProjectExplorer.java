package ralretra.editor.projectexplorer;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Left-hand pane: the project folder on disk as a tree, with the project and file pop-up menus.
 */
public class ProjectExplorer extends JScrollPane {
    public JTree tree;
    public ProjectExplorerListener handle;
    public ProjectPopUp projectPopUp = new ProjectPopUp();
    public FilePopUp filePopUp = new FilePopUp();

    public ProjectExplorer(){
        tree = new JTree(new DefaultTreeModel(null));
        // Cells take the tree's own colours, which the window sets from the theme.
        tree.setCellRenderer(new DefaultTreeCellRenderer(){
            @Override
            public java.awt.Component getTreeCellRendererComponent(JTree t, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean focus){
                setBackgroundNonSelectionColor(t.getBackground());
                setTextNonSelectionColor(t.getForeground());
                return super.getTreeCellRendererComponent(t, value, selected, expanded, leaf, row, focus);
            }
        });
        tree.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                showPopUp(e);
                // A double-click on a file opens it; folders only expand.
                if(e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1){
                    TreePath path = tree.getPathForLocation(e.getX(), e.getY());
                    if(path != null && ((TreeElement)path.getLastPathComponent()).file.isFile())
                        handle.openFile();
                }
            }
            @Override
            public void mouseReleased(MouseEvent e) {
                showPopUp(e);
            }
        });
        setViewportView(tree);
    }

    /**
     * Selects the node under the mouse, then shows the project menu on the root and on folders,
     * the file menu on files.
     */
    private void showPopUp(MouseEvent e){
        if(!e.isPopupTrigger()) return;
        TreePath path = tree.getPathForLocation(e.getX(), e.getY());
        if(path == null) return;
        tree.setSelectionPath(path);
        TreeElement element = (TreeElement)path.getLastPathComponent();
        if(element.file.isDirectory())
            projectPopUp.show(tree, e.getX(), e.getY());
        else
            filePopUp.show(tree, e.getX(), e.getY());
    }

    /**
     * Shows, or shows again, the project whose project file is at path: the root is the project
     * folder, below it its folders and files as they are on disk.
     */
    public void setProject(String path){
        TreeElement root = new TreeElement(new File(path).getAbsoluteFile().getParentFile());
        addChildren(root);
        tree.setModel(new DefaultTreeModel(root));
    }

    /**
     * Adds the folder's folders (first) and files, leaving out project files, backups and the
     * hidden dot-file copies.
     */
    private void addChildren(TreeElement folder){
        File[] files = folder.file.listFiles((File f) -> {
            String name = f.getName();
            return !name.startsWith(".") && !name.endsWith(".dsj") && !name.endsWith(".dbk");
        });
        if(files == null) return;
        Arrays.sort(files, Comparator.comparing((File f) -> f.isFile()).thenComparing(File::getName));
        for(File f : files){
            TreeElement element = new TreeElement(f);
            folder.add(element);
            if(f.isDirectory())
                addChildren(element);
        }
    }

    /**
     * A tree node: an absolute file or folder, shown by its bare name.
     */
    public static class TreeElement extends DefaultMutableTreeNode {
        public File file;

        public TreeElement(File file){
            this.file = file;
        }

        @Override
        public String toString(){
            return file.getName();
        }
    }
}
