package ralretra.editor.projectexplorer;

/**
 * Receives the project explorer's menu and tree actions. The selected node is read from the
 * explorer's tree by the listener itself.
 */
public interface ProjectExplorerListener {
    void newFile();
    void importFile();
    void buildProject();
    void showProperties();
    void openFile();
    void removeFile();
    void enableCompile();
    void disableCompile();
    void renameFile();
    void renameProject();
}
