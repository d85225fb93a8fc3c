/*
 * One symbol-table row: kind, name, value, address, arity, scope, and up to 128 parameter names
 * and kinds. Function and thread entries also build a FunctionCallTree under their name. That tree
 * registers in a static registry where the first name wins, so a second entry with the same name
 * keeps its own tree but leaves the first one registered.
 */
package ralretra.compile;

public class SymbolEntry
{
	public Types.SymTypes type;
	public String name;
	public long value;
	public int arity;
	public long address;
	public byte paramKinds[];
	public String paramNames[];
	public int paramCount;
	public int scope;
	public FunctionCallTree callTree = null;
	public int stackSize;
	public boolean allowsRecursion;
	public boolean hasRecursionFlag = false;

	SymbolEntry(Types.SymTypes type, String name, long value) {
		this.type = type;
		this.name = name;
		this.value = value;
		// These are fixed 128-slot arrays. SymbolTab.setParam writes at whatever index it is
		// given, so an index of 128 or more throws ArrayIndexOutOfBoundsException.
		paramKinds = new byte[128];
        paramNames = new String[128];
        paramCount = 0;
        address = 0;
        scope = 0;
        if(type == Types.SymTypes.FUNCTION || type == Types.SymTypes.THREAD)
		{
			callTree = new FunctionCallTree(name);
		}
	}
	
	SymbolEntry(Types.SymTypes type, String name, long value, long address) {
		this.type = type;
		this.name = name;
		this.value = value;
		this.address = address;
		paramKinds = new byte[128];
        paramNames = new String[128];
        paramCount = 0;
        scope = 0;
		if(type == Types.SymTypes.FUNCTION || type == Types.SymTypes.THREAD)
		{
			callTree = new FunctionCallTree(name);
		}
	}

	SymbolEntry(Types.SymTypes type, String name, long value, int arity, int address) {
		this.type = type;
		this.name = name;
		this.value = value;
		this.arity = arity;
		this.address = address;
		paramKinds = new byte[128];
        paramNames = new String[128];
        paramCount = 0;
        scope = 0;
        if(type == Types.SymTypes.FUNCTION || type == Types.SymTypes.THREAD)
		{
			callTree = new FunctionCallTree(name);
		}
	}
}
