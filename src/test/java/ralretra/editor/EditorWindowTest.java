package ralretra.editor;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import ralretra.DSLog;
import ralretra.InternalData;
import ralretra.compile.CompilerFileBuilder;
import ralretra.compile.DSCompiler;
import ralretra.io.ModuleSerialPort;
import ralretra.project.FileCreationUtils;
import ralretra.project.Project;
import ralretra.project.ProjectData;
import ralretra.project.ProjectFileUtils;

/**
 * The main window as DScriptMain creates it, driven through its menus, explorer pop-ups and the
 * stand-in module. The tests run in order on one window, as a user session would.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EditorWindowTest
{
	/**
	 * One int32 and a thread: the smallest script that builds, using 4 bytes of RAM.
	 */
	static final String GOOD = "int32 x\n\nthread main(const)\n  x = 5\nendthread\n";
	/** 1000 bytes: the website image is name, 0, length, the page and an end byte, 1015 bytes */
	static final String PAGE = "<html>" + "x".repeat(987) + "</html>";

	/**
	 * Static, so one folder serves every test in the class.
	 */
	@TempDir
	static Path dir;
	static Path project, script;
	static EditorWindow window;
	/**
	 * Started in the fifth test and destroyed again in close if it is still set.
	 */
	static Process standIn;

	@BeforeAll
	static void openLastProject() throws Exception
	{
		// the files NewProjectWindow creates, with one tab left open by the last session
		String root = dir + File.separator + "demo";
		// Creates the web folder as well as the project folder.
		new File(root, "web").mkdirs();
		script = Path.of(root, "demo.dsi");
		FileCreationUtils.createScriptFile(script.toString());
		FileCreationUtils.writeDefaultContent(root + File.separator + "common_io.dsi");
		Files.writeString(Path.of(root, "web", "index.htm"), PAGE);
		// a save's backup and a legacy backup, which the explorer does not list
		Files.writeString(Path.of(root, ".demo.dsi"), "");
		Files.writeString(Path.of(root, "demo.dbk"), "");
		ProjectFileUtils.writeNewProjectFile(root, "demo", true);
		project = Path.of(root, "demo.dsj");
		// Each call reloads the project file first. The order makes common_io.dsi the first file,
		// which the second test relies on.
		Project.addFile("common_io.dsi", Project.load(project));
		Project.addFile("demo.dsi", Project.load(project));
		// One entry in "relative path,caret" form, so demo.dsi reopens as a tab.
		Project.storeOpenFiles(Project.load(project), new String[] { "demo.dsi,0" });
		// The window reads these user preferences when it starts, so they are set before it is
		// built.
		Preferences prefs = Preferences.userRoot().node(InternalData.Prefs_4_03_001.class.getName());
		prefs.put("cur_project", project.toString());
		prefs.put("last port", "");
		SwingUtilities.invokeAndWait(() -> {
			window = new EditorWindow(false);
			window.setVisible(true);
		});
	}

	@AfterAll
	static void close() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> window.dispose());
		if (standIn != null)
			standIn.destroy();
	}

	/**
	 * Callable may throw checked exceptions but Runnable may not, so they are rethrown unchecked;
	 * invokeAndWait then reports them wrapped.
	 */
	static <T> T onEdt(Callable<T> task) throws Exception
	{
		AtomicReference<T> result = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try
			{
				result.set(task.call());
			}
			catch (Exception ex)
			{
				throw new IllegalStateException(ex);
			}
		});
		// invokeAndWait has returned by now, so the value has been set.
		return result.get();
	}

	static String log() throws Exception
	{
		return onEdt(() -> window.outputPane.getText());
	}

	/**
	 * Checks up to 300 times, 100 ms apart, then asserts one last time with the output log as the
	 * failure message.
	 */
	static void waitFor(Callable<Boolean> condition) throws Exception
	{
		for (int i = 0; i < 300 && !condition.call(); i++)
			Thread.sleep(100);
		assertTrue(condition.call(), log());
	}

	/** Clicks the item of the menu bar's menu, or of one of its submenus, that has this text. */
	static void click(String menu, String item) throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			for (int i = 0; i < window.menuBar.getMenuCount(); i++)
				if (window.menuBar.getMenu(i).getText().equals(menu))
				{
					JMenu m = window.menuBar.getMenu(i);
					// the module menu builds its items when it opens
					m.setSelected(true);
					m.setSelected(false);
					// find searches the menu and its submenus, so an item inside a submenu is
					// found as well.
					find(m, item).doClick();
				}
		});
	}

	/**
	 * Depth-first: a JMenu's sub-element is its popup menu, whose sub-elements are the items. The
	 * first match wins, and null means none.
	 */
	static JMenuItem find(MenuElement parent, String text)
	{
		for (MenuElement e : parent.getSubElements())
		{
			if (e instanceof JMenuItem item && item.getText().equals(text))
				return item;
			JMenuItem inner = find(e, text);
			if (inner != null)
				return inner;
		}
		return null;
	}

	@Test
	@Order(1)
	void startsWithMenusToolbarAndLastProject() throws Exception
	{
		List<String> menus = new ArrayList<>();
		for (int i = 0; i < window.menuBar.getMenuCount(); i++)
			menus.add(window.menuBar.getMenu(i).getText());
		assertEquals(List.of("File", "Edit", "Module", "Project", "Help"), menus);
		assertTrue(onEdt(() -> window.compileButton.isShowing() && window.compileAndRunButton.isShowing()));
		// The debug button exists but is hidden.
		assertFalse(window.debugButton.isVisible());

		// The last session's tab is restored after the window shows, so its appearance is polled
		// for.
		waitFor(() -> onEdt(() -> window.tabbedPane.getTabCount() == 1));
		assertEquals("demo.dsi", onEdt(() -> window.tabbedPane.getTitleAt(0)));
		TreeNode root = onEdt(() -> (TreeNode) window.projectExplorer.tree.getModel().getRoot());
		List<String> children = new ArrayList<>();
		for (int i = 0; i < root.getChildCount(); i++)
			children.add(root.getChildAt(i).toString());
		assertEquals("demo", root.toString());
		// The web folder comes first, then the project's files. The backups and demo.dsj itself
		// are not listed.
		assertEquals(List.of("web", "common_io.dsi", "demo.dsi"), children);
	}

	@Test
	@Order(2)
	void explorerPopUpTurnsCompileOff() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			TreeNode root = (TreeNode) window.projectExplorer.tree.getModel().getRoot();
			// Child 0 is the web folder, so child 1 is common_io.dsi.
			window.projectExplorer.tree.setSelectionPath(new TreePath(new Object[] { root, root.getChildAt(1) }));
			find(window.projectExplorer.filePopUp, "Compile off").doClick();
		});
		ProjectData d = Project.load(project);
		assertEquals("common_io.dsi", d.files.get(0).file);
		assertFalse(d.files.get(0).compile);
		assertTrue(d.files.get(1).compile);
	}

	@Test
	@Order(3)
	void buildErrorIsReportedWithFileAndLineAndOpensIt() throws Exception
	{
		Files.writeString(script, "int32 x\n\nthread main(const)\n  x = +\nendthread\n");
		click("Project", "Build project");
		waitFor(() -> log().contains("Build failed"));
		assertTrue(log().contains("File - demo.dsi Line 4"), log());
		assertEquals("demo.dsi", onEdt(() -> window.tabbedPane.getTitleAt(window.tabbedPane.getSelectedIndex())));
		assertEquals(3, (int) onEdt(() -> window.tabbedPane.getCurrentEditor().getCaretLineNumber()));
	}

	@Test
	@Order(4)
	void buildWritesMemoryFigures() throws Exception
	{
		Files.writeString(script, GOOD);
		click("Project", "Build project");
		waitFor(() -> log().contains("Memory Used - Program"));
		// Ram 4 is x's four bytes. Website 1.015k is the 1015-byte image of PAGE in the web
		// folder.
		assertTrue(log().contains("Ram 4 (0%), EEprom 0 (0%), FlashVars 0 (0%), Website 1.015k (0%)"), log());
	}

	@Test
	@Order(5)
	void buildAndRunUploadsToTheModule() throws Exception
	{
		Path link = Path.of("target", "window-module").toAbsolutePath();
		Path dump = link.resolveSibling("window-module.json");
		Files.deleteIfExists(dump);
		standIn = new ProcessBuilder("python3", "stubs/module/module.py", link.toString(), "--type", "dS3484", "--version",
				"4.03", "--ip", "10.0.0.7", "--dump", dump.toString()).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		waitFor(() -> Files.exists(link));
		System.setProperty(ModuleSerialPort.EXTRA_PORTS_PROPERTY, link.toString());

		click("Module", link.toString());
		waitFor(() -> onEdt(() -> window.searchField.getText()).equals("dS3484 v4.03"));
		click("Project", "Compile and run project");
		// the build buttons, and with them the Module menu, stay off until the run ends
		assertFalse(onEdt(() -> window.compileAndRunButton.isEnabled() || window.compileButton.isEnabled()));
		waitFor(() -> log().contains("Done!"));
		waitFor(() -> onEdt(() -> window.compileAndRunButton.isEnabled() && window.compileButton.isEnabled()));

		// The process is stopped and waited for before its dump is read.
		standIn.destroy();
		standIn.waitFor();
		JSONObject stored = (JSONObject) new JSONParser().parse(Files.readString(dump));
		// demo.dsi is recompiled on its own, and the first getCodeSize bytes, in hex, must begin
		// the script the module stored.
		DSCompiler compiler = new DSCompiler(new CompilerFileBuilder(script.toString()).source);
		compiler.setNotificationListener(m -> { });
		assertTrue(compiler.compile());
		String program = HexFormat.of().formatHex(compiler.code, 0, DSCompiler.getCodeSize());
		assertTrue(((String) stored.get("script")).startsWith(program), stored.toString());
		assertTrue(((String) stored.get("web")).contains(HexFormat.of().formatHex(PAGE.getBytes())));
	}

	@Test
	@Order(6)
	void findBarReplacesAllFindsAndCloses() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			window.tabbedPane.getCurrentEditor().setText("led on\nled off\n");
			window.tabbedPane.getCurrentEditor().select(0, 3);
			// With "led" selected, opening the find bar takes the selection as the search text.
			window.findButton.doClick();
			assertEquals("led", window.findBar.findPanel.getSearchText());
			window.findBar.replacePanel.comboBox.setSelectedItem("lamp");
			// EditorWindow.onSearchEvent reports the count in a dialog
			SwingUtilities.invokeLater(() -> window.findBar.actionPerformed(new ActionEvent(window.findBar.replacePanel, 0, "replace all")));
		});
		JDialog count = null;
		// Looks for a showing dialog up to 100 times, 50 ms apart.
		for (int i = 0; i < 100 && count == null; i++, Thread.sleep(50))
			for (Window w : Window.getWindows())
				if (w instanceof JDialog d && d.isShowing())
					count = d;
		assertNotNull(count, "no count dialog");
		SwingUtilities.invokeAndWait(count::dispose);
		assertEquals("lamp on\nlamp off\n", onEdt(() -> window.tabbedPane.getCurrentEditor().getText()));
		SwingUtilities.invokeAndWait(() -> {
			window.findBar.findPanel.setSearchText("off");
			window.findBar.actionPerformed(new ActionEvent(window.findBar.findPanel, 0, "find next"));
			// After "find next" selects "off", the find button hides the bar again.
			window.findButton.doClick();
		});
		assertEquals("off", onEdt(() -> window.tabbedPane.getCurrentEditor().getSelectedText()));
		assertFalse(onEdt(() -> window.findBar.isVisible()));
	}

	/** Waits for a dialog and clicks its button with this text, or closes it for null. */
	static void answer(String button) throws Exception
	{
		JDialog dialog = null;
		for (int i = 0; i < 100 && dialog == null; i++, Thread.sleep(50))
			for (Window w : Window.getWindows())
				if (w instanceof JDialog d && d.isShowing())
					dialog = d;
		assertNotNull(dialog, "no dialog");
		// The dialog is copied into a final variable so the lambda can use it.
		JDialog shown = dialog;
		SwingUtilities.invokeAndWait(() -> {
			if (button == null)
				shown.dispose();
			else
				button(shown, button).doClick();
		});
	}

	/**
	 * Depth-first search of nested containers for a button with this exact text, or null.
	 */
	static AbstractButton button(Container parent, String text)
	{
		for (Component c : parent.getComponents())
		{
			if (c instanceof AbstractButton b && text.equals(b.getText()))
				return b;
			if (c instanceof Container inner && button(inner, text) != null)
				return button(inner, text);
		}
		return null;
	}

	/** The project paths of the project settings forms that are showing. */
	static List<String> settingsShowing() throws Exception
	{
		return onEdt(() -> {
			List<String> paths = new ArrayList<>();
			for (Window w : Window.getWindows())
				if (w instanceof ProjectPropertiesForm f && f.isShowing())
					paths.add(f.projectData.path);
			return paths;
		});
	}

	static void openRecent(Path dsj)
	{
		// invokeLater, since opening a project can raise modal questions, which answer then
		// handles.
		SwingUtilities.invokeLater(() -> window.fileMenu.recentItemsMenu.actionListener
				.actionPerformed(new ActionEvent(new JMenuItem(dsj.toString()), 0, "recent")));
	}

	@Test
	@Order(7)
	void failedSaveKeepsTheEdits() throws Exception
	{
		// a file whose folder is gone when it is saved
		Path gone = Files.createDirectories(dir.resolve("gone"));
		Path file = Files.writeString(gone.resolve("t.dsi"), "int32 t\n");
		int tab = onEdt(() -> {
			// Every open tab is marked saved, so only the new tab asks to be saved.
			for (int i = 0; i < window.tabbedPane.getTabCount(); i++)
				window.tabbedPane.markSaved(i);
			window.openFile(file.toString());
			window.tabbedPane.getCurrentEditor().setText("int32 u\n");
			return window.tabbedPane.getSelectedIndex();
		});
		// The file and its folder are removed, so saving the edited tab must fail.
		Files.delete(file);
		Files.delete(gone);
		// its tab closed, saving: Yes, then two save errors
		SwingUtilities.invokeLater(() -> window.tabbedPane.closeListener.actionPerformed(new ActionEvent(window.tabbedPane, tab, file.toString())));
		answer("Yes");
		answer("OK");
		answer("OK");
		// After Yes and both error dialogs, the tab must still be there with its title.
		assertEquals("t.dsi", onEdt(() -> window.tabbedPane.getTitleAt(tab)));
		// a project opened, saving: Yes, then the save error
		openRecent(project);
		answer("Yes");
		answer("OK");
		// The failed save must leave the tab marked modified.
		assertTrue(onEdt(() -> window.tabbedPane.isModified(tab)));
		SwingUtilities.invokeAndWait(() -> {
			// Marked saved before removal, so the following tests meet no save question.
			window.tabbedPane.markSaved(tab);
			window.tabbedPane.remove(tab);
		});
	}

	@Test
	@Order(8)
	void projectSettingsKeepANestedWebFolderAndFollowTheOpenProject() throws Exception
	{
		// the website in site/www, as Select in the project settings stores it, then Ok again
		Path www = Files.createDirectories(project.resolveSibling("site").resolve("www"));
		Files.writeString(www.resolve("index.htm"), PAGE);
		// The web entry is stored relative to the project folder, starting with the separator.
		String web = File.separator + "site" + File.separator + "www";
		onEdt(() -> {
			Project.setWeb(web, Project.load(project));
			return null;
		});
		click("Project", "Project settings");
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof ProjectPropertiesForm f && f.isShowing())
					button(f, "Ok").doClick();
		});
		// Pressing Ok must keep the nested web path, not replace it.
		assertEquals(web, Project.load(project).webPage);
		// The log is cleared, so the "Memory Used" found next comes from this build.
		SwingUtilities.invokeAndWait(DSLog::clear);
		click("Project", "Build project");
		waitFor(() -> log().contains("Memory Used"));
		assertTrue(log().contains("Website 1.015k"), log());

		// another project opened while the settings are showing, then the settings again
		click("Project", "Project settings");
		Path other = Files.createDirectories(dir.resolve("other"));
		ProjectFileUtils.writeNewProjectFile(other.toString(), "other", false);
		openRecent(other.resolve("other.dsj"));
		waitFor(() -> onEdt(() -> window.projectData.name.equals("other")));
		click("Project", "Project settings");
		// Exactly one settings form is showing, and it belongs to the project now open.
		assertEquals(List.of(other.resolve("other.dsj").toString()), settingsShowing());
	}

	@Test
	@Order(9)
	void openProjectDialogOpensAgainAfterTheRoot() throws Exception
	{
		// The listener fails the test if a project is ever chosen.
		OpenProjectAction open = new OpenProjectAction(File.listRoots()[0].getPath(), e -> fail());
		for (int i = 0; i < 2; i++)
		{
			// Opened twice and closed each time; the second opening must still show a dialog.
			SwingUtilities.invokeLater(() -> open.actionPerformed(null));
			answer(null);
		}
	}

	@Test
	@Order(10)
	void projectSettingsStayOpenWhenTheFilesCannotBeWritten() throws Exception
	{
		Path broken = Files.createDirectories(dir.resolve("broken"));
		ProjectFileUtils.writeNewProjectFile(broken.toString(), "broken", false);
		ProjectData data = Project.load(broken.resolve("broken.dsj"));
		ProjectPropertiesForm form = onEdt(() -> new ProjectPropertiesForm(data));
		// The project file is overwritten with "{" after the form has loaded its data, so Ok
		// cannot save the settings.
		Files.writeString(broken.resolve("broken.dsj"), "{");
		SwingUtilities.invokeLater(() -> ProjectPropertiesForm.okButtonActionPerformed(form));
		answer("OK");
		// After the error dialog is answered, the form must still be displayable, not closed.
		assertTrue(onEdt(form::isDisplayable));
		SwingUtilities.invokeAndWait(form::dispose);
	}
}
