/*
 * Builds an 'Insert' submenu of code templates whose items all forward to one shared
 * ActionListener. Each item carries an action command that names a template handled by
 * DscriptTextEditor.insertTemplate, so the editor only needs to read the command. The listener
 * constructor builds the menu at once, while the no-argument constructor leaves it empty until
 * listener is set and buildMenu is called.
 */
package ralretra.editor.texteditor;

import java.awt.Toolkit;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * The insert menu item
 */
public class InsertMenuItem extends JMenu
{

	// The items which have to be in this menu.
	private JMenuItem threadItem = new JMenuItem("thread");
	private JMenuItem functionItem = new JMenuItem("function");
	private JMenuItem function8Item = new JMenuItem("function int8");
	private JMenuItem function16Item = new JMenuItem("function int16");
	private JMenuItem function32Item = new JMenuItem("function int32");
	private JMenuItem ifItem = new JMenuItem("if statement");
	private JMenuItem ifElseItem = new JMenuItem("if else statement");
	private JMenuItem selectItem = new JMenuItem("select");
	private JMenuItem forItem = new JMenuItem("for loop");
	private JMenuItem doItem = new JMenuItem("do loop");
	private JMenu ledMenu = new JMenu("LED's");
	private JMenuItem redItem = new JMenuItem("Red LED");
	private JMenuItem greenItem = new JMenuItem("Green LED");
	private JMenuItem blueItem = new JMenuItem("Blue LED");

	static
	{
		Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
	}

	/**
	 * Public and read by buildMenu when it runs, so it must be assigned before buildMenu when the
	 * no-argument constructor is used.
	 */
	public ActionListener listener;

	/**
	 * Constructor for the 'insert' menu item
	 *
	 * @param listener The listener whom needs to be talked to when an action
	 * was done with the items.
	 */
	public InsertMenuItem(ActionListener listener)
	{
		super();
		this.setText("Insert");
		this.listener = listener;

		buildMenu();
	}

	/**
	 * Builds no items; the menu shows only its 'Insert' text until buildMenu runs.
	 */
	public InsertMenuItem()
	{
		super();
		this.setText("Insert");
	}

	/**
	 * Links the listener to the items and sets the action command.
	 */
	public final void buildMenu()
	{
		threadItem.setActionCommand("thread");
		functionItem.setActionCommand("function");
		function8Item.setActionCommand("function int8");
		function16Item.setActionCommand("function int16");
		function32Item.setActionCommand("function int32");
		ifItem.setActionCommand("if statement");
		ifElseItem.setActionCommand("if else statement");
		selectItem.setActionCommand("select");
		// Commands can differ from labels: 'for loop' sends 'for' and 'do loop' sends 'do', the
		// values insertTemplate switches on.
		forItem.setActionCommand("for");
		doItem.setActionCommand("do");
		redItem.setActionCommand("red");
		greenItem.setActionCommand("green");
		blueItem.setActionCommand("blue");

		threadItem.addActionListener(listener);
		functionItem.addActionListener(listener);
		function8Item.addActionListener(listener);
		function16Item.addActionListener(listener);
		function32Item.addActionListener(listener);
		ifItem.addActionListener(listener);
		ifElseItem.addActionListener(listener);
		selectItem.addActionListener(listener);
		forItem.addActionListener(listener);
		doItem.addActionListener(listener);
		redItem.addActionListener(listener);
		greenItem.addActionListener(listener);
		blueItem.addActionListener(listener);

		this.add(threadItem);
		this.add(functionItem);
		this.add(function8Item);
		this.add(function16Item);
		this.add(function32Item);
		// Separators split the declaration templates from the conditionals and the conditionals
		// from the loops.
		this.addSeparator();
		this.add(ifItem);
		this.add(ifElseItem);
		this.add(selectItem);
		this.addSeparator();
		this.add(forItem);
		this.add(doItem);
	}
}
