package ralretra.project;

/**
 * One entry of a project's file list: the path relative to the project folder and whether it is
 * compiled.
 */
public class FileData {
    public String file;
    public boolean compile;
}
