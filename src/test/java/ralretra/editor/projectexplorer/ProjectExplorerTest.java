package ralretra.editor.projectexplorer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.tree.TreeModel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProjectExplorerTest {

    private static String show(TreeModel model, Object node){
        StringBuilder s = new StringBuilder(node.toString());
        if(model.getChildCount(node) > 0){
            s.append('[');
            for(int i = 0; i < model.getChildCount(node); i++)
                s.append(i > 0 ? " " : "").append(show(model, model.getChild(node, i)));
            s.append(']');
        }
        return s.toString();
    }

    @Test
    void treeMirrorsProjectFolderAndRefreshes(@TempDir Path dir) throws Exception {
        Path root = Files.createDirectories(dir.resolve("blink"));
        for(String name : new String[]{"blink.dsj", "blink.dsi", ".blink.dsi", "blink.dbk", "web/index.htm"}){
            Files.createDirectories(root.resolve(name).getParent());
            Files.writeString(root.resolve(name), "");
        }
        ProjectExplorer explorer = new ProjectExplorer();
        String projectFile = root.resolve("blink.dsj").toString();
        explorer.setProject(projectFile);
        assertEquals("blink[web[index.htm] blink.dsi]", show(explorer.tree.getModel(), explorer.tree.getModel().getRoot()));

        Files.writeString(root.resolve("web/style.css"), "");
        explorer.setProject(projectFile);
        TreeModel model = explorer.tree.getModel();
        assertEquals("blink[web[index.htm style.css] blink.dsi]", show(model, model.getRoot()));
        Object css = model.getChild(model.getChild(model.getRoot(), 0), 1);
        assertEquals(root.resolve("web/style.css").toFile(), ((ProjectExplorer.TreeElement)css).file);
    }
}
