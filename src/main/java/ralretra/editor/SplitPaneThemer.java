/*
 * Queued by restoreWindowState, it replaces the UI delegates of the window's three split panes
 * with themed ones, each handed this object carrying the theme color, and removes their borders.
 */
package ralretra.editor;

import veltetix.ThemedSplitPaneUi;
import veltetix.ThemedSplitPaneUi2;
import veltetix.ThemedSplitPaneUi3;

import java.awt.Color;

public final class SplitPaneThemer implements Runnable {

	public final Color color;

	private EditorWindowBase base;

	public SplitPaneThemer(EditorWindowBase base, Color color) {
		this.base = base;
		this.color = color;
	}

	@Override
	public void run() {

		this.base.mainSplit.setUI(new ThemedSplitPaneUi(this));
		this.base.mainSplit.setBorder(null);

		this.base.verticalSplit.setUI(new ThemedSplitPaneUi2(this));
		this.base.verticalSplit.setBorder(null);

		this.base.sideSplit.setUI(new ThemedSplitPaneUi3(this));
		this.base.sideSplit.setBorder(null);

	}

}
