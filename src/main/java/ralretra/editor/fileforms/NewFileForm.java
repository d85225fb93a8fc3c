/*
 * A Swing window that gathers a file type, a name and a folder inside a project, then creates that
 * file on disk. The read-only locationField holds the full target path. The name listener, the
 * type combo box, the Choose button and setFolder each rebuild it by keeping or replacing its
 * folder part and appending the current name plus the extension field. On Ok the path is checked
 * and the file is created. Files ending in .dsi are also registered with the project, and
 * completionListener, if the caller set one, is told before the window closes.
 */
package ralretra.editor.fileforms;

import ralretra.project.Project;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

import org.apache.commons.io.FilenameUtils;
import org.json.simple.parser.ParseException;

public class NewFileForm extends javax.swing.JFrame {
    /**
     * The folder part of its path, e.g. "/work/proj/" for "/work/proj/a", is taken as the project
     * root for every relative path shown or registered here.
     */
    private ralretra.project.ProjectData projectData;
    /**
     * Set by the caller after construction; null means no notification. After Ok creates a file it
     * receives one ActionEvent with ID 1 and command "update", even when registering the file with
     * the project failed.
     */
    public java.awt.event.ActionListener completionListener;
    /**
     * Suffix appended to the name in every location rebuild; set by the type combo box and empty
     * for the custom type.
     */
    private String extension = "";
    /**
     * Cambia el directorio seleccionado que se muestra en el campo de texto.
     * 
     * @param path Ruta de la carpeta seleccionada.
     */
    public final void setFolder(String path) {
        // Rebuilds the full path from the given folder, e.g. "/work/proj/src" with name "app" and
        // ".js" gives "/work/proj/src/app.js".
        this.locationField.setText(path + File.separator + this.nameField.getText() + this.extension);
        final File projectRootFolder = new File(FilenameUtils.getFullPath(this.projectData.path));
        final File projectSelectedFolder = new File(path);
        // URI relativize yields the folder relative to the project root, e.g. "/work/proj/" and
        // "/work/proj/src" give "src/" when src is an existing directory, since File.toURI then
        // adds the slash. A folder outside the root comes back unchanged, so its full path is
        // shown. Unlike the Choose button, this text has no project folder name in front.
        final String locationPath = projectRootFolder.toURI().relativize(projectSelectedFolder.toURI()).getPath();
        this.projectLocationField.setText(locationPath);
    }
    
    /**
     * Crea un nuevo formulario de registro de archivo.
     * @param projectData Datos del proyecto
     * @param initialFileType Tipo de archivo inicial
     */
    public NewFileForm(ralretra.project.ProjectData projectData, String initialFileType)
    {
        this.projectData = projectData;
        this.completionListener = null;
        
        initComponents();
        // Starts by showing only the project folder's name, e.g. "proj/" for root "/work/proj/".
        this.projectLocationField.setText(Paths.get(FilenameUtils.getFullPath(this.projectData.path)).getFileName().toString() + File.separator);
        // Added after initComponents, so the default "new_file" text set there fires no update;
        // the first location is built by hand just below.
        this.nameField.getDocument().addDocumentListener(new FileNameSyncListener());
        this.locationField.setText(FilenameUtils.getFullPath(this.projectData.path) + this.nameField.getText() + this.extension);
        this.chooseButton.addActionListener((ActionEvent ae) -> {
            // The selector is rooted at the project folder given without its trailing separator.
            ProjectRootFolderSelector folderSelector = new ProjectRootFolderSelector(FilenameUtils.getFullPathNoEndSeparator(this.projectData.path));
            // Only approval updates the fields. Any other result leaves the previous location as
            // it was.
            switch (folderSelector.showDialog(this)) {
                case JFileChooser.APPROVE_OPTION : {
                    this.locationField.setText(folderSelector.getSelectedPath() + File.separator + this.nameField.getText() + this.extension);
                    this.resetScroll();
                    // E.g. root "/work/proj" and selection "/work/proj/src/css" give
                    // "proj/src/css"; selecting the root itself relativizes to an empty string and
                    // gives "proj/".
                    this.projectLocationField.setText(
                        FilenameUtils.getName(folderSelector.root.toString())
                        + File.separator
                        + Paths.get(folderSelector.root.toString()).relativize(Paths.get(folderSelector.getSelectedPath())).toString()
                    );
                    break;
                }
            }
        });
        this.cancelButton.addActionListener((ActionEvent ae) -> {
            this.dispose();
        });
        this.okButton.addActionListener((ActionEvent ae) -> {
            // An existing path shows an error and leaves the form open, so nothing is overwritten
            // and the user can change the name.
            if (Files.exists(Paths.get(this.locationField.getText()))) {
                showError("The file you are trying to create already exists");
                return;
            }
            try {
                // A creation failure also keeps the form open and skips registration and
                // notification.
                ralretra.project.FileCreationUtils.createFileByType(this.locationField.getText());
            } catch (IOException ex) {
                showError("Unable to create file " + this.nameField.getText() + " \n\n" + ex.getMessage());
                return;
            }
            // Only .dsi files, matched case-insensitively, are added to the project, using a path
            // relative to the project root, e.g. "src/app.dsi".
            if (this.locationField.getText().toLowerCase().endsWith(".dsi")) {
                final String relativePath = Paths.get(FilenameUtils.getFullPath(this.projectData.path)).relativize(Paths.get(this.locationField.getText())).toString();
                try {
                    Project.addFile(relativePath, this.projectData);
                } catch (IOException | ParseException | URISyntaxException ex) {
                    // A failed registration is reported but does not stop the steps below: the
                    // file stays on disk, the listener is still notified and the form closes.
                    showError("Error adding source file to project" + this.nameField.getText() + " \n\n" + ex.getMessage());
                }
            }
            if (this.completionListener != null) {
                this.completionListener.actionPerformed(new ActionEvent(this, 1, "update"));
            }
            this.dispose();
        });
        // A combo box change fires a deselect event and then a select event. The deselect pass
        // rebuilds the path with the old extension, and the select pass then sets the new one.
        this.typeComboBox.addItemListener((ItemEvent ie) -> {
            if (ie.getStateChange() == ItemEvent.SELECTED) {
                final String item = (String) ie.getItem();
                // The extension is read from the item label, so the labels in initComponents must
                // keep their bracketed suffix. The custom type or any unmatched label gives no
                // extension.
                if (item.contains(".dsi")) {
                    this.extension = ".dsi";
                } else if (item.contains(".js")) {
                    this.extension = ".js";
                } else if (item.contains(".htm")) {
                    this.extension = ".htm";
                } else if (item.contains(".css")) {
                    this.extension = ".css";
                } else {
                    this.extension = "";
                }
            }
            // Keeps the folder part of the current location, including its trailing separator, and
            // replaces only name and extension.
            final String path = FilenameUtils.getFullPath(this.locationField.getText());
            this.locationField.setText(path + this.nameField.getText() + this.extension);
            this.resetScroll();
        });
        this.nameField.requestFocus();
        // Done last so the combo listener finds locationField already built. If the chosen index
        // is already selected, no event fires and extension stays empty, which matches the custom
        // type at index 0.
        selectFileType(initialFileType);
    }
    
    /**
     * Selecciona como tipo predeterminado el recibido en el 
     * nombre de tipo de archivo.
     * @param name Nombre del tipo de archivo
     */
    private void selectFileType(String name) {
        final int typesCount = this.typeComboBox.getItemCount();
        for (int k = 0; k < typesCount; k++) {
            final String typeName = this.typeComboBox.getItemAt(k);
            // Picks the first label containing name, e.g. ".js" selects "Javascript file (.js)".
            // An empty name matches the first label, and no match falls back to index 0, the
            // custom type. A null name throws from String.contains.
            if (typeName.contains(name)) {
                this.typeComboBox.setSelectedIndex(k);
                return;
            }
        }
        this.typeComboBox.setSelectedIndex(0);
    }
    
    /**
     * Coloca el texto del campo en la última parte.
     */
    private void resetScroll() {
        // Sets the scroll offset to the end of the text; the field keeps the offset within range.
        final int x = this.locationField.getHorizontalVisibility().getMaximum();
        this.locationField.setScrollOffset(x);
    }
    
    /**
     * Lanza una ventana emergente con el mensaje de error dado.
     * @param message Mensaje de error
     */
    private void showError(final String message) {
        // A modal dialog owned by this form; the calling listener waits until it is dismissed.
        JOptionPane.showMessageDialog(NewFileForm.this, message, "Error", JOptionPane.ERROR_MESSAGE);
    }
    
    /**
     * Actualiza la ruta del archivo creado al escribir su nombre.
     */
    final class FileNameSyncListener implements DocumentListener {
        /**
         * The enclosing form, whose location field each update rewrites.
         */
        private NewFileForm owner;
        private FileNameSyncListener() {
            this.owner = NewFileForm.this;
        }
        @Override
        public final void insertUpdate(DocumentEvent de) {
            try {
                // Reads the whole name from the document on each insertion, so every keystroke
                // gives a new location. The range 0 to length is within the document, so the
                // ignored BadLocationException is not expected.
                updateLocation(de.getDocument().getText(0, de.getDocument().getLength()));
            } catch (BadLocationException ex) {}
        }
        
        @Override
        public final void removeUpdate(DocumentEvent de) {
            try {
                // Removals rebuild the location the same way as insertions.
                updateLocation(de.getDocument().getText(0, de.getDocument().getLength()));
            } catch (BadLocationException ex) {}
        }

        /**
         * Attribute changes leave the name text unchanged, so they are ignored.
         */
        @Override
        public final void changedUpdate(DocumentEvent de) { }
        
        private void updateLocation(String name) {
            // E.g. location "/work/proj/src/new_file.js" with name "app" gives
            // "/work/proj/src/app.js"; an empty name leaves only the folder plus the extension.
            final String path = FilenameUtils.getFullPath(this.owner.locationField.getText());
            this.owner.locationField.setText(path + name + this.owner.extension);
            this.owner.resetScroll();
        }
    }



    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        nameLabel = new javax.swing.JLabel();
        nameField = new javax.swing.JTextField();
        createdLabel = new javax.swing.JLabel();
        locationField = new javax.swing.JTextField();
        cancelButton = new javax.swing.JButton();
        okButton = new javax.swing.JButton();
        locationLabel = new javax.swing.JLabel();
        projectLocationField = new javax.swing.JTextField();
        chooseButton = new javax.swing.JButton();
        typeComboBox = new javax.swing.JComboBox<>();

        // Closing the window disposes it, just as Cancel does.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("New File");

        nameLabel.setText("File name");

        nameField.setText("new_file");

        createdLabel.setText("Created file");

        locationField.setEditable(false);
        // Placeholder text, replaced by the constructor before the window is shown.
        locationField.setText("this/is/the/location/of/the/file.dsi");

        cancelButton.setText("Cancel");

        okButton.setText("Ok");

        locationLabel.setText("Location in project");

        // Placeholder text, replaced by the constructor with the project folder name.
        projectLocationField.setText("jTextField3");

        chooseButton.setText("Choose");

        // Item order matters: index 0, the custom type, is the fallback of selectFileType and
        // carries no extension.
        typeComboBox.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "Custom file type", "dScript source file (.dsi)", "HTML document (.htm)", "Javascript file (.js)", "CSS file (.css)" }));

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(typeComboBox, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(cancelButton, javax.swing.GroupLayout.PREFERRED_SIZE, 95, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(okButton, javax.swing.GroupLayout.PREFERRED_SIZE, 95, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(createdLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addGap(5, 5, 5))
                            .addGroup(layout.createSequentialGroup()
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                    .addComponent(locationLabel)
                                    .addComponent(nameLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 74, javax.swing.GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 22, Short.MAX_VALUE)))
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(locationField)
                            .addComponent(nameField)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(projectLocationField, javax.swing.GroupLayout.PREFERRED_SIZE, 223, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(chooseButton, javax.swing.GroupLayout.PREFERRED_SIZE, 62, Short.MAX_VALUE)))))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(typeComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(nameField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(nameLabel))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(locationLabel)
                    .addComponent(projectLocationField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(chooseButton))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(locationField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(createdLabel))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(okButton)
                    .addComponent(cancelButton))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pack();
        // Centers the window on the screen.
        setLocationRelativeTo(null);
    }

    private javax.swing.JButton cancelButton;
    private javax.swing.JButton chooseButton;
    private javax.swing.JLabel createdLabel;
    private javax.swing.JTextField locationField;
    private javax.swing.JLabel locationLabel;
    private javax.swing.JTextField nameField;
    private javax.swing.JLabel nameLabel;
    private javax.swing.JButton okButton;
    private javax.swing.JTextField projectLocationField;
    private javax.swing.JComboBox<String> typeComboBox;
}
