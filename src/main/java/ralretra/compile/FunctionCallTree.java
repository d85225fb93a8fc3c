/*
 * Computes stack sizes over a call graph of named functions by depth-first search. Each named
 * instance registers itself in a static registry, where the first one for a name wins, and callees
 * are looked up there by name. Every callee must therefore be registered before computeStackSize
 * runs. A static callStack holds the current path, and meeting a name already on it counts as
 * recursion. Results are memoised through computed.
 */
package ralretra.compile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FunctionCallTree
{
	private static HashMap<String, FunctionCallTree> registry = new HashMap<String, FunctionCallTree>();
	
	protected String name;
	List<String> callees;
	private boolean computed = false;
	private int maxCalleeStack = 0;
	int localStackSize = 0;
	public int stackSize = 0;
	public boolean allowsRecursion = false;
	private static List<String> callStack = new ArrayList<String>();
	
	public FunctionCallTree()
	{
		
	}
	
	public FunctionCallTree(String name)
	{
		this.callees = new ArrayList<String>();
		this.name = name;
		if(!registry.containsKey(name))
		{
			registry.put(name, this);
		}
	}
	
	public static void clearRegistry()
	{
		registry.clear();
	}
	
	public final int computeStackSize()
	{
		if(!computed)
		{
			if(callStack.contains(name))
			{
				// Only the flag of the path's first function counts. When it allows recursion, the
				// repeated call is skipped and adds just its partial size.
				if(!registry.get(callStack.get(0)).allowsRecursion)
				{
					Exception recursionError = new Exception("Thread "+callStack.get(0)+", Function "+name+" contains a " +
					"recursive call, manual setting of stack size required.");
					callStack.clear();
					throw sneakyThrow(recursionError);
				}
			}
			else
			{
				callStack.add(name);
				if(callees.isEmpty())
				{
					callStack.remove(name);
					computed = true;
				}
				else
				{
					for(String calleeName : callees)
					{
						FunctionCallTree callee = registry.get(calleeName);
						int currentStack = callee.computeStackSize();
						if(currentStack>maxCalleeStack)
						{
							maxCalleeStack = currentStack;
						}
					}
					callStack.remove(name);
					computed = true;
				}
			}
		}
		// largest callee stack plus this function's own stack space, with a margin of 4
		stackSize = maxCalleeStack + localStackSize + 4;
		return stackSize;
	}
	
	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
