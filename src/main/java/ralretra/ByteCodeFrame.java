/*
 * Shows a block of text, such as a byte code listing, in a read-only window with a scrolling
 * monospaced text area. Both constructors build the same interface, and the one that takes a
 * string fills the area afterwards.
 */
package ralretra;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class ByteCodeFrame extends javax.swing.JFrame {

    public ByteCodeFrame() {
        buildUi();
    }//ctor

    public ByteCodeFrame(String byteCode) {
        buildUi();
        // The text is set after buildUi because textArea is only created there, so setting it
        // earlier would hit a null field.
        textArea.setText(byteCode);
    }//ctor

    private void buildUi(){
        scrollPane = new JScrollPane();
        textArea = new JTextArea();

        // Closing the window disposes only this frame and does not exit the program.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Byte code Viewer");
        setPreferredSize(new java.awt.Dimension(1900, 729));

        textArea.setEditable(false);
        textArea.setColumns(20);
        // A monospaced face keeps the columns of the listing aligned.
        textArea.setFont(new java.awt.Font("Courier", java.awt.Font.PLAIN, 13)); // NOI18N
        textArea.setRows(5);
        scrollPane.setViewportView(textArea);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addComponent(scrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 696, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addComponent(scrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 729, Short.MAX_VALUE)
        );

        // pack sizes the frame to the preferred size set above.
        pack();

    }//buildUi


    private JTextArea textArea;
    private JScrollPane scrollPane;
}//class
