package ralretra.compile;

public class CompilerMessage
{
	public final String text;
	public final long line;
	public final String detail;
	public final CompileMessageType.MessageType type;
	
	public CompilerMessage(String text, long line, String detail, CompileMessageType.MessageType type)
	{
		this.text = text;
		this.line = line;
		this.type = type;
		this.detail = detail;
	}
	
	/**
	 * For messages without a location: line 0 and an empty detail.
	 */
	public CompilerMessage(String text, CompileMessageType.MessageType type)
	{
		this.text = text;
		this.line = 0;
		this.type = type;
		this.detail = "";
	}
}
