/*
 * Converts an older project file in place into the JSON project format. convert takes the project
 * name from the file name and reads the web folder from the old file through XMLFileHandeler. It
 * lists every .dsi file in the same directory as a compiled source entry. Then it deletes the old
 * file and writes the JSON object to the same path.
 */
package ralretra.project;

import ralretra.editor.EditorWindow;
import ralretra.exception.XMLFileException;
import ralretra.io.XMLFileHandeler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FilenameUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ProjectFormatConvertor {
    
    public static void convert (String oldProjectPath) {
        String webFolder = getWebFolder(oldProjectPath);
        
        String projectName = FilenameUtils.getName(oldProjectPath);
        // Cuts at the first dot, so "demo.v2.old" gives "demo"; a name with no dot makes substring
        // throw.
        projectName = projectName.substring(0,projectName.indexOf("."));
        
        JSONObject object = ProjectFileUtils.createProjectJson(projectName, false); // no web!
        
        // Replaces the empty web value with the folder read from the old file.
        object.put("web", webFolder);
        
              
        
        JSONArray filesArray = (JSONArray)object.get("files");
        
        
        filesArray.clear();
        
        File workingDirectory = new File(FilenameUtils.getFullPath(oldProjectPath));
        
        File[] listFiles = workingDirectory.listFiles();
        
        List<String> sourceFiles = new ArrayList<>();
        
        // Only the project's own directory is scanned, not subdirectories, and entries keep the
        // file name alone.
        for(File file: listFiles){
            
            if(file.toString().endsWith(".dsi")){
                
                sourceFiles.add(FilenameUtils.getName(file.toString()));
                
            }
            
        }
        
        for (String fileName : sourceFiles) {
            
            JSONObject srcFile = new JSONObject();
            srcFile.put("file", fileName);
            srcFile.put("compile", true);
            filesArray.add(srcFile);
            
            
        }
      
        
        try {
            // If the delete fails it is only logged, and writeJsonFile then overwrites the file
            // anyway.
            Files.delete(Paths.get(oldProjectPath));
        } catch (IOException ex) {
            Logger.getLogger(EditorWindow.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        ProjectFileUtils.writeJsonFile(oldProjectPath, object);
        
        
        
    }
    
    private static String getWebFolder(String oldProjectPath){
        
        // The result always starts with the separator: a web text of "www" gives "/www" on Unix,
        // and a read failure leaves just "/".
        String web = File.separator;
        
        try {
            XMLFileHandeler xmlfh = new XMLFileHandeler(oldProjectPath);
            web += xmlfh.readWebText();
        } catch (XMLFileException ex) {
            Logger.getLogger(EditorWindow.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        
        
        return web;
        
    }
    
    
    
    
    
}
