/*
 * Table model for a two-column grid held in the rows list: a check-box compile flag and a file
 * path. Only the flag column can be edited, and each edit is written back into its row before
 * listeners are notified.
 */
package ralretra.editor;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class FileTableModel extends AbstractTableModel{
    List<Row> rows = new ArrayList<>();

    private String[] columnNames = new String[] {"Compile", "File"
    };

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // Column 1 gives the file; any other index, in practice 0, gives the compile flag.
        if(columnIndex == 1)
            return rows.get(rowIndex).file;
        return rows.get(rowIndex).compile;
    }
    
    @Override
    public String getColumnName(int column) {
        return columnNames[column];
    }
    
    @Override
    public Class getColumnClass(int column) {
        // The column type is taken from the value in row 0, so a Boolean flag makes JTable draw
        // check boxes.
        return getValueAt(0, column).getClass();
    }  
    
    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        if(columnIndex == 0)
            return true;
        return false;
    }
    
    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
        if(columnIndex == 0){
            rows.get(rowIndex).compile = (Boolean)value;
            fireTableCellUpdated(rowIndex, columnIndex);
        }
    }
    
    final class Row{
        String file;
        Boolean compile;
        
        public Row(Boolean compile, String Path){
            this.file = Path; this.compile = compile;
        }
    }
}
