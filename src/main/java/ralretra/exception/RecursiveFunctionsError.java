/*
 * Checked exception pairing a message with function names; the no-argument form leaves the list
 * null.
 */
package ralretra.exception;

import java.util.List;

public class RecursiveFunctionsError
	extends Exception
{
	public final List<String> functionNames;

	public RecursiveFunctionsError()
	{
		functionNames = null;
	}

	public RecursiveFunctionsError(String message, List<String> functionNames)
	{
		super(message);
		this.functionNames = functionNames;
	}
}
