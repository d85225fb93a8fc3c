package ralretra.compile;

/**
 * One token record on the parser's stack; CompilerBase preallocates 100 of them.
 */
public class Stack
{
	/**
	 * the kind of token
	 */
	public Types.Tokens token;
	
	/** the offset of the first character
	 */
	public long start;
	
	/** the offset after the last character
	 */
	public long end;
	
	/**
	 * the line number with which this token is associated
	 */
	public long lineNumber;
	
	/**
	 * the column associated with this token
	 */
	public long columnNumber;
	
	/**
	 * the depth in the recursive descent
	 */
	public int depth;
	
	/**
	 * a label field assigned to the token
	 */
	public String label;
	
	/**
	 * the code position of a select's first case test
	 */
	public long selectStart;
	
	/**
	 * the type value of a for loop's counter
	 */
	public int varSlot;
}
