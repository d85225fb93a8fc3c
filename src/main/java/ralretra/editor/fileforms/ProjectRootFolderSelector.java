/*
 * Shows a directory-only JFileChooser built over a SingleRootFileSystemView of a fixed root
 * folder, and hands back the chosen path as a string.
 */
package ralretra.editor.fileforms;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;

public class ProjectRootFolderSelector {
    
    File root;
    
    private JFileChooser chooser;
    
    public ProjectRootFolderSelector(String rootPath) {
        root = new File(rootPath);
    }
    
    public final int showDialog(Component parent) {
        SingleRootFileSystemView view = new SingleRootFileSystemView(root);
        chooser = new JFileChooser(view);
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        return chooser.showOpenDialog(parent);
    }
    
    /**
     * Valid only after showDialog has created the chooser and returned
     * JFileChooser.APPROVE_OPTION.
     */
    public final String getSelectedPath() {
        return chooser.getSelectedFile().toString();
    }
}
