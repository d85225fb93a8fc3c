/*
 * Keeps the compiler's symbols in a list that is searched linearly by kind and name, and drives
 * the call-graph stack sizing. Getters and setters act on the last matching entry, so a later
 * duplicate shadows an earlier one. A miss yields 0 or changes nothing. setParam and setScope copy
 * the scope into the call tree as its local stack size, addCallee records call edges, and
 * checkRecursion sizes each function that has a recursion flag.
 */
package ralretra.compile;

import ralretra.exception.RecursiveFunctionsError;

import java.util.ArrayList;
import java.util.List;

public class SymbolTab
{
	private List<SymbolEntry> entries = new ArrayList<SymbolEntry>();
	public int nextId;
	/**
	 * The compiler's pass, 1 to 3; symbols are added in pass 1 only.
	 */
	public int pass;
	
	
	SymbolTab()
	{
		
	}

    public final boolean contains(Types.SymTypes type, String name)
    {
    	for(SymbolEntry se : entries)
    	{
    		if(se.type == type && se.name.equals(name))
        			return true;
        }
    	return false;
    }

	public final void clear()
	{
		entries.clear();
		// The call-tree registry is static and keeps the first tree per name, so stale trees from
		// a previous compile would otherwise shadow new entries with the same name.
		FunctionCallTree.clearRegistry();
	}
	
	public final void add(SymbolEntry entry)
    {
		entries.add(entry);
	}
    
    /**
     * A missing symbol and a stored 0 both give 0.
     */
    public final long getValue(Types.SymTypes type, String name)
    {
    	SymbolEntry ret = null;
    	for(SymbolEntry se : entries)
    	{
    		if(se.type == type && se.name.equals(name))
    			ret = se;
    	}
    	if(ret==null)
    		return 0;
		return ret.value;
    }

    public final void setValue(Types.SymTypes type, String name, int value)
    {
    	SymbolEntry ret = null;
    	for(SymbolEntry se : entries)
    	{
    		if(se.type == type && se.name.equals(name))
    			ret = se;
    	}
    	if(ret==null)
    		return;
    	ret.value = value;
    }

    public final int getAddress(Types.SymTypes type, String name)
    {
    	SymbolEntry ret = null;
    	for(SymbolEntry se : entries)
    	{
    		if(se.type == type && se.name.equals(name))
    			ret = se;
    	}
    	if(ret==null)
    		return 0;
		// The long address is narrowed to int, so values beyond int range wrap.
		return (int)ret.address;
    }

    public final int getScope(Types.SymTypes type, String name)
    {
    	SymbolEntry ret = null;
    	for(SymbolEntry se : entries)
    	{
    		if(se.type == type && se.name.equals(name))
    			ret = se;
    	}
    	if(ret==null)
    		return 0;
		return ret.scope;
    }

    public final int getArity(Types.SymTypes type, String name)
    {
    	SymbolEntry ret = null;
    	for(SymbolEntry se : entries)
    	{
    		if(se.type == type && se.name.equals(name))
    			ret = se;
    	}
    	if(ret==null)
    		return 0;
		return ret.arity;
    }

    public final int getParamCount(Types.SymTypes type, String name)
    {
    	SymbolEntry ret = null;
    	for(SymbolEntry se : entries)
    	{
    		if(se.type == type && se.name.equals(name))
    			ret = se;
    	}
    	if(ret==null)
    		return 0;
		return ret.paramCount;
    }

    public final int getParamKind(Types.SymTypes type, String name, int findex)
    {
    	SymbolEntry ret = null;
    	for(SymbolEntry se : entries)
    	{
    		if(se.type == type && se.name.equals(name))
    			ret = se;
    	}
    	if(ret==null)
    		return 0;
		// findex must be 0 to 127, the size of the paramKinds array.
		return (int)ret.paramKinds[findex];
    }

    public final void setParam(Types.SymTypes type, String name, String pname, int pindex, int pkind, int pscope)
    {
    	SymbolEntry ret = null;
    	for(SymbolEntry se : entries)
    	{
    		if(se.type == type && se.name.equals(name))
    			ret = se;
    	}
    	if(ret==null)
    		return;
    	ret.paramNames[pindex] = pname;
    	ret.paramKinds[pindex] = (byte)pkind;
    	// paramCount takes the index just written, not a running total. Writing parameters at 1, 2
    	// and 3 leaves it at 3, while writing only at 0 leaves it at 0.
    	ret.paramCount = pindex;
    	ret.scope = pscope;
    	// The scope doubles as the local stack size in computeStackSize. Only FUNCTION and THREAD
    	// entries have a callTree, so any other kind throws NullPointerException here.
    	ret.callTree.localStackSize = ret.scope;
    }
    
    public final void setScope(Types.SymTypes type, String name, int pscope)
    {
    	SymbolEntry ret = null;
    	for(SymbolEntry se : entries)
    	{
    		if(se.type == type && se.name.equals(name))
    			ret = se;
    	}
    	if(ret==null)
    		return;
    	ret.scope = pscope;
    	ret.callTree.localStackSize = ret.scope;
    }
	
    public final void setAllowsRecursion(Types.SymTypes type, String name, boolean yes)
    {
    	SymbolEntry ret = null;
    	for(SymbolEntry se : entries)
    	{
    		if(se.type == type && se.name.equals(name))
    			ret = se;
    	}
    	if(ret==null)
    		return;
    	ret.allowsRecursion = yes;
    	ret.hasRecursionFlag = true;
    	// Copied to the call tree because computeStackSize reads the flag of the first function on
    	// its path from the registry, not from this entry.
    	ret.callTree.allowsRecursion = yes;
    }
    
    public final void checkRecursion() throws RecursiveFunctionsError
    {
    	boolean threadsHaveRecursion = false;
    	List<String> threadNames = new ArrayList<String>();
    	for(SymbolEntry se : entries)
    	{
    		if(se.type == Types.SymTypes.FUNCTION && se.hasRecursionFlag)
    		{	
    			try{
    				// Each flagged function is a root in list order. A tree already sized as
    				// someone's callee returns its memoised result.
    				se.stackSize = se.callTree.computeStackSize();
    			} 
    			catch(Exception recursionError)
    			{
    				threadsHaveRecursion = true;
    				// Each message names the root and the recursive function, so a root that
    				// reaches the same recursion twice is listed once.
    				if(!threadNames.contains(recursionError.getMessage()))	threadNames.add(recursionError.getMessage());
    			}
    		}
    	}

		new FunctionCallTree();
    	// Emptying the registry after sizing means a later uncomputed computeStackSize finds no
    	// callees by name; only memoised trees still answer.
    	FunctionCallTree.clearRegistry();
		// All recursion errors are gathered first, so one RecursiveFunctionsError reports every
		// affected root.
		if(threadsHaveRecursion)	
    		throw new RecursiveFunctionsError("message", threadNames);

    }
    
	/**
	 * The entry named callerName gains calleeName in its list, so the edge runs from callerName to
	 * calleeName. Repeated edges are ignored.
	 */
	public final void addCallee(Types.SymTypes type, String calleeName, String callerName)
	{
		for(SymbolEntry se : entries)
    	{
    		if(se.type == type && se.name.equals(callerName))
    		{
    			FunctionCallTree caller = se.callTree;
    			if(!caller.callees.contains(calleeName))
    				(caller.callees).add(calleeName);
    		}
    	}
	}
	
	/**
	 * Only FUNCTION entries are returned; thread trees are left out.
	 */
	public final List<FunctionCallTree> getFunctionCallTrees()
	{
		List<FunctionCallTree> trees = new ArrayList<FunctionCallTree>();
		for(SymbolEntry se : entries)
		{
			if(se.type == Types.SymTypes.FUNCTION )
			{
				trees.add(se.callTree);
			}
		}
		return trees;
	}
	
	/**
	 * stackSize is set only by checkRecursion and only for flagged functions; others read the
	 * default 0.
	 */
	public final int getStackSize(Types.SymTypes type, String name)
    {
    	SymbolEntry ret = null;
    	for(SymbolEntry se : entries)
    	{
    		if(se.type == type && se.name.equals(name))
    			ret = se;
    	}
    	if(ret==null)
    		return 0;
		return ret.stackSize;
    }
    
}
