package ralretra.editor.texteditor;

import ralretra.editor.EditorScrollBar;

import org.fife.ui.rtextarea.RTextScrollPane;

/**
 * Scroll pane for a {@link DscriptTextEditor} that uses the editor's scroll bar UI.
 */
public class DscriptEditorScrollBox extends RTextScrollPane
{

	public DscriptEditorScrollBox()
	{
		super();
		installScrollBarUI();
	}

	public DscriptEditorScrollBox(final DscriptTextEditor dstxt)
	{
		super(dstxt);
		installScrollBarUI();
	}

	private void installScrollBarUI()
	{
		// Each bar needs its own UI instance. This runs after super(), so the pane's bars already
		// exist.
		getVerticalScrollBar().setUI(new EditorScrollBar());
		getHorizontalScrollBar().setUI(new EditorScrollBar());
	}

}
