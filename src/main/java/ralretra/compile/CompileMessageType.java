/*
 * Lists the kinds a compiler message can be, from syntax errors to web warnings.
 */
package ralretra.compile;

public class CompileMessageType
{
	static public enum MessageType
	{
		SYNTAX_ERROR,
		WARNING,
		FAIL,
		OK,
		WEB_ERROR,
		WEB_WARNING;
		
		public static MessageType[] copyValues()
		{
			return (MessageType[])values().clone();
		}
	}
}
