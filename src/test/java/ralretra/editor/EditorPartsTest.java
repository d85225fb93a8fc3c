/*
 * Drives the editor's Swing parts on the event thread. These are a DscriptTabbedPane of EditorTabs
 * inside a JFrame, the dScript token maker and fold parser, commenting, templates, go-to-line, the
 * symbol list, #define tracking and branch shading, themes and the DSLog output. Each test opens
 * text through open, which builds a tab the way the window does and returns its editor. The test
 * then asserts on tokens, document text, caret positions or list contents. PreoprcessorDefineList
 * and PreProcessLineIdicator are used through static calls, so tests that set them reset them in
 * finally; otherwise the defines would carry into later tests.
 */
package ralretra.editor;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.List;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultEditorKit;

import org.fife.ui.rsyntaxtextarea.AbstractTokenMakerFactory;
import org.fife.ui.rsyntaxtextarea.Theme;
import org.fife.ui.rsyntaxtextarea.Token;
import org.fife.ui.rsyntaxtextarea.TokenMakerFactory;
import org.fife.ui.rsyntaxtextarea.folding.FoldParserManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import ralretra.DSLog;
import ralretra.DScriptFoldParser;
import ralretra.editor.editorpreferences.PrefsBundle;
import ralretra.editor.menus.EditMenu;
import ralretra.editor.symbolbrowser.TagList;
import ralretra.editor.tabbededitor.CloseableTab;
import ralretra.editor.tabbededitor.DocumentDeails;
import ralretra.editor.tabbededitor.DscriptTabbedPane;
import ralretra.editor.tabbededitor.EditorTab;
import ralretra.editor.texteditor.DscriptTextEditor;
import ralretra.themes.ThemeReader;

/** The editor's parts, joined as EditorWindow joins them (needs a display: run under xvfb-run). */
class EditorPartsTest {

    /**
     * New pane and frame for each test instance; the frame is disposed after every test.
     */
    private final DscriptTabbedPane pane = new DscriptTabbedPane();
    private final JFrame frame = new JFrame();

    /**
     * Runs once before any tab is built, so the "text/dScript" style the editors use has a token
     * maker and a fold parser.
     */
    @BeforeAll
    static void registerDScript() {
        // as the EditorWindowBase constructor does
        ((AbstractTokenMakerFactory) TokenMakerFactory.getDefaultInstance()).putMapping("text/dScript", "ralretra.DScriptTokenMaker");
        FoldParserManager.get().addFoldParserMapping("text/dScript", new DScriptFoldParser());
    }

    @AfterEach
    void dispose() {
        frame.dispose();
    }

    /** Swing is driven from the event thread only, as in the program. */
    private static void onEdt(Executable body) throws Throwable {
        // A lambda cannot assign a local variable, so a one-slot array carries the failure out of
        // the event thread.
        Throwable[] thrown = new Throwable[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                body.execute();
            } catch (Throwable t) {
                // Caught here so the failure is rethrown as itself rather than wrapped by
                // invokeAndWait.
                thrown[0] = t;
            }
        });
        if (thrown[0] != null) throw thrown[0];
    }

    /** EditorWindow.openFile for a text file. */
    private DscriptTextEditor open(String text, String path) throws Exception {
        EditorTab et = new EditorTab(new DocumentDeails(text, path));
        // Read before addTab, so it is the index the new tab gets.
        int i = pane.getTabCount();
        pane.addTab(path, et);
        pane.setTabComponentAt(i, pane.createTabComponent(path));
        // The document listener comes from the tab's CloseableTab header, which is what flips
        // isModified after an edit.
        et.editor.getDocument().addDocumentListener(((CloseableTab) pane.getTabComponentAt(i)).createDocumentListener());
        pane.setSelectedIndex(i);
        // Laid out, so that the editor can centre its caret.
        frame.add(pane);
        frame.pack();
        frame.setSize(600, 400);
        frame.validate();
        return pane.getCurrentEditor();
    }

    @Test
    void tabsHighlightFoldMarkEditsAndAskOnlyWhenModified() throws Throwable {
        onEdt(() -> {
            DscriptTextEditor ed = open("thread main()\nendthread\n", "a.dsi");
            assertEquals(Token.RESERVED_WORD, ed.getTokenListForLine(0).getType());
            ed.getFoldManager().reparse(); // RSyntaxTextArea runs it on a timer
            assertEquals(1, ed.getFoldManager().getFoldCount());
            assertFalse(pane.isModified(0));
            List<ActionEvent> asked = new ArrayList<>();
            // Replaces the pane's close listener so that the request is recorded instead of
            // answered.
            pane.closeListener = asked::add;
            ed.insert("x", 0);
            assertTrue(pane.isModified(0));
            // The third child of the tab header is the close button.
            JButton close = (JButton) ((CloseableTab) pane.getTabComponentAt(0)).getComponent(2);
            // The tab is modified, so the click only asks: the tab stays, and the event carries id
            // 0 and the path as its command.
            close.doClick();
            assertEquals(1, pane.getTabCount());
            assertEquals(0, asked.get(0).getID());
            assertEquals("a.dsi", asked.get(0).getActionCommand());
            // Once the tab is marked saved, the same click closes it without asking.
            pane.markSaved(0);
            close.doClick();
            assertEquals(0, pane.getTabCount());
        });
    }

    @Test
    void onlyTheInactiveIfdefBranchIsShaded() throws Throwable {
        onEdt(() -> {
            DscriptTextEditor ed = open("; a.dsi\n#define LEDS\n#ifdef LEDS\nint16 ledstate\n#else\nint16 spare\n#endif\n\n"
                    + "thread main(const)\n  ledstate = 1\nendthread\n", "a.dsi");
            // as ProjectPreprocessScanner and EditorWindow's tab change join them
            PreoprcessorDefineList.define("LEDS");
            PreProcessLineIdicator.setDocument(ed.getDocument());
            try {
                assertEquals(Token.PREPROCESSOR, ed.getTokenListForLine(5).getType());
                assertEquals(Token.RESERVED_WORD, ed.getTokenListForLine(10).getType());
                // X is never defined, so the line inside its #ifdef is shaded right after the text
                // is replaced.
                ed.setText("#ifdef X\nint16 a\n#endif\n");
                assertEquals(Token.PREPROCESSOR, ed.getTokenListForLine(1).getType());
            } finally {
                PreProcessLineIdicator.setDocument(null);
                PreoprcessorDefineList.clear();
            }
        });
    }

    @Test
    void commentThenUncommentRestoresTheText() throws Throwable {
        onEdt(() -> {
            DscriptTextEditor ed = open("a = 1\nb = 2\nc = 3\n", "a.dsi");
            ed.select(2, 8);
            pane.commentSelection();
            assertEquals(";a = 1\n;b = 2\nc = 3\n", ed.getDocumentText());
            pane.uncommentSelection();
            assertEquals("a = 1\nb = 2\nc = 3\n", ed.getDocumentText());
            // One undo reverses only the uncomment, so each command is a single undo step.
            ed.undoLastAction();
            assertEquals(";a = 1\n;b = 2\nc = 3\n", ed.getDocumentText());
        });
    }

    @Test
    void insertPutsTheTemplateBelowTheCaretLine() throws Throwable {
        onEdt(() -> {
            DscriptTextEditor ed = open("\tx = 1\n", "a.dsi");
            EditMenu editMenu = new EditMenu();
            // Wired as the window wires it: the item's action command names the template.
            editMenu.insertItem.listener = e -> pane.getCurrentEditor().insertTemplate(e.getActionCommand());
            editMenu.insertItem.buildMenu();
            ed.setCaretPosition(2);
            for (int i = 0; i < editMenu.insertItem.getItemCount(); i++) {
                JMenuItem item = editMenu.insertItem.getItem(i);
                // getItem returns null for a separator, hence the check.
                if (item != null && "if statement".equals(item.getActionCommand())) item.doClick();
            }
            // The template goes below the caret line after an empty line and takes that line's tab
            // indent. A tab-indented empty line follows it, and the caret lands in the gap for the
            // condition.
            assertEquals("\tx = 1\n\n\tif  then\n\tendif\n\t\n", ed.getDocumentText());
            assertEquals("\tx = 1\n\n\tif ".length(), ed.getCaretPosition());
        });
    }

    @Test
    void gotoLineMovesTheCaretAndClampsToTheText() throws Throwable {
        onEdt(() -> {
            DscriptTextEditor ed = open("one\ntwo\nthree", "a.dsi");
            ed.gotoLine(2);
            assertEquals(4, ed.getCaretPosition());
            ed.gotoLine(99);
            assertEquals(8, ed.getCaretPosition());
            ed.gotoLine(0);
            assertEquals(0, ed.getCaretPosition());
        });
    }

    @Test
    void symbolListFollowsTheEditorAndAClickMovesTheCaret() throws Throwable {
        onEdt(() -> {
            TagList<String> tags = new TagList<>();
            // The list follows the selected editor, so opening the tab fills it before any edit.
            pane.addChangeListener(e -> tags.setEditor(pane.getCurrentEditor()));
            DscriptTextEditor ed = open("thread main()\nendthread\n", "a.dsi");
            assertEquals(1, tags.model.getSize());
            ed.insert("function int8 count(a)\n\treturn\nendfunction\n", ed.getDocument().getLength());
            assertEquals(2, tags.model.getSize());
            // The function's entry shows its return type, padding, then name and arguments.
            assertEquals("int8    count(a)", tags.model.getElementAt(0));
            tags.setSelectedIndex(0);
            // 24 is the length of "thread main()\nendthread\n", so the click puts the caret at the
            // end of the function's signature line.
            assertEquals(24 + "function int8 count(a)".length(), ed.getCaretPosition());
            // Detaching the editor empties the list.
            tags.setEditor(null);
            assertEquals(0, tags.model.getSize());
        });
    }

    @Test
    void aDirectiveAfterAStringEndsAtItsComment() throws Throwable {
        onEdt(() -> {
            // The string "a" comes first; the directive after it must stop before ";note", which
            // is a separate end-of-line comment.
            Token t = open("\"a\"#define X ;note\n", "a.dsi").getTokenListForLine(0).getNextToken();
            assertEquals("#define X |" + Token.PREPROCESSOR, t.getLexeme() + "|" + t.getType());
            assertEquals(";note|" + Token.COMMENT_EOL, t.getNextToken().getLexeme() + "|" + t.getNextToken().getType());
        });
    }

    @Test
    void commentKeepsBlankAndLastLinesAndATemplateOnABlankLineTakesTheCaret() throws Throwable {
        onEdt(() -> {
            // The selection spans ";a" and the blank line. Uncomment strips only the ";", and
            // comment then marks both lines, the blank one included.
            DscriptTextEditor ed = open(";a\n\nb", "a.dsi");
            ed.select(0, 3);
            pane.uncommentSelection();
            assertEquals("a\n\nb", ed.getDocumentText());
            pane.commentSelection();
            assertEquals(";a\n;\nb", ed.getDocumentText());
            // Offset 6 is the end of ";a\n;\nb", so with nothing selected the caret's line, "b",
            // is commented.
            ed.setCaretPosition(6);
            pane.commentSelection();
            assertEquals(";a\n;\n;b", ed.getDocumentText());
            pane.uncommentSelection();
            assertEquals(";a\n;\nb", ed.getDocumentText());
            ed.setCaretPosition(ed.getDocument().getLength()); // an empty last line, nothing selected
            ed.insert("\n", ed.getCaretPosition());
            pane.commentSelection();
            assertEquals(";a\n;\nb\n;", ed.getDocumentText());
            ed.setText("a\n\nb");
            ed.setCaretPosition(2);
            ed.insertTemplate("if statement");
            assertEquals("a\n\nif  then\nendif\n\nb", ed.getDocumentText());
            assertEquals("a\n\nif ".length(), ed.getCaretPosition());
        });
    }

    @Test
    void definesFollowJoinedSplitAndDoubleSpacedLines() throws Throwable {
        onEdt(() -> {
            DscriptTextEditor ed = open("; x\n#define A\n#define B\n\nc\n", "a.dsi");
            // Follows edits in the editor and updates the define list; it is attached after the
            // defines are set, as the window does after its project scan.
            ProprocessorDefineEditListener defines = new ProprocessorDefineEditListener();
            defines.setEditor(ed); // as EditorWindow's tab change, after the project scan
            PreoprcessorDefineList.define("A");
            PreoprcessorDefineList.define("B");
            try {
                // Offset 4 is the start of "#define A". Backspace joins it onto "; x", so it
                // becomes comment text and A is dropped.
                ed.setCaretPosition(4); // Backspace: "; x#define A" is a comment
                ed.getActionMap().get(DefaultEditorKit.deletePrevCharAction).actionPerformed(new ActionEvent(ed, 0, null));
                assertFalse(PreoprcessorDefineList.isDefined("A"));
                // After the join, 22 to 25 covers the newline after "#define B", the blank line
                // and "c"; B must survive the deletion.
                ed.select(22, 25); // from the end of "#define B" through "c"
                ed.replaceSelection("");
                assertTrue(PreoprcessorDefineList.isDefined("B"));
                // Offset 17 splits "#def" from "ine B", which leaves no directive, so B is
                // dropped.
                ed.setCaretPosition(17); // Enter: "#def" and "ine B"
                ed.replaceSelection("\n");
                assertFalse(PreoprcessorDefineList.isDefined("B"));
                ed.setCaretPosition(ed.getDocument().getLength());
                // Two spaces after #define still define C, and the file scanner below must accept
                // the same spacing with a trailing comment.
                ed.replaceSelection("#define  C");
                assertTrue(PreoprcessorDefineList.isDefined("C"));
                java.nio.file.Path file = java.nio.file.Files.createTempFile("b", ".dsi"); // the project scan
                java.nio.file.Files.writeString(file, "#define  D ;two spaces\n");
                new PreProcessorFileScaner(file.toString()).scan();
                assertTrue(PreoprcessorDefineList.isDefined("D"));
            } finally {
                defines.setEditor(null);
                PreoprcessorDefineList.clear();
            }
        });
    }

    @Test
    void symbolListFindsIndentedSignaturesAndFollowsJoinedAndBrokenLines() throws Throwable {
        onEdt(() -> {
            TagList<String> tags = new TagList<>();
            DscriptTextEditor ed = open(";x\n  thread a()\n  endthread\nthread b()\n  x = 1\nendthread\n", "a.dsi");
            tags.setEditor(ed);
            // Selecting the first tag puts the caret at the end of "  thread a()", so indented
            // signatures are listed.
            tags.setSelectedIndex(0);
            assertEquals(";x\n  thread a()".length(), ed.getCaretPosition());
            // Delete at the end of ";x" joins "  thread a()" into the comment, which leaves only
            // b.
            ed.setCaretPosition(2); // Delete at the end of ";x"
            ed.getActionMap().get(DefaultEditorKit.deleteNextCharAction).actionPerformed(new ActionEvent(ed, 0, null));
            assertEquals(1, tags.model.getSize());
            int end = ed.getText().indexOf("b()") + 3; // from the end of "thread b()" through "endthread"
            ed.select(end, ed.getText().indexOf("endthread", end) + 9);
            // Removing everything from after "b()" through "endthread" leaves the signature line
            // intact, so b stays listed.
            ed.replaceSelection("");
            assertEquals(1, tags.model.getSize());
            assertEquals("b()", tags.model.getElementAt(0).toString().trim());
            // Splitting "thread b" from "()" leaves no signature, and the list empties.
            ed.setCaretPosition(ed.getText().indexOf("b()") + 1); // Enter: "thread b" and "()"
            ed.replaceSelection("\n");
            assertEquals(0, tags.model.getSize());
            ed.getActionMap().get(DefaultEditorKit.deletePrevCharAction).actionPerformed(new ActionEvent(ed, 0, null));
            assertEquals(1, tags.model.getSize()); // Backspace joins them again
        });
    }

    @Test
    void aNewTabTakesTheChosenThemeAndTheBundledFont() throws Throwable {
        // save persists the preference, so the name read first is written back in finally.
        PrefsBundle prefs = new PrefsBundle();
        String saved = prefs.themeName;
        try {
            // For each bundled theme, a tab built after the save must show that theme's background
            // and the Ubuntu Mono font.
            for (String name : ThemeReader.listThemeNames()) {
                // as PrefsForm's Ok, then a tab opened afterwards
                prefs.themeName = name;
                prefs.save();
                EditorTab[] tab = new EditorTab[1];
                onEdt(() -> tab[0] = new EditorTab(new DocumentDeails("", "a.dsi")));
                onEdt(() -> {
                    assertEquals(Theme.load(ThemeReader.loadTheme(name).openXmlStream()).bgColor, tab[0].editor.getBackground(), name);
                    assertEquals("Ubuntu Mono", tab[0].editor.getFont().getFamily());
                });
            }
        } finally {
            prefs.themeName = saved;
            prefs.save();
        }
    }

    @Test
    void logWritesLinesAndFinishesAProgressBar() {
        JTextPane out = new JTextPane();
        DSLog.init(out);
        DSLog.write("hello");
        DSLog.writeError("bad");
        HashMap<String, Long> info = new HashMap<>();
        info.put("MAX", 10L);
        // The bar has 40 cells. 5 of 10 fills 20 of them and shows 50%, and PROGRESS_END draws the
        // full bar and 100% on its own line.
        DSLog.log("", DSLog.MessageType.PROGRESS_NEW, info);
        info.put("PROG", 5L);
        DSLog.log("", DSLog.MessageType.PROGRESS_UPDATE, info);
        assertTrue(out.getText().endsWith("[********************                    ] 50% "), out.getText());
        DSLog.log("", DSLog.MessageType.PROGRESS_END, null);
        String[] lines = out.getText().split("\n");
        assertTrue(lines[0].endsWith("] - hello") && lines[1].endsWith("] - bad"));
        assertTrue(lines[2].endsWith("[****************************************] 100% "), lines[2]);
    }
}
