/*
 * Builds the popup of code templates that the editor opens from the keyboard. Every item,
 * including the three in the LED submenu, sends a fixed action command to the single caller
 * listener, and each command is a template name that insertTemplate matches. threadItem is left
 * package-visible so the editor can mark it selected when the popup opens. Separators divide
 * declarations, conditionals, loops and the LED submenu.
 */
package ralretra.editor.texteditor;

import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

/**
 * The insert popup for 'ctrl + I'.
 */
public class InsertPopUp extends JPopupMenu
{

	// The items which have to be in this menu.
	JMenuItem threadItem = new JMenuItem("thread");
	private JMenuItem functionItem = new JMenuItem("function");
	private JMenuItem function8Item = new JMenuItem("function int8");
	private JMenuItem function16Item = new JMenuItem("function int16");
	private JMenuItem function32Item = new JMenuItem("function int32");
	/**
	 * Two separators are kept as fields; the third, before the LED submenu, is created by
	 * addSeparator.
	 */
	private JSeparator separator1 = new JSeparator();
	private JMenuItem ifItem = new JMenuItem("if statement");
	private JMenuItem ifElseItem = new JMenuItem("if else statement");
	private JMenuItem selectItem = new JMenuItem("select");
	private JSeparator separator2 = new JSeparator();
	private JMenuItem forItem = new JMenuItem("for loop");
	private JMenuItem doItem = new JMenuItem("do loop");
	/**
	 * Nested submenu for the three LED items, placed last in the popup.
	 */
	private JMenu ledMenu = new JMenu("LED's");
	private JMenuItem redItem = new JMenuItem("Red LED");
	private JMenuItem greenItem = new JMenuItem("Green LED");
	private JMenuItem blueItem = new JMenuItem("Blue LED");

	/**
	 * The constructor for the menu which:<br> - Sets the action command for
	 * each item.<br> - Adds the default features.<br> - Adds the LED
	 * submenu.
	 *
	 * @param caller The caller the items should offer actions to.
	 */
	public InsertPopUp(ActionListener caller)
	{
		super();

		// Set the programmed actions.
		{
			// The listener receives commands, not labels: 'for loop' and 'do loop' send 'for' and
			// 'do'.
			threadItem.setActionCommand("thread");
			functionItem.setActionCommand("function");
			function8Item.setActionCommand("function int8");
			function16Item.setActionCommand("function int16");
			function32Item.setActionCommand("function int32");
			ifItem.setActionCommand("if statement");
			ifElseItem.setActionCommand("if else statement");
			selectItem.setActionCommand("select");
			forItem.setActionCommand("for");
			doItem.setActionCommand("do");
			redItem.setActionCommand("red");
			greenItem.setActionCommand("green");
			blueItem.setActionCommand("blue");

			// A single listener serves every item and tells them apart only by the action command.
			threadItem.addActionListener(caller);
			functionItem.addActionListener(caller);
			function8Item.addActionListener(caller);
			function16Item.addActionListener(caller);
			function32Item.addActionListener(caller);
			ifItem.addActionListener(caller);
			ifElseItem.addActionListener(caller);
			selectItem.addActionListener(caller);
			forItem.addActionListener(caller);
			doItem.addActionListener(caller);
			redItem.addActionListener(caller);
			greenItem.addActionListener(caller);
			blueItem.addActionListener(caller);
		}

		// Draw the default features.
		{
			this.add(threadItem);
			this.add(functionItem);
			this.add(function8Item);
			this.add(function16Item);
			this.add(function32Item);
			this.add(separator1);
			this.add(ifItem);
			this.add(ifElseItem);
			this.add(selectItem);
			this.add(separator2);
			this.add(forItem);
			this.add(doItem);
			this.addSeparator();
			// Choosing an LED template takes two steps, since its items sit inside this submenu
			// rather than in the popup itself.
			this.add(ledMenu);
			this.ledMenu.add(redItem);
			this.ledMenu.add(greenItem);
			this.ledMenu.add(blueItem);
		}

	}

}
