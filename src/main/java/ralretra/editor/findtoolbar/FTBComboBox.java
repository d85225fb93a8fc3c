/*
 * Editable combo box that keeps a most-recent-first list of at most ten distinct non-empty
 * strings. It converts that list to and from one comma-separated string for storage. Both
 * addRecentItem and restoreItems go through addItemFirst, which rebuilds the list without empty
 * entries and puts the new item on top.
 */
package ralretra.editor.findtoolbar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;

public class FTBComboBox extends JComboBox {
    
    public FTBComboBox() {
        this.setEditable(true);
    }
    
    /**
     * Returns true only when the item was actually added, so callers save just then. An empty
     * string or an exact duplicate returns false and leaves the order unchanged. Once an eleventh
     * entry is added, the bottom one is removed.
     */
    public final boolean addRecentItem(String item) {
        int items = this.getItemCount();
        if (item.equals("")) {
            return false;
        }
        for (int i=0; i<items; i++) {
            if (this.getItemAt(i).toString().equals(item)) {
                return false;
            }
        }
        addItemFirst(item);
        if (this.getItemCount()>10) removeItemAt(this.getItemCount()-1);
        return true;
    }
    
    /**
     * Compares each entry's toString against "", so blank placeholders are skipped.
     */
    private List<String> nonEmptyItems() {
        int items = this.getItemCount();
        List<String> itemsList = new ArrayList<>();
        for (int i=0; i<items; i++) {
            if (!this.getItemAt(i).toString().equals("")) {
                itemsList.add(this.getItemAt(i).toString());
            }
        }
        return itemsList;
    }
    public final String joinItems() {
        int items = this.getItemCount();
        String itemsString = "";
        for (int i=0; i<items; i++) {
            if (!this.getItemAt(i).toString().equals("")) {
                // Every item gets a leading comma: "a" and "b" give ",a,b". '%' and ',' inside an
                // item are written as "%25" and "%2C", so "a,b" stays one item.
                itemsString += ',' + this.getItemAt(i).toString().replace("%", "%25").replace(",", "%2C");
            }
        }
        return itemsString;
    }
    
    /**
     * Because joinItems puts a comma before every item, the first split element is "". The final
     * addItemFirst("") removes it and puts one blank entry on top, so ",a,b" gives "", "a", "b".
     * Decoding runs "%2C" before "%25", the reverse of encoding, so a stored "%252C" comes back as
     * the text "%2C".
     */
    public final void restoreItems(String itemsString) {
        List<String> items = Arrays.asList(itemsString.split(","));
        this.removeAllItems();
        for (String item : items) {
            this.addItem(item.replace("%2C", ",").replace("%25", "%"));
        }
        addItemFirst("");
    }
    
    /**
     * Rebuilds the whole list, dropping every empty entry, so the item just inserted is the only
     * one that can be empty.
     */
    public final void addItemFirst(String item) {
        List<String> items = nonEmptyItems();
        items.add(0, item);
        this.removeAllItems();
        for (String i : items) this.addItem(i);
    }
    
}
