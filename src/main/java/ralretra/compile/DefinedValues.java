/*
 * Collects the names a source text declares with #define, adds names for the current device type
 * from Module, and answers whether a name is among them. The constructor scans the whole source
 * once. skipWhitespace steps over blanks and ';' comments, parseDefines finds each word that
 * starts with '#', and readIdentifier records the name that follows a #define.
 */
package ralretra.compile;

import ralretra.io.Module;

import java.util.ArrayList;
import java.util.List;

public class DefinedValues
{
	private List<String> definedNames = new ArrayList<String>();
	private final String source;
	private long lineNumber = 0;
	
	
	public DefinedValues(String source)
	{
		this.source = source;
		parseDefines();
		
		// Device names are added in several spellings because isDefined matches case-sensitively.
		switch(Module.getDeviceType()){
	case 30:
		definedNames.add("DS3484");
		definedNames.add("dS3484");
		definedNames.add("ds3484");
		break;
	case 31:
		definedNames.add("DS1242");
		definedNames.add("dS1242");
		definedNames.add("ds1242");
		break;
	case 34:
		definedNames.add("DS2824");
		definedNames.add("dS2824");
		definedNames.add("ds2824");
		break;
	case 35:
		definedNames.add("DS378");
		definedNames.add("dS378");
		definedNames.add("ds378");
		break;
	case 36: 
		definedNames.add("TCP184");
		definedNames.add("tcp184");
		
	default:
		break;
	}
	}

	private void parseDefines()
	{
		int i = 0;
		
		while(i<source.length())
		{
			i = skipWhitespace(i);
			int j;
			if(i>=source.length())
			{
				break;
			}
			
			// Any character other than '#' is stepped over singly, so a '#' anywhere, even
			// mid-word as in "a#define X", starts a directive word.
			if(source.charAt(i)!='#')
			{	
				if(source.charAt(i)=='\n')	lineNumber++;
				i++;
				continue;
			}
			else
			{
				j = i+1;
				
				StringBuilder metaWord = new StringBuilder();
				metaWord.append(source.charAt(i));
				// The directive word runs to the next whitespace or the end of the text; allowing
				// j to equal the length lets a word at the very end finish without reading past
				// it.
				while(j<=source.length())
				{
					if(j==source.length() || Character.isWhitespace(source.charAt(j)))
					{
						// Only an exact "#define" reads a name, and other '#' words are passed
						// over. skipWhitespace crosses newlines and ';' comments, so "#define ;
						// note\nFOO" records FOO.
						if(metaWord.toString().equals("#define"))
						{
							j = skipWhitespace(j);
							j = readIdentifier(j);
						}
						break;
					}
					metaWord.append(source.charAt(j));
					j++;
				}
				
				//should now be pointing at thing after ehte deifine, if define
				i = j;
			}
		}
	}
	
	private int skipWhitespace(int i) 
	{
		//semicolon supports comments to end of line
		boolean bSkipToEndOfLine = false;
		// Guards charAt when scanning starts at the end, as after a "#define" that ends the text.
		if (i==source.length())
			return i;
		while(true)
		{
			// Stops at the first character that is neither whitespace nor ';' outside a comment. A
			// ';' hides everything up to the newline, so for "  ; x\nA" the index of A is
			// returned.
			if(!Character.isWhitespace(source.charAt(i)) && source.charAt(i)!=';' && bSkipToEndOfLine!=true)
				break;
			if(source.charAt(i)=='\n')
			{	
				lineNumber++;
				bSkipToEndOfLine = false;
			}
			if(source.charAt(i)==';')
			{	
				bSkipToEndOfLine = true;
			}
			i++;
			if(i==source.length())
				break;
		}
		return i;
	}

	/**
	 * Records a name that starts with a letter and goes on with letters, digits or '_'. Returns
	 * the index after it; if no letter is at i (or i is the end), nothing is recorded and i is
	 * returned.
	 */
	private int readIdentifier(int i)
	{
		int j = i;
		StringBuilder str = new StringBuilder();
		if(i<source.length() && Character.isLetter(source.charAt(i)))
		{
			str.append(source.charAt(j));
			j++;
			if(j>=source.length())
			{
				definedNames.add(str.toString());
				return j;
			}
			while(j<=source.length())
			{
				char ch = source.charAt(j);
				if(Character.isLetterOrDigit(ch) || ch=='_')
				{
					str.append(source.charAt(j));
					j++;
					if(j>=source.length())
					{
						definedNames.add(str.toString());
						return j;
					}
					continue;
				}
				else
					break;
			}
			definedNames.add(str.toString());
		}
		return j;
	}

	/**
	 * Matching is exact and case-sensitive.
	 */
	public final boolean isDefined(String val)
	{
		if(definedNames.contains(val))
			return true;
		return false;
	}
	
	
}
