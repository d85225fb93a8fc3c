package ralretra.project;

import java.util.ArrayList;
import java.util.List;

/**
 * In-memory image of one project file, filled by {@link Project}. The list order of files is the
 * compile order.
 */
public class ProjectData {
    public String path;
    public String name;
    public String webPage;
    public final List<FileData> files = new ArrayList<>();
    /**
     * Entries "relative/path,caret" for the tabs open when the project was left.
     */
    public final List<String> openTabs = new ArrayList<>();
    /**
     * Absolute path of the selected tab, or null when none was selected.
     */
    public String currentFile;
}
