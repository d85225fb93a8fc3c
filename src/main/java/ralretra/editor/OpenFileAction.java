/*
 * Shows an open dialog for source and web files and passes the chosen path on to another listener.
 * When the stored start folder is not a directory, it is replaced by the user's home folder, and
 * that replacement is kept for later calls. The dialog offers an "All Files" filter that hides dsj
 * and dbk files, plus one filter per source type, and starts on the dsi filter.
 */
package ralretra.editor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

public class OpenFileAction implements ActionListener {
    
    private ActionListener listener;
    private String directory;
    
    public OpenFileAction(String initDirectory, ActionListener actionListener){
        this.listener = actionListener;
        this.directory = initDirectory;
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        if(!Files.isDirectory(Paths.get(directory))){
            directory = System.getProperty("user.home").toString();
        }
        JFileChooser chooser = new JFileChooser(directory);
        FileNameExtensionFilter filter1 = new FileNameExtensionFilter("dScript source (dsi)", "dsi");
        FileNameExtensionFilter filter2 = new FileNameExtensionFilter("htm file", "htm");
        FileNameExtensionFilter filter3 = new FileNameExtensionFilter("html file", "html");
        FileNameExtensionFilter filter4 = new FileNameExtensionFilter("css file", "css");
        FileNameExtensionFilter filter5 = new FileNameExtensionFilter("javascript file", "js");
        
        ExclusionFileFilter filter6 = new ExclusionFileFilter("All Files", "dsj", "dbk");
        
        // Removes the chooser's built-in accept-all filter so the exclusion filter takes its
        // place.
        chooser.removeChoosableFileFilter(chooser.getFileFilter());
        chooser.addChoosableFileFilter(filter6);
        chooser.addChoosableFileFilter(filter1);
        chooser.addChoosableFileFilter(filter2);
        chooser.addChoosableFileFilter(filter3);
        chooser.addChoosableFileFilter(filter4);
        chooser.addChoosableFileFilter(filter5);
        chooser.setFileFilter(filter1);

        int returnVal = chooser.showDialog(chooser, "Open file");
        switch(returnVal){
            case JFileChooser.APPROVE_OPTION:
                // The listener gets this object as source, id 1, and the selected file's path as
                // the command string; cancel and error results send nothing.
                listener.actionPerformed(
                        new ActionEvent(this, 
                                1, 
                                chooser.getSelectedFile().toString())
                );
                
                break;
            case JFileChooser.CANCEL_OPTION:
                break;
        }
    }
 
    
}
