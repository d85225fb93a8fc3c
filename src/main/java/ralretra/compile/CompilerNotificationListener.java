package ralretra.compile;

/**
 * Receives the compilers' errors, warnings and results.
 */
public interface CompilerNotificationListener
{
	void compilerStatusUpdate(CompilerMessage message);
}
