package ralretra.project;

import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

/**
 * Reads and changes project files. Every change is read from and written back to the file at
 * the project's path, copied into the given ProjectData and announced to the update listeners
 * with the project path as the action command.
 */
public final class Project {

    /**
     * Returns null when the file cannot be read as a project. The extension is not checked.
     */
    public static ProjectData load(Path p) {
        ProjectData d = new ProjectData();
        d.path = p.toString();
        try {
            fill(d, read(d));
        } catch (Exception ex) {
            Logger.getLogger(Project.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
        return d;
    }

    public static void addUpdateListener(ActionListener listener) {
        ProjectUpdateEventHandeler.addListener(listener);
    }

    public static boolean containsFile(String name, ProjectData d) throws IOException, ParseException {
        return find(read(d), name) != null;
    }

    /**
     * Appends the file at the end of the compile order. Only .dsi files are marked for
     * compilation.
     */
    public static void addFile(String file, ProjectData d) throws IOException, ParseException, URISyntaxException {
        JSONObject json = read(d);
        JSONObject entry = new JSONObject();
        entry.put("file", file);
        entry.put("compile", file.toLowerCase().endsWith(".dsi"));
        ((JSONArray) json.get("files")).add(entry);
        write(d, json, null, file, "files");
    }

    /**
     * Only the project entry is removed; the file stays on disk.
     */
    public static void removeFile(String name, ProjectData d) throws IOException, ParseException, URISyntaxException {
        JSONObject json = read(d);
        ((JSONArray) json.get("files")).remove(find(json, name));
        write(d, json, name, null, "files");
    }

    public static void setFileCompile(String name, Boolean compile, ProjectData d) throws IOException, ParseException, URISyntaxException {
        JSONObject json = read(d);
        JSONObject entry = find(json, name);
        if (entry == null) {
            throw new IOException(name + " is not part of the project");
        }
        entry.put("compile", compile);
        write(d, json, name, compile, "files");
    }

    public static void clearFiles(ProjectData d) throws IOException, ParseException {
        JSONObject json = read(d);
        ((JSONArray) json.get("files")).clear();
        write(d, json, null, null, "files");
    }

    public static void setWeb(String web, ProjectData d) throws IOException, ParseException, URISyntaxException {
        JSONObject json = read(d);
        json.put("web", web);
        write(d, json, d.webPage, web, "web");
    }

    /**
     * The file was already moved on disk. A name that is not in the project changes nothing, and
     * an entry in a sub-folder keeps its folder.
     */
    public static void renameFile(ProjectData d, String oldName, String newName) throws IOException, ParseException, URISyntaxException {
        JSONObject json = read(d);
        JSONObject entry = find(json, oldName);
        if (entry == null) {
            return;
        }
        entry.put("file", FilenameUtils.getPath((String) entry.get("file")) + newName);
        write(d, json, oldName, newName, "files");
    }

    /**
     * The project file was already moved to newName.dsj in the same folder; d is pointed at it.
     */
    public static void renameProject(ProjectData d, String newName) throws IOException, ParseException {
        String oldPath = d.path;
        d.path = FilenameUtils.getFullPath(oldPath) + newName + ".dsj";
        JSONObject json = read(d);
        json.put("name", newName);
        write(d, json, oldPath, d.path, "name");
    }

    /**
     * Copies the project folder, without project files and hidden backups, to dir/name and writes
     * dir/name/name.dsj. Returns the path of the new project file.
     */
    public static String copyProject(String dir, String name, ProjectData d) throws IOException {
        File target = new File(dir, name);
        if (target.exists()) {
            throw new IOException(target + " already exists");
        }
        FileUtils.copyDirectory(new File(FilenameUtils.getFullPath(d.path)), target,
                (File f) -> !f.getName().startsWith(".") && !f.getName().endsWith(".dsj"));
        JSONObject json = read(d);
        json.put("name", name);
        // the selected tab is stored with its absolute path, which belongs to the old project
        json.remove("currentFile");
        String newPath = new File(target, name + ".dsj").toString();
        ProjectFileUtils.writeJsonFile(newPath, json);
        return newPath;
    }

    public static void storeCurrentFile(ProjectData d, String absPath) throws IOException, ParseException, URISyntaxException {
        JSONObject json = read(d);
        json.put("currentFile", absPath);
        write(d, json, null, null, null);
    }

    public static void storeOpenFiles(ProjectData d, String[] entries) throws IOException, ParseException, URISyntaxException {
        JSONObject json = read(d);
        JSONArray tabs = new JSONArray();
        for (String entry : entries) {
            tabs.add(entry);
        }
        json.put("openTabs", tabs);
        write(d, json, null, null, null);
    }

    private static JSONObject read(ProjectData d) throws IOException {
        return ProjectFileUtils.readJsonFromUrl(new File(d.path).toURI().toURL());
    }

    /**
     * Matches an entry by its whole text or by its bare file name.
     */
    private static JSONObject find(JSONObject json, String name) {
        for (Object o : (JSONArray) json.get("files")) {
            String file = (String) ((JSONObject) o).get("file");
            if (file.equals(name) || FilenameUtils.getName(file).equals(name)) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    /**
     * Writes the file and copies it into d. A null type changes only the stored tabs, which no
     * listener shows, so no event is fired.
     */
    private static void write(ProjectData d, JSONObject json, Object oldValue, Object newValue, String type) {
        ProjectFileUtils.writeJsonFile(d.path, json);
        fill(d, json);
        if (type != null) {
            ProjectUpdateEventHandeler.fireProjectUpdate(oldValue, newValue, d, d.path, type);
        }
    }

    /**
     * A missing name or file list fails, so such a file is no project.
     */
    private static void fill(ProjectData d, JSONObject json) {
        d.name = json.get("name").toString();
        d.webPage = (String) json.get("web");
        d.files.clear();
        for (Object o : (JSONArray) json.get("files")) {
            FileData file = new FileData();
            file.file = (String) ((JSONObject) o).get("file");
            file.compile = Boolean.TRUE.equals(((JSONObject) o).get("compile"));
            d.files.add(file);
        }
        d.openTabs.clear();
        if (json.get("openTabs") != null) {
            d.openTabs.addAll((JSONArray) json.get("openTabs"));
        }
        d.currentFile = (String) json.get("currentFile");
    }
}
