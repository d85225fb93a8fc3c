/*
 * Shows a small, centred window that asks for a line number and reports it to a caller-supplied
 * GotoLineInterface. OK parses the field as an int, passes the number to the callback and disposes
 * the window. Text that is not an int makes the toolkit beep and leaves the window open for
 * another try. Cancel and the close box both dispose the window without calling back.
 */
package ralretra.editor.texteditor;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/*
 * The Goto line dialog box
 */
public class GotoLineWindow extends JFrame
{

	private JTextField lineField;
	private JLabel gotoLabel;
	private JButton okButton, cancelButton;
	private GotoLineInterface listener;

	public GotoLineWindow(final GotoLineInterface caller)
	{
		super();
		lineField = new JTextField();
		gotoLabel = new JLabel();
		okButton = new JButton();
		cancelButton = new JButton();

		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setTitle("Goto line");

		gotoLabel.setText("Goto line:");

		okButton.setText("Ok");

		cancelButton.setText("Cancel");

		GroupLayout layout = new GroupLayout(this.getContentPane());
		this.getContentPane().setLayout(layout);
		// The label and a 151-pixel field share the top row; Cancel and OK, each 108 pixels wide,
		// sit on the row below.
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 4, GroupLayout.PREFERRED_SIZE).addComponent(gotoLabel).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(lineField, GroupLayout.PREFERRED_SIZE, 151, GroupLayout.PREFERRED_SIZE)).addGroup(layout.createSequentialGroup().addComponent(cancelButton, GroupLayout.PREFERRED_SIZE, 108, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(okButton, GroupLayout.PREFERRED_SIZE, 108, GroupLayout.PREFERRED_SIZE))).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
		// Both rows align on their baselines, with a fixed 18-pixel gap between them.
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(lineField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(gotoLabel)).addGap(18, 18, 18).addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(okButton).addComponent(cancelButton)).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

		// pack runs first so that getSize returns the real size used to centre the window on the
		// screen.
		pack();
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		setLocation(screenSize.width / 2 - this.getSize().width / 2, screenSize.height / 2 - this.getSize().height / 2);

		this.listener = caller;

		// Makes Enter pressed anywhere in the window trigger OK.
		SwingUtilities.getRootPane(okButton).setDefaultButton(okButton);

		cancelButton.addActionListener((ActionEvent event) ->
		{
			dispose();
		});

		okButton.addActionListener((ActionEvent event) ->
		{
			try
			{
				// parseInt rejects empty text, surrounding spaces and values outside the int
				// range; any int, zero or negative included, is passed on unchecked.
				int ln = Integer.parseInt(lineField.getText());
				listener.lineNumberCallback(ln);
				dispose();
			}
			catch (NumberFormatException ex)
			{
				Toolkit.getDefaultToolkit().beep();
			}
		});
	}
}
