/*
 * Carries out the project tree's menu commands against an editor window. Each command reads the
 * selected tree node, updates the project data through Project's static helpers, then rebuilds the
 * tree from the project path and opens or closes editor tabs. An error from those helpers is
 * logged and shown in a message box, and the command stops there. Import also rescans the new file
 * for #define names so the shared define list stays current.
 */
package ralretra.editor;

import ralretra.InternalData;
import ralretra.editor.fileforms.RenameFileForm;
import ralretra.editor.projectexplorer.ProjectExplorer;
import ralretra.editor.projectexplorer.ProjectExplorerListener;
import ralretra.project.Project;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.tree.TreePath;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.json.simple.parser.ParseException;

public class ProjectExplorerHandle implements ProjectExplorerListener{

    private EditorWindow window;
    
    public ProjectExplorerHandle(EditorWindow window){
        this.window = window;
    }
    
    
    @Override
    public final void newFile() {
        window.createNewFile("");
    }

    @Override
    public final void importFile() {
        // Import always starts in the home folder and offers the same filters as the open dialog,
        // with dsi selected.
        JFileChooser chooser = new JFileChooser(System.getProperty("user.home"));
        FileNameExtensionFilter filter1 = new FileNameExtensionFilter("dScript source (dsi)", "dsi");
        FileNameExtensionFilter filter2 = new FileNameExtensionFilter("htm file", "htm");
        FileNameExtensionFilter filter3 = new FileNameExtensionFilter("html file", "html");
        FileNameExtensionFilter filter4 = new FileNameExtensionFilter("css file", "css");
        FileNameExtensionFilter filter5 = new FileNameExtensionFilter("javascript file", "js");
        
        ExclusionFileFilter filter6 = new ExclusionFileFilter("All Files", "dsj", "dbk");
        
        chooser.removeChoosableFileFilter(chooser.getFileFilter());
        chooser.addChoosableFileFilter(filter6);
        chooser.addChoosableFileFilter(filter1);
        chooser.addChoosableFileFilter(filter2);
        chooser.addChoosableFileFilter(filter3);
        chooser.addChoosableFileFilter(filter4);
        chooser.addChoosableFileFilter(filter5);
        chooser.setFileFilter(filter1);
        if(chooser.showDialog(window, "Import") != JFileChooser.APPROVE_OPTION) return;
        
        File file = chooser.getSelectedFile();                      // The file chosen for import.
        File newFile;                                               // Its location inside the project folder.
        // The copy target is the chosen file's name inside the folder that holds the project file,
        // so a project at /p/app.dsj and a chosen /tmp/x.dsi give x.dsi inside /p.
        String newPath = FilenameUtils.getFullPath(window.projectData.path) + File.separator + chooser.getSelectedFile().getName();
        newFile = new File(newPath);
        
        // When the chosen file already sits at the target, no copy is made and it is only
        // registered; an existing file of that name there otherwise blocks the import.
        if(!file.equals(newFile)){
            if(Files.exists(Paths.get(newFile.toString()))){
                JOptionPane.showMessageDialog(null, "File already exists in project, unable to import");
                return;
            }
            try {
                FileUtils.copyFile(file, newFile);                      // Copy the file.
            } catch (IOException ex) {
                Logger.getLogger(ProjectExplorerHandle.class.getName()).log(Level.SEVERE, null, ex);
                JOptionPane.showMessageDialog(null, "Error copying file into project");
                return;
            }
        }
        
        try {
            // Project entries are matched by bare file name, so a name already listed stops the
            // import here.
            if(Project.containsFile(chooser.getSelectedFile().getName(), window.projectData)){
                JOptionPane.showMessageDialog(null, "This file is already included in this project");
                return;
            }
        } catch (IOException | ParseException ex) {
            Logger.getLogger(ProjectExplorerHandle.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(null, "Error copying file into project");
            return;
        }
        
        try { 
            Project.addFile(chooser.getSelectedFile().getName(), window.projectData);
        } catch (IOException | ParseException | URISyntaxException ex) {
            Logger.getLogger(ProjectExplorerHandle.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(null, "Error copying file into project");
            return;
        }
        // The tree is rebuilt only after the entry is added, so it shows the new file; then the
        // project's copy is opened in a tab.
        window.projectExplorer.setProject(window.projectData.path);
        window.openFile(newFile.toString());
        try {
            // Scan for pre-process declarations within this file.
            PreProcessorFileScaner scaner = new PreProcessorFileScaner(newFile.toString());
            scaner.scan();
        } catch (IOException ex) {
            Logger.getLogger(ProjectExplorerHandle.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    @Override
    public final void buildProject() {
        window.buildProgram();
    }

    @Override
    public final void showProperties() {
        window.showProjectProperties();
    }

    @Override
    public final void openFile() {
        String path = getSelectedFilePath();
        window.openFile(path);
    }

    @Override
    public final void removeFile() {
        String f = getSelectedFilePath();
        int response = JOptionPane.showConfirmDialog(
                null, 
                "Do you really wish to remove the file from the project- " + f, 
                "Delete file", 
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE
        );
        // A YES_NO dialog that is closed returns CLOSED_OPTION, which matches no case, so nothing
        // happens.
        switch(response){
            case JOptionPane.YES_OPTION:
                // Only .dsi entries are taken out of the project data; for any file the tree is
                // still refreshed and the tab closed, even when removal failed.
                if(f.endsWith(".dsi")){
                    try {
                        String filename = FilenameUtils.getName(f);
                        Project.removeFile(filename, window.projectData);
                    } catch (IOException | ParseException | URISyntaxException ex) {
                        Logger.getLogger(ProjectExplorerHandle.class.getName()).log(Level.SEVERE, null, ex);
                        JOptionPane.showConfirmDialog(
                                null, 
                                "Unable to remove file from project file- " + f + "\n\nthe project file may be corrupt", 
                                "Error!", 
                                JOptionPane.YES_NO_OPTION,
                                JOptionPane.WARNING_MESSAGE);
                    }
                }
                window.projectExplorer.setProject(window.projectData.path);
                // closeTab receives the node's full path, the same string shown in the
                // confirmation dialog.
                window.closeTab(f);
                break;
            case JOptionPane.NO_OPTION:
                break;
            case JOptionPane.CANCEL_OPTION:
                break;
        }
    }
    
    /**
     * Maps the selected tree node to its file path; a node must be selected, since
     * getSelectionPath returns null when none is.
     */
    private String getSelectedFilePath(){
        TreePath path = window.projectExplorer.tree.getSelectionPath();        
        ProjectExplorer.TreeElement e = (ProjectExplorer.TreeElement)path.getLastPathComponent();
        String f = e.file.toString();
        return f;
    }

    @Override
    public final void enableCompile() {
        setCompileFlag(true);
    }

    @Override
    public final void disableCompile() {
        setCompileFlag(false);
    }
    
    private void setCompileFlag(Boolean value){
        String fname = getSelectedFilePath();
        // Only the bare name goes to Project.setFileCompile, for example x.dsi for /p/src/x.dsi.
        fname = FilenameUtils.getName(fname);
        try {
            Project.setFileCompile(fname, value, window.projectData);
        } catch (IOException | ParseException | URISyntaxException ex) {
            Logger.getLogger(ProjectExplorerHandle.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(null, "Unable to set compile flag for this file, check that file is part of project");
        }
    }

    @Override
    public final void renameFile() {
        String path = getSelectedFilePath();
        RenameFileForm form = new RenameFileForm(window.projectData, path);
        form.setVisible(true);
        // When the form reports an update, the tree is rebuilt from the project path to show the
        // new name.
        form.updateListener = (ActionEvent e) -> {
            window.projectExplorer.setProject(window.projectData.path);
        };
    }

    @Override
    public final void renameProject() {
        // The old path is saved before the form runs, because the form may change projectData.path
        // and the recent-project entries must swap the old path for the new one.
        String oldpath = window.projectData.path;
        RenameFileForm form = new RenameFileForm(window.projectData, window.projectData.name);
        form.isProject = true;
        form.setVisible(true);
        form.updateListener = (ActionEvent e) -> {
            window.projectExplorer.setProject(window.projectData.path);
            // Stores the renamed project as the current one and moves it in the recent list, both
            // in the menu and in the stored data.
            InternalData data = new InternalData();
            data.setCurrentProject(window.projectData.path);
            window.fileMenu.replaceRecentItem(oldpath, window.projectData.path);
            data.removeRecentProject(oldpath);
            data.addRecentProject(window.projectData.path);
        };
    }
        
}
