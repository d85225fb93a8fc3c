/*
 * Public fields that bundle one compile's settings and results: object code, debug and web data
 * with sizes, error and warning counts, and success.
 */
package ralretra.compile;

public class Compile
{
	public byte[] objectCode;
	public byte[] debugInfo;
	public int errorCount;
	public int warningCount;
	public String sourceName;
	public boolean verbose = false;
	public Types.ErrLevels errorLevel;
	public CompilerNotificationListener notificationListener;
	public boolean success;
	public String byteCode;
	public int programSize;
	public byte[] webData;
	public int webSize;
}
