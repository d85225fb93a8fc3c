/*
 * Holds compiler state that is static and so shared by every instance: a counter, one symbol table
 * and 100 Stack slots. Each constructor call resets all of it, so building a second compiler wipes
 * the first one's symbols and stacks.
 */
package ralretra.compile;

public class CompilerBase
{
	protected static int counter = 0;
	protected static SymbolTab symbolTable = new SymbolTab();
	protected static Stack[] stacks;
	protected CompilerNotificationListener notificationListener;
	
	public final void setNotificationListener(CompilerNotificationListener notificationListener)
	{
		this.notificationListener = notificationListener;
	}
	
	CompilerBase()
	{
		initialize();
	}
	
	protected static boolean isIdentifierChar(char ch)
	{
		if(Character.isLetterOrDigit(ch))
			return true;
		if(ch=='_')
			return true;
		return false;
	}

	private static void initialize()
	{
		symbolTable.clear();
		
		counter = 0;
		
		stacks = new Stack[100];
		for (int i=0; i<100;i++)
			stacks[i]= new Stack();
	}
}
