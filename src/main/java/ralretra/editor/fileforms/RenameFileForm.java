/*
 * Swing window that renames either one file in its own folder or, when isProject is set, the
 * project's .dsj file, and then updates the project record through Project. The constructor builds
 * the controls and fills the text field with the current file name. Ok calls performRename and
 * Cancel calls closeForm. Callers must set updateListener before Ok is pressed, because both
 * rename paths call it after the move. isProject must also be set beforehand to select the project
 * path. A name clash or a failed move leaves the window open.
 */
package ralretra.editor.fileforms;

import ralretra.project.Project;
import ralretra.project.ProjectData;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

import org.apache.commons.io.FilenameUtils;
import org.json.simple.parser.ParseException;

public class RenameFileForm extends JFrame {

    /**
     * Passed to Project.renameFile or Project.renameProject; in project mode its path field is the
     * project file that gets moved.
     */
    private final ProjectData projectData;
    /**
     * Full path of the file being renamed; only its last segment is replaced, and the folder part
     * is kept.
     */
    private final String filePath;
    /**
     * Not assigned in this class, so the creator must set it; both rename paths call it
     * unconditionally after a successful move.
     */
    public ActionListener updateListener;
    /**
     * False by default, which selects the single-file rename path in performRename.
     */
    public boolean isProject = false;

    /**
     * The field is prefilled with the last path segment, e.g. "/a/b/notes.txt" shows "notes.txt".
     */
    public RenameFileForm(ProjectData projectData, String filePath) {
        initComponents();
        this.projectData = projectData;
        this.filePath = filePath;
        nameField.setText(FilenameUtils.getName(filePath));
    }

    private void initComponents() {

        titleLabel = new JLabel();
        nameField = new JTextField();
        okButton = new JButton();
        cancelButton = new JButton();

        // Closing the window only disposes it, which has the same effect as Cancel.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Rename file");
        setLocationByPlatform(true);

        titleLabel.setText("Rename file");

        okButton.setText("Ok");
        // The button handlers hand this frame to the static methods, which read its fields
        // directly.
        okButton.addActionListener((ActionEvent evt) -> {
            performRename(this);
        });

        cancelButton.setText("Cancel");
        cancelButton.addActionListener((ActionEvent evt) -> {
            closeForm(this);
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The flexible gap, with a preferred width of 252, pushes Cancel and Ok to the right edge;
        // Ok has a fixed width of 59.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(titleLabel)
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addComponent(nameField)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGap(0, 252, Short.MAX_VALUE)
                        .addComponent(cancelButton)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(okButton, GroupLayout.PREFERRED_SIZE, 59, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(titleLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(nameField, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(cancelButton)
                    .addComponent(okButton))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pack();
    }

    private JButton cancelButton;
    private JTextField nameField;
    private JLabel titleLabel;
    private JButton okButton;

    /**
     * Renames on disk first and updates the project record second, then notifies updateListener
     * and closes. An early return before the move leaves both the disk and the record untouched.
     */
    public static void performRename(RenameFileForm frame) {
        if (!frame.isProject) {
            Path path = Paths.get(FilenameUtils.getFullPath(frame.filePath) + frame.nameField.getText());
            if (Files.exists(path)) {
                JOptionPane.showMessageDialog(frame, "A file with this name already exists");
                return;
            }
            // Files.move without options throws if the target exists. On any IOException the
            // method returns before the project record is changed.
            try {
                Files.move(
                        Paths.get(frame.filePath),
                        Paths.get(frame.filePath).resolveSibling(frame.nameField.getText()));
            } catch (IOException ex) {
                Logger.getLogger(RenameFileForm.class.getName()).log(Level.SEVERE, null, ex);
                JOptionPane.showMessageDialog(frame, "Error renaming file.");
                return;
            }
            try {
                // The project record is updated by bare file names (old name, new name), not by
                // full paths.
                Project.renameFile(frame.projectData, FilenameUtils.getName(frame.filePath), frame.nameField.getText());
            } catch (IOException | URISyntaxException | ParseException ex) {
                Logger.getLogger(RenameFileForm.class.getName()).log(Level.SEVERE, null, ex);
                JOptionPane.showMessageDialog(frame, "Error updating project file.");
            }
            // Tells the owner to refresh, with the command "update" and id 0.
            frame.updateListener.actionPerformed(new ActionEvent(frame, 0, "update"));
            frame.dispose();
        } else {
            // In project mode ".dsj" is appended to the typed text, so the user types the base
            // name: "demo" next to "/p/old.dsj" gives "/p/demo.dsj".
            File f = new File(FilenameUtils.getFullPath(frame.projectData.path) + frame.nameField.getText() + ".dsj");
            if (f.exists()) {
                JOptionPane.showMessageDialog(frame, "A file with this name already exists");
                return;
            }
            try {
                Files.move(
                        Paths.get(frame.projectData.path),
                        Paths.get(frame.projectData.path).resolveSibling(frame.nameField.getText() + ".dsj"));
            } catch (IOException ex) {
                Logger.getLogger(RenameFileForm.class.getName()).log(Level.SEVERE, null, ex);
                JOptionPane.showMessageDialog(frame, "Error renaming project.");
                return;
            }
            try {
                // The project record receives the base name without the ".dsj" extension.
                Project.renameProject(frame.projectData, frame.nameField.getText());
            } catch (IOException | ParseException ex) {
                Logger.getLogger(RenameFileForm.class.getName()).log(Level.SEVERE, null, ex);
                JOptionPane.showMessageDialog(frame, "Error updating project file.");
            }
            frame.updateListener.actionPerformed(new ActionEvent(frame, 0, "update"));
            frame.dispose();
        }
    }

    /**
     * Disposes the window without renaming anything and without calling updateListener.
     */
    public static void closeForm(RenameFileForm frame) {
        frame.dispose();
    }

}
