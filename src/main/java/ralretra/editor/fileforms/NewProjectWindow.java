/*
 * Lets the user pick a name and parent directory for a new DScript project, checks that choice
 * live, and writes the project's files when OK is pressed. Document listeners on the name and
 * location fields and item listeners on the two check boxes probe the file system on every change.
 * They share two pieces of state: whether the OK button is enabled and what the red error label
 * says. OK runs createProject, which builds the directories, writes the .dsi, common_io.dsi and
 * .dsj files, registers the scripts with the loaded project and then reports back. The caller's
 * listener hears id 1 with the .dsj path on success, 2 with "canceled" from cancel, and 3 with
 * "error" when a file write fails.
 */
package ralretra.editor.fileforms;

import ralretra.exception.ProjectCreationException;
import ralretra.project.FileCreationUtils;
import ralretra.project.Project;
import ralretra.project.ProjectFileUtils;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

import org.apache.commons.io.FileUtils;
import org.json.simple.parser.ParseException;

/**
 * Window for creating new DScript projects<br><br>
 * 
 * {@linkplain NewProjectWindow} creates the project files and notifies its
 * {@linkplain ActionListener} once the new project is ready, with the path of
 * the project's {@code .dsj} file saved in the {@linkplain ActionEvent}
 * {@code actionCommand}
 * 
 * @see java.awt.event.ActionEvent
 * @see Project
 * 
 */
public class NewProjectWindow extends JFrame {
    
    /**
     * Receives the outcome events. It is set at the end of the constructor, after the setup calls
     * that fire the checking listeners, and none of those listeners use it.
     */
    private final ActionListener listener;

    /**
     * Constructs a new NewProjectWindow.
     * 
     * @param listener an {@link ActionListener} to be notified when a
     * new project has been created, creation failed or was canceled.
     */
    public NewProjectWindow(ActionListener listener) {
        // Components must exist before listeners are attached; initComponents already puts
        // new_project into the name field and selects both check boxes.
        initComponents();
        String userHome = System.getProperty("user.home");
        // The label starts hidden and OK starts enabled; only a conflict found by the checks below
        // changes that.
        errorLabel.setVisible(false);
        // Listeners are attached before the setText calls below so those calls run the checks. The
        // name check runs while the location is still empty, and the location check that follows
        // sets the starting state.
        locationField.getDocument().addDocumentListener(new LocationListener());
        nameField.getDocument().addDocumentListener(new NameListener());
        nameField.setText("new_project");
        // Example: with user.home at /home/u and the folder box selected, an existing
        // /home/u/new_project disables OK with "Destination folder already exists".
        locationField.setText(userHome);
        // Re-checks only the targets that depend on the folder box. When it is selected, the check
        // is whether location/name already exists; when it is cleared, whether name.dsj, name.dsi
        // or web already sits directly in the location. The first hit returns with OK disabled.
        // Otherwise OK is enabled and the label hidden, which also clears a message left by
        // another check.
        createFolderCheckBox.addItemListener(event -> {
            if ( ((AbstractButton)event.getSource()).getModel().isSelected() ) {
                if (Files.exists(Paths.get(locationField.getText() + File.separator + nameField.getText()))) {
                    okButton.setEnabled(false);
                    errorLabel.setText("Destination folder already exists");
                    errorLabel.setVisible(true);
                    return;
                }
            } else {
                String location = locationField.getText();
                String name = nameField.getText();
                if (Files.exists(Paths.get(location + File.separator + name + ".dsj"))) {
                    okButton.setEnabled(false);
                    errorLabel.setText("Project with this name exists in this directory already");
                    errorLabel.setVisible(true);
                    return;
                }
                if (Files.exists(Paths.get(location + File.separator + name + ".dsi"))) {
                    okButton.setEnabled(false);
                    errorLabel.setText("Project with this name exists in this directory already");
                    errorLabel.setVisible(true);
                    return;
                }
                if (Files.exists(Paths.get(location + File.separator + "web"))) {
                    okButton.setEnabled(false);
                    errorLabel.setText("Website directory already exists in this location");
                    errorLabel.setVisible(true);
                    return;
                }
            }
            okButton.setEnabled(true);
            errorLabel.setVisible(false);
        });
        // initComponents already selected this box, and a button model fires no item event when
        // its state does not change, so this listener runs only on later toggles.
        createFolderCheckBox.setSelected(true);
        // Looks for an existing web directory under the root the project would use: the location
        // itself, or location/name when the folder box is selected. Clearing the box skips the
        // lookup and goes straight to the shared clean-up below.
        createWebsiteCheckBox.addItemListener(event -> {
            if ( ((AbstractButton)event.getSource()).getModel().isSelected() ) {
                String rootDirectory = locationField.getText();
                if (createFolderCheckBox.isSelected()) {
                    rootDirectory = rootDirectory + File.separator + nameField.getText();
                }
                if (Files.exists(Paths.get(rootDirectory + File.separator + "web"))) {
                    okButton.setEnabled(false);
                    errorLabel.setText("Website directory already exists in this location");
                    errorLabel.setVisible(true);
                    return;
                }
            }
            // Only this check's own error is cleared; one shown by the folder or name checks stays.
            if (errorLabel.isVisible() && !errorLabel.getText().equals("Website directory already exists in this location")) {
                return;
            }
            okButton.setEnabled(true);
            errorLabel.setVisible(false);
        });
        // As with the folder box, the state does not change here and no item event fires.
        createWebsiteCheckBox.setSelected(true);
        this.listener = listener;
    }
    
    /**
     * Attempts to delete partials of a project if {@link NewProjectWindow}
     * was never fully able to create all project files, and
     * notifies the listener of failure with the {@code actionCommand} "error".
     */
    private void showCreateError() {
        deletePartialProject();
        // The dialog is modal, so the listener hears of the failure only after the user dismisses
        // it; the window itself is not disposed here.
        JOptionPane.showMessageDialog(this, "Could not create project in the specified location", "Error", JOptionPane.ERROR_MESSAGE);
        ActionEvent event = new ActionEvent(this, 3, "error");
        listener.actionPerformed(event);
    }
    
    /** 
     * Attempts to delete any project files that were successfully
     * created before an error occured in {@link #createProject(NewProjectWindow)}.
     */
    private void deletePartialProject() {
        // Rebuilds the project root from the current field and check box values, so it must run
        // before they change. Example: location /home/u, name demo and the folder box selected
        // give /home/u/demo.
        String rootDirectory;
        if (createFolderCheckBox.isSelected()) {
            rootDirectory = locationField.getText() + File.separator + nameField.getText();
        } else {
            rootDirectory = locationField.getText();
        }
        try {
            // Each file is removed only if present. An IOException skips the remaining deletes in
            // this block, but the directory removals below still run.
            Files.deleteIfExists(Paths.get(rootDirectory + File.separator + nameField.getText() + ".dsi"));
            Files.deleteIfExists(Paths.get(rootDirectory + File.separator + nameField.getText() + ".dsj"));
            Files.deleteIfExists(Paths.get(rootDirectory + File.separator + "common_io.dsi"));
        } catch (IOException ex) {
            Logger.getLogger(NewProjectWindow.class.getName()).log(Level.SEVERE, null, ex);
        }
        // The web tree is removed with everything in it, and only when the website box is
        // selected.
        if (createWebsiteCheckBox.isSelected()) {
            if (Files.exists(Paths.get(rootDirectory + File.separator + "web"))) {
                try {
                    FileUtils.deleteDirectory(new File(rootDirectory + File.separator + "web"));
                } catch (IOException ex) {
                    Logger.getLogger(NewProjectWindow.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        // Removes the project folder recursively; without the folder box the root is the user's
        // chosen location, and it is left in place.
        if (createFolderCheckBox.isSelected() && Files.exists(Paths.get(rootDirectory))) {
            try {
                FileUtils.deleteDirectory(new File(rootDirectory));
            } catch (IOException ex) {
                Logger.getLogger(NewProjectWindow.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Creates the project folders and files for the given window and
     * notifies its listener with the path of the new {@code .dsj} file.
     * On failure the partially created project is removed and an error is shown.
     */
    public static void createProject(NewProjectWindow instance) {
        // Assigned inside the first try; the catch returns, so the path is set on every route that
        // reaches the file writes.
        String directoryPath;
        // True only after mkdirs has succeeded for the project folder.
        boolean createdFolder = false;
        try {
            directoryPath = instance.locationField.getText();
            // A missing location stops creation rather than letting mkdirs build the whole parent
            // chain.
            if (!Files.exists(Paths.get(directoryPath))) {
                throw new ProjectCreationException("Selected direcotry for project did not exist");
            }
            if (instance.createFolderCheckBox.isSelected()) {
                directoryPath = directoryPath + File.separator + instance.nameField.getText();
                // mkdirs returns false when the folder already exists as well as when it cannot be
                // made, so an existing location/name stops creation. Example: location /home/u
                // with name demo needs /home/u/demo to be absent.
                if (!new File(directoryPath).mkdirs()) {
                    throw new ProjectCreationException("Failed to create projectdirectory");
                }
                createdFolder = true;
            }
            if (instance.createWebsiteCheckBox.isSelected()) {
                // With the folder box cleared, this also fails if location/web already exists, and
                // the catch then deletes nothing because createdFolder is still false.
                if (!new File(directoryPath + File.separator + "web").mkdirs()) {
                    throw new ProjectCreationException("Unable to create web direcotry in this  location");
                }
            }
            
        } catch (ProjectCreationException ex) { //project directories could not be set up
            // On these failures the listener is not notified and the window stays open. Only a
            // project folder this call created is removed; nothing that existed before is deleted.
            if (createdFolder) {
                instance.deletePartialProject();
            }
            // The dialog shows the text the exception carries in its projectName field.
            JOptionPane.showMessageDialog(instance, ex.projectName, "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        try {
            // From here on the directories exist, so failures go through showCreateError. It
            // removes the project files and, per the check boxes, the web and project folders,
            // then notifies the listener with "error".
            FileCreationUtils.createScriptFile(directoryPath + File.separator + instance.nameField.getText() + ".dsi");
        } catch (IOException ex){ //can't (over)write DScript file
            Logger.getLogger(NewProjectWindow.class.getName()).log(Level.SEVERE, null, ex);
            instance.showCreateError();
            return;
        }
        try {
            // common_io.dsi is written into the same root as the project script, e.g.
            // /home/u/demo/common_io.dsi.
            FileCreationUtils.writeDefaultContent(directoryPath + File.separator + "common_io.dsi");
        } catch (IOException ex){ //Can't (over)write default content
            Logger.getLogger(NewProjectWindow.class.getName()).log(Level.SEVERE, null, ex);
            instance.showCreateError();
            return;
        }
        try {
            // Writes name.dsj into the root and passes whether a website directory was set up;
            // only a URISyntaxException is handled as a failure at this step.
            ProjectFileUtils.writeNewProjectFile(directoryPath,  instance.nameField.getText(), instance.createWebsiteCheckBox.isSelected());
        } catch (URISyntaxException ex) {
            Logger.getLogger(NewProjectWindow.class.getName()).log(Level.SEVERE, null, ex);
            instance.showCreateError();
            return;
        }
        try {
            // Loads the newly written .dsj and registers one script with it per call. Failures
            // here are only logged, and the listener is still told the project is ready.
            Project.addFile("common_io.dsi", Project.load(Paths.get(directoryPath + File.separator + instance.nameField.getText() + ".dsj")));
            Project.addFile(instance.nameField.getText() + ".dsi", Project.load(Paths.get(directoryPath + File.separator + instance.nameField.getText() + ".dsj")));
        } catch (IOException ex) {
            Logger.getLogger(NewProjectWindow.class.getName()).log(Level.SEVERE, null, ex);
        } catch (ParseException ex) {
            Logger.getLogger(NewProjectWindow.class.getName()).log(Level.SEVERE, null, ex);
        } catch (URISyntaxException ex) {
            Logger.getLogger(NewProjectWindow.class.getName()).log(Level.SEVERE, null, ex);
        }
        // The success event, id 1, carries the .dsj path as its command, e.g.
        // /home/u/demo/demo.dsj.
        ActionEvent event = new ActionEvent(instance, 1, directoryPath
                + File.separator + instance.nameField.getText() + ".dsj");
        instance.listener.actionPerformed(event);
        // Disposed only after the listener returns, so the listener runs while the window is still
        // shown.
        instance.dispose();
    }

    /**
     * Wired to the Cancel button: sends id 2 with "canceled", then disposes the window.
     */
    public static void cancel(NewProjectWindow window) {
        ActionEvent event = new ActionEvent(window, 2, "canceled");
        window.listener.actionPerformed(event);
        window.dispose();
    }

    /**
     * Opens a {@link JFileChooser} to pick the directory
     * the project is created in
     */
    public static void chooseLocation(NewProjectWindow window) {
        // Starts in whatever directory is currently typed in the location field.
        JFileChooser chooser = new JFileChooser(window.locationField.getText());
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        int result = chooser.showOpenDialog(window);
        switch (result) {
            case JFileChooser.APPROVE_OPTION:
                // Setting the text fires the location field's document events, so LocationListener
                // re-runs its checks for the new directory. Cancel and any other result leave the
                // field untouched.
                window.locationField.setText((chooser.getSelectedFile()).toString());
                break;
            case JFileChooser.CANCEL_OPTION:
                break;
            default:
                break;
        }
    }
    /**
     * Built by initComponents. The validators, deletePartialProject and createProject all read the
     * check boxes and text fields, so their values when OK is pressed decide where files go.
     */
    private JButton cancelButton;
    private JCheckBox createFolderCheckBox;
    /**
     * Red status line shared by all checks; every place that shows it disables OK first.
     */
    private JLabel errorLabel;
    private JTextField nameField;
    private JLabel nameLabel;
    private JTextField locationField;
    private JLabel locationLabel;
    private JButton okButton;
    private JButton selectLocationButton;
    private JCheckBox createWebsiteCheckBox;
    
    /**
     * Builds and lays out the components and wires the buttons to the static createProject, cancel
     * and chooseLocation methods. It registers no validators; the constructor adds those
     * afterwards.
     */
    private void initComponents() {

        nameField = new JTextField();
        nameLabel = new JLabel();
        locationLabel = new JLabel();
        locationField = new JTextField();
        selectLocationButton = new JButton();
        createFolderCheckBox = new JCheckBox();
        cancelButton = new JButton();
        okButton = new JButton();
        errorLabel = new JLabel();
        createWebsiteCheckBox = new JCheckBox();

        // Closing through the title bar disposes the frame without going through cancel, so no
        // "canceled" event comes from that path.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("New Projext");

        nameField.setText("new_project");
        nameField.setVerifyInputWhenFocusTarget(false);

        nameLabel.setText("Project Name");

        locationLabel.setText("Location");

        selectLocationButton.setText("Select location");
        selectLocationButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                chooseLocation(NewProjectWindow.this);
            }
        });

        createFolderCheckBox.setSelected(true);
        createFolderCheckBox.setText("Create folder for project");

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                cancel(NewProjectWindow.this);
            }
        });

        okButton.setText("Ok");
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                createProject(NewProjectWindow.this);
            }
        });

        errorLabel.setForeground(new Color(255, 0, 26));
        errorLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        // Placeholder only: the constructor hides the label, and every check sets its own message
        // before showing it.
        errorLabel.setText("Project already exists in this location");

        createWebsiteCheckBox.setSelected(true);
        createWebsiteCheckBox.setText("Create website directory");

        // Horizontally, the fields, the selector button and the error label stretch to the window
        // width, while Cancel and OK stay at 94 pixels, pushed right by a gap of at least 213.
        // Vertically, it is one column, and the stretchable gap above the error label takes up any
        // extra height.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(locationField)
                    .addComponent(selectLocationButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGap(0, 213, Short.MAX_VALUE)
                        .addComponent(cancelButton, GroupLayout.PREFERRED_SIZE, 94, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(okButton, GroupLayout.PREFERRED_SIZE, 94, GroupLayout.PREFERRED_SIZE))
                    .addComponent(errorLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(nameLabel, GroupLayout.PREFERRED_SIZE, 132, GroupLayout.PREFERRED_SIZE)
                            .addComponent(nameField, GroupLayout.PREFERRED_SIZE, 190, GroupLayout.PREFERRED_SIZE)
                            .addComponent(locationLabel)
                            .addComponent(createFolderCheckBox)
                            .addComponent(createWebsiteCheckBox))
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(8, 8, 8)
                .addComponent(nameLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(nameField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(locationLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(locationField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(selectLocationButton)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(createFolderCheckBox)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(createWebsiteCheckBox)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 21, Short.MAX_VALUE)
                .addComponent(errorLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(okButton)
                    .addComponent(cancelButton))
                .addContainerGap())
        );

        // pack sizes the frame from the layout's preferred sizes, and a null argument centres it
        // on the screen.
        pack();
        setLocationRelativeTo(null);
    }
    
    /**
     * Checks the project target each time the location text changes. insertUpdate and removeUpdate
     * run the same checks, so typing and deleting behave alike.
     */
    final class LocationListener implements DocumentListener{

        private NewProjectWindow window;
        public LocationListener() {
            this.window = NewProjectWindow.this;
        }

        @Override
        public final void insertUpdate(DocumentEvent e) {
            try {
                // Reads the text from the event's document, which already holds the change when
                // the listener runs.
                String rootDirectory = e.getDocument().getText(0, e.getDocument().getLength());
                // Checks run in the order folder, .dsj, .dsi, web, and the first conflict returns
                // with OK disabled. When the folder box is selected and the folder is absent, the
                // later lookups fall inside that absent folder and find nothing.
                if (window.createFolderCheckBox.isSelected()) {
                    rootDirectory = rootDirectory + File.separator + window.nameField.getText();
                    if (Files.exists(Paths.get(rootDirectory))) {
                        window.okButton.setEnabled(false);
                        window.errorLabel.setText("Destination folder already exists");
                        window.errorLabel.setVisible(true);
                        return;
                    }
                }
                if (Files.exists(Paths.get(rootDirectory + File.separator + window.nameField.getText() + ".dsj"))) {
                    window.okButton.setEnabled(false);
                    window.errorLabel.setText("Project with this name exists in this directory already");
                    window.errorLabel.setVisible(true);
                    return;
                }
                if (Files.exists(Paths.get(rootDirectory + File.separator + window.nameField.getText() + ".dsi"))) {
                    window.okButton.setEnabled(false);
                    window.errorLabel.setText("Project with this name exists in this directory already");
                    window.errorLabel.setVisible(true);
                    return;
                }
                if (Files.exists(Paths.get(rootDirectory + File.separator + "web"))) {
                    window.okButton.setEnabled(false);
                    window.errorLabel.setText("Website directory already exists in this location");
                    window.errorLabel.setVisible(true);
                    return;
                }
                // No conflict: hide the label and enable OK, which also clears a message set by
                // the check boxes or the name field.
                window.errorLabel.setVisible(false);
                window.okButton.setEnabled(true);
            } catch (BadLocationException ex) {
                Logger.getLogger(NewProjectWindow.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        @Override
        public final void removeUpdate(DocumentEvent e) {
            try {
                // Same checks as insertUpdate, run after characters are removed; e.g. trimming
                // /home/u/x back to /home/u re-tests /home/u/new_project.
                String rootDirectory = e.getDocument().getText(0, e.getDocument().getLength());
                if (window.createFolderCheckBox.isSelected()) {
                    rootDirectory = rootDirectory + File.separator + window.nameField.getText();
                    if (Files.exists(Paths.get(rootDirectory))) {
                        window.okButton.setEnabled(false);
                        window.errorLabel.setText("Destination folder already exists");
                        window.errorLabel.setVisible(true);
                        return;
                    }
                }
                if (Files.exists(Paths.get(rootDirectory + File.separator + window.nameField.getText() + ".dsj"))) {
                    window.okButton.setEnabled(false);
                    window.errorLabel.setText("Project with this name exists in this directory already");
                    window.errorLabel.setVisible(true);
                    return;
                }
                if (Files.exists(Paths.get(rootDirectory + File.separator + window.nameField.getText() + ".dsi"))) {
                    window.okButton.setEnabled(false);
                    window.errorLabel.setText("Project with this name exists in this directory already");
                    window.errorLabel.setVisible(true);
                    return;
                }
                if (Files.exists(Paths.get(rootDirectory + File.separator + "web"))) {
                    window.okButton.setEnabled(false);
                    window.errorLabel.setText("Website directory already exists in this location");
                    window.errorLabel.setVisible(true);
                    return;
                }
                window.errorLabel.setVisible(false);
                window.okButton.setEnabled(true);
            } catch (BadLocationException ex) {
                Logger.getLogger(NewProjectWindow.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        /**
         * Plain text fields send changedUpdate only for attribute changes, which cannot alter the
         * path, so nothing is checked.
         */
        @Override
        public final void changedUpdate(DocumentEvent dlcmnt) {}

    }
    
    /**
     * Checks the target each time the name changes, in the same order as LocationListener. It
     * reads the location from its field and the name from the event's document.
     */
    final class NameListener implements DocumentListener{

        private NewProjectWindow window;
        public NameListener() {
            this.window = NewProjectWindow.this;
        }

        @Override
        public final void insertUpdate(DocumentEvent e) {
            try {
                // An empty name skips all checks and keeps OK and the label as the previous event
                // left them; e.g. erasing the last character of a conflicting name keeps OK
                // disabled.
                if (e.getDocument().getLength() == 0)return;
                String projectFilename = e.getDocument().getText(0, e.getDocument().getLength());
                String rootDirectory = window.locationField.getText();
                if (window.createFolderCheckBox.isSelected()) {
                    rootDirectory = rootDirectory + File.separator + projectFilename;
                    // A name the platform cannot turn into a path returns quietly, again keeping
                    // the previous state.
                    try { Paths.get(rootDirectory); } catch (java.nio.file.InvalidPathException ex){ return; }
                    if (Files.exists(Paths.get(rootDirectory))) {
                        window.okButton.setEnabled(false);
                        window.errorLabel.setText("Destination folder already exists");
                        window.errorLabel.setVisible(true);
                        return;
                    }
                }
                if (Files.exists(Paths.get(rootDirectory + File.separator + projectFilename + ".dsj"))) {
                    window.okButton.setEnabled(false);
                    window.errorLabel.setText("Project with this name exists in this directory already");
                    window.errorLabel.setVisible(true);
                    return;
                }
                if (Files.exists(Paths.get(rootDirectory + File.separator + projectFilename + ".dsi"))) {
                    window.okButton.setEnabled(false);
                    window.errorLabel.setText("Project with this name exists in this directory already");
                    window.errorLabel.setVisible(true);
                    return;
                }
                // The last check uses if/else instead of an early return, with the same outcome.
                if (Files.exists(Paths.get(rootDirectory + File.separator + "web"))) {
                    window.okButton.setEnabled(false);
                    window.errorLabel.setText("Website directory already exists in this location");
                    window.errorLabel.setVisible(true);
                } else {
                    window.errorLabel.setVisible(false);
                    window.okButton.setEnabled(true);
                }
            } catch (BadLocationException | java.nio.file.InvalidPathException ex) {
                Logger.getLogger(NewProjectWindow.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        @Override
        public final void removeUpdate(DocumentEvent e) {
            try {
                // Same as insertUpdate after a deletion; an empty result from removing every
                // character is ignored.
                if (e.getDocument().getLength() == 0)return;
                String projectFilename = e.getDocument().getText(0, e.getDocument().getLength());
                String rootDirectory = window.locationField.getText();
                if (window.createFolderCheckBox.isSelected()) {
                    rootDirectory = rootDirectory + File.separator +  projectFilename ;
                    if (rootDirectory == null)return;
                    if (Files.exists(Paths.get(rootDirectory))) {
                        window.okButton.setEnabled(false);
                        window.errorLabel.setText("Destination folder already exists");
                        window.errorLabel.setVisible(true);
                        return;
                    }
                }
                if (Files.exists(Paths.get(rootDirectory + File.separator + projectFilename + ".dsj"))) {
                    window.okButton.setEnabled(false);
                    window.errorLabel.setText("Project with this name exists in this directory already");
                    window.errorLabel.setVisible(true);
                    return;
                }
                if (Files.exists(Paths.get(rootDirectory + File.separator + projectFilename + ".dsi"))) {
                    window.okButton.setEnabled(false);
                    window.errorLabel.setText("Project with this name exists in this directory already");
                    window.errorLabel.setVisible(true);
                    return;
                }
                if (Files.exists(Paths.get(rootDirectory + File.separator + "web"))) {
                    window.okButton.setEnabled(false);
                    window.errorLabel.setText("Website directory already exists in this location");
                    window.errorLabel.setVisible(true);
                } else {
                    window.errorLabel.setVisible(false);
                    window.okButton.setEnabled(true);
                }
            } catch (BadLocationException | java.nio.file.InvalidPathException ex) {
                Logger.getLogger(NewProjectWindow.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        @Override
        public final void changedUpdate(DocumentEvent dlcmnt) {}
    }
}
