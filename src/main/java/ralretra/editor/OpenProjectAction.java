package ralretra.editor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Lets the user pick a .dsj project file and forwards its path to the listener as the command of
 * an event with id 1.
 */
public class OpenProjectAction implements ActionListener{
        
    private ActionListener listener;
    private String directory;
    
    public OpenProjectAction(String initDirectory, ActionListener actionListener){
        this.listener = actionListener;
        this.directory = initDirectory;
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        if(directory == null || !Files.isDirectory(Paths.get(directory))){
            directory = System.getProperty("user.home").toString();
        }
        // Unless the home folder is used, the dialog opens one level above the stored folder, and
        // each call moves it up again. At a root, getParent gives null and the chooser opens its
        // default folder; the next call starts from the home folder.
        if(!directory.equals(System.getProperty("user.home"))) directory = new File(directory).getParent();
        JFileChooser chooser = new JFileChooser(directory);
        FileNameExtensionFilter filter1 = new FileNameExtensionFilter("dScript project (dsj)", "dsj");
        
        chooser.removeChoosableFileFilter(chooser.getFileFilter());
        chooser.addChoosableFileFilter(filter1);
        chooser.setFileFilter(filter1);

        int returnVal = chooser.showDialog(SwingUtilities.getRoot(chooser), "Open Project");
        switch(returnVal){
            case JFileChooser.APPROVE_OPTION:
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
