/*
 * Chooser filter that shows every file and folder except those whose extension is in a given list,
 * under a description chosen by the caller.
 */
package ralretra.editor;

import java.io.File;

import javax.swing.filechooser.FileFilter;

import org.apache.commons.io.FilenameUtils;

public class ExclusionFileFilter extends FileFilter {
    private String[] excludedExtensions;
    private String description = "";

    public ExclusionFileFilter(String description, String... excludedExtensions) {
        this.excludedExtensions = excludedExtensions;
        this.description = description;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public boolean accept(File f) {
        String[] excl = excludedExtensions;
        // The match is exact and case-sensitive: with "dsj" excluded, a.dsj is hidden, but a.DSJ
        // and names without an extension (which give "") stay visible.
        String fileExtension = FilenameUtils.getExtension(f.getAbsolutePath());
        for (int i = 0; i < excl.length; i++) {
            if (fileExtension.equals(excl[i])) {
                return false;
            }
        }
        return true;
    }

}
