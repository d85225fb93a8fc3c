/*
 * Main editor window: it connects the menus, toolbar, project explorer, find bar and tabbed editor
 * inherited from EditorWindowBase to actions that open, convert and copy projects, open and save
 * files, build a project's marked sources with its web folder, and upload the result to a module
 * on a serial port. The open project is held in projectData, which most actions check first.
 * Module scans, compiles and uploads run as CompletableFuture chains on pool threads, with the
 * build buttons disabled until each chain ends. The last port and the current, previous and recent
 * projects are kept in user Preferences and read back by the constructor on the next start.
 */
package ralretra.editor;

import ralretra.ByteCodeFrame;
import ralretra.DSLog;
import ralretra.EditorViewController;
import ralretra.InternalData;
import ralretra.compile.Compile;
import ralretra.compile.CompileMessageType;
import ralretra.compile.CompilerFileBuilder;
import ralretra.compile.CompilerMessage;
import ralretra.compile.DSCompiler;
import ralretra.compile.Types;
import ralretra.compile.WebCompiler;
import ralretra.editor.editorpreferences.PrefsBundle;
import ralretra.editor.editorpreferences.PrefsForm;
import ralretra.editor.fileforms.NewFileForm;
import ralretra.editor.fileforms.NewProjectAction;
import ralretra.editor.findtoolbar.PopInPanelBar;
import ralretra.editor.findtoolbar.SearchActions;
import ralretra.editor.findtoolbar.SearchEvent;
import ralretra.editor.menus.EditMenu;
import ralretra.editor.menus.FileMenu;
import ralretra.editor.menus.HelpMenu;
import ralretra.editor.menus.ModuleMenu;
import ralretra.editor.menus.ProjectMenu;
import ralretra.editor.projectexplorer.FilePopUp;
import ralretra.editor.projectexplorer.ProjectExplorer;
import ralretra.editor.projectexplorer.ProjectPopUp;
import ralretra.editor.tabbededitor.CloseableTab;
import ralretra.editor.tabbededitor.DocumentDeails;
import ralretra.editor.tabbededitor.DscriptTabbedPane;
import ralretra.editor.tabbededitor.EditorTab;
import ralretra.editor.tabbededitor.ImageTab;
import ralretra.editor.texteditor.DscriptTextEditor;
import ralretra.editor.texteditor.GotoLineWindow;
import ralretra.editor.texteditor.InsertMenuItem;
import ralretra.editor.texteditor.VersionPrompt;
import ralretra.exception.FirmwareProgramException;
import ralretra.exception.HexFormatException;
import ralretra.exception.OpenFileException;
import ralretra.exception.SaveFileException;
import ralretra.exception.SerialPortDoesNotExistException;
import ralretra.exception.SerialPortTestExecption;
import ralretra.io.DScriptFileHandeler;
import ralretra.io.ExternalHexParser;
import ralretra.io.FirmwareUpdater;
import ralretra.io.IOMessageTypes;
import ralretra.io.InternalHexParser;
import ralretra.io.Module;
import ralretra.io.ModuleSerialPort;
import ralretra.io.VersionChecker;
import ralretra.project.FileData;
import ralretra.project.Project;
import ralretra.project.ProjectData;
import ralretra.project.ProjectFormatConvertor;
import ralretra.project.ProjectUpdateEvent;
import ralretra.texteditor.FontBundle;
import ralretra.themes.ThemeData;
import ralretra.themes.ThemeReader;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.tree.TreePath;

import org.apache.commons.io.FilenameUtils;
import org.fife.ui.rtextarea.CaretStyle;
import org.fife.ui.rtextarea.RTextArea;
import org.fife.ui.rtextarea.SearchContext;
import org.fife.ui.rtextarea.SearchEngine;
import org.fife.ui.rtextarea.SearchResult;
import org.json.simple.parser.ParseException;

/**
 * Also serves as the find bar's SearchActions, so the bar reads the selection through
 * getSearchText and sends its find and replace requests to onSearchEvent.
 */
public class EditorWindow extends EditorWindowBase implements EditorViewController, SearchActions {

    /**
     * Null until a project is loaded. It is assigned by openProject, by the constructor when it
     * reopens the last project, and by the project update listener. Actions such as new file, save
     * project as, project settings and build return early while it is null.
     */
    public  ProjectData                         projectData;
    final   FileMenu                            fileMenu;
    private final EditMenu                      editMenu;
    private final ModuleMenu                    moduleMenu;
    private final ProjectMenu                   projectMenu;
    private final HelpMenu                      helpMenu;
    private final ProprocessorDefineEditListener preprocessDefineListener;
    /**
     * Listing text of the latest compile, set at the end of compileSources whether or not that
     * build succeeded. The debug button hands it to a ByteCodeFrame, so it is null there until
     * something has been compiled.
     */
    private String                              byteCode;

    /**
     * One handle is shared by the explorer and both of its popup menus, so every explorer action
     * reaches this window.
     */
    private final ProjectExplorerHandle         projectExplorerHandle;
    /**
     * At most one new-file form is kept; createNewFile disposes the previous form before it makes
     * another.
     */
    private NewFileForm                         newFileForm;
    /**
     * Kept between calls so that showProjectProperties can bring an open form to the front instead
     * of making a second one.
     */
    private ProjectPropertiesForm               projectPropertiesForm;

    /**
     * Setup runs in a fixed order: the optional debug handlers, the menus and their listeners, the
     * menu bar, the explorer handle, the toolbar buttons, the tab listeners, a scan for the last
     * used port, reopening of the last project, and finally preferences and theme, which are
     * queued on the event thread rather than run inline.
     */
    public EditorWindow(boolean showDebugButton){
        super(showDebugButton);
        if(showDebugButton) {
            debugButton.addActionListener((ActionEvent ae) -> {
                ByteCodeFrame frame = new ByteCodeFrame(byteCode);
                frame.setVisible(true);
            });

            // Boot upload: searches for a module on a pool thread, then writes the firmware image
            // from ExternalHexParser to it. The build buttons are disabled first and re-enabled on
            // each branch of the thenApply stage, whether the upload succeeds, fails, or no module
            // is found.
            bootButton.addActionListener((e) -> {
                FirmwareUpdater firmwareUpdater = new FirmwareUpdater((String msg, IOMessageTypes.IOMessage code, HashMap data) -> {
                    this.logIoMessage(msg, code, data);
                });
                // The log is cleared so it shows only this upload's messages.
                DSLog.clear();
                setBuildButtonsEnabled(false);
                CompletableFuture.supplyAsync(() -> {
                    DSLog.write("Searching for module to upload to...");
                    return findModule();
                }).thenApply((result) -> {
                    // A false result means findModule already logged that no module was found; the
                    // upload is skipped and the buttons are re-enabled below.
                    if(result){
                        try {
                            firmwareUpdater.updateFirmware(new ExternalHexParser().toByteArray());
                        } catch (FirmwareProgramException ex) {
                            Logger.getLogger(EditorWindow.class.getName()).log(Level.SEVERE, null, ex);
                            DSLog.write(ex.detail);
                            setBuildButtonsEnabled(true);
                            return false;
                        } catch (HexFormatException | IOException ex) {
                            Logger.getLogger(EditorWindow.class.getName()).log(Level.SEVERE, null, ex);
                            DSLog.write("Error uploading firmware");
                            setBuildButtonsEnabled(true);
                            return false;
                        }
                    }
                    setBuildButtonsEnabled(true);
                    return result;
                });
            });
        }

        preprocessDefineListener     = new ProprocessorDefineEditListener();
        fileMenu                     = new FileMenu();
        // NewProjectAction reports the path of the project it created as its action command, which
        // openProject then loads.
        NewProjectAction newProjectAction  = new NewProjectAction((ActionEvent e) -> {
            openProject(e.getActionCommand());
        });
        fileMenu.newProjectItem.addActionListener(newProjectAction);
        fileMenu.openProjectItem.addActionListener((ActionEvent e) -> {
            // The chooser starts in the user's home folder, or in the open project's folder when
            // one is open. The open-file item and the toolbar open button use the same rule.
            String curProjectPath = System.getProperty("user.home");
            if(projectData != null)
                curProjectPath = FilenameUtils.getFullPath(projectData.path);
            OpenProjectAction openProjectAction = new OpenProjectAction(curProjectPath, (ae)->{
                openProject(ae.getActionCommand());
            });
            openProjectAction.actionPerformed(e);
        });
        fileMenu.openFileItem.addActionListener((e) -> {
            String curProjectPath = System.getProperty("user.home");
            if(projectData != null)
                curProjectPath = FilenameUtils.getFullPath(projectData.path);
            OpenFileAction openFileAction = new OpenFileAction(curProjectPath, (ae)->{
                openFile(ae.getActionCommand());
            });
            openFileAction.actionPerformed(e);
        });
        fileMenu.saveItem.addActionListener((evt)->{
            saveCurrentFile();
        });
        fileMenu.saveAllItem.addActionListener((ActionEvent e) -> {
            saveAllFiles();
        });
        fileMenu.preferencesItem.addActionListener((e) -> {
            PrefsForm pf;
            pf = new PrefsForm(() -> {
                applyPreferences();
            });
            pf.setVisible(true);
        });
        fileMenu.newFileItem.addActionListener((e) -> {
            // An empty extension leaves the choice of file type to the form, while the create-file
            // submenu items below each pass a fixed extension.
            createNewFile("");
        });
        fileMenu.saveProjectAsItem.addActionListener((ActionEvent e) -> {
            // Does nothing while no project is open.
            if(projectData == null)
                return;
            // The chosen location is split into its folder and last name, and copyProject places
            // the copy there and returns the new project path, which is opened only if the user
            // answers Yes.
            JFileChooser fc = new JFileChooser(System.getProperty("user.home"));
            switch(fc.showSaveDialog(this)){
                case JFileChooser.APPROVE_OPTION:
                    try {
                        String newPath = Project.copyProject(
                                FilenameUtils.getFullPath(fc.getSelectedFile().toString()),
                                FilenameUtils.getName(    fc.getSelectedFile().toString()),
                                this.projectData
                        );
                        // Any other answer keeps the current project open.
                        switch(JOptionPane.showConfirmDialog(this, "Switch to created project", "Switch project?", JOptionPane.YES_NO_OPTION)){
                            case JOptionPane.YES_OPTION:
                                openProject(newPath);
                                break;
                        }
                    } catch (IOException ex) {
                        Logger.getLogger(EditorWindow.class.getName()).log(Level.SEVERE, null, ex);
                        JOptionPane.showMessageDialog(this, "Error copying project to new location, check you have permission to write to the location specified");
                    }
                    break;
            }
        });
        // Each recent item's text is a project path, so the clicked item's label is passed
        // straight to openProject.
        fileMenu.recentItemsMenu.actionListener = (ActionEvent e) -> {
            openProject(((javax.swing.JMenuItem)e.getSource()).getText());
        };
        fileMenu.recentItemsMenu.rebuild();       
        fileMenu.createFileMenu.newCssItem.addActionListener((e) -> {
            createNewFile(".css");
        });
        fileMenu.createFileMenu.newHtmItem.addActionListener((e) -> {
            createNewFile(".htm");
        });
        fileMenu.createFileMenu.newSourceFileItem.addActionListener((e) -> {
            createNewFile(".dsi");
        });
        fileMenu.createFileMenu.newJavascriptItem.addActionListener((e) -> {
            createNewFile(".js");
        });
        
        editMenu = new EditMenu();
        InsertMenuItem im = editMenu.insertItem;
        // The action command names the template to insert. It is only inserted when the selected
        // tab is an EditorTab; with an image tab selected, nothing happens.
        im.listener = (ActionEvent e) -> {
            String   cmd    = e.getActionCommand();
            DscriptTabbedPane jtp = this.tabbedPane;
            if(jtp.getSelectedComponent() instanceof EditorTab){
                EditorTab et = (EditorTab)jtp.getSelectedComponent();
                et.editor.insertTemplate(cmd);
            }
        };
        im.buildMenu();
        editMenu.commentItem.addActionListener((e)->{
            this.tabbedPane.commentSelection();
        });
        editMenu.uncommentItem.addActionListener((e)->{
            this.tabbedPane.uncommentSelection();
        });
        
        editMenu.undoItem.addActionListener((e)->{
            this.tabbedPane.undo();
        });
        editMenu.redoItem.addActionListener((e)->{
            this.tabbedPane.redo();
        });
        editMenu.findItem.addActionListener((e)->{
            PopInPanelBar fp;
            (fp = this.findBar).removeAll();
            fp.resetLayout();
            fp.add(fp.findPanel);
            fp.findPanel.setSearchText("");
            fp.replacePanel.comboBox.setSelectedItem("");
            fp.setVisible(true);
            fp.findPanel.comboBox.requestFocusInWindow();
        });
        editMenu.findAndReplaceItem.addActionListener((e)->{
            this.findBar.toggle();
        });
        editMenu.gotoLineItem.addActionListener((e)->{
            // The window reports the chosen line; it is applied to the selected tab only if that
            // tab is a text editor.
            new GotoLineWindow((pos)->{
                DscriptTabbedPane tabbedPane;
                if((tabbedPane = this.tabbedPane).getSelectedComponent() instanceof EditorTab){
                    EditorTab et;
                    (et = (EditorTab)tabbedPane.getSelectedComponent()).editor.gotoLine(pos);
                }    
            }).setVisible(true);                        
        });
                        
        // Choosing a port stores its name in Module, then scans for a module on a pool thread. If
        // the scan fails, Module is reset and an error is logged; if it succeeds, the port name is
        // saved under "last port" so the constructor tries it again on the next start. The
        // future's value is not read.
        moduleMenu = new ModuleMenu((ActionEvent e) -> {
            Module.setModuleName(e.getActionCommand());
            DSLog.clear();
            CompletableFuture.supplyAsync(() -> {
                // try to detect a module
                CompletableFuture result = scanModules();
                boolean            found;
                try {
                    // get blocks this pool thread until the scan future completes; an interrupted
                    // or failed scan is handled like a module that was not found.
                    found = (boolean)result.get();
                    if(!found){
                        Module.reset();
                        DSLog.log("Could not find a module", DSLog.MessageType.ERROR, null);
                        return false;
                    }
                } catch (InterruptedException | ExecutionException ex) {
                    Module.reset();
                    DSLog.log("Could not find a module", DSLog.MessageType.ERROR, null);
                    return false;
                }
                // write to prefs
                InternalData iData = new InternalData();
                String module = Module.getModuleName();
                Preferences prefs   = Preferences.userRoot();
                // The preference node path is the class name of InternalData's Prefs_4_03_001, and
                // the same node holds "last port", "cur_project" and "prev_project".
                prefs.node(iData.new Prefs_4_03_001().getClass().getName()).put("last port", module);
                return false;
            });
        });
        
        projectMenu = new ProjectMenu();
        projectMenu.buildItem.addActionListener((e) ->{
            this.buildProgram();
        });
        projectMenu.compileAndRunItem.addActionListener((e) ->{
            this.uploadFirmware();
        });
        projectMenu.settingsItem.addActionListener((e) -> {
            showProjectProperties();
        });      
        
        helpMenu = new HelpMenu();
        helpMenu.checkUpdatesItem.addActionListener((e) -> {
            checkForUpdates(true);
        });
        
        menuBar.add(fileMenu.menu);
        menuBar.add(editMenu.menu);
        menuBar.add(moduleMenu.menu);
        menuBar.add(projectMenu.menu);
        menuBar.add(helpMenu.menu);

        // The handle is assigned to the explorer and to each popup before that popup's build call
        // runs.
        projectExplorerHandle = new ProjectExplorerHandle(this);
        ProjectExplorer pe = projectExplorer;
        pe.handle = projectExplorerHandle;
        ProjectPopUp        ppu = pe.projectPopUp;
        ppu.handle = projectExplorerHandle;
        ppu.build();
        FilePopUp fpu       = pe.filePopUp;
        fpu.handle = projectExplorerHandle;
        fpu.build();
        
        commentButton.addActionListener((e)->{
            this.tabbedPane.commentSelection();
        });
        unCommentButton.addActionListener((e)->{
            this.tabbedPane.uncommentSelection();
        });
        findButton.addActionListener((e)->{
            this.findBar.toggle();
        });
        
        undoButton.addActionListener((e)->{
            this.tabbedPane.undo();
        });
        redoButton.addActionListener((e)->{
            this.tabbedPane.redo();
        });
        
        // The New toolbar button gets its own NewProjectAction, with the same callback as the File
        // menu item.
        newButton.addActionListener((new NewProjectAction((ActionEvent e) -> {
            openProject(e.getActionCommand());
        })));
        openButton.addActionListener((e) -> {
            String curProjectPath = System.getProperty("user.home");
            if(projectData != null)
                curProjectPath = FilenameUtils.getFullPath(projectData.path);
            OpenProjectAction openProjectAction = new OpenProjectAction(curProjectPath, (ae)->{
                openProject(ae.getActionCommand());
            });
            openProjectAction.actionPerformed(e);
        });
        
        saveButton.addActionListener((e) -> {
            saveCurrentFile();
        });
        
        // Routes the find bar's search requests and selection lookups to this window.
        findBar.searchActions = this;
        
        // The event's action command is a project file path. Events are ignored while no project
        // is open. For a "name" event projectData is already the reloaded file when oldData is
        // taken, so the names compare equal and it is loaded once more. For any other event it is
        // reloaded only when the name on disk matches the open project. The explorer is then
        // refreshed from projectData's path.
        Project.addUpdateListener((event) -> { 
            if(projectData == null){
                return;
            }
            if(((ProjectUpdateEvent)event).type.equals("name")){
                // the project was resaved with a new name
                projectData = Project.load(Paths.get(event.getActionCommand()));
            }
            ProjectData oldData = projectData;
            ProjectData newData = Project.load(Paths.get(event.getActionCommand()));
            if(oldData .name.equals(newData .name)){
                // same project, a file or folder changed
                projectData = Project.load(Paths.get(event.getActionCommand()));
            }
            projectExplorer.setProject(projectData.path);
        });
        
        // build tag list on document chenge
        
        tabbedPane.addChangeListener((ChangeEvent e) -> {
            // When the selected tab changes, the tag list and the define listener follow the new
            // editor. getCurrentEditor gives null for an image tab, so the pre-process indicator
            // keeps its last document in that case.
            tagList                    .setEditor(tabbedPane.getCurrentEditor());
            preprocessDefineListener   .setEditor(tabbedPane.getCurrentEditor());
       
            if(tabbedPane.getCurrentEditor() != null)
                PreProcessLineIdicator.setDocument( tabbedPane.getCurrentEditor().getDocument());
        });
        
        // The event ID carries the index of the tab being closed. An unmodified tab is removed at
        // once. For a modified tab, Yes saves and then closes, No discards, and Cancel keeps the
        // tab. confirmCloseTab turns any other answer, such as closing the dialog, into
        // CANCEL_OPTION.
        tabbedPane.closeListener = (ActionEvent evt)-> {
            int selectedTab = evt.getID();

            if(tabbedPane.isModified(selectedTab)){
                tabbedPane.getPathAt(selectedTab);
                int saveOption = confirmCloseTab();
                switch(saveOption){
                    case JOptionPane.YES_OPTION:
                        // saveCurrentFile works only on the selected tab, so the closing tab must
                        // be selected before it is saved.
                        tabbedPane.setSelectedIndex(selectedTab);
                        saveCurrentFile();
                        // A failed save leaves the tab marked modified, and it stays open.
                        if(tabbedPane.isModified(selectedTab))
                            return;
                        tabbedPane.remove(selectedTab);
                        return;
                    case JOptionPane.NO_OPTION:
                        tabbedPane.remove(selectedTab);
                        return;
                    case JOptionPane.CANCEL_OPTION:
                        return;
                }
            } else {
                tabbedPane.remove(selectedTab);
            }
        };
        
        // An empty stored port means none has been remembered, so the search field just shows
        // Module's version string. Otherwise the remembered port is scanned in the background, and
        // on failure Module is reset and the field updated. The future's value is not read.
        InternalData iData = new InternalData();
        Preferences prefs  = Preferences.userRoot();
        String lastPort;
        lastPort = prefs.node(iData.new Prefs_4_03_001().getClass().getName()).get("last port", "");
        Module.setModuleName(lastPort);
        if(Module.getModuleName().equals("")){
            // didnt find the serial port
            this.searchField.setText(Module.getVersionString()); 

        } else {  
            CompletableFuture.supplyAsync(() -> {
                CompletableFuture result = scanModules();
                boolean            found;
                try {
                    found = (boolean)result.get();
                    if(!found){
                        Module.reset();
                        searchField.setText(Module.getVersionString());
                        DSLog.log("Could not find a module", DSLog.MessageType.ERROR, null);
                        return true;
                    }
                } catch (InterruptedException | ExecutionException ex) {
                    Module.reset();
                    searchField.setText(Module.getVersionString());
                    DSLog.log("Could not find a module", DSLog.MessageType.ERROR, null);
                    return false;
                }
                return false;
            });
        }
        iData = new InternalData();
        prefs  = Preferences.userRoot();
        // "default" means no project was open at the last exit. A legacy project must be converted
        // in place before it can be loaded, and declining the conversion leaves the window with no
        // project. A null load result also leaves no project open.
        String curPro = prefs.node(iData.new Prefs_4_03_001().getClass().getName()).get("cur_project", "default");
        if(!curPro.equals("default")){
            boolean openCurrent = true;
            if(isLegacyProjectFile(curPro)){
                if(!confirmProjectConversion())
                    openCurrent = false;
                else{
                    ProjectFormatConvertor projectFormatConvertor = new ProjectFormatConvertor();
                    projectFormatConvertor.convert(curPro);
                }
            }
            if(openCurrent){
                ProjectData openProject = Project.load(Paths.get(curPro));
                if(openProject != null){
                    if(!(iData = new InternalData()).equals("default")){
                        // These steps repeat the success path of openProject: record the project
                        // as current and recent, refresh the recent menu, explorer and title,
                        // reopen the saved tabs, and create a ProjectPreprocessScanner for it.
                        projectData = openProject;
                        iData.setCurrentProject(curPro);
                        iData.addRecentProject(curPro);
                        fileMenu.setRecentItems(new InternalData().getRecentProjects());
                        this.projectExplorer.setProject(this.projectData.path);
                        setTitle(projectData.name);
                        this.restoreOpenTabs();
                        new ProjectPreprocessScanner(projectData);
                    }
                }
            }
        }

        // set preffrences
        SwingUtilities.invokeLater(() -> {
            this.applyPreferences();
        });
        
        this.compileButton    .addActionListener((e) ->{
            buildProgram();
        });
        this.compileAndRunButton .addActionListener((e) ->{
            uploadFirmware();
        });
        
        // Swaps to the project stored under "prev_project". The swap only happens when that path
        // exists and the current project's file still exists. After a successful open, the project
        // left behind becomes the previous one, so repeated presses switch back and forth between
        // two projects.
        swapButton.addActionListener((e) -> {
            InternalData swapData = new InternalData();
            String newPath;
            
            if(
                    (newPath = Preferences.userRoot().node(swapData.new Prefs_4_03_001().getClass().getName()).get("prev_project", "default")) != null &&
                    Files.exists(Paths.get(newPath)) &&
                    projectData != null && 
                    Files.exists(Paths.get(projectData.path))
            ){
                String oldPath = projectData.path;
                if(openProject(newPath)){
                    swapData.setPreviousProject(oldPath);
                }
            }
        });
        
        // website controls are hidden
        websiteLocationField.setVisible(false);
        webButton.setVisible(false);
        
        // The theme named in the preferences is loaded on the event thread; if it cannot be read
        // or parsed, a default ThemeData is used instead. Passing null to setFont makes the tree
        // take its parent's font.
        SwingUtilities.invokeLater(() -> {
            ThemeData td;
            td = null;
            PrefsBundle bundle = new PrefsBundle();
            try{
                td = ThemeReader.loadTheme(bundle.themeName);
            } catch (IOException | ParseException ex) {
                Logger.getLogger(EditorWindow.class.getName()).log(Level.SEVERE, null, ex);
                td = new ThemeData();
            }
            outputPane.setBackground(td.editorBackground);
            this.setBackground(td.guiBackground);
            DSLog.applyTheme();
            ProjectExplorer explorer = projectExplorer;
            explorer.tree.setBackground(td.editorBackground);
            explorer.tree.setForeground(td.guiText);
            explorer.tree.setFont(null);
        });
    }
        
    /**
     * Created from the open project whenever no form of that project is showing (Ok, Cancel and
     * closing dispose it). While one is showing, later calls only bring it to the front. Does
     * nothing while no project is open.
     */
    public final void showProjectProperties(){
        if(projectData == null)
            return;
        if(this.projectPropertiesForm == null || !this.projectPropertiesForm.isDisplayable() || !this.projectPropertiesForm.projectData.path.equals(projectData.path)){
            // create the form if it does not exist or belongs to a project opened before
            if(this.projectPropertiesForm != null)
                this.projectPropertiesForm.dispose();
            projectPropertiesForm = new ProjectPropertiesForm(projectData);
        }
        projectPropertiesForm.setVisible(true);
        projectPropertiesForm.toFront();
    }
    
    /**
     * Opens a file in a tab, or selects its tab when it is already open. Callers such as
     * restoreOpenTabs and the compile message handler rely on that tab being the current one
     * afterwards. Paths that do not exist, that cannot be parsed, or that name a folder are
     * ignored without any message.
     */
    public final void openFile(String filePath){
        // if it does not exist dont open
        try {
            // Paths.get throws InvalidPathException for a malformed string, which is caught below
            // so the call just returns.
            if(!Files.exists(Paths.get(filePath))){
                return;
            }
        } catch(Exception e){
            return;
        }
        // check it is not a dir
        if(new File(filePath).isDirectory())
            return;
        // last check it is not ra file that has since been deleted
        if(!Files.exists(Paths.get(filePath))){
            return;
        }
        
        // The choice between image and text depends on whether ImageIO can decode the file's
        // content, not on its extension.
        if(isImageFile(filePath)){
            // is an image
            DscriptTabbedPane tabbedPane = this.tabbedPane;
            if(!tabbedPane.isOpen(filePath)){
                ImageTab im                 = new ImageTab(filePath);
                // The tab count is read before addTab appends the new tab, so it equals the new
                // tab's index.
                int                i           = tabbedPane.getTabCount();
                tabbedPane.addTab(FilenameUtils.getName(filePath),//title
                    im
                );
                tabbedPane.setTabComponentAt(i, tabbedPane.createTabComponent(FilenameUtils.getName(filePath)));
                tabbedPane.setSelectedIndex(i);
            } else {
                tabbedPane.selectTab(filePath);
            }
        } else {
            // is a text file
            try {
                DscriptTabbedPane tabbedPane = this.tabbedPane;
                // The bytes are decoded with the platform's default charset.
                DocumentDeails    dd         = new DocumentDeails(new String(Files.readAllBytes(Paths.get(filePath))), filePath);
                if(!tabbedPane.isOpen(dd.path)){
                    EditorTab et                = new EditorTab(dd);
                    int                i           = tabbedPane.getTabCount();
                    tabbedPane.addTab(FilenameUtils.getName(dd.path), et);
                    tabbedPane.setTabComponentAt(i, tabbedPane.createTabComponent(FilenameUtils.getName(dd.path)));
                    // The component made by createTabComponent is a CloseableTab; its document
                    // listener is attached to the editor so edits reach the tab's close component.
                    CloseableTab ct = (CloseableTab)tabbedPane.getTabComponentAt(i);
                    et.editor.getDocument().addDocumentListener(ct.createDocumentListener());
                    tabbedPane.setSelectedIndex(i);
                    
                } else {
                    //already open
                    tabbedPane.selectTab(dd.path);
                }
                this.tabbedPane.getCurrentEditor().requestFocusInWindow();
            } catch (javax.swing.text.BadLocationException | IOException ex) {
                Logger.getLogger(EditorWindow.class.getName()).log(Level.SEVERE, null, ex);
                javax.swing.JOptionPane.showMessageDialog(this, "Error opening file " + filePath, "Error", javax.swing.JOptionPane.ERROR_MESSAGE);
            }
        }
    }
    
    /**
     * ImageIO.read returns null when no registered reader recognises the content, so only files it
     * can decode count as images; a read error is logged and also counts as not an image.
     */
    private static boolean isImageFile(String filePath){
        try {
            if(ImageIO.read(new File(filePath))!= null){
                return true;
            } else {
                return false;
            }
        } catch (IOException ex) {
            Logger.getLogger(EditorWindow.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
    }
    
    /**
     * Opens the new-file form with its folder taken from the explorer selection: a selected folder
     * is used as is, a selected file gives its parent, and no selection gives the project folder.
     * When the form completes, the explorer is reloaded.
     */
    public final void createNewFile(String ext){
        // Does nothing while no project is open.
        if(projectData == null)
            return;
        if(newFileForm != null)
            newFileForm.dispose();
        newFileForm = new NewFileForm(projectData, ext);
        newFileForm.completionListener = (ActionEvent e) -> {
            projectExplorer.setProject(projectData.path);
        };
        ProjectExplorer pe = projectExplorer;
        TreePath path = pe.tree.getSelectionPath();
        String pathOfSelection;
        if(path == null){
            pathOfSelection = null;
        } else {
            // Each tree node's text is preceded by a separator, so the tree path [proj, src]
            // becomes "/proj/src" on a system where the separator is "/".
            StringBuilder filePath = new StringBuilder();
            Object[] objs = path.getPath();
            for(int i=0;i<objs.length;i++){
                filePath.append(java.io.File.separatorChar);
                filePath.append(objs[i].toString());
            }
            pathOfSelection = filePath.toString();
        }
        
        File selectionpath;
        if(pathOfSelection == null){ // no selection made
            String path1     = FilenameUtils.getFullPath(projectData.path);
            selectionpath    = new File(path1);
        } else {
            // The project file's folder is reduced by one level and the selection path appended.
            // For a project file /home/u/proj/p and selection "/proj/src": getFullPath gives
            // "/home/u/proj/", getPathNoEndSeparator gives "home/u/proj", the prefix restores
            // "/home/u/proj", cutting at the last separator leaves "/home/u", and the result is
            // "/home/u//proj/src".
            String projPath  = FilenameUtils.getFullPath(projectData.path);
            projPath         = FilenameUtils.getPathNoEndSeparator(projPath);
            String prefix    = FilenameUtils.getPrefix(projectData.path);
            projPath         = prefix+projPath;
            projPath         = projPath.substring(0, projPath.lastIndexOf(File.separator));
            projPath         = projPath+File.separator+pathOfSelection;
            selectionpath    = new File(projPath);
        }
        if(selectionpath.isDirectory()){
            newFileForm.setFolder(selectionpath.toString());
        } else {
            newFileForm.setFolder(selectionpath.getParent());
        } 
        newFileForm.setVisible(true);
    }
    
    /**
     * Returns true only when the new project was loaded. Unsaved changes are settled first, then
     * the old project's tabs are stored and every tab is closed, and only then is the new project
     * converted and loaded. If loading fails, the tabs are already closed while projectData still
     * refers to the old project.
     */
    private boolean openProject(String projectPath){
        /* open a project file */
        // are there open/changed files if so prompt to close
        boolean contUser         = false;
        // confirmUnsavedChanges gives NO_OPTION when nothing is modified, has already saved
        // everything when it returns YES_OPTION, and returns CANCEL_OPTION for a cancelled dialog
        // or a failed save, which stops the switch.
        switch (confirmUnsavedChanges()){
            case JOptionPane.YES_OPTION:
                contUser = true;
                break;
            case JOptionPane.NO_OPTION:
                contUser = true;
                break;
            case JOptionPane.CANCEL_OPTION:
                contUser = false;
        }
        if(!contUser)
            return false;
        if(projectData != null)
            storeOpenTabs();
        DscriptTabbedPane tabbedPane = this.tabbedPane;
        int count = tabbedPane.getTabCount();
        for(int i=0;i<count;i++){
            tabbedPane.markSaved(i);
        }
        int tabCount = tabbedPane.getTabCount();
        // The components are collected first and then removed by reference, because removing by
        // index while looping would shift the remaining tabs.
        Object[] components = new Object[tabCount];
        for(int i=0;i<tabCount;i++){
            components[i] = tabbedPane.getComponentAt(i);
        }
        for(Object obj: components){
            tabbedPane.remove((Component)obj);
        }
        
        ProjectData newData;
        boolean noErrors;
        boolean conversionDeclined = false;
        // The whole project file is read to look for the legacy marker. Declining conversion is
        // treated like a failed load, so the path is also dropped from the recent list.
        if(isLegacyProjectFile(projectPath)){
            if(!confirmProjectConversion())
                conversionDeclined = true;
            else{
                ProjectFormatConvertor projectFormatConvertor = new ProjectFormatConvertor();
                projectFormatConvertor.convert(projectPath);
            }
        }
        if(conversionDeclined){
            noErrors = false;
        } else if((newData = Project.load(Paths.get(projectPath))) == null){
            noErrors = false;
        } else {
            noErrors = true;
            InternalData iData  = new InternalData();
            // The previous project is recorded only when one was open, which the swap button later
            // uses.
            if(projectData != null)
                iData.setPreviousProject(projectData.path);
            projectData = newData;
            iData.setCurrentProject(projectPath);
            iData.addRecentProject(projectPath);
            fileMenu.setRecentItems(new InternalData().getRecentProjects());
        }
        
        if(!noErrors){
            // project could not be opened
            fileMenu.removeRecentItem(projectPath);
            new InternalData().removeRecentProject(projectPath);
            return false;
        }
        this.projectExplorer.setProject(projectData.path);
        setTitle(projectData.name);
        this.restoreOpenTabs();
        
        new ProjectPreprocessScanner(projectData);
        return true;
    }
    
    /**
     * Saves the current file path and then the list of open tabs in the project. A tab inside the
     * project folder is stored as a relative path followed by a comma and its caret position; for
     * example, /home/u/proj/src/a.dsi with the caret at 120, in project folder /home/u/proj/, is
     * stored as "src/a.dsi,120". Tabs outside the folder are stored as absolute paths without a
     * caret.
     */
    private void storeOpenTabs(){
        if(projectData == null)
            return;
        try {
            Project.storeCurrentFile(projectData, tabbedPane.getCurrentFilePath());
        } catch (IOException | URISyntaxException | ParseException ex) {
            Logger.getLogger(EditorWindow.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(this, "Unable to storetabs for reopenig later");
        }
        
        String[] filePaths = this.tabbedPane.getOpenFilePaths();
        int[]    caretPos  = this.tabbedPane.getCaretPositions();
        // convert absolute paths to project rel paths where apriopriate
        for(int i=0;i<filePaths.length;i++){
            try {
                
                // If either canonical path cannot be resolved, the IOException is ignored and the
                // entry stays absolute with no caret.
                if(isUnder(new File(FilenameUtils.getFullPath(projectData.path)), new File(filePaths[i]))){
                    filePaths[i] = 
                            new File(FilenameUtils.getFullPath(projectData.path)).toURI().relativize(
                                    new File(filePaths[i]   ).toURI()).getPath()+","+caretPos[i];
                }

            } catch (IOException ex) {}
        }
        
        try {
            Project.storeOpenFiles(projectData, filePaths);
        } catch (IOException | ParseException | URISyntaxException ex) {
            Logger.getLogger(EditorWindow.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(this, "Unable to storetabs for reopenig later");
        }
    }
    
    /**
     * Both paths are made canonical, which resolves ".." parts and links, and then the file and
     * each of its parents are compared with the folder. A file equal to the folder itself counts
     * as under it.
     */
    private static boolean isUnder(File directory, File file) throws IOException {
        directory = directory.getCanonicalFile();
        file = file.getCanonicalFile();

        File parent = file;
        while (parent != null) {
            if (directory.equals(parent)) {
                return true;
            }
            parent = parent.getParentFile();
        }
        return false;
    }

    /**
     * Reopens tabs from entries written by storeOpenTabs. Only entries containing a comma are
     * reopened, so absolute entries for files outside the project are skipped. The split happens
     * at the last comma, so commas inside a path stay in it; "src/a.dsi,120" opens the project
     * folder plus src/a.dsi with the caret at 120.
     */
    private void restoreOpenTabs(){
        if(projectData == null)
            return;
        List<String> ot;
        if((ot = projectData.openTabs).isEmpty())
            return;

        for(String s: ot){    
            // split on , as carrot pos is stored here
            if(s.contains(",")){
                int pos;
                String[] ss  = new String[3];
                ss[0] = s.substring(0, s.lastIndexOf(','));
                ss[2] = s.substring(s.lastIndexOf(",")+1, s.length());
                s = FilenameUtils.getFullPath(projectData.path)+ss[0];
                this.openFile(s);
                // openFile leaves the opened file's tab selected, so the current editor is that
                // file's editor; for an image tab it is null and the caret is not set.
                DscriptTextEditor currentEditor = tabbedPane.getCurrentEditor();
                if(currentEditor != null){
                    // A negative stored position is clamped to 0, while a position past the end of
                    // the text makes setCaretPosition throw, which is logged and the tab stays at
                    // its default caret.
                    if((pos = Integer.parseInt(ss[2])) < 0)
                        pos = 0;
                    
                    try{
                        currentEditor.setCaretPosition(pos);
                    } catch(IllegalArgumentException iex){
                        Logger.getLogger(EditorWindow.class.getName()).log(Level.SEVERE, null, iex);
                    }
                }
            }
        }
        if(projectData.currentFile == null)
            return;
        String current = projectData.currentFile;
        if(current == null) // no current file
            return;
        // The stored current file is selected last, so it ends up as the visible tab after all
        // tabs are reopened.
        this.tabbedPane.selectTab(current);
    }
    
    /**
     * A project file is treated as legacy when its text contains the "<dScript>" tag. A null path
     * gives false, and an unreadable file shows an error dialog and also gives false.
     */
    private boolean isLegacyProjectFile(String filePath){
        if(filePath == null)
            return false;
        String data;
        try {
            data = new String(Files.readAllBytes(Paths.get(filePath)));
        } catch (IOException ex) {
            Logger.getLogger(EditorWindow.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(this, "Error opening project file " + filePath, "Error", javax.swing.JOptionPane.ERROR_MESSAGE);
            return false;
        }
        if(data.contains("<dScript>"))
            return true;         
        return false;
    }
    
    /**
     * Only Yes allows conversion; No, Cancel or closing the dialog all return false. The null
     * parent centres the dialog on the screen rather than over the window.
     */
    private static boolean confirmProjectConversion(){
        switch (javax.swing.JOptionPane.showConfirmDialog(
                null, "The project you wish to open is from a previous dScript version, convert this "
                        + "project to the newversion?"
                        + " this process can not be undone!"
                ,"ChangeProject", javax.swing.JOptionPane.YES_NO_CANCEL_OPTION, javax.swing.JOptionPane.PLAIN_MESSAGE)){
            case JOptionPane.YES_OPTION:
                return true;
            case JOptionPane.NO_OPTION:
                return false;
        }
        return false;
    }

    /**
     * Writes the selected tab's text to its path. The call returns early with no tabs or when the
     * selected tab's close component is hidden.
     */
    private void saveCurrentFile(){
        if(this.tabbedPane.getTabCount() <= 0)
            return;
        if(!((CloseableTab)tabbedPane.getTabComponentAt(tabbedPane.getSelectedIndex())).isVisible())
            return;
        DScriptFileHandeler fileIo = new DScriptFileHandeler();
        try {
            DscriptTabbedPane jtp = this.tabbedPane;
            // Image tabs give null code and have no text to write, so their file is left as it is.
            String   code   = jtp.getSelectedComponent() instanceof EditorTab ? ((EditorTab)jtp.getSelectedComponent()).editor.getDocumentText() : null;
            if(code != null)
                fileIo.save(code, this.tabbedPane.getCurrentFilePath());
        } catch (SaveFileException ex) {
            showError("Error saving file - " + this.tabbedPane.getCurrentFilePath() + "\n");
            return;
        }
        
        ((CloseableTab)this.tabbedPane.getTabComponentAt(this.tabbedPane.getSelectedIndex())).hideIndicator();
    }
    
    /**
     * Saves every modified tab in index order. The first failure shows an error and stops the
     * loop, so tabs before it are saved and marked, while it and later tabs stay modified.
     */
    private void saveAllFiles(){
        if(this.tabbedPane.getTabCount() <= 0)
            return;
        DScriptFileHandeler fileIo = new DScriptFileHandeler();
        int count = this.tabbedPane.getTabCount();
        for(int i=0;i<count;i++){
            if(this.tabbedPane.isModified(i)){
                try {
                    DscriptTabbedPane jtp = this.tabbedPane;
                    String   code   = jtp.getComponentAt(i) instanceof EditorTab ? ((EditorTab)jtp.getComponentAt(i)).editor.getDocumentText() : null;
                    fileIo.save(code, this.tabbedPane.getPathAt(i));
                } catch (SaveFileException ex) {
                    showError("Error saving file - " + this.tabbedPane.getPathAt(i) + "\n");
                    return;
                }
                this.tabbedPane.markSaved(i);
            }
        }
    }
    
    /**
     * Closes the first text tab whose path equals filePath; image tabs are never matched and the
     * call does nothing when no tab matches.
     */
    public final void closeTab(String filePath){
        DscriptTabbedPane tabs  = this.tabbedPane;
        int         count = tabs.getTabCount();
        for(int i=0;i<count;i++){
            if(tabs.getComponentAt(i) instanceof EditorTab){
                if(filePath.equals(tabbedPane.getPathAt(i))){
                    tabs.removeTabAt(i);
                    return;
                }
            }
        }
    }
    
    /**
     * The save-on-compile preference is read fresh on each call, so changes in the preferences
     * form apply to the next build.
     */
    private void autoSaveAll(){
        PrefsBundle editorPreferences = new PrefsBundle();
        if(editorPreferences.saveOnCompile)
            this.saveAllFiles();
    }
    
    /**
     * Builds without uploading. An empty source string from collectMarkedFiles means there is
     * nothing to build or it could not be read, and the build stops before the buttons are
     * disabled. Once compiling starts, the buttons are re-enabled both on completion and on an
     * exception.
     */
    public final void buildProgram(){
        // build the program

        // optional auto save all
        autoSaveAll();

        // collect all files marked for compilation
        String allCode;
        if((allCode = collectMarkedFiles()).equals("")){
            return;
        }
        setBuildButtonsEnabled(false);
        CompletableFuture.supplyAsync(() -> {
            // webPage is relative to the project folder and joined to it. For example, webPage
            // "/site/www" with the project in /home/u/proj/ gives /home/u/proj//site/www.
            return compileSources(allCode, FilenameUtils.getFullPath(projectData.path)+projectData.webPage).success;
        }).thenAccept((result) ->{
            setBuildButtonsEnabled(true);
        }).exceptionally((Throwable t) -> {
            setBuildButtonsEnabled(true);
            return null;
        });
    }
    
    /**
     * Compiles the DSL source and then the web folder, logging every message, and returns a
     * Compile report whose byteCode, objectCode, webData and sizes are filled only when both steps
     * succeeded. It runs on a pool thread from buildProgram and uploadFirmware.
     */
    private Compile compileSources(String allcode, String webpage){
        Compile comp      = new Compile();
        /// log to ds-log
        DSLog.write("Compiling...");
        // Syntax errors, warnings and web errors open the reported file relative to the project
        // folder and jump to its line. FAIL and OK messages are only logged. The compiler reports
        // from a pool thread, so each message is handled on the event thread, in order.
        comp.notificationListener = (CompilerMessage message) -> SwingUtilities.invokeLater(() -> {
            switch (message.type){
                case SYNTAX_ERROR:
                    DSLog.log(message.text,//
                            DSLog.MessageType.INFO,
                            null
                    );
                    this.openFile(FilenameUtils.getFullPath(projectData.path)+message.detail);
                    this.tabbedPane.getCurrentEditor().requestFocus();
                    this.tabbedPane.getCurrentEditor().gotoLine(message.line);
                    break;
                case WARNING:
                    DSLog.log(message.text,//
                            DSLog.MessageType.WARNING,
                            null
                    );
                    this.openFile(FilenameUtils.getFullPath(projectData.path)+message.detail);
                    this.tabbedPane.getCurrentEditor().requestFocus();
                    this.tabbedPane.getCurrentEditor().gotoLine(message.line);
                    break;
                case FAIL:
                    DSLog.log(message.text,//
                            DSLog.MessageType.ERROR,
                            null
                    );
                    break;
                case OK:
                    DSLog.log(message.text,//
                            DSLog.MessageType.OK,
                            null
                    );
                    break;
                case WEB_ERROR:
                    DSLog.log(message.text,//
                            DSLog.MessageType.ERROR,
                            null
                    );
                    this.openFile(FilenameUtils.getFullPath(projectData.path)+message.detail);
                    this.tabbedPane.getCurrentEditor().requestFocus();
                    this.tabbedPane.getCurrentEditor().gotoLine(message.line);
                    break;
                case WEB_WARNING:
                    DSLog.log(message.text,//
                            DSLog.MessageType.WARNING,
                            null
                    );
                    this.openFile(FilenameUtils.getFullPath(projectData.path)+message.detail);
                    this.tabbedPane.getCurrentEditor().requestFocus();
                    this.tabbedPane.getCurrentEditor().gotoLine(message.line);
                    break;
                default:
                    DSLog.log(message.text,//
                            DSLog.MessageType.INFO,
                            null
                    );
                    break;
            }                    
        });
        // Both compilers report through the same listener, so their messages appear in the log in
        // the order they were sent.
        DSCompiler     compiler    = new DSCompiler(allcode);
        compiler.setNotificationListener(comp.notificationListener);
        
        WebCompiler    webCompiler = new WebCompiler(webpage);
        webCompiler.setNotificationListener(comp.notificationListener);

        boolean errorsFound = false;
        
        // check status
        if(!compiler.compile()){
            // A failed DSL compile skips the web compile entirely.
            comp.notificationListener.compilerStatusUpdate(new CompilerMessage("Build failed!", CompileMessageType.MessageType.FAIL));
            comp.success = false;
            errorsFound = true;
        } else {
            try {
            if(!webCompiler.compile()){
                comp.notificationListener.compilerStatusUpdate(new CompilerMessage("Build failed!", CompileMessageType.MessageType.FAIL));
                comp.success = false;
                errorsFound = true;
            }
            } catch (IOException ex) {
                // An IOException from the web compile is reported as a failed build, and
                // comp.success is left as it was.
                comp.notificationListener.compilerStatusUpdate(new CompilerMessage("Build failed!", CompileMessageType.MessageType.FAIL));
                Logger.getLogger(Compile.class.getName()).log(Level.SEVERE, null, ex);
                errorsFound = true;
            }
        }
        
        if(!errorsFound){

            comp.errorLevel   = compiler.errorLevel;
            comp.byteCode     = compiler.listing.toString();
            comp.objectCode   = compiler.code;
            comp.webData      = webCompiler.data;
            comp.programSize  = DSCompiler.getCodeSize();
            comp.webSize      = webCompiler.size;
            
            // generate status line
            String p = "";
            String r = "";
            String e = "";
            String f = "";
            String w = "";

            // Sizes of 1000 and above are shown as thousands with a three-digit remainder: a
            // program size of 12345 prints as "Program 12.345k", and 1005 prints as "1.005k".
            // Smaller sizes print as plain numbers. The same rule is used for RAM, EEPROM, flash
            // variables and website size.
            if(DSCompiler.getCodeSize() >= 1000){
                p = String.format("Memory Used - Program %d.%03dk (%d%%), ", DSCompiler.getCodeSize() / 1000, DSCompiler.getCodeSize() % 1000, DSCompiler.getCodeUsedPercent());
            } else {
                p = String.format("Memory Used - Program %d (%d%%), ", DSCompiler.getCodeSize(), DSCompiler.getCodeUsedPercent());
            }

            if (DSCompiler.getRamUsed()  >= 1000){
                r = String.format("Ram %d.%03dk (%d%%), ", DSCompiler.getRamUsed() / 1000, DSCompiler.getRamUsed() % 1000, DSCompiler.getRamUsedPercent());
            } else {
                r = String.format("Ram %d (%d%%), ", DSCompiler.getRamUsed(), DSCompiler.getRamUsedPercent());
            }

            if(DSCompiler.getEepromUsed() >= 1000){
                e = String.format("EEprom %d.%03dk (%d%%), ", DSCompiler.getEepromUsed() / 1000, DSCompiler.getEepromUsed() % 1000, DSCompiler.getEepromUsedPercent());
            } else {
                e = String.format("EEprom %d (%d%%), ", DSCompiler.getEepromUsed(), DSCompiler.getEepromUsedPercent());
            }   

            if(DSCompiler.getFlashVarsUsed() >= 1000){
                f = String.format("FlashVars %d.%03dk (%d%%), ", DSCompiler.getFlashVarsUsed() / 1000, DSCompiler.getFlashVarsUsed() % 1000, DSCompiler.getFlashVarsUsedPercent());
            } else {
                f = String.format("FlashVars %d (%d%%), ", DSCompiler.getFlashVarsUsed(), DSCompiler.getFlashVarsUsedPercent());
            }                 

            if(webCompiler.size >= 1000){
                w = String.format("Website %d.%03dk (%d%%)", webCompiler.size / 1000, webCompiler.size % 1000, webCompiler.getPercent());
            } else {
                w = String.format("Website %d (%d%%)", webCompiler.size, webCompiler.getPercent());
            }

            comp.notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("Build success!"), CompileMessageType.MessageType.OK));
            // The combined status line is sent as a second OK message, after the "Build success!"
            // line.
            comp.notificationListener.compilerStatusUpdate(new CompilerMessage(p+r+e+f+w, CompileMessageType.MessageType.OK));
            comp.success = true;
        }
        byteCode = comp.byteCode;
        return comp;
    }
    
    /**
     * Joins the files marked for compilation, in projectData.files order, into one source string.
     * Each path is the project folder plus a separator plus the stored name, so a folder
     * /home/u/proj/ and file src/a.dsi give /home/u/proj//src/a.dsi. An empty result means no
     * project, no marked files, or a file that could not be opened.
     */
    private String collectMarkedFiles(){
        // No project open, nothing to build.
        if(projectData == null)
            return "";
        List<String>  files      = new ArrayList<>();
        
        for(FileData currentFile : projectData.files){
            if (currentFile.compile) {
                String filePath = FilenameUtils.getFullPath(projectData.path)+File.separator+currentFile.file;
                files.add(filePath);
            }
        }
        // Only this case clears the log and explains itself; a file that cannot be opened is
        // logged to the Java logger alone.
        if(files.isEmpty()){
            DSLog.clear();
            DSLog.writeError("No files are marked for compilation");
            return "";
        }
        String[] filePaths = new String[files.size()];
        int i = 0;
        for(String filePath:files)
            filePaths[i++] = filePath;
        try {                    
            CompilerFileBuilder cfb = new CompilerFileBuilder(filePaths);
            return cfb.source;
        } catch (OpenFileException ex) {
            // error cancel this compliayson process
            Logger.getLogger(EditorWindow.class.getName()).log(Level.SEVERE, null, ex);
            return "";
        }
    }
    
    /**
     * Build and run: find a module, make sure its boot firmware matches this editor's version,
     * compile, then upload the website and program. Each stage that gets false passes false on,
     * and the following stage re-enables the buttons. An exception anywhere is logged by the last
     * stage, which also re-enables them.
     */
    private void uploadFirmware(){
        // optional auto save all before compiling
        autoSaveAll();
        
        String                   code;
        if((code = collectMarkedFiles()).equals(""))
            return;
        FirmwareUpdater             firmwareUpdater;
        firmwareUpdater = new FirmwareUpdater((String msg, IOMessageTypes.IOMessage messageType, HashMap data) -> {
            this.logIoMessage(msg, messageType, data);
        });
        setBuildButtonsEnabled(false);
        CompletableFuture.supplyAsync(() -> {
            DSLog.write("Searching for module to upload to...");
            return findModule();
        }).thenApply((result) -> {
            if(!result){
                return false;
            }
            return  ensureModuleFirmware(firmwareUpdater);
        }).thenApply((result) ->{
            if(!result){
                setBuildButtonsEnabled(true);
                return false;
            }
            // compile source
            Compile compReport = this.compileSources(code, FilenameUtils.getFullPath(projectData.path)+projectData.webPage);
            if(compReport.success){
                // send firmware to board
                if(compReport.errorLevel.code == Types.ErrLevels.EOF.code){
                    try {
                        firmwareUpdater.uploadWebsite(
                                compReport.webData, 
                                compReport.webSize, 
                                compReport.objectCode, 
                                compReport.programSize
                        );
                    } catch (FirmwareProgramException ex) {
                        DSLog.log(ex.detail, DSLog.MessageType.ERROR, null);
                        setBuildButtonsEnabled(true);
                        return false;
                    }
                }
            }
            setBuildButtonsEnabled(true);
            return true;
        }).exceptionally((Throwable t) -> {
            setBuildButtonsEnabled(true);
            DSLog.writeError(t.getMessage());
            return null;
        });
    }
    
    /**
     * Blocks the calling pool thread on a fresh scan. A scan that was interrupted or failed is
     * logged and treated the same as no module being found.
     */
    private boolean findModule(){
        CompletableFuture result = scanModules();
        boolean            found;
        try {
            found = (boolean)result.get();
            if(!found){
                DSLog.log("Could not find a module to upload code to, Build and run canceled", DSLog.MessageType.ERROR, null);
                return false;
            }
            return true;
        } catch (InterruptedException | ExecutionException ex) {
            DSLog.log("Could not find a module to upload code to, Build and run canceled", DSLog.MessageType.ERROR, null);
            return false;
        }
    }
    
    /**
     * Chooses the boot image to flash from the module's device type, and an unknown type stops the
     * upload. The module's major and minor versions are compared with the first two parts of this
     * editor's version string, and the third part is parsed but not compared. For a version
     * "4.3.1", a module reporting 4.3 needs nothing, while one reporting 4.2 is reflashed and must
     * then be found by a new scan.
     */
    private boolean ensureModuleFirmware(FirmwareUpdater firmwareUpdater){
        // check boot version
        InternalHexParser   boardBootVersion;
        switch (Module.getDeviceType()) {
            case 31:
                
                boardBootVersion   = new InternalHexParser("ds1242");
                break;
            case 35:
                
                boardBootVersion   = new InternalHexParser("ds378");
                break;
            case 34:
                
                boardBootVersion   = new InternalHexParser("ds2824");
                break;
            case 30:
                
                boardBootVersion   = new InternalHexParser("ds3484");
                break;
            case 36:
                
                boardBootVersion   = new InternalHexParser("tcp184");
                break;    
            default: 
                
                DSLog.write("The ID of the module connected is not known.");
                return false;
        }
        InternalData iData       = new InternalData();
        String bv          = iData.version;
        // Each dot-separated part must parse as a byte, so values must lie within -128 to 127; a
        // string with fewer than three parts or non-numeric parts throws here.
        String[] sBrdBootV       = bv.split("\\."); // break on dot
        byte[]   brdBootVersion  = new byte[3];
        brdBootVersion[0]        = Byte.parseByte(sBrdBootV[0]);
        brdBootVersion[1]        = Byte.parseByte(sBrdBootV[1]);
        brdBootVersion[2]        = Byte.parseByte(sBrdBootV[2]);
        if(Module.getMajorVersion() != brdBootVersion[0] || Module.getMinorVersion() != brdBootVersion[1]){
            try {

                firmwareUpdater.programEncryptedFirmware(boardBootVersion.toByteArray());
                CompletableFuture result = scanModules();
                boolean            found;
                try {
                    found = (boolean)result.get();
                    if(!found){
                        DSLog.log("Could not find a module to upload code to, Build and run canceled", DSLog.MessageType.ERROR, null);
                        return false;
                    }
                } catch (InterruptedException | ExecutionException ex) {
                    return false;
                }
            } catch (FirmwareProgramException ex) {
                DSLog.write(ex.detail);
                return false;
            }
        }
        return true;
    }

    /**
     * Maps updater message types to log types. Only PROGRESS_NEW and PROGRESS_UPDATE pass their
     * data map on; other types log with null data, and unknown types are logged as INFO.
     */
    private static void logIoMessage(String msg, IOMessageTypes.IOMessage code, HashMap data){
        switch (code){
            case INFO:
                DSLog.log(msg, DSLog.MessageType.INFO, null);
                break;
            case WARNING:
                DSLog.log(msg, DSLog.MessageType.WARNING, null);
                break;
            case ERROR:
                DSLog.log(msg, DSLog.MessageType.ERROR, null);
                break;
            case DONE:
                DSLog.log(msg, DSLog.MessageType.OK, null);
                break;
            case PROGRESS_NEW:
                DSLog.log(msg, DSLog.MessageType.PROGRESS_NEW, data);
                break;
            case PROGRESS_UPDATE:
                DSLog.log(msg, DSLog.MessageType.PROGRESS_UPDATE, data);
                break;
            case PROGRESS_END:
                DSLog.log(msg, DSLog.MessageType.PROGRESS_END, null);
                break;
            case PROGRESS_CANCEL:
                DSLog.log(msg, DSLog.MessageType.PROGRESS_CANCEL, null);
                break;
            default:
                DSLog.log(msg, DSLog.MessageType.INFO, null);
        }
    }
    
    private void showError(String msg){
        javax.swing.JOptionPane.showMessageDialog(this, msg, "Error", javax.swing.JOptionPane.ERROR_MESSAGE);
    }
    
    /**
     * Reads the preferences fresh and applies them to the current window: the font goes to the tag
     * list, the output pane and each text tab, the toolbar is shown or hidden, and each text
     * editor gets the line highlight, line end markers, caret blink, margin, folding, caret style
     * and line number settings.
     */
    private void applyPreferences(){
        // load font preferences
        PrefsBundle prefBundle = new PrefsBundle();
        FontBundle  gui        = new FontBundle(prefBundle.fontName, prefBundle.fontSize);
        this.tagList.setFont(gui.plain);
        this.outputPane.setFont(gui.plain);
        int             i;
        // apply to all open tabs
        DscriptTabbedPane tabbedPane;
        int               countOfTabs;
        if((countOfTabs = (tabbedPane = this.tabbedPane).getTabCount()) != 0) {
            Component c;
            for(i=0;i<countOfTabs;i++){
                if((c = tabbedPane.getComponentAt(i)) instanceof EditorTab){
                    ((EditorTab)c).applyFont(
                            gui
                    );
                }
            }
        }
        // toolbar visibility
        if(prefBundle.showTools){
            // show tool bar 
            this.toolBar.setVisible(true);
        } else {
            // hide tool bar
            this.toolBar.setVisible(false);
        }
        
        javax.swing.JTabbedPane jtp;
        // The tab count is read again here, so tabs opened since the font loop are also covered.
        for(int x=0, tabs = countOfTabs = (jtp = this.tabbedPane).getTabCount(); x < tabs; x++){
            DscriptTextEditor tt;
            if((tt = x <= countOfTabs && jtp.getComponentAt(x) instanceof EditorTab ? ((EditorTab)jtp.getComponentAt(x)).editor : null) != null){
                tt.setHighlightCurrentLine(prefBundle.highlightLine);
                tt.setEOLMarkersVisible(prefBundle.lineEnds);
                // A blink rate of 0 stops the caret from blinking; otherwise it blinks every 500
                // ms.
                if(!prefBundle.blink){
                    tt.getCaret().setBlinkRate(0);
                } else {
                    tt.getCaret().setBlinkRate(500); // 1/2 second inteval
                }
                tt.setMarginLineEnabled(prefBundle.marginLine);
                tt.setCodeFoldingEnabled(prefBundle.codeFold);
                // Only the insert-mode caret style changes, and a style name not listed leaves the
                // current caret unchanged.
                switch (prefBundle.caratStyle) {
                    case "Vertical line":
                        tt.setCaretStyle(RTextArea.INSERT_MODE, CaretStyle.VERTICAL_LINE_STYLE);
                        break;
                    case "Underline":
                        tt.setCaretStyle(RTextArea.INSERT_MODE, CaretStyle.UNDERLINE_STYLE);
                        break;
                    case "Block":
                        
                        tt.setCaretStyle(RTextArea.INSERT_MODE, CaretStyle.BLOCK_STYLE);
                        break;
                    case "Block border":
                        
                        tt.setCaretStyle(RTextArea.INSERT_MODE, CaretStyle.BLOCK_BORDER_STYLE);
                        break;
                    case "Thick vertical line":
                        
                        tt.setCaretStyle(RTextArea.INSERT_MODE, CaretStyle.THICK_VERTICAL_LINE_STYLE);
                        break;
                }
                
                javax.swing.JTabbedPane jtp1;
                (x <= (countOfTabs = (jtp1 = this.tabbedPane).getTabCount()) && jtp1.getComponentAt(x) instanceof EditorTab ? ((EditorTab)jtp1.getComponentAt(x)).scrollBox : null).setLineNumbersEnabled(prefBundle.lineNumbers);
            }
        }
    }
    
    /**
     * Checks on a pool thread whether a newer version than this editor's exists, and shows a
     * prompt with the release notes if so. When acceptUnstable is true, the user is also told that
     * nothing is available; the Help menu passes true. A network error is only logged. The
     * returned future is not used.
     */
    public static void checkForUpdates(boolean acceptUnstable){
        // deploy async operation to  op thread
        SwingUtilities.invokeLater(()-> {
            
            CompletableFuture.supplyAsync(()-> {
                VersionChecker        vc    = new VersionChecker();
                InternalData          iData = new InternalData();
                String                ver   = iData.version;
                try {
                    if(vc.checkNewer(ver)){
                        // new version is available prompt
                        new VersionPrompt(ver, vc.latestVersion, vc.releaseNotes).setVisible(true);
                        return true;
                    } else {
                        if(acceptUnstable){
                            javax.swing.JOptionPane.showMessageDialog(null, "No updates available", "Updates", javax.swing.JOptionPane.PLAIN_MESSAGE);
                        }
                        return false;
                    }
                } catch (IOException ex) {
                    Logger.getLogger(EditorWindow.class.getName()).log(Level.SEVERE, null, ex);
                }
                return false;
            });
        });
    }
    
    @Override
    public final String getSearchText(){
        DscriptTabbedPane jtp              = this.tabbedPane;
        String      selectedContent;
        if(jtp.getSelectedComponent() instanceof EditorTab){
            EditorTab   et           = (EditorTab)jtp.getSelectedComponent();
            DscriptTextEditor editor  = et.editor;
            selectedContent  = editor.getSelectedText();
        } else {
            selectedContent  = null;
        }
        return selectedContent;
    }

    @Override
    public final void onSearchEvent(SearchEvent event){
        boolean               found = false;
        
        SearchEvent.Type      type  = event.type;
        SearchContext         context = event.context;
        DscriptTextEditor                 textArea = this.tabbedPane.getCurrentEditor();
        // An image tab has no text to search.
        if(textArea == null)
            return;

        switch (type) {
            default:
                    found = SearchEngine.find(textArea, context).wasFound();
                if (!found) {
                    UIManager.getLookAndFeel().provideErrorFeedback(textArea);
                }
                break;
            case REPLACE:	
                found = SearchEngine.replace(textArea, context).wasFound();
                if (!found) {
                    UIManager.getLookAndFeel().provideErrorFeedback(textArea);
                }
                break;
            case REPLACE_ALL:
                SearchResult result = SearchEngine.replaceAll(textArea, context);
                javax.swing.JOptionPane.showMessageDialog(null,
                        result.getCount() + " occurrences replaced.");
                break;
            case CLOSE:
                textArea.requestFocusInWindow();
        }
    }

    /**
     * Yes saves every modified tab and falls through so that YES_OPTION is returned. CANCEL_OPTION
     * is the starting value, so closing the dialog without an answer returns CANCEL_OPTION as
     * well.
     */
    private int confirmCloseTab(){
        int     returnValue       = javax.swing.JOptionPane.CANCEL_OPTION;
        int saveOption;
        switch (saveOption = javax.swing.JOptionPane.showConfirmDialog(
                null, "This file has unsaved changes, do you wish to save before closing it?"
              ,"Save Changes", javax.swing.JOptionPane.YES_NO_CANCEL_OPTION, javax.swing.JOptionPane.PLAIN_MESSAGE)){
            case JOptionPane.YES_OPTION:
                this.saveAllFiles();
            case JOptionPane.NO_OPTION:
                returnValue = saveOption;
                break;
            case JOptionPane.CANCEL_OPTION:
                returnValue = saveOption;
                break;                
        }
        return returnValue;
    }

    @Override
    public final int confirmUnsavedChanges(){
        // When no tab is modified, NO_OPTION is returned without showing a dialog, and callers
        // treat this like the user choosing not to save.
        boolean anyModified       = false;
        int     returnValue       = javax.swing.JOptionPane.CANCEL_OPTION;
        for(int i=0,s=this.tabbedPane.getTabCount();i<s;i++){
            if(this.tabbedPane.isModified(i)){
                anyModified = true;
                break;
            }
        }
        if(anyModified){
            int saveOption;
            switch (saveOption = javax.swing.JOptionPane.showConfirmDialog(
                    null, "Some documents have unsaved changes, do you wish to save before exiting?"
                  ,"Save Changes", javax.swing.JOptionPane.YES_NO_CANCEL_OPTION, javax.swing.JOptionPane.PLAIN_MESSAGE)){
                // Yes saves every modified tab, then falls through so that 0 is returned. A failed
                // save leaves its tab modified, and then CANCEL_OPTION is returned instead.
                case JOptionPane.YES_OPTION:
                    this.saveAllFiles();
                    for(int i=0,s=this.tabbedPane.getTabCount();i<s;i++){
                        if(this.tabbedPane.isModified(i))
                            return javax.swing.JOptionPane.CANCEL_OPTION;
                    }
                case JOptionPane.NO_OPTION:
                    returnValue = saveOption;
                    break;
                case JOptionPane.CANCEL_OPTION:
                    returnValue = saveOption;
                    break;                
            }
        } else {
            returnValue = javax.swing.JOptionPane.NO_OPTION;
        }
        return returnValue;
    }
    
    /**
     * Called from pool threads as well as the event thread. The module menu is gated through its
     * enabled field along with the two buttons, so a port cannot be chosen while a build or upload
     * is running.
     */
    private void setBuildButtonsEnabled(boolean enabled){
        this.compileAndRunButton.setEnabled(enabled);
        this.compileButton.setEnabled(enabled);
        moduleMenu.enabled = enabled;
    }
    
    /**
     * Sets the search field to "Searching..." on the calling thread, then opens and tests the port
     * held by Module on a pool thread. The future completes with true only when both steps
     * succeed. On either failure Module is reset, and in every case the search field ends showing
     * Module's version string.
     */
    private CompletableFuture scanModules(){
        searchField.setText("Searching...");
        return CompletableFuture.supplyAsync(() -> {
            ModuleSerialPort msp = new ModuleSerialPort((msg, code, data)->{
                        switch (code){
                            case INFO:
                                DSLog.log(msg, DSLog.MessageType.INFO, null);
                                break;
                            case WARNING:
                                DSLog.log(msg, DSLog.MessageType.WARNING, null);
                                break;
                            case ERROR:
                                DSLog.log(msg, DSLog.MessageType.ERROR, null);
                                break;
                            case DONE:
                                DSLog.log(msg, DSLog.MessageType.OK, null);
                                break;
                            default:
                                DSLog.log(msg, DSLog.MessageType.INFO, null);
                        }
                    });
            
            try {
                msp.open();
            } catch (SerialPortDoesNotExistException ex) {
                Module.reset();
                searchField.setText(Module.getVersionString());
                return false;
            }
            try {
                msp.test();
            } catch (SerialPortTestExecption ex) {
                Module.reset();
                searchField.setText(Module.getVersionString());

                return false;
            }
            searchField.setText(Module.getVersionString());
            return true;
        });
    }

    @Override
    final int getCloseMode(){
        return confirmUnsavedChanges();
    }

    @Override
    final void onBeforeClose(){
        if(projectData != null)
            storeOpenTabs();
    }
    
}
