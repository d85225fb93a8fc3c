/*
 * Holds the dScript keyword list in one array and answers whether a word is in it, using an exact,
 * case-sensitive match.
 */
package ralretra.compile;

import java.util.Arrays;

/**
 * The dScript keywords, one list for the compiler and the editor's highlighter.
 */
public class KeyWords
{
	/**
	 * Entries are matched exactly, so mixed-case ones such as "UTCport" and "FSopen" count as
	 * keywords only in that spelling, and "utcport" does not.
	 */
	public static final String scriptKeywords[] =
	{
		"int8",
		"eeint8",
		"int16",
		"eeint16",
		"int32",
		"eeint32",
		"string",
		"assert",
		"return",
		"for",
		"next",
		"if",
		"then",
		"elseif",
		"else",
		"endif",
		"do",
		"while",
		"until",
		"loop",
		"select",
		"case",
		"is",
		"to",
		"endselect",
		"bin",
		"dec",
		"hex",
		"thread",
		"threadsuspend",
		"threadstart",
		"threadsleep",
		"input",
		"const",
		"and",
		"or",
		"active",
		"inactive",
		"on",
		"off",
		"digitalpullup",
		"digitalnopullup",
		"analogref3",
		"analogref4",
		"analogref5",
		"serialport",
		"digitalport",
		"analogport",
		"flexport",
		"flexstatus",
		"tcpip",
		"aes",
		"clientport",
		"UTCport",
		"FSopen",
		"FSclose",
		"FSread",
		"html",
		"email",
		"easymail",
		"emailport",
		"eestring",
		"flstring",
		"flint32",
		"flint16",
		"flint8",
		"counters",
		"function",
		"endfunction",
		"array",
		"endthread",
	};

	public static boolean isKeyword(String word)
	{
		// Builds a list view over the array on each call and scans it with equals, so a null word
		// gives false.
		return Arrays.asList(scriptKeywords).contains(word);
	}
}
