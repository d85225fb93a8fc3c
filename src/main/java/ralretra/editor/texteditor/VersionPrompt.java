/*
 * Shows a fixed-size window that stays on top and announces a newer release. It lists the user's
 * version, the latest version and the changes, and has a checkbox for checking updates on launch.
 * Both constructors build the widgets through initComponents, centre the window and hide the
 * website button when java.awt.Desktop is unsupported. They also preset the checkbox from
 * PrefsBundle.checkUpdates. Each button handler writes the checkbox back through a fresh
 * PrefsBundle and saves it before disposing the window.
 */
package ralretra.editor.texteditor;

import ralretra.editor.editorpreferences.PrefsBundle;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.UIManager;

public class VersionPrompt extends javax.swing.JFrame
{
	/**
	 * Receives the changes text as-is from the three-argument constructor; until then it shows a
	 * placeholder.
	 */
	private javax.swing.JLabel changesLabel;
	private javax.swing.JButton closeButton;
	private javax.swing.JLabel messageLabel;
	private javax.swing.JLabel changesHeading;
	private javax.swing.JLabel latestVersionLabel;
	private javax.swing.JLabel currentVersionLabel;
	private javax.swing.JCheckBox checkForUpdatesBox;
	private javax.swing.JButton websiteButton;

	/**
	 * Leaves the version labels with only their prefixes and the changes placeholder, which is the
	 * form main displays.
	 */
	public VersionPrompt()
	{

		initComponents();
		// The website handler relies on Desktop.browse, so without desktop support the button is
		// both hidden and disabled instead of failing when pressed.
		if(!Desktop.isDesktopSupported())
		{
			websiteButton.setVisible(false);
			websiteButton.setEnabled(false);
		}
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Centres using the size from the pack at the end of initComponents; a 1920x1080 screen
		// and a 500x400 window put the corner at (710, 340).
		setLocation((screenSize.width / 2) - (this.getSize().width /2), (screenSize.height / 2) - (this.getSize().height / 2));
		// Starts the checkbox from the stored preference, so saving it unchanged keeps the earlier
		// choice.
		checkForUpdatesBox.setSelected(new PrefsBundle().checkUpdates);
	}

	public VersionPrompt(String currentVersion, String latestVersion, String changes)
	{
		initComponents();
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Centres by the size packed before the texts are set; the final pack may resize the
		// window but keeps this top-left corner.
		setLocation((screenSize.width / 2) - (this.getSize().width / 2), (screenSize.height / 2) - (this.getSize().height / 2));
		if(!Desktop.isDesktopSupported())
		{
			websiteButton.setVisible(false);
			websiteButton.setEnabled(false);
		}
		// Appends to the label's prefix, so "2.1" shows as "Latest version: 2.1".
		latestVersionLabel.setText(latestVersionLabel.getText() + latestVersion);
		currentVersionLabel.setText(currentVersionLabel.getText() + currentVersion);
		// Shown as a single JLabel, so multi-line text has to be given as HTML for Swing to break
		// it into lines.
		changesLabel.setText(changes);
		checkForUpdatesBox.setSelected(new PrefsBundle().checkUpdates);
		pack();
	}

	private void initComponents()
	{
		messageLabel = new javax.swing.JLabel();
		currentVersionLabel = new javax.swing.JLabel();
		latestVersionLabel = new javax.swing.JLabel();
		websiteButton = new javax.swing.JButton();
		closeButton = new javax.swing.JButton();
		checkForUpdatesBox = new javax.swing.JCheckBox();
		changesHeading = new javax.swing.JLabel();
		changesLabel = new javax.swing.JLabel();

		// Closing through the window's close box skips both button handlers, so a checkbox change
		// is not saved on that path.
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setTitle("Update Available");
		setAlwaysOnTop(true);
		setResizable(false);

		messageLabel.setFont(new java.awt.Font("Lucida Grande", 1, 13)); // NOI18N
		messageLabel.setText("A new version of the dScript IDE is available for download");

		currentVersionLabel.setText("Your version: ");

		latestVersionLabel.setText("Latest version: ");

		websiteButton.setText("Go to website");
		websiteButton.addActionListener(new java.awt.event.ActionListener()
		{
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				websiteButtonActionPerformed(evt);
			}
		});

		closeButton.setText("Close");
		closeButton.addActionListener(new java.awt.event.ActionListener()
		{
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				closeButtonActionPerformed(evt);
			}
		});

		checkForUpdatesBox.setText("Check for updates on launch");

		changesHeading.setFont(new java.awt.Font("Lucida Grande", 1, 13)); // NOI18N
		changesHeading.setText("Changes in new version:");

		changesLabel.setText("jLabel3");

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		// Everything sits 26 pixels from the left edge except the changes text, which is indented
		// 49. The trailing container gap keeps at least 26 pixels on the right, and the buttons
		// align to their column's trailing edge.
		layout.setHorizontalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
					.addGroup(layout.createSequentialGroup()
						.addGap(26, 26, 26)
						.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
							.addComponent(changesHeading)
							.addComponent(checkForUpdatesBox)
							.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
								.addComponent(latestVersionLabel)
								.addComponent(currentVersionLabel)
								.addComponent(messageLabel)
								.addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
									.addComponent(websiteButton)
									.addGap(18, 18, 18)
									.addComponent(closeButton)))))
					.addGroup(layout.createSequentialGroup()
						.addGap(49, 49, 49)
						.addComponent(changesLabel)))
				.addContainerGap(26, Short.MAX_VALUE))
		);
		// Stacks rows downward after a 37-pixel top gap; the gap above the checkbox can stretch to
		// take extra height, and the two buttons share a baseline.
		layout.setVerticalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addGap(37, 37, 37)
				.addComponent(messageLabel)
				.addGap(18, 18, 18)
				.addComponent(currentVersionLabel)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(latestVersionLabel)
				.addGap(18, 18, 18)
				.addComponent(changesHeading)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(changesLabel)
				.addGap(18, 18, Short.MAX_VALUE)
				.addComponent(checkForUpdatesBox)
				.addGap(18, 18, 18)
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(websiteButton)
					.addComponent(closeButton))
				.addGap(16, 16, 16))
		);

		// Packing here gives the constructors a real window size to centre by.
		pack();
	}

	/**
	 * Switches to Nimbus when it is installed and otherwise keeps the default look and feel. Setup
	 * failures are only logged, and the window is then built on the event dispatch thread.
	 */
	public static void main(String args[])
	{
        try
        {
			UIManager.LookAndFeelInfo lookAndFeelInfo[] = UIManager.getInstalledLookAndFeels();
			for (UIManager.LookAndFeelInfo info : lookAndFeelInfo)
			{
				if ("Nimbus".equals(info.getName()))
				{
					UIManager.setLookAndFeel(info.getClassName());
					break;
				}
			}
        }
        catch (ClassNotFoundException ex)
        {
            Logger.getLogger(VersionPrompt.class.getName()).log(Level.SEVERE, null, ex);
        }
        catch (InstantiationException ex)
        {
            Logger.getLogger(VersionPrompt.class.getName()).log(Level.SEVERE, null, ex);
        }
        catch (IllegalAccessException ex)
        {
            Logger.getLogger(VersionPrompt.class.getName()).log(Level.SEVERE, null, ex);
        }
        catch (javax.swing.UnsupportedLookAndFeelException ex)
        {
            Logger.getLogger(VersionPrompt.class.getName()).log(Level.SEVERE, null, ex);
        }

		java.awt.EventQueue.invokeLater(new Runnable()
		{
			public void run()
			{
				new VersionPrompt().setVisible(true);
			}
		});
	}

	/**
	 * Saves the preference before opening the browser, so it is stored even when browsing fails.
	 * The window is disposed only if browse returns normally; otherwise it stays open and the
	 * error is logged.
	 */
	private void websiteButtonActionPerformed(java.awt.event.ActionEvent evt)
	{
		PrefsBundle tempPrefs = new PrefsBundle();
		tempPrefs.checkUpdates = checkForUpdatesBox.isSelected();
		tempPrefs.save();
		if(Desktop.isDesktopSupported())
		{
			try
			{
				Desktop.getDesktop().browse(new URI("http://www.dscript-modules.example/dscript.html"));
				this.dispose();
			}
			catch (URISyntaxException uRISyntaxException)
			{
				Logger.getLogger(VersionPrompt.class.getName()).log(Level.SEVERE, null, uRISyntaxException);
			}
			catch (IOException ex)
			{
				Logger.getLogger(VersionPrompt.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
	}

	/**
	 * Same save as the website handler, then always disposes.
	 */
	private void closeButtonActionPerformed(java.awt.event.ActionEvent evt)
	{
		PrefsBundle tempPrefs = new PrefsBundle();
		tempPrefs.checkUpdates = checkForUpdatesBox.isSelected();
		tempPrefs.save();
		this.dispose();
	}
}
