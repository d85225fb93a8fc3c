/*
 * Splits each line of a script document into RSyntaxTextArea tokens for highlighting. getTokenList
 * walks the segment one character at a time as a state machine, using currentState and tokenStart,
 * and sends every token through the overridden addToken. addToken filters the token types and,
 * through the map from getWordsToHighlight, turns keyword identifiers into reserved words or
 * directives. Outside strings and identifiers, a ';' starts a comment to the end of the line and a
 * '#' starts a preprocessor token that runs to the next ';'. A line also starts in preprocessor
 * state when an asynchronous check on its document offset says so.
 */
package ralretra;

import ralretra.compile.KeyWords;
import ralretra.editor.PreProcessLineIdicator;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.text.Segment;

import org.fife.ui.rsyntaxtextarea.AbstractTokenMaker;
import org.fife.ui.rsyntaxtextarea.RSyntaxUtilities;
import org.fife.ui.rsyntaxtextarea.Token;
import org.fife.ui.rsyntaxtextarea.TokenMap;

public class DScriptTokenMaker extends AbstractTokenMaker{

    /**
     * Index in the segment's array where the token being built begins. It is set when a new token
     * is entered and read when that token is emitted.
     */
    private int tokenStart;
    /**
     * Scanner state between characters: a Token type, or 32 for brackets. Whatever it holds after
     * the loop decides how the line's last token is emitted.
     */
    private int currentState;
    private boolean ignoredFlagA = false;
    private boolean ignoredFlagB = false;
    
    
    /**
     * Keywords from KeyWords.scriptKeywords become reserved words. The four directives are needed
     * because a '#' reached from whitespace starts an identifier, not a preprocessor token. So an
     * indented "#ifdef" is looked up here as an identifier and comes out as PREPROCESSOR.
     */
    @Override
    public TokenMap getWordsToHighlight() {
        
        String scriptKeywords[] = KeyWords.scriptKeywords;
        
        TokenMap tokenMap = new TokenMap();
        
        for(int i=0;i<scriptKeywords.length;++i) {
            tokenMap.put(scriptKeywords[i], Token.RESERVED_WORD);
        }
        
        tokenMap.put("#define", Token.PREPROCESSOR);
        tokenMap.put("#ifdef", Token.PREPROCESSOR);
        tokenMap.put("#else", Token.PREPROCESSOR);
        tokenMap.put("#endif", Token.PREPROCESSOR);
        
        return tokenMap;
      
    }
    
    
    /**
     * Every token passes through here. The listed types are kept. An identifier takes the map's
     * type when its text is in the map. Any other type, for example an unrecognized
     * initialTokenType carried to the end of the line, is stored as IDENTIFIER.
     */
    @Override
    public void addToken(Segment segment, int start, int end, int tokenType, int startOffset) {
        
        switch (tokenType) {
              case Token.COMMENT_EOL:
              case Token.LITERAL_NUMBER_DECIMAL_INT:
              case Token.LITERAL_STRING_DOUBLE_QUOTE:
              case Token.LITERAL_BACKQUOTE:
              case Token.VARIABLE:
              case Token.WHITESPACE:
              case Token.SEPARATOR:
              case Token.OPERATOR:
              case Token.PREPROCESSOR:
              case 32: // bracket tokens
                break;

              case Token.IDENTIFIER:
                  // identifiers that are keywords get the keyword's type
                  int value = wordsToHighlight.get(segment, start, end);
                  // TokenMap returns -1 when the text is not in the map, so the identifier keeps
                  // its type.
                  if (value != -1) {
                      tokenType = value;
                  }
                  break;

              default:
                  tokenType = Token.IDENTIFIER;
                  break;
        }
        
        super.addToken(segment, start, end, tokenType, startOffset);
        
    }
    
    
    
    /**
     * Any type other than VARIABLE gets the superclass's answer.
     */
    @Override
      public boolean getMarkOccurrencesOfTokenType(int type) {
        if (type==Token.VARIABLE) {
           // variables are always marked
        }
        else if (!super.getMarkOccurrencesOfTokenType(type)) {
          return false;
        }
        return true;
      }
    
    
    /**
    * Returns the first token in the linked list of tokens generated
    * from <code>text</code>.  This method must be implemented by
    * subclasses so they can correctly implement syntax highlighting.
    *
    * @param text The text from which to get tokens.
    * @param initialTokenType The token type we should start with.
    * @param startOffset The offset into the document at which
    *        <code>text</code> starts.
    * @return The first <code>Token</code> in a linked list representing
    *         the syntax highlighted text.
    */
      
      @Override
      public Token getTokenList(Segment text, int initialTokenType, int startOffset) {

        // The check runs on the common fork-join pool and is started before the segment is read,
        // so its answer can be abandoned if it is slow.
        CompletableFuture<Boolean> completableWorker = CompletableFuture.supplyAsync(()->{ return PreProcessLineIdicator.isActive(startOffset); });
        
        resetTokenList();

        char[] array = text.array;
        int offset = text.offset;
        int count = text.count;
        int end = offset + count;
        int newStartOffset = startOffset - offset;

        // Token starting offsets are always of the form:
        // 'startOffset + (currentTokenStart-offset)', but since startOffset and offset are
        // constant, tokens' starting positions become:
        // 'newStartOffset + currentTokenStart'.
        tokenStart = offset;
        currentState = initialTokenType;

        try{
            // Waits up to 100 ms. When the check reports true, the line starts in PREPROCESSOR
            // state whatever initialTokenType was, so the text up to the first ';' becomes one
            // preprocessor token. On timeout or failure the future is cancelled and
            // initialTokenType stands.
            if(completableWorker.get(100,TimeUnit.MILLISECONDS))currentState = Token.PREPROCESSOR;
            
        }
        catch(InterruptedException|ExecutionException|TimeoutException e){
            completableWorker.cancel(true);
        }
        
        
        
        int i = offset;

        for (; i < end; ++i) {
          
          char c = array[i];
          
          switch (currentState) {

            // In NULL state each character starts a token. tokenStart is set here and the
            // character becomes the token's first, so the chosen state judges the next character.
            case Token.NULL:

              tokenStart = i;
              switch (c) {

                case '\t':
                case ' ':
                  currentState = Token.WHITESPACE;
                  break;

                case '"':
                  currentState = Token.LITERAL_STRING_DOUBLE_QUOTE;
                  break;

                case '(': case ')':
                case '{': case '}':
                case '[': case ']':
                  
                  currentState = 32;
                  break;
  
                case '#':
                  
                  currentState = Token.PREPROCESSOR;
                  --i; // re-read '#' in the preprocessor state
                  continue;
                  
                // The ';' is the comment's first character. On the next character the COMMENT_EOL
                // state extends the comment to the end of the line.
                case ';':
                    currentState = Token.COMMENT_EOL;
                    break;

                case '/':
                case '-':
                case '+':
                case '*':
                case '=':
                case '&':
                case '|':
                case '!': 
                case '>': 
                case '<':
                case '^': 
                case '~':
                 
                  currentState = Token.OPERATOR;
                  break;

                default:

                  if (RSyntaxUtilities.isDigit(c)) {
                    currentState = Token.LITERAL_NUMBER_DECIMAL_INT;
                    break;
                  }

                  else if (RSyntaxUtilities.isLetter(c) || c=='/' || c=='_') {
                    currentState = Token.IDENTIFIER;
                    break;
                  }

                  else { 
                    // Any other character, including ',' and ':', starts an identifier.
                    currentState = Token.IDENTIFIER;
                  }

              }

              continue;
              
              // Whitespace runs until any other character. Each exit emits the run through i - 1
              // and makes i the new token's start.
              case Token.WHITESPACE:

              switch (c) {

                case '\t':
                case ' ':
                  continue; // Still whitespace.

                case '"':
                  addToken(text, tokenStart, i - 1, Token.WHITESPACE, newStartOffset + tokenStart);
                  tokenStart = i;
                  currentState = Token.LITERAL_STRING_DOUBLE_QUOTE;
                  continue;

                case '(': case ')':
                case '{': case '}':
                case '[': case ']':
                  addToken(text, tokenStart, i -1, Token.WHITESPACE, newStartOffset + tokenStart);
                  tokenStart = i;
                  currentState = 32;
                  continue;
                  
                case ';':
                    addToken(text, tokenStart, i -1, Token.WHITESPACE, newStartOffset + tokenStart);
                    tokenStart = i;
                    currentState = Token.COMMENT_EOL;
                    // This break leaves only the inner switch, so the loop continues and the next
                    // character is read in COMMENT_EOL state.
                    break;

                case '/':
                case '-':
                case '+':
                case '*':
                case '=':
                case '&':
                case '|': 
                case '>': 
                case '<':
                case '!':
                case '^': 
                case '~':

                  addToken(text, tokenStart, i - 1, Token.WHITESPACE, newStartOffset + tokenStart);
                  tokenStart = i;
                  currentState = Token.OPERATOR;
                  continue;

                // Unlike the NULL state, '#' and ',' land here as identifiers. This is how an
                // indented directive reaches the keyword map.
                default:
     
                  addToken(text, tokenStart, i - 1, Token.WHITESPACE, newStartOffset + tokenStart);
                  tokenStart = i;

                  if (RSyntaxUtilities.isDigit(c)) {
                    currentState = Token.LITERAL_NUMBER_DECIMAL_INT;
                    break;
                  }
                  else if (RSyntaxUtilities.isLetter(c) || c=='/' || c=='_') {
                    currentState = Token.IDENTIFIER;
                    break;
                  }
                  
                  else if(c==':'){
	 			    currentState = Token.IDENTIFIER;
		              break;
                  }

                  else { // Anything else is treated as an identifier
                    currentState = Token.IDENTIFIER;
                    break;
                  }

              } 
                
              continue;

            // Strings have no escapes: the first '"' after the opening one closes the token, quote
            // included. The opening quote itself is never tested here, because the state that saw
            // it set this state and moved on.
            case Token.LITERAL_STRING_DOUBLE_QUOTE:

              if (c=='"') {
                addToken(text, tokenStart, i, Token.LITERAL_STRING_DOUBLE_QUOTE, newStartOffset+tokenStart);
                currentState = Token.NULL;
              }
              
              continue;

            // Numbers accept digits, the letters a–f in either case and 'x', so "0x1F" and "12ab"
            // each stay one number. For "12g", the token "12" is emitted and 'g' is re-read in
            // NULL state, where it starts an identifier.
            case Token.LITERAL_NUMBER_DECIMAL_INT:

              switch (c) {

                case '\t':
                case ' ':
                  addToken(text, tokenStart, i - 1, Token.LITERAL_NUMBER_DECIMAL_INT, newStartOffset + tokenStart);
                  tokenStart = i;
                  currentState = Token.WHITESPACE;
                  continue;

                case '/':
                case '-':
                case '+':
                case '*':
                case '=':
                case '&':
                case '|':
                case '>':
                case '<':
                case '!':
                case '^':
                case '~':
                  addToken(text, tokenStart, i - 1, Token.LITERAL_NUMBER_DECIMAL_INT, newStartOffset + tokenStart);
                  tokenStart = i;
                  currentState = Token.OPERATOR;
                  continue;

                case '"':
                  addToken(text, tokenStart, i - 1, Token.LITERAL_NUMBER_DECIMAL_INT, newStartOffset + tokenStart);
                  tokenStart = i;
                  currentState = Token.LITERAL_STRING_DOUBLE_QUOTE;
                  continue;

                case ',':
                case '.':
                  addToken(text, tokenStart, i - 1, Token.LITERAL_NUMBER_DECIMAL_INT, newStartOffset + tokenStart);
                  tokenStart = i;
                  currentState = Token.SEPARATOR;
                  continue;

                case '(': case ')':
                case '{': case '}':
                case '[': case ']':
                  addToken(text, tokenStart, i -1, Token.LITERAL_NUMBER_DECIMAL_INT, newStartOffset + tokenStart);
                  tokenStart = i;
                  currentState = 32;
                  continue;

                case 'A': case 'B': case 'D':
                case 'C': case 'E': case 'F':
                case 'a': case 'b': case 'd':
                case 'c': case 'e': case 'f':
                case 'x':
                  continue;

                default:

                  if (RSyntaxUtilities.isDigit(c)) {
                    continue; // Still a number.
                  }

                  // The number ends here; re-read this char in the null state.
                  addToken(text, tokenStart, i - 1, Token.LITERAL_NUMBER_DECIMAL_INT, newStartOffset + tokenStart);
                  --i;
                  currentState = Token.NULL;
                  continue;

              } 

            // An identifier ends only at whitespace, '"', an operator, '.' or a bracket. ',', ';',
            // ':' and '#' stay inside it, so "a;b" is one identifier and no comment starts.
            case Token.IDENTIFIER:

              switch (c) {

                case '\t':
                case ' ':

                  addToken(text, tokenStart, i - 1, Token.IDENTIFIER, newStartOffset + tokenStart);
                  tokenStart = i;
                  currentState = Token.WHITESPACE;
                  continue;

                case '"':

                  addToken(text, tokenStart, i - 1, Token.IDENTIFIER, newStartOffset + tokenStart);
                  tokenStart = i;
                  currentState = Token.LITERAL_STRING_DOUBLE_QUOTE;
                  continue;

                case '/':
                case '-':
                case '+':
                case '*':
                case '=':
                case '&':
                case '|': 
                case '>': 
                case '<':
                case '!':
                case '^': 
                case '~':

                  addToken(text, tokenStart, i - 1, Token.IDENTIFIER, newStartOffset + tokenStart);
                  tokenStart = i;
                  currentState = Token.OPERATOR;
                  continue;
                  
                case '.':

                    addToken(text, tokenStart, i - 1, Token.IDENTIFIER, newStartOffset + tokenStart);
                    tokenStart = i;
                    currentState = Token.SEPARATOR;
                    continue;

                case '(': case ')':
                case '{': case '}':
                case '[': case ']':
                  addToken(text, tokenStart, i -1, Token.IDENTIFIER, newStartOffset + tokenStart);
                  tokenStart = i;
                  currentState = 32;
                  continue;

                default:

                  if (RSyntaxUtilities.isLetterOrDigit(c)) {
                    continue; // Still an identifier of some type.
                  }
                  // Any other char also stays in the identifier.
                  continue;

              } 
                
            case Token.SEPARATOR:

                // A '.' or ',' is emitted as an identifier token.
                addToken(text, tokenStart, i-1, Token.IDENTIFIER, newStartOffset + tokenStart);
                --i; // Go around and re-read this char in the null state.
                currentState = Token.NULL;
                continue;
                
            // Separator, operator and bracket tokens are always one character long. They are
            // emitted when the next character arrives, and that character is re-read, so "=="
            // becomes two operator tokens.
            case Token.OPERATOR:

              addToken(text, tokenStart, i-1, Token.OPERATOR, newStartOffset + tokenStart);
              --i; // Go around and re-read this char in the null state.
              currentState = Token.NULL;
              continue;

            case 32: // brackets

              addToken(text, tokenStart, i-1, 32, newStartOffset + tokenStart);
              --i; // Go around and re-read this char in the null state.
              currentState = Token.NULL;
              continue;

            // Jumping i to the last index ends the loop after the emit below, so the comment
            // covers tokenStart through the line's last character.
            case Token.COMMENT_EOL:
                // The comment runs to the end of the line.
                i = end - 1;
                break;
                
            case Token.PREPROCESSOR:
                    
                // The first ';' from the current column on ends the token. Example: for "#define
                // X ;c" at column 0, ';' is at 10, so i becomes offset+9 and the token covers
                // columns 0–9. ';' is then read in the null state.
                if(text.toString().indexOf(";", i - offset) != -1){
                    i = offset + text.toString().indexOf(";", i - offset)-1;
                    break;
                }else{
                    // With no ';' the directive fills the rest of the line.
                    i = end - 1;
                    break;
                }

            // An unrecognized initial state swallows the whole line. The final switch emits it,
            // and addToken stores it as IDENTIFIER.
            default:
                continue;
                
          } // End of switch (currentState).

          // Only the COMMENT_EOL and PREPROCESSOR states break out of the state switch to here.
          // They emit through index i inclusive and reset to NULL so the next character starts a
          // new token.
          addToken(text, tokenStart, i, currentState, newStartOffset + tokenStart);
          currentState = Token.NULL;

        } // End of for (int i=offset; i<end; i++).

        
        
        // currentState now shows whether a token is still open. With an empty segment the loop
        // never runs, so this switch alone builds the list.
        switch (currentState) {

            case Token.NULL: // Happens if the newline causes us to end on a new token
                addNullToken();
                break;

            // An open string ends the list without a null token. RSyntaxTextArea then hands
            // LITERAL_STRING_DOUBLE_QUOTE to the next line as its initialTokenType, and the string
            // carries on there.
            case Token.LITERAL_STRING_DOUBLE_QUOTE:
              addToken(text, tokenStart, end - 1, currentState, newStartOffset + tokenStart);
              break;

            // Any other open token is closed at the line's last character and followed by a null
            // token, so the next line starts in NULL state.
            default:
              addToken(text, tokenStart, end - 1, currentState, newStartOffset + tokenStart);
              addNullToken();

        }

        return firstToken;

      }
      
      
    
}
