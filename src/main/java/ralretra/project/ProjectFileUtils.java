/*
 * Builds the JSON for a project file and writes or reads JSON documents. writeNewProjectFile
 * builds the object with createProjectJson and saves it through writeJsonFile as <projectName>.dsj
 * in the workspace folder, and readJsonFromUrl parses a JSON object from any URL.
 */
package ralretra.project;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URL;

import javax.swing.JOptionPane;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public final class ProjectFileUtils {
    public static void writeNewProjectFile(String workspaceFolder, String projectName, boolean enableWeb) throws URISyntaxException{
        // For workspace "/w" and name "demo" the file becomes "/w/demo.dsj" where the separator is
        // "/".
        JSONObject object = createProjectJson(projectName, enableWeb);
        //write it
        writeJsonFile(workspaceFolder + File.separator + projectName + ".dsj", object);
    }

    public static JSONObject createProjectJson(String projectName, boolean enableWeb) {
        JSONObject object = new JSONObject();
        object.put("name", projectName);
        object.put("version", "1");
        if (enableWeb) {
            // The web entry is a path relative to the project, "/web" or "\web" by platform, and
            // an empty string when web is off.
            object.put("web", File.separator + "web");
        } else {
            object.put("web", "");
        }
        JSONArray files = new JSONArray();

        // files starts empty; ProjectFormatConvertor fills it with one entry per source file.
        object.put("files", files);
        return object;
    }

    public static void writeJsonFile(String path, JSONObject object) {
        FileWriter fw = null;
        //get a writer for the file at the location
        File outFile = new File(path);
        try {
            //write it
            fw = new FileWriter(outFile);
            // The writer uses the platform's default charset.
            fw.write(object.toJSONString());
            fw.flush();
        } catch (IOException e) {
            e.printStackTrace();
            // Errors are not passed to the caller; the user sees this dialog instead.
            JOptionPane.showMessageDialog(null, "Could not write to project file, make sure that you have permission to write to this location");

        } finally {
            try {
                // the writer is null when the file could not be opened
                if (fw != null) {
                    fw.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static JSONObject readJsonFromUrl(URL url) {
        try (BufferedReader rd = new BufferedReader(new InputStreamReader(url.openStream()))) {
            JSONParser p = new JSONParser();
            
            // The cast fails if the top-level JSON value is not an object.
            return (JSONObject) p.parse(rd);
        } catch (Throwable e) {
            // Every failure, including parse errors and the cast above, reaches the caller
            // unchanged and undeclared.
            throw sneakyThrow(e);
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown as is; the RuntimeException
        // return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
