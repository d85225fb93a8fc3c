package ralretra.editor.texteditor;

/**
 * Callback interface from goToLine dialog box.
 */
public interface GotoLineInterface
{

	/**
	 * Gets the parsed number unchecked. It may be zero, negative or past the last line.
	 */
	public void lineNumberCallback(int line);

}
