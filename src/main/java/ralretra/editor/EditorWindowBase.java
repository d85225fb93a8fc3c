/*
 * Builds the main frame: a toolbar, a pop-in find bar and three nested split panes holding the
 * project explorer, the editor tabs over the output pane, and the tag list. Frame and pane
 * listeners call static handlers; those for showing and divider moves queue work with
 * SwingUtilities.invokeLater onto private instance methods. When shown, the frame restores its
 * size, position and divider locations from one Preferences node and applies a theme; on closing,
 * subclasses can cancel through getCloseMode and clean up in onBeforeClose, then the same keys are
 * written back. Three size fields, shared by constructor and divider handlers, tell a resize from
 * a divider drag.
 */
package ralretra.editor;

import ralretra.DSLog;
import ralretra.DScriptFoldParser;
import ralretra.InternalData;
import ralretra.editor.editorpreferences.PrefsBundle;
import ralretra.editor.findtoolbar.PopInPanelBar;
import ralretra.editor.projectexplorer.ProjectExplorer;
import ralretra.editor.symbolbrowser.TagList;
import ralretra.editor.tabbededitor.DscriptTabbedPane;
import ralretra.themes.ThemeData;
import ralretra.themes.ThemeReader;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.SystemUtils;
import org.fife.ui.rsyntaxtextarea.AbstractTokenMakerFactory;
import org.fife.ui.rsyntaxtextarea.TokenMakerFactory;
import org.fife.ui.rsyntaxtextarea.folding.FoldParserManager;
import org.json.simple.parser.ParseException;

public abstract class EditorWindowBase extends JFrame {

	/**
	 * Last seen width of mainSplit, compared in applyOuterDivider; it is set to 0.5 when the real
	 * width is 0, a value no integer width can equal.
	 */
	private double leftSplitWidth = 0.0;
	/**
	 * Last seen height of verticalSplit, used by applyMiddleDivider in the same way.
	 */
	private double middleSplitHeight = 0.0;
	/**
	 * Last seen width of sideSplit, used by applySideDivider in the same way.
	 */
	private double rightSplitWidth = 0.0;

	protected JMenuBar menuBar;
	protected JButton bootButton, commentButton, compileAndRunButton,
			compileButton;
	protected JButton debugButton;
	protected DscriptTabbedPane tabbedPane;
	protected PopInPanelBar findBar;

	protected JButton findButton;
	private JToolBar.Separator separator2;

	private JToolBar.Separator separator3;
	private JToolBar.Separator separator6;
	private JToolBar.Separator separator7;
	private JToolBar.Separator separator8;

	public JSplitPane mainSplit, verticalSplit, sideSplit;
	protected JToolBar toolBar;
	private JScrollPane outputScroll;
	protected JTextPane outputPane;
	protected JTextField searchField;
	protected JButton newButton, openButton;
	protected ProjectExplorer projectExplorer;

	protected JButton redoButton;
	protected JButton saveButton;
	protected JButton webButton;
	protected JButton swapButton;
	protected TagList<String> tagList;
	private JScrollPane tagScroll;
	protected JButton unCommentButton;
	protected JButton undoButton;
	protected JTextField websiteLocationField;

	static {
		Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
	}

	/**
	 * Called by onWindowClosing once the close is not cancelled, before any window state is
	 * written to preferences.
	 */
	abstract void onBeforeClose();

	/**
	 * Returning JOptionPane.CANCEL_OPTION keeps the window open; any other value lets
	 * onWindowClosing go on to save state and dispose.
	 */
	abstract int getCloseMode();

	/**
	 * showDebugButton sets the visibility of both the debug and the firmware button. Components
	 * are created first, then configured and nested, then laid out and packed; the split sizes are
	 * read only after the first pack so they reflect laid-out sizes.
	 */
	public EditorWindowBase(boolean showDebugButton) {

		// allow native full screen on macOS through the Apple extension, if present
		if (SystemUtils.IS_OS_MAC_OSX) {
			try {
				// Looked up by name so the code loads without these classes; any failure,
				// including the class being absent, is printed and ignored, leaving the window
				// without that capability.
				Class<?> fullScreenUtilities = Class
						.forName("com.apple.eawt.FullScreenUtilities");
				@SuppressWarnings("nls")
				Method setWindowCanFullScreen = fullScreenUtilities.getMethod(
						"setWindowCanFullScreen",
						new Class<?>[] { Window.class, boolean.class });
				setWindowCanFullScreen.invoke(fullScreenUtilities,
						new Object[] { this, true });
			} catch (Exception ex) {
				System.out.println(ex.getMessage());
			}
		}

		// Every component field is assigned here before any is configured, because the later steps
		// cross-reference them when nesting panes and filling the toolbar.
		this.mainSplit = new JSplitPane();
		this.sideSplit = new JSplitPane();
		this.verticalSplit = new JSplitPane();
		this.outputScroll = new JScrollPane();
		this.outputPane = new JTextPane();
		this.tabbedPane = new DscriptTabbedPane();
		this.tagScroll = new JScrollPane();
		this.tagList = new TagList<String>();
		this.projectExplorer = new ProjectExplorer();
		this.toolBar = new JToolBar();
		this.newButton = new JButton();
		this.openButton = new JButton();
		this.saveButton = new JButton();
		this.swapButton = new JButton();
		this.separator2 = new JToolBar.Separator();
		this.undoButton = new JButton();
		this.redoButton = new JButton();
		this.separator3 = new JToolBar.Separator();
		this.findButton = new JButton();
		this.separator6 = new JToolBar.Separator();
		this.commentButton = new JButton();
		this.unCommentButton = new JButton();
		this.separator7 = new JToolBar.Separator();
		this.searchField = new JTextField();
		this.separator8 = new JToolBar.Separator();
		this.compileButton = new JButton();
		this.compileAndRunButton = new JButton();
		this.webButton = new JButton();
		this.websiteLocationField = new JTextField();
		this.debugButton = new JButton();
		this.bootButton = new JButton();
		this.findBar = new PopInPanelBar();
		this.menuBar = new JMenuBar();

		// The frame never closes by itself; onWindowClosing decides, and only then switches to
		// DISPOSE_ON_CLOSE.
		this.setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		this.setLocationByPlatform(true);

		this.setMinimumSize(new java.awt.Dimension(800, 400));
		// componentShown fires each time the frame becomes visible, so window state is restored on
		// every show, not just the first.
		this.addComponentListener(new java.awt.event.ComponentAdapter() {
			public void componentShown(java.awt.event.ComponentEvent evt) {

				EditorWindowBase.onComponentShown(EditorWindowBase.this, evt);
			}
		});
		this.addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowOpened(java.awt.event.WindowEvent evt) {

				EditorWindowBase.onWindowOpened();
			}

			public void windowClosing(java.awt.event.WindowEvent evt) {

				EditorWindowBase.onWindowClosing(EditorWindowBase.this, evt);
			}
		});

		// mainSplit holds the project explorer left and sideSplit right; sideSplit holds
		// verticalSplit left and the tag list right; verticalSplit holds the editor tabs above the
		// output pane. The divider values set here are only starting points until
		// restoreWindowState replaces them.
		this.mainSplit.setBorder(null);
		this.mainSplit.setDividerLocation(500);
		this.mainSplit.setDividerSize(4);
		// All property changes arrive here; onOuterDividerChanged keeps only dividerLocation
		// events.
		this.mainSplit
				.addPropertyChangeListener(new java.beans.PropertyChangeListener() {
					public void propertyChange(java.beans.PropertyChangeEvent evt) {
						EditorWindowBase.onOuterDividerChanged(
								EditorWindowBase.this, evt);
					}
				});

		this.sideSplit.setDividerLocation(300);
		this.sideSplit.setDividerSize(4);
		this.sideSplit
				.addPropertyChangeListener(new java.beans.PropertyChangeListener() {
					public void propertyChange(java.beans.PropertyChangeEvent evt) {
						EditorWindowBase.onSideDividerChanged(
								EditorWindowBase.this, evt);
					}
				});

		this.verticalSplit.setDividerLocation(200);
		this.verticalSplit.setDividerSize(4);
		this.verticalSplit.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);
		this.verticalSplit
				.addPropertyChangeListener(new java.beans.PropertyChangeListener() {
					public void propertyChange(java.beans.PropertyChangeEvent evt) {
						EditorWindowBase.onMiddleDividerChanged(
								EditorWindowBase.this, evt);
					}
				});

		this.outputScroll.setBorder(BorderFactory
				.createLineBorder(new java.awt.Color(0, 0, 0)));

		// Read-only output view; later in the constructor it is handed to DSLog.init.
		this.outputPane.setEditable(false);
		this.outputPane.setBorder(null);
		this.outputPane.setFont(new java.awt.Font("Consolas", java.awt.Font.PLAIN, 12)); //$NON-NLS-1$
		this.outputScroll.setViewportView(this.outputPane);

		this.verticalSplit.setRightComponent(this.outputScroll);

		this.tabbedPane.setBorder(BorderFactory
				.createLineBorder(new java.awt.Color(0, 0, 0)));
		this.tabbedPane.setAlignmentX(0.0F);
		this.tabbedPane.setAlignmentY(0.0F);
		this.tabbedPane.setOpaque(true);

		this.verticalSplit.setTopComponent(this.tabbedPane);

		this.sideSplit.setLeftComponent(this.verticalSplit);

		this.tagScroll.setBorder(BorderFactory
				.createLineBorder(new java.awt.Color(0, 0, 0)));

		this.tagList.setBorder(null);
		this.tagList
				.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
		this.tagList.setFocusable(false);

		this.tagList.setSelectionBackground(new java.awt.Color(255, 255, 255));
		this.tagList.setSelectionForeground(new java.awt.Color(0, 0, 0));
		this.tagScroll.setViewportView(this.tagList);

		this.sideSplit.setRightComponent(this.tagScroll);

		this.mainSplit.setRightComponent(this.sideSplit);

		this.projectExplorer.setBorder(BorderFactory
				.createLineBorder(new java.awt.Color(0, 0, 0)));
		this.projectExplorer.setFocusable(false);
		this.projectExplorer.setOpaque(false);
		this.projectExplorer.setRequestFocusEnabled(false);

		this.mainSplit.setLeftComponent(this.projectExplorer);

		this.toolBar.setBorder(BorderFactory.createEmptyBorder(3, 1, 3, 1));
		this.toolBar.setFloatable(false);
		this.toolBar.setRollover(true);
		this.toolBar.setBorderPainted(false);

		// Icons come from the classpath; if a resource is missing, getResource returns null and
		// the ImageIcon constructor throws, aborting window construction.
		this.newButton.setIcon(new javax.swing.ImageIcon(getClass()
				.getResource("/ralretra/Icons/new.png"))); //$NON-NLS-1$
		this.newButton.setToolTipText("New project");
		// The action command is the string an ActionListener reads from the event to tell these
		// toolbar buttons apart.
		this.newButton.setActionCommand("new");
		this.newButton.setBorderPainted(false);
		this.newButton.setFocusable(false);
		this.newButton.setHorizontalTextPosition(SwingConstants.CENTER);
		this.newButton.setVerticalTextPosition(SwingConstants.BOTTOM);
		this.toolBar.add(this.newButton);

		this.openButton.setIcon(new javax.swing.ImageIcon(getClass()
				.getResource("/ralretra/Icons/open.png"))); //$NON-NLS-1$
		this.openButton.setToolTipText("Open project"); //$NON-NLS-1$
		this.openButton.setActionCommand("open");
		this.openButton.setBorderPainted(false);
		this.openButton.setFocusable(false);
		this.openButton.setHorizontalTextPosition(SwingConstants.CENTER);
		this.openButton.setVerticalTextPosition(SwingConstants.BOTTOM);
		this.toolBar.add(this.openButton);

		this.saveButton.setIcon(new javax.swing.ImageIcon(getClass()
				.getResource("/ralretra/Icons/save.png"))); //$NON-NLS-1$
		this.saveButton.setToolTipText("Save");
		this.saveButton.setActionCommand("save");
		this.saveButton.setBorderPainted(false);
		this.saveButton.setFocusable(false);
		this.saveButton.setHorizontalTextPosition(SwingConstants.CENTER);
		this.saveButton.setVerticalTextPosition(SwingConstants.BOTTOM);
		this.toolBar.add(this.saveButton);

		this.swapButton.setIcon(new javax.swing.ImageIcon(getClass()
				.getResource("/ralretra/Icons/swap.gif"))); //$NON-NLS-1$
		this.swapButton.setToolTipText("Swich to previous project");
		this.swapButton.setActionCommand("swap");
		this.swapButton.setBorderPainted(false);
		this.swapButton.setFocusable(false);
		this.swapButton.setHorizontalTextPosition(SwingConstants.CENTER);
		this.swapButton.setVerticalTextPosition(SwingConstants.BOTTOM);

		this.toolBar.add(this.swapButton);

		this.toolBar.add(this.separator2);

		this.undoButton.setIcon(new javax.swing.ImageIcon(getClass()
				.getResource("/ralretra/Icons/undo.png"))); //$NON-NLS-1$
		this.undoButton.setToolTipText("Undo");
		this.undoButton.setActionCommand("undo");
		this.undoButton.setBorderPainted(false);
		this.undoButton.setFocusable(false);
		this.undoButton.setHorizontalTextPosition(SwingConstants.CENTER);
		this.undoButton.setVerticalTextPosition(SwingConstants.BOTTOM);
		this.toolBar.add(this.undoButton);

		this.redoButton.setIcon(new javax.swing.ImageIcon(getClass()
				.getResource("/ralretra/Icons/redo.png"))); //$NON-NLS-1$
		this.redoButton.setToolTipText("Redo");
		this.redoButton.setActionCommand("redo");
		this.redoButton.setBorderPainted(false);
		this.redoButton.setFocusable(false);
		this.redoButton.setHorizontalTextPosition(SwingConstants.CENTER);
		this.redoButton.setVerticalTextPosition(SwingConstants.BOTTOM);
		this.toolBar.add(this.redoButton);

		this.toolBar.add(this.separator3);

		this.findButton.setIcon(new javax.swing.ImageIcon(getClass()
				.getResource("/ralretra/Icons/find.png"))); //$NON-NLS-1$
		this.findButton.setToolTipText("Find");
		this.findButton.setActionCommand("find");
		this.findButton.setBorderPainted(false);
		this.findButton.setFocusable(false);
		this.findButton.setHorizontalTextPosition(SwingConstants.CENTER);
		this.findButton.setVerticalTextPosition(SwingConstants.BOTTOM);
		this.toolBar.add(this.findButton);

		this.toolBar.add(this.separator6);
		this.commentButton.setIcon(new javax.swing.ImageIcon(getClass()
				.getResource("/ralretra/Icons/com.png"))); //$NON-NLS-1$
		this.commentButton.setToolTipText("Comment");
		this.commentButton.setActionCommand("comment");
		this.commentButton.setBorderPainted(false);
		this.commentButton.setFocusable(false);
		this.commentButton.setHorizontalTextPosition(SwingConstants.CENTER);
		this.commentButton.setVerticalTextPosition(SwingConstants.BOTTOM);
		this.toolBar.add(this.commentButton);

		this.unCommentButton.setIcon(new javax.swing.ImageIcon(getClass()
				.getResource("/ralretra/Icons/uncom.png"))); //$NON-NLS-1$
		this.unCommentButton.setToolTipText("Uncomment");
		this.unCommentButton.setActionCommand("uncomment");
		this.unCommentButton.setBorderPainted(false);
		this.unCommentButton.setFocusable(false);
		this.unCommentButton.setHorizontalTextPosition(SwingConstants.CENTER);
		this.unCommentButton.setVerticalTextPosition(SwingConstants.BOTTOM);
		this.toolBar.add(this.unCommentButton);

		this.toolBar.add(this.separator7);

		// Capped at 200 pixels wide so the toolbar's box layout does not stretch the field across
		// the bar.
		this.searchField.setFocusable(false);
		this.searchField.setMaximumSize(new java.awt.Dimension(200,
				Integer.MAX_VALUE));
		this.searchField.setPreferredSize(new java.awt.Dimension(200, 26));
		this.toolBar.add(this.searchField);

		this.toolBar.add(this.separator8);

		this.compileButton.setIcon(new javax.swing.ImageIcon(getClass()
				.getResource("/ralretra/Icons/compile.png"))); //$NON-NLS-1$
		this.compileButton.setToolTipText("Compile");
		this.compileButton.setActionCommand("compile");
		this.compileButton.setBorderPainted(false);
		this.compileButton.setFocusable(false);
		this.compileButton.setHorizontalTextPosition(SwingConstants.CENTER);
		this.compileButton.setVerticalTextPosition(SwingConstants.BOTTOM);
		this.toolBar.add(this.compileButton);

		this.compileAndRunButton.setIcon(new javax.swing.ImageIcon(getClass()
				.getResource("/ralretra/Icons/run.png"))); //$NON-NLS-1$
		this.compileAndRunButton.setToolTipText("Compile and run");
		this.compileAndRunButton.setActionCommand("compile run");
		this.compileAndRunButton.setBorderPainted(false);
		this.compileAndRunButton.setFocusable(false);
		this.compileAndRunButton.setHorizontalTextPosition(SwingConstants.CENTER);
		this.compileAndRunButton.setVerticalTextPosition(SwingConstants.BOTTOM);
		this.toolBar.add(this.compileAndRunButton);

		this.webButton.setIcon(new javax.swing.ImageIcon(getClass().getResource(
				"/ralretra/Icons/web.png"))); //$NON-NLS-1$
		this.webButton.setToolTipText("Select website");
		this.webButton.setActionCommand("web");
		this.webButton.setBorderPainted(false);
		// The web button and its location field start disabled; nothing in this class enables
		// them.
		this.webButton.setEnabled(false);
		this.webButton.setFocusable(false);
		this.webButton.setHorizontalTextPosition(SwingConstants.CENTER);
		this.webButton.setVerticalTextPosition(SwingConstants.BOTTOM);

		this.toolBar.add(this.webButton);
		this.websiteLocationField.setToolTipText("Website project location");
		this.websiteLocationField.setAutoscrolls(false);
		this.websiteLocationField.setEnabled(false);

		this.toolBar.add(this.websiteLocationField);

		this.debugButton.setIcon(new javax.swing.ImageIcon(getClass()
				.getResource("/ralretra/Icons/debug.png"))); //$NON-NLS-1$
		this.debugButton.setToolTipText("View byte code");
		this.debugButton.setActionCommand("debug");
		this.debugButton.setBorderPainted(false);
		this.debugButton.setFocusable(false);
		this.debugButton.setHorizontalTextPosition(SwingConstants.CENTER);
		this.debugButton.setVerticalTextPosition(SwingConstants.BOTTOM);
		this.toolBar.add(this.debugButton);

		this.bootButton.setIcon(new javax.swing.ImageIcon(getClass()
				.getResource("/ralretra/Icons/firmware.png"))); //$NON-NLS-1$
		this.bootButton.setToolTipText("Burn firmware");
		this.bootButton.setBorderPainted(false);
		this.bootButton.setFocusable(false);
		this.bootButton.setHorizontalTextPosition(SwingConstants.CENTER);
		this.bootButton.setVerticalTextPosition(SwingConstants.BOTTOM);
		this.toolBar.add(this.bootButton);

		this.findBar.setForeground(new java.awt.Color(255, 51, 0));
		this.findBar.setAlignmentY(0.0F);

		this.menuBar.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
		this.menuBar.setOpaque(false);

		this.setJMenuBar(this.menuBar);

		// Horizontally all three rows span the full width; vertically the toolbar keeps its
		// preferred height, a 1-pixel gap follows, the find bar grows no taller than its preferred
		// height, and mainSplit takes all remaining height.
		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this
				.getContentPane());
		this.getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout
				.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addComponent(this.mainSplit,
						javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 1053,
						Short.MAX_VALUE)
				.addComponent(this.toolBar,
						javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 1053,
						Short.MAX_VALUE)
				.addComponent(this.findBar, javax.swing.GroupLayout.DEFAULT_SIZE,
						javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));
		layout.setVerticalGroup(layout
				.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(
						javax.swing.GroupLayout.Alignment.TRAILING,
						layout.createSequentialGroup()
								.addComponent(this.toolBar,
										javax.swing.GroupLayout.PREFERRED_SIZE,
										javax.swing.GroupLayout.DEFAULT_SIZE,
										javax.swing.GroupLayout.PREFERRED_SIZE)
								.addGap(1, 1, 1)
								.addComponent(this.findBar,
										javax.swing.GroupLayout.DEFAULT_SIZE,
										javax.swing.GroupLayout.DEFAULT_SIZE,
										javax.swing.GroupLayout.PREFERRED_SIZE)
								.addGap(0, 0, 0)
								.addComponent(
										this.mainSplit,
										javax.swing.GroupLayout.DEFAULT_SIZE, 428,
										Short.MAX_VALUE)));
		// This first pack gives the components real sizes, which the split-size fields read
		// further down.
		this.pack();

		this.debugButton.setVisible(showDebugButton);
		this.bootButton.setVisible(showDebugButton);

		((AbstractTokenMakerFactory) TokenMakerFactory.getDefaultInstance()).putMapping(
				"text/dScript", "ralretra.DScriptTokenMaker");

		// The token maker mapping just above, given as a class name the library loads, and this
		// fold parser share the MIME type text/dScript, which ties both to text areas using that
		// style.
		FoldParserManager.get().addFoldParserMapping("text/dScript",
				new DScriptFoldParser());

		DSLog.init(this.outputPane);

		// Example: if mainSplit is 1053 wide here, 1053 is stored; if it is still 0, 0.5 is stored
		// so the first divider event always counts as a resize.
		this.leftSplitWidth = this.mainSplit.getWidth();
		if (leftSplitWidth == 0)
			this.leftSplitWidth = 0.5;

		this.middleSplitHeight = this.verticalSplit.getHeight();
		if (middleSplitHeight == 0)
			this.middleSplitHeight = 0.5;

		this.rightSplitWidth = this.sideSplit.getWidth();
		if (this.rightSplitWidth == 0)
			this.rightSplitWidth = 0.5;

		// Scroll bars in the tag and output panes are narrowed to 7 pixels and drawn by
		// EditorScrollBar; the second pack recomputes sizes after these changes.
		tagScroll.getVerticalScrollBar().setPreferredSize(
				new Dimension(7, Integer.MAX_VALUE));
		tagScroll.getHorizontalScrollBar().setPreferredSize(
				new Dimension(Integer.MAX_VALUE, 7));
		outputScroll.getVerticalScrollBar().setPreferredSize(
				new Dimension(7, Integer.MAX_VALUE));
		outputScroll.getHorizontalScrollBar().setPreferredSize(
				new Dimension(Integer.MAX_VALUE, 7));

		tagScroll.getVerticalScrollBar().setUI(new EditorScrollBar());
		tagScroll.getHorizontalScrollBar().setUI(new EditorScrollBar());
		outputScroll.getHorizontalScrollBar().setUI(new EditorScrollBar());
		outputScroll.getVerticalScrollBar().setUI(new EditorScrollBar());

		this.pack();

	}

	/**
	 * Runs after the frame is shown. Reads the stored geometry, loads the theme, then queues
	 * divider locations, resize weights and theming as separate invokeLater tasks, which the event
	 * queue runs in that order.
	 */
	private void restoreWindowState(ComponentEvent evt) {

		// The node name is the class name of InternalData's inner Prefs_4_03_001 class, and an
		// instance is made only to call getClass; the keys read here must match those written in
		// onWindowClosing.
		InternalData prefsData = new InternalData();

		// Defaults when nothing was stored: 900 by 500 at position (44, 10).
		int width = Preferences
				.userRoot()
				.node(prefsData.new Prefs_4_03_001().getClass().getName())
				.getInt("WIDTH", 900);

		int height = Preferences
				.userRoot()
				.node(prefsData.new Prefs_4_03_001().getClass().getName())
				.getInt("HEIGHT", 500);

		int xpos = Preferences
				.userRoot()
				.node(prefsData.new Prefs_4_03_001().getClass().getName())
				.getInt("XPOS", 44);

		int ypos = Preferences
				.userRoot()
				.node(prefsData.new Prefs_4_03_001().getClass().getName())
				.getInt("YPOS", 10);

		// evt.getComponent() is this frame, since the listener is registered on it.
		evt.getComponent().setSize(new java.awt.Dimension(width, height));
		evt.getComponent().setLocation(xpos, ypos);

		final PrefsBundle bundle = new PrefsBundle();

		ThemeData data;

		// An unreadable or unparsable theme file falls back to a default ThemeData instead of
		// stopping the restore.
		try {

			data = ThemeReader.loadTheme(bundle.themeName);
		}

		catch (IOException e) {
			data = new ThemeData();
		} catch (ParseException e) {

			data = new ThemeData();
		}

		// Divider keys: SP1PC for mainSplit (default 150), SP3PC for sideSplit (default 550),
		// SP2PC for verticalSplit (default 350).
		Runnable run = new Runnable() {

			@Override
			public void run() {

				InternalData prefsData = new InternalData();

				mainSplit.setDividerLocation(Preferences
						.userRoot()
						.node(prefsData.new Prefs_4_03_001().getClass().getName())
						.getInt("SP1PC", 150));
			}

		};

		SwingUtilities.invokeLater(run);

		Runnable run2 = new Runnable() {

			@Override
			public void run() {
				InternalData prefsData = new InternalData();

				sideSplit.setDividerLocation(Preferences
						.userRoot()
						.node(prefsData.new Prefs_4_03_001().getClass().getName())
						.getInt("SP3PC", 550));
			}

		};

		SwingUtilities.invokeLater(run2);

		Runnable run3 = new Runnable() {

			@Override
			public void run() {

				InternalData prefsData = new InternalData();

				verticalSplit.setDividerLocation(Preferences
						.userRoot()
						.node(prefsData.new Prefs_4_03_001().getClass().getName())
						.getInt("SP2PC", 350));
			}

		};

		SwingUtilities.invokeLater(run3);

		// Queued after the three divider tasks, so the equal weights apply once the restored
		// positions are set; from then on extra or lost space is shared evenly between both sides
		// of each pane.
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				mainSplit.setResizeWeight(0.5);
				verticalSplit.setResizeWeight(0.5);
				sideSplit.setResizeWeight(0.5);
			}

		});

		// The theme's guiBackground goes to SplitPaneThemer, queued last so the panes are themed
		// after their positions and weights are set.
		Color col = data.guiBackground;

		Runnable run4 = new SplitPaneThemer(this, col);

		SwingUtilities.invokeLater(run4);

	}

	// A change of the pane's size is only recorded; otherwise the divider is kept where it was moved to.
	private void applySideDivider(final java.beans.PropertyChangeEvent evt) {
		// Example: if the window grew so sideSplit went from 700 to 800 wide, the event this
		// causes sees 700 != 800, stores 800 and returns; a later drag at width 800 passes the
		// check and its new value, say 420, becomes both last and current location. Setting the
		// value the divider already holds fires no further event, because equal int old and new
		// values are not reported.
		if (rightSplitWidth != sideSplit.getWidth()) {
			rightSplitWidth = sideSplit.getWidth();
			return;
		}
		this.sideSplit.setLastDividerLocation(((Integer) evt.getNewValue())
				.intValue());
		this.sideSplit.setDividerLocation(((Integer) evt.getNewValue())
				.intValue());
		this.sideSplit.setResizeWeight(0.5);

	}

	private void applyMiddleDivider(final java.beans.PropertyChangeEvent evt) {
		// verticalSplit divides top from bottom, so its height, not its width, is what a resize
		// changes.
		if (middleSplitHeight != verticalSplit.getHeight()) {
			middleSplitHeight = verticalSplit.getHeight();
			return;
		}
		this.verticalSplit.setLastDividerLocation(((Integer) evt.getNewValue())
				.intValue());
		this.verticalSplit.setDividerLocation(((Integer) evt.getNewValue())
				.intValue());
		this.verticalSplit.setResizeWeight(0.5);

	}

	private void applyOuterDivider(final java.beans.PropertyChangeEvent evt) {
		// Same rule for mainSplit, checked against its width.
		if (leftSplitWidth != mainSplit.getWidth()) {
			leftSplitWidth = mainSplit.getWidth();
			return;
		}
		this.mainSplit.setLastDividerLocation(((Integer) evt.getNewValue())
				.intValue());
		this.mainSplit.setDividerLocation(((Integer) evt.getNewValue())
				.intValue());
		this.mainSplit.setResizeWeight(0.5);

	}

	/**
	 * Called from the componentShown listener; restoring is queued rather than run inline, so it
	 * happens after the show event has been handled.
	 */
	public static void onComponentShown(final EditorWindowBase base,
			ComponentEvent evt) {
		Runnable run = () -> base.restoreWindowState(evt);
		SwingUtilities.invokeLater(run);
	}

	public static void onWindowOpened() {

	}

	/**
	 * Called from windowClosing. A CANCEL_OPTION close mode returns at once, and because the
	 * default close operation is DO_NOTHING_ON_CLOSE the window stays as it was. Otherwise the
	 * subclass cleans up, geometry and divider locations are stored, and the window is marked for
	 * disposal.
	 */
	public static void onWindowClosing(final EditorWindowBase base,
			WindowEvent windowevent) {

		switch (base.getCloseMode()) {

		case JOptionPane.CANCEL_OPTION:
			return;
		}

		base.onBeforeClose();

		InternalData prefsData = new InternalData();

		// Size and location come from the event's window, divider locations from base; the seven
		// keys match those read in restoreWindowState.
		Preferences
				.userRoot()
				.node(prefsData.new Prefs_4_03_001().getClass().getName())
				.putInt("WIDTH",
						windowevent.getWindow().getSize().width);

		Preferences
				.userRoot()
				.node(prefsData.new Prefs_4_03_001().getClass().getName())
				.putInt("HEIGHT",
						windowevent.getWindow().getSize().height);

		Preferences
				.userRoot()
				.node(prefsData.new Prefs_4_03_001().getClass().getName())
				.putInt("XPOS",
						windowevent.getWindow().getLocation().x);

		Preferences
				.userRoot()
				.node(prefsData.new Prefs_4_03_001().getClass().getName())
				.putInt("YPOS",
						windowevent.getWindow().getLocation().y);

		Preferences
				.userRoot()
				.node(prefsData.new Prefs_4_03_001().getClass().getName())
				.putInt("SP1PC",
						base.mainSplit.getDividerLocation());

		Preferences
				.userRoot()
				.node(prefsData.new Prefs_4_03_001().getClass().getName())
				.putInt("SP2PC",
						base.verticalSplit.getDividerLocation());

		Preferences
				.userRoot()
				.node(prefsData.new Prefs_4_03_001().getClass().getName())
				.putInt("SP3PC",
						base.sideSplit.getDividerLocation());

		// JFrame applies its default close operation after the window listeners have run, so
		// switching to DISPOSE_ON_CLOSE here makes this same closing event dispose the frame.
		base.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		// Every other frame of the application is disposed too, so closing this window closes all
		// of them.
		Frame allframe[] = Frame.getFrames();
		for (Frame element : allframe) {

			if (!element.equals(base)) {
				element.dispose();
				continue;
			}

		}

	}

	/**
	 * Reacts only to the dividerLocation property; others, such as the UI and border changes
	 * SplitPaneThemer makes, are ignored. The work is queued with invokeLater, so
	 * applyOuterDivider runs after the current event and compares sizes then.
	 */
	public static void onOuterDividerChanged(final EditorWindowBase base,
			java.beans.PropertyChangeEvent evt) {

		if (evt.getPropertyName().equals("dividerLocation")) { //$NON-NLS-1$
			Runnable run = () -> base.applyOuterDivider(evt);
			SwingUtilities.invokeLater(run);
		}

	}

	/**
	 * Same filter and deferral as onOuterDividerChanged, for sideSplit.
	 */
	public static void onSideDividerChanged(final EditorWindowBase base,
			java.beans.PropertyChangeEvent evt) {

		if (evt.getPropertyName().equals("dividerLocation")) { //$NON-NLS-1$
			Runnable run = () -> base.applySideDivider(evt);
			SwingUtilities.invokeLater(run);
		}
	}

	/**
	 * Same filter and deferral as onOuterDividerChanged, for verticalSplit.
	 */
	public static void onMiddleDividerChanged(final EditorWindowBase base,
			java.beans.PropertyChangeEvent evt) {

		if (evt.getPropertyName().equals("dividerLocation")) { //$NON-NLS-1$
			Runnable run = () -> base.applyMiddleDivider(evt);
			SwingUtilities.invokeLater(run);
		}

	}

}
