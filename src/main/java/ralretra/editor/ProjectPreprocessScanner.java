/*
 * Rebuilds the shared define list for a whole project. The constructor empties the list, builds
 * each project file's full path from the project folder, then scans those files one by one in a
 * background task. It returns before the scan ends and keeps no handle to the task, so defines
 * appear gradually and callers cannot wait for completion.
 */
package ralretra.editor;

import ralretra.project.FileData;
import ralretra.project.ProjectData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FilenameUtils;

public class ProjectPreprocessScanner {
    
    private List<String> pendingFiles;
    
    public ProjectPreprocessScanner(ProjectData project){
        PreoprcessorDefineList.clear();
        this.pendingFiles = new ArrayList<>();
        collectFiles(project);                      // Fetch all the project files.
        // With no executor given, supplyAsync runs on the common fork-join pool; a file that fails
        // to scan is logged and the loop moves on to the next.
        CompletableFuture.supplyAsync(new Supplier<Boolean>(){
            @Override
            public Boolean get() {
                Iterator iterator = pendingFiles.iterator();
                while(iterator.hasNext()){
                    String file = (String)iterator.next();      // Iterate through each file path.
                    PreProcessorFileScaner scaner = new PreProcessorFileScaner(file);
                    try {
                        scaner.scan();                          // call the scan for each file.
                    } catch (IOException ex) {
                        Logger.getLogger(ProjectPreprocessScanner.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
                return true;
            }
                
        });
    }
    
    private void collectFiles(ProjectData project){
        pendingFiles.clear();
        Iterator iterator = project.files.iterator();
        while(iterator.hasNext()){
            FileData file = (FileData)iterator.next();
            pendingFiles.add(FilenameUtils.getFullPath(project.path) + file.file);
        }
    }
}
