/*
 * Confines a Swing file chooser to one folder by reporting it as the only root, home and default
 * directory, and creates new folders there under a free numbered name.
 */
package ralretra.editor.fileforms;

import java.io.File;
import java.io.IOException;

import javax.swing.filechooser.FileSystemView;

/**
 * File system view whose only root, home and default folder is the given folder.
 */
public class SingleRootFileSystemView extends FileSystemView {

    private final File root;

    public SingleRootFileSystemView(File root) {
        this.root = root;
    }

    @Override
    public File createNewFolder(File containingDir) throws IOException {
        File folder = createFileObject(containingDir, "NewFolder");
        // Tries NewFolder, then NewFolder.1, NewFolder.2 and so on until no file of that name
        // exists.
        for (int i = 1; folder.exists(); i++) {
            folder = createFileObject(containingDir, "NewFolder." + i);
        }
        // A failed mkdir throws rather than returning a folder that does not exist.
        if (!folder.mkdir()) {
            throw new IOException("Unable to create folder " + folder);
        }
        return folder;
    }

    @Override
    public File[] getRoots() {
        return new File[] {root};
    }

    @Override
    public File getHomeDirectory() {
        return root;
    }

    @Override
    public File getDefaultDirectory() {
        return root;
    }
}
