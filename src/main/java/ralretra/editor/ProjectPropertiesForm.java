/*
 * Lets the user edit a project's web directory and the ordered list of its source files, each with
 * a compile flag. The constructor builds and lays out the widgets, then fills a read-only text
 * field from projectData.webPage and a FileTableModel from projectData.files. Select, move up and
 * move down change only the field and the model's rows. Ok copies the rows back into the project
 * in table order, then writes the directory field. Cancel or closing the window writes nothing.
 */
package ralretra.editor;

import ralretra.editor.fileforms.ProjectRootFolderSelector;
import ralretra.project.FileData;
import ralretra.project.Project;
import ralretra.project.ProjectData;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.WindowConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.apache.commons.io.FilenameUtils;
import org.json.simple.parser.ParseException;

/**
 * The form registers itself as a listener on its own table model, but tableChanged does nothing,
 * so edits made in the table reach the project only when Ok reads the model rows.
 */
public class ProjectPropertiesForm extends JFrame implements TableModelListener {

    /**
     * Package-private and set once in the constructor; the static button handlers reach it through
     * the form they are given.
     */
    ProjectData projectData;
    private JButton cancelButton;
    private JButton moveDownButton;
    private JButton moveUpButton;
    private JTable fileTable;
    private JLabel compileOrderLabel;
    private JLabel websiteDirectoryLabel;
    private JPanel contentPanel;
    private JScrollPane tableScrollPane;
    private JButton okButton;
    private JButton selectButton;
    /**
     * Read-only, so Select and the constructor are the only things that change its text; Ok saves
     * whatever it shows.
     */
    private JTextField directoryField;

    /**
     * Initialises the Component.
     * Populates the Form with any information provided by the project data.
     * @param data
     */
    public ProjectPropertiesForm(ProjectData data) {

        // Every component is created before any is configured, because the layout groups below
        // refer to all of them.
        contentPanel = new JPanel();
        tableScrollPane = new JScrollPane();
        fileTable = new JTable();
        compileOrderLabel = new JLabel();
        websiteDirectoryLabel = new JLabel();
        directoryField = new JTextField();
        selectButton = new JButton();
        moveUpButton = new JButton();
        moveDownButton = new JButton();
        okButton = new JButton();
        cancelButton = new JButton();

        // Closing the window only disposes it, which has the same effect as Cancel: nothing is
        // written to the project.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Project settings");

        tableScrollPane.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));
        // With no horizontal scrollbar, the table's columns are squeezed to the viewport width
        // instead of scrolling sideways.
        tableScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        tableScrollPane.setViewportBorder(null);

        fileTable.setBorder(null);
        fileTable.setOpaque(false);
        tableScrollPane.setViewportView(fileTable);

        compileOrderLabel.setText("Project source files compile order and compile state");

        websiteDirectoryLabel.setText("Website Directory");

        directoryField.setEditable(false);
        // Placeholder only; the constructor replaces it with the web directory once the project
        // data is set.
        directoryField.setText("jTextField1");

        selectButton.setText("Select");

        moveUpButton.setIcon(new ImageIcon(getClass().getResource("/ralretra/Icons/up.png")));
        moveUpButton.setToolTipText("Compile order up");
        // Each button listener passes this form to a static handler, which works on the form's
        // fields.
        moveUpButton.addActionListener((java.awt.event.ActionEvent evt) -> {
            moveRowUp(ProjectPropertiesForm.this);
        });

        moveDownButton.setIcon(new ImageIcon(getClass().getResource("/ralretra/Icons/down.png")));
        moveDownButton.setToolTipText("Compile order down");
        moveDownButton.addActionListener((java.awt.event.ActionEvent evt) -> {
            moveRowDown(ProjectPropertiesForm.this);
        });

        okButton.setText("Ok");
        okButton.addActionListener((java.awt.event.ActionEvent evt) -> {
            okButtonActionPerformed(ProjectPropertiesForm.this);
        });

        cancelButton.setText("Cancel");
        cancelButton.addActionListener((java.awt.event.ActionEvent evt) -> {
            cancelButtonActionPerformed(ProjectPropertiesForm.this);
        });

        // Horizontally, the labels, the 375-wide directory field and the 84-wide Select button
        // share a column with the table; the move buttons and the 98-wide Cancel and Ok buttons
        // sit at the right edge.
        GroupLayout contentPanelLayout = new GroupLayout(contentPanel);
        contentPanel.setLayout(contentPanelLayout);
        contentPanelLayout.setHorizontalGroup(
            contentPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(contentPanelLayout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(contentPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(contentPanelLayout.createSequentialGroup()
                            .addGroup(contentPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                                .addComponent(tableScrollPane)
                                .addGroup(contentPanelLayout.createSequentialGroup()
                                    .addGroup(contentPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(compileOrderLabel)
                                        .addComponent(websiteDirectoryLabel)
                                        .addComponent(directoryField, GroupLayout.PREFERRED_SIZE, 375, GroupLayout.PREFERRED_SIZE))
                                    .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                    .addComponent(selectButton, GroupLayout.PREFERRED_SIZE, 84, GroupLayout.PREFERRED_SIZE)))
                            .addGap(0, 32, Short.MAX_VALUE))
                        .addGroup(GroupLayout.Alignment.TRAILING, contentPanelLayout.createSequentialGroup()
                            .addGap(0, 0, Short.MAX_VALUE)
                            .addGroup(contentPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(GroupLayout.Alignment.TRAILING, contentPanelLayout.createSequentialGroup()
                                    .addComponent(moveDownButton)
                                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                    .addComponent(moveUpButton))
                                .addGroup(GroupLayout.Alignment.TRAILING, contentPanelLayout.createSequentialGroup()
                                    .addComponent(cancelButton, GroupLayout.PREFERRED_SIZE, 98, GroupLayout.PREFERRED_SIZE)
                                    .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                    .addComponent(okButton, GroupLayout.PREFERRED_SIZE, 98, GroupLayout.PREFERRED_SIZE)))))
                    .addContainerGap())
        );
        // Vertically, from top to bottom: directory label, field and Select on one baseline,
        // compile-order label, table fixed at 139 high, move buttons, an 18 gap, then Ok and
        // Cancel.
        contentPanelLayout.setVerticalGroup(
            contentPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(contentPanelLayout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(websiteDirectoryLabel)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addGroup(contentPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(directoryField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(selectButton))
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addGroup(contentPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                        .addGroup(contentPanelLayout.createSequentialGroup()
                            .addComponent(compileOrderLabel)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                            .addComponent(tableScrollPane, GroupLayout.PREFERRED_SIZE, 139, GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                            .addComponent(moveUpButton))
                        .addComponent(moveDownButton))
                    .addGap(18, 18, 18)
                    .addGroup(contentPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(okButton)
                        .addComponent(cancelButton))
                    .addContainerGap(35, Short.MAX_VALUE))
        );

        // The frame's content pane holds only contentPanel, which stretches in both directions.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(contentPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(contentPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );

        // Packs to the preferred layout and centres on screen before the data is loaded; the
        // field's fixed width keeps the loaded text from changing the size.
        pack();
        setLocationRelativeTo(null);
        // data must be non-null, because webPage, files and path are read from it straight away
        // and again when Select is pressed.
        this.projectData = data;
        // Shown as stored, relative to the project folder, for example "/site/www", so that Ok
        // writes it back unchanged.
        directoryField.setText(projectData.webPage);

        // The model has to be installed before loadFiles runs, because loadFiles casts the table's
        // model to FileTableModel.
        FileTableModel model = new FileTableModel();
        model.addTableModelListener(this);
        fileTable.setModel(model);
        // Rows are appended in list order, so the stored order is the compile order the user first
        // sees.
        loadFiles(projectData.files);
        selectButton.addActionListener((ActionEvent e) -> {
            
            // The chooser starts in the project file's folder; for a path of "/work/proj/app.proj"
            // that is "/work/proj".
            ProjectRootFolderSelector select = new ProjectRootFolderSelector(FilenameUtils.getFullPathNoEndSeparator(projectData.path));
            switch (select.showDialog(ProjectPropertiesForm.this)) {
                case JFileChooser.APPROVE_OPTION:
                    // The choice is stored relative to the project folder, with a separator in
                    // front. For example, "/work/proj/" and "/work/proj/site/www" give "site/www",
                    // shown as "/site/www" on Unix-like systems. Choosing the project folder
                    // itself gives an empty relative path, so the field shows only the separator.
                    String directory = File.separator + Paths.get(FilenameUtils.getFullPath(projectData.path)).relativize(Paths.get(select.getSelectedPath())).toString();
                    directoryField.setText(directory);
                    break;
                // Any other result, such as a cancelled dialog, leaves the field as it was.
                default:
                    break;
            }
            
        });
    }

    /**
     * Loads the file table model with the supplied list of files.
     * @param list.
     */
    private void loadFiles(List<FileData> list) {

        // Fills the model's row list directly, one Row per FileData, with that file's compile flag
        // and path.
        FileTableModel tableModel = (FileTableModel) fileTable.getModel();
        for (FileData file : list) {

            Boolean compile = file.compile;
            String path = file.file;
            tableModel.rows.add(tableModel.new Row(compile, path));
        }
    }

    /**
     * Switches the look and feel to Nimbus when it is installed. Each failure to load it is logged
     * at SEVERE, and the default look and feel stays.
     */
    public static void main(String args[]) {

        try {

            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {

                if ("Nimbus".equals(info.getName())) {

                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {

            Logger.getLogger(ProjectPropertiesForm.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {

            Logger.getLogger(ProjectPropertiesForm.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {

            Logger.getLogger(ProjectPropertiesForm.class.getName()).log(Level.SEVERE, null, ex);
        } catch (UnsupportedLookAndFeelException ex) {

            Logger.getLogger(ProjectPropertiesForm.class.getName()).log(Level.SEVERE, null, ex);
        }

        EventQueue.invokeLater(() -> {
        });
    }

    /**
     * Left empty; the contents of the table are read only when Ok is pressed.
     */
    @Override
    public void tableChanged(TableModelEvent e) {

    }

    /**
     * Moves a table row up and swaps positions with the row above the selected.
     * @param form
     */
    public static void moveRowUp(ProjectPropertiesForm form) {

        // getSelectedRow gives -1 when nothing is selected, so row > 0 rules out both no selection
        // and the top row. For example, with row 2 selected, rows 2 and 1 swap and the selection
        // moves to row 1.
        int row = form.fileTable.getSelectedRow();
        if (row > 0) {

            FileTableModel model = (FileTableModel) form.fileTable.getModel();
            if (row != 0) {

                Collections.swap(model.rows, row, row - 1);
            }

            // The row list was changed directly, so the table is refreshed here. Selecting the
            // moved row afterwards lets repeated clicks keep moving the same file.
            form.fileTable.updateUI();
            form.fileTable.setRowSelectionInterval(row - 1, row - 1);
        }
    }

    /**
     * Moves a table row down and swaps positions with the row below the selected.
     * @param form
     */
    public static void moveRowDown(ProjectPropertiesForm form) {

        // Needs a selection that is not the last row. With 4 rows, selecting row 2 swaps it with
        // row 3; selecting row 3 does nothing.
        int row = form.fileTable.getSelectedRow();
        if (row != -1 && row < form.fileTable.getRowCount() - 1) {

            FileTableModel model = (FileTableModel) form.fileTable.getModel();
            if (row != model.rows.size()) {

                Collections.swap(model.rows, row, row + 1);
            }

            form.fileTable.updateUI();
            form.fileTable.setRowSelectionInterval(row + 1, row + 1);
        }
    }

    /**
     * Updates the project properties and closes the form.
     * @param form
     */
    public static void okButtonActionPerformed(ProjectPropertiesForm form) {

        //Write file info back into the file and dispose of the form.
        try {
            // The project's file list is rebuilt from scratch so that table order becomes the
            // stored compile order. If any call throws, the remaining rows are not re-added; the
            // user is told and the form stays open, so Ok can write the list again.
            Project.clearFiles(form.projectData);
            // Rows are visited in table order. Each path is added first and then given its compile
            // flag by that same path.
            for (int i = 0; i < form.fileTable.getRowCount(); i++) {

                // Rows are fetched from the model by the table's row index; no sorter is set on
                // this table, so row i of the table is element i of rows.
                String path = ((FileTableModel) form.fileTable.getModel()).rows.get(i).file;
                Boolean compile = ((FileTableModel) form.fileTable.getModel()).rows.get(i).compile;
                Project.addFile(path, form.projectData);
                Project.setFileCompile(path, compile, form.projectData);
            }
        } catch (IOException | ParseException | URISyntaxException ex) {

            // On the first failure the error is logged and shown, and the return skips the web
            // directory save and keeps the form open.
            Logger.getLogger(ProjectPropertiesForm.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(form, "Unable to update project file", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        try {
            // Writes the field text as shown: either the value loaded at open or the
            // separator-prefixed relative path from Select.
            Project.setWeb(form.directoryField.getText(), form.projectData);
        } catch (IOException | ParseException | URISyntaxException ex) {
            // This failure is shown but not logged, and the file list has already been written by
            // then.
            JOptionPane.showMessageDialog(form, "Unable to update project file", "Error", JOptionPane.ERROR_MESSAGE);
        }

        // The window closes even when saving the web directory failed.
        form.dispose();
    }

    /**
     * Closes the form.
     * @param form.
     */
    public static void cancelButtonActionPerformed(ProjectPropertiesForm form) {

        // Move-up, move-down and Select results are dropped, since they changed only the model and
        // the text field and never the project data.
        form.dispose();
    }
}
