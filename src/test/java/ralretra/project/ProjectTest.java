/*
 * Tests Project's static operations on ProjectData that is stored as a .dsj file in a temporary
 * folder. newProject builds a project on disk in the same steps the New Project window takes. Each
 * test then changes the project through Project and reloads the file, so both the in-memory data
 * and the stored file are checked. Update listeners record each event as its type plus its action
 * command. The last two tests drive NewProjectWindow on the Swing event thread, with user.home
 * pointing at the temporary folder.
 */
package ralretra.project;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.awt.Component;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ralretra.compile.CompilerFileBuilder;
import ralretra.compile.DSCompiler;
import ralretra.editor.fileforms.NewProjectWindow;

class ProjectTest {

    /**
     * JUnit gives each test a fresh folder and removes it afterwards, so the projects of different
     * tests never meet.
     */
    @TempDir
    Path dir;

    /** The steps of NewProjectWindow.createProject, then the load of EditorWindow.openProject. */
    private ProjectData newProject(String name) throws Exception {
        String root = dir + File.separator + name;
        assertTrue(new File(root + File.separator + "web").mkdirs());
        FileCreationUtils.createScriptFile(root + File.separator + name + ".dsi");
        FileCreationUtils.writeDefaultContent(root + File.separator + "common_io.dsi");
        ProjectFileUtils.writeNewProjectFile(root, name, true);
        Path dsj = Path.of(root, name + ".dsj");
        // Each add works on a fresh load of the .dsj, so the second add keeps the first entry only
        // because addFile saves it; the final load lists common_io.dsi before demo.dsi.
        Project.addFile("common_io.dsi", Project.load(dsj));
        Project.addFile(name + ".dsi", Project.load(dsj));
        return Project.load(dsj);
    }

    /**
     * Encodes each entry as its file name plus "+" when it is marked for compile and "-"
     * otherwise, for example "demo.dsi-" after setFileCompile false; lists compare in order, so
     * order matters.
     */
    private static List<String> entries(ProjectData d) {
        List<String> list = new ArrayList<>();
        d.files.forEach(f -> list.add(f.file + (f.compile ? "+" : "-")));
        return list;
    }

    @Test
    void newProjectIsCreatedAndLoaded() throws Exception {
        ProjectData d = newProject("demo");
        assertEquals("demo", d.name);
        assertEquals(dir.resolve("demo/demo.dsj").toString(), d.path);
        assertEquals(List.of("common_io.dsi+", "demo.dsi+"), entries(d));
        assertEquals("web", new File(d.webPage).getName());
        assertTrue(d.openTabs.isEmpty());
        assertNull(d.currentFile);
        // the build of EditorWindow.collectMarkedFiles and compileSources
        String folder = dir + File.separator + "demo" + File.separator;
        // Compiles the two listed files in project order; any notification from the compiler fails
        // the test, not just a false result.
        DSCompiler compiler = new DSCompiler(new CompilerFileBuilder(folder + d.files.get(0).file, folder + d.files.get(1).file).source);
        compiler.setNotificationListener(m -> fail(m.text));
        assertTrue(compiler.compile());
    }

    @Test
    void newFileIsCreatedByTypeAndSourcesAdded() throws Exception {
        ProjectData d = newProject("demo");
        // NewFileForm: the file is written, then a .dsi is added by its path relative to the project
        FileCreationUtils.createFileByType(dir + "/demo/src/a.dsi");
        // The entry is relative to the project folder and uses the platform separator.
        Project.addFile("src" + File.separator + "a.dsi", d);
        FileCreationUtils.createFileByType(dir + "/demo/web/index.htm");
        assertTrue(Files.readString(dir.resolve("demo/web/index.htm")).contains("<html>"));
        assertTrue(Files.readString(dir.resolve("demo/src/a.dsi")).startsWith(";"));
        // Index 2 because newProject already listed two files, so the new source is appended after
        // them.
        assertEquals("src" + File.separator + "a.dsi+", entries(Project.load(Path.of(d.path))).get(2));
    }

    @Test
    void filesAreAddedRenamedRemovedFlaggedAndReordered() throws Exception {
        ProjectData d = newProject("demo");
        List<String> events = new ArrayList<>();
        // Records each update as "type command", so later asserts can check which kind of change
        // was reported and for which project path.
        Project.addUpdateListener(e -> events.add(((ProjectUpdateEvent) e).type + " " + e.getActionCommand()));

        // ProjectExplorerHandle: import, compile flag, remove
        assertFalse(Project.containsFile("page.htm", d));
        Project.addFile("page.htm", d);
        assertTrue(Project.containsFile("page.htm", d));
        Project.setFileCompile("demo.dsi", false, d);
        // Changing the flag of a file the project does not list is an error, not a silent no-op.
        assertThrows(IOException.class, () -> Project.setFileCompile("other.dsi", true, d));
        // RenameFileForm: every renamed file is passed, also one the project does not list
        Project.renameFile(d, "common_io.dsi", "io.dsi");
        // A rename of an unlisted file must leave the list unchanged and must not throw.
        Project.renameFile(d, "style.css", "main.css");
        Project.removeFile("page.htm", d);
        assertEquals(List.of("io.dsi+", "demo.dsi-"), entries(Project.load(Path.of(d.path))));
        // The reload and d must agree, which shows these calls change both the stored file and the
        // object passed in.
        assertEquals(List.of("io.dsi+", "demo.dsi-"), entries(d));
        assertEquals("files " + d.path, events.get(0));

        // ProjectPropertiesForm Ok: the rows in table order, then the web folder
        Project.clearFiles(d);
        Project.addFile("demo.dsi", d);
        Project.setFileCompile("demo.dsi", true, d);
        Project.addFile("io.dsi", d);
        Project.setFileCompile("io.dsi", false, d);
        Project.setWeb(File.separator + "site", d);
        ProjectData loaded = Project.load(Path.of(d.path));
        assertEquals(List.of("demo.dsi+", "io.dsi-"), entries(loaded));
        assertEquals(File.separator + "site", loaded.webPage);
    }

    @Test
    void renamedProjectFollowsItsMovedFile() throws Exception {
        ProjectData d = newProject("demo");
        List<String> events = new ArrayList<>();
        Project.addUpdateListener(e -> events.add(((ProjectUpdateEvent) e).type + " " + e.getActionCommand()));
        // RenameFileForm moves the file first
        Path moved = Files.move(Path.of(d.path), dir.resolve("demo/renamed.dsj"));
        Project.renameProject(d, "renamed");
        assertEquals(moved.toString(), d.path);
        assertEquals("renamed", Project.load(moved).name);
        assertEquals("name " + moved, events.get(events.size() - 1));
    }

    @Test
    void legacyProjectIsConvertedAndLoaded() throws Exception {
        // The legacy file lists no files and names the web folder "site"; main.dsi and page.htm
        // sit beside it.
        Files.writeString(dir.resolve("old.xml"), "<dScript><files/><Web>site</Web></dScript>");
        Files.writeString(dir.resolve("main.dsi"), "");
        Files.writeString(dir.resolve("page.htm"), "");
        // The converted project is loaded from the same path; only the .dsi file becomes a compile
        // entry, and the web folder gains a leading separator.
        new ProjectFormatConvertor().convert(dir.resolve("old.xml").toString());
        ProjectData d = Project.load(dir.resolve("old.xml"));
        assertEquals("old", d.name);
        assertEquals(File.separator + "site", d.webPage);
        assertEquals(List.of("main.dsi+"), entries(d));
    }

    @Test
    void projectCopyIsOpenedFromItsNewPlace() throws Exception {
        ProjectData d = newProject("demo");
        // A hidden backup copy and a stored current file must not be carried into the copy.
        Files.writeString(dir.resolve("demo/.demo.dsi"), "backup");
        Project.storeCurrentFile(d, dir.resolve("demo/demo.dsi").toString());
        String copy = Project.copyProject(dir + File.separator, "copy", d);
        ProjectData c = Project.load(Path.of(copy));
        assertEquals(dir.resolve("copy/copy.dsj").toString(), copy);
        assertEquals("copy", c.name);
        assertEquals(entries(d), entries(c));
        assertNull(c.currentFile);
        assertTrue(Files.exists(dir.resolve("copy/common_io.dsi")));
        assertTrue(Files.isDirectory(dir.resolve("copy/web")));
        assertFalse(Files.exists(dir.resolve("copy/.demo.dsi")));
        assertFalse(Files.exists(dir.resolve("copy/demo.dsj")));
        // Copying again to a folder name that is already taken must fail with an IOException.
        assertThrows(IOException.class, () -> Project.copyProject(dir + File.separator, "copy", d));
    }

    @Test
    void fileThatIsNoProjectGivesNull() throws Exception {
        // Content that is not JSON gives null rather than an exception.
        Files.writeString(dir.resolve("text.dsj"), "not json");
        assertNull(Project.load(dir.resolve("text.dsj")));
    }

    @Test
    void failedNewProjectDeletesNothingThatWasThere() throws Exception {
        // File > New Project with the location at its default, the home folder, and no name
        Files.writeString(dir.resolve("keep.txt"), "mine");
        String home = System.getProperty("user.home");
        // user.home is changed only while the window is built, so its default location is the
        // temporary folder; a call to the window's listener means a project was created, which
        // fails the test.
        System.setProperty("user.home", dir.toString());
        NewProjectWindow[] window = new NewProjectWindow[1];
        SwingUtilities.invokeAndWait(() -> window[0] = new NewProjectWindow(e -> fail(e.getActionCommand())));
        System.setProperty("user.home", home);
        SwingUtilities.invokeAndWait(() -> {
            for (Component c : window[0].getContentPane().getComponents()) {
                if (c instanceof JTextField field && field.getText().equals("new_project")) field.setText("");
                // The click is queued with invokeLater because a modal error dialog shown inside
                // this invokeAndWait would block it.
                if (c instanceof AbstractButton button && button.getText().equals("Ok")) SwingUtilities.invokeLater(button::doClick);
            }
        });
        JDialog error = null;
        // Polls up to 100 times, 50 ms apart, about five seconds in all, for any showing dialog;
        // the sleep runs after each pass.
        for (int i = 0; i < 100 && error == null; i++, Thread.sleep(50))
            for (Window w : Window.getWindows())
                if (w instanceof JDialog d && d.isShowing()) error = d;
        assertNotNull(error, "no error dialog");
        SwingUtilities.invokeAndWait(error::dispose);
        // The failed creation must leave the existing file and the window in place.
        assertEquals("mine", Files.readString(dir.resolve("keep.txt")));
        assertTrue(window[0].isDisplayable());
        SwingUtilities.invokeAndWait(window[0]::dispose);
    }

    @Test
    void newProjectKeepsOkOffForAnExistingFolderWhenTheWebsiteIsUnticked() throws Exception {
        // File > New Project with the default name already a folder in the home folder
        Files.createDirectory(dir.resolve("new_project"));
        String home = System.getProperty("user.home");
        System.setProperty("user.home", dir.toString());
        NewProjectWindow[] window = new NewProjectWindow[1];
        SwingUtilities.invokeAndWait(() -> window[0] = new NewProjectWindow(e -> fail(e.getActionCommand())));
        System.setProperty("user.home", home);
        AbstractButton[] ok = new AbstractButton[1];
        SwingUtilities.invokeAndWait(() -> {
            for (Component c : window[0].getContentPane().getComponents()) {
                if (c instanceof AbstractButton button && button.getText().equals("Ok")) ok[0] = button;
            }
            // A failed assert here comes back through invokeAndWait as an
            // InvocationTargetException, so it still fails the test.
            assertFalse(ok[0].isEnabled());
            for (Component c : window[0].getContentPane().getComponents()) {
                // Clicking toggles the website option, and Ok must stay disabled with the option
                // unticked too.
                if (c instanceof AbstractButton button && button.getText().equals("Create website directory")) button.doClick();
            }
        });
        assertFalse(ok[0].isEnabled());
        SwingUtilities.invokeAndWait(window[0]::dispose);
    }
}
