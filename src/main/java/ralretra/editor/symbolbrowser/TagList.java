package ralretra.editor.symbolbrowser;

import ralretra.editor.editorpreferences.PrefsBundle;
import ralretra.editor.texteditor.DscriptTextEditor;
import ralretra.themes.ThemeData;
import ralretra.themes.ThemeReader;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JList;

import org.json.simple.parser.ParseException;

/**
 * The symbol browser's JList component.
 */
public class TagList<E> extends JList {

    /**
     * Sorts and stores the symbol entries.
     */
    public final SortedListModel model = new SortedListModel();

    /**
     * Keeps the list in step with the document and handles selection of entries.
     */
    public final SymbolListener listener;

    /**
     * Sets up the model, the symbol listener and the theme colors.
     */
    public TagList() {
        setBorder(BorderFactory.createEmptyBorder());
        
        // The model must be in place before the listener, whose constructor registers its
        // selection handler on this list.
        setModel(model);
        listener = new SymbolListener(this);
        
        ThemeData td = loadTheme();
        setBackground(td.editorBackground);
        setForeground(td.guiText);
    }
    
    /**
     * Makes the list follow the given editor's document, listing its symbols; null empties it.
     */
    public final void setEditor(DscriptTextEditor ed) {
        if (listener.editor != null) {
            listener.editor.getDocument().removeDocumentListener(listener);
        }
        model.clear();
        listener.editor = ed;
        if (ed != null) {
            // The listener compares each edit with the text as it was before it.
            listener.documentText = ed.getDocumentText() + "\n";
            applyEdits(listener.parseTags(ed.getDocumentText()));
            ed.getDocument().addDocumentListener(listener);
        }
    }

    /**
     * Loads the color theme named in the preferences, or the default theme
     * if it cannot be read.
     * 
     * @return  the theme data structure
     */
    private static ThemeData loadTheme() {
        PrefsBundle pb = new PrefsBundle();
        ThemeData td;
        try { 
            // A theme that cannot be read or parsed falls back to the default ThemeData.
            td = ThemeReader.loadTheme(pb.themeName);
            
        } catch (IOException ex) {
            td = new ThemeData();
            
        } catch (ParseException ex) {
            td = new ThemeData();
        }
        return td;
    }

    /**
     * Performs the action indicated by the TagEditContext on the list model.
     *
     * @param edit the TagEditContext with the required link action
     */
    public final void applyEdit(TagEditContext edit) {
        int itemIndex;
        if (edit == null) {
            return;
        }
        
        // A replace whose old entry is missing adds the new one, a remove of a missing entry does
        // nothing, and an add skips a label already listed, so this path adds no duplicates.
        switch (edit.action) {
            case SymbolListener.ACTION_REPLACE:
                if ((itemIndex = model.indexOfEntry(edit.key)) != -1) {
                    model.replaceEntry(edit.label, edit.key, itemIndex);
                } else {
                    model.addEntry(edit.label);
                }
                break;
            case SymbolListener.ACTION_REMOVE:
                if (model.indexOfEntry(edit.key) != -1) {
                    model.removeEntry(edit.key);
                }
                break;
            case SymbolListener.ACTION_ADD:
                if (model.indexOfEntry(edit.label) == -1) {
                    model.addEntry(edit.label);
                }
                break;
            default:
                break;
        }

        // Sorting runs after every edit, so an index from indexOfEntry holds only until here.
        model.sort();
    }

    /**
     * Performs the actions indicated by the TagEditContexts in the *edits* 
     * list on the TagList's list model.
     *
     * @param edits	the TagEditContext list
     */
    public final void applyEdits(List<TagEditContext> edits) {
        TagEditContext edit;
        int itemIndex;
        // Null means the scan found no signatures.
        if (edits == null) {
            return;
        }
        for (Iterator<TagEditContext> it = edits.iterator(); it.hasNext();) {
            edit = it.next();
            switch (edit.action) {
                case SymbolListener.ACTION_REPLACE:
                    if ((itemIndex = model.indexOfEntry(edit.key)) != -1) {
                        model.replaceEntry(edit.label, edit.key, itemIndex);
                    } else {
                        model.addEntry(edit.label);
                    }
                    break;
                case SymbolListener.ACTION_REMOVE:
                    if (model.indexOfEntry(edit.key) != -1) {
                        model.removeEntry(edit.key);
                    }
                    break;
                case SymbolListener.ACTION_ADD:
                    if (model.indexOfEntry(edit.label) == -1) {
                        model.addEntry(edit.label);
                    }
                    break;
                default:
                    break;
            }
        }
        // One sort for the whole batch; indexes inside the loop refer to the unsorted order.
        model.sort();
    }
}
