package ralretra.compile;

/**
 * Compiles DScript source into bytecode. Methods stop at the first error they meet, report it
 * through notificationListener, and leave errorLevel set to something other than NONE.
 */
public class DSCompiler extends CompilerBase {

    private String fileName = "";

    /** The original DScript source code being compiled. */
    private final String source;

    /** Listing text of the declared constants. */
    private final StringBuilder listing2 = new StringBuilder();

    private int indentWidth = 3;

    private int bufferSize = 512;

    private static int codeBase;

    private int mode;

    /** Name used as the prefix of static symbol names. */
    private String currentName;

    private int int16Size = 2;

    private int fieldWidth = 3;

    private int int32Size = 4;

    /** The current write position in the code buffer. */
    private static int codePos;

    private static int callStackPos;

    /** The buffer that sub-command bytes are written to. */
    private final byte[] altCode;

    /** The compiled DScript bytecode output. */
    public final byte[] code;

    /** The current source line number being compiled. */
    private long lineNumber;

    private long lastValue;

    /** The current read position within the source string. */
    private int pos;

    /** The current write position in altCode. */
    private int bodyEnd;

    /** The current error level; NONE while compilation succeeds. */
    public Types.ErrLevels errorLevel;

    //--------------------------------------------------------------------------
    // parseBracketedValue
    //--------------------------------------------------------------------------

    /**
     * Parses a bracketed expression {@code [value]} from the source and
     * returns the evaluated result.
     *
     * @return the evaluated value inside the brackets, or 0 on error
     */
    private long parseBracketedValue() {

        long value = 0;

        skipWhitespace();

        if (errorLevel != Types.ErrLevels.NONE) {
            return value;
        }

        // The character is consumed even when it is not '[', so pos has already moved past it when
        // the error is reported.
        char ch = source.charAt(pos++);

        if (ch != '[') {
            notificationListener.compilerStatusUpdate(
                    new CompilerMessage(
                            String.format("File - " + fileName + " Line %d, Error - '[' expected", lineNumber),
                            lineNumber,
                            fileName,
                            CompileMessageType.MessageType.SYNTAX_ERROR));
            errorLevel = Types.ErrLevels.ERROR;
            return value;
        }

        value = evaluateExpression();

        skipWhitespace();

        // Any error from the expression or the whitespace skip makes the result 0, whatever was
        // evaluated.
        if (errorLevel != Types.ErrLevels.NONE) {
            return 0;
        }

        ch = source.charAt(pos++);

        if (ch != ']') {
            notificationListener.compilerStatusUpdate(
                    new CompilerMessage(
                            String.format("File - " + fileName + " Line %d, Error - ']' expected", lineNumber),
                            lineNumber,
                            fileName,
                            CompileMessageType.MessageType.SYNTAX_ERROR));
            errorLevel = Types.ErrLevels.ERROR;
            return 0;
        }

        return value;

    }

    //--------------------------------------------------------------------------
    // resolveThread
    //--------------------------------------------------------------------------

    /**
     * Reads a thread name from the source and looks it up in the symbol table.
     *
     * @return the thread's symbol value, or 0 on the first pass or if the
     *         thread is unknown
     */
    private int resolveThread() {

        int addr = 0;

        String str = readIdentifier();

        if (errorLevel != Types.ErrLevels.NONE) {
            return addr;
        }

        // On pass 1 the name is read only to advance pos. Lookup waits for a later pass, so a
        // thread used before its declaration is not reported as unknown on the first pass.
        if (symbolTable.pass == 1) {
            return addr;
        }

        if (symbolTable.contains(Types.SymTypes.THREAD, str)) {
            addr = symbolTable.getType(Types.SymTypes.THREAD, str);
        } else {
            notificationListener.compilerStatusUpdate(
                    new CompilerMessage(
                            String.format("File - " + fileName + " Line %d, Error - Unknown thread - %s", lineNumber, str),
                            lineNumber,
                            fileName,
                            CompileMessageType.MessageType.SYNTAX_ERROR));
            errorLevel = Types.ErrLevels.ERROR;
        }

        return addr;

    }

    //--------------------------------------------------------------------------
    // emitVariableAssign
    //--------------------------------------------------------------------------

    /**
     * Compiles a variable or array assignment statement.
     *
     * @param addr     the address of the variable or array in the symbol table
     * @param type     the type of the variable being assigned
     * @param arity    the number of array dimensions; zero for a scalar variable,
     *                 negative for an array reference
     */
    private void emitVariableAssign(long addr, int type, int arity) {

        // The statement is assembled in a local buffer and copied into code only at the end. Any
        // error return therefore leaves code and codePos untouched. No bounds check is made
        // against the 1000 bytes.
        byte[] buf = new byte[1000];

        int index = 0;
        int dimCount = 0;
        int arrayRefSizeIndex = 0;

        if (arity == 0) {
            // Type codes equal the variable width in bytes: 1 gives int8 and 2 gives int16. Every
            // other code is emitted as int32 here, including 4.
            switch (type) {

                case 1:
                    buf[index++] = (byte) Types.Tokens.INT8ASSIGN.value;
                    break;

                case 2:
                    buf[index++] = (byte) Types.Tokens.INT16ASSIGN.value;
                    break;

                default:
                    buf[index++] = (byte) Types.Tokens.INT32ASSIGN.value;
                    break;

            }
            // A scalar address is written as two bytes, high byte first, so only the low 16 bits
            // are kept. For example, 0x0123 becomes 0x01, 0x23.
            buf[index++] = (byte) (addr >> 8);
            buf[index++] = (byte) (addr & 0xff);
        } else {

            if (arity < 0) {
                buf[index++] = (byte) Types.Tokens.ARRAYREFASSIGN.value;
            } else {
                buf[index++] = (byte) Types.Tokens.ARRAYASSIGN.value;
            }

            // An address with both top bits set (0xC000) is rewritten so that 0xC0 occupies the
            // top byte of the 24-bit form and the low 14 bits are kept. For example, 0xC123
            // becomes 0xC00123, while 0x4123 passes through unchanged as 0x004123.
            if ((addr & 0xC000) == 0xC000) {
                addr &= 0x3FFF;
                addr |= 0xC00000;
            }

            // Array addresses use three bytes, high byte first, unlike the two-byte scalar form
            // above.
            buf[index++] = (byte) (addr >> 16);
            buf[index++] = (byte) (addr >> 8);
            buf[index++] = (byte) (addr & 0xff);

            if (arity < 0) {
                // For an array reference the dimension count is not known yet, so a zero
                // placeholder byte is written here and its position is remembered. It is
                // overwritten with the real count once the closing ']' has been read.
                arrayRefSizeIndex = index;
                buf[index++] = (byte) dimCount;
            }

            if (expectChar('[') == false) {
                notificationListener.compilerStatusUpdate(
                        new CompilerMessage(
                                String.format("File - " + fileName + " Line %d, Error - '[' expected.", lineNumber),
                                lineNumber,
                                fileName,
                                CompileMessageType.MessageType.SYNTAX_ERROR));
                errorLevel = Types.ErrLevels.ERROR;
                return;
            }

            // Read dimensions until we hit a ']'
            do {
                index = compileValue(buf, index);
                dimCount++;
                skipWhitespace();

                // A ',' is consumed and the loop reads another dimension. A ']' is consumed and
                // ends the loop. Each dimension value is written straight after the previous one,
                // so the operand order matches the source order.
                if (source.charAt(pos) == ',' || source.charAt(pos) == ']') {
                    if (source.charAt(pos++) != ',') break;
                } else {
                    notificationListener.compilerStatusUpdate(
                            new CompilerMessage(
                                    String.format("File - " + fileName + " Line %d, Error - ',' or ']' expected", lineNumber),
                                    lineNumber,
                                    fileName,
                                    CompileMessageType.MessageType.SYNTAX_ERROR));
                    errorLevel = Types.ErrLevels.ERROR;
                    return;
                }
            } while (true);

            // An array reference accepts any number of subscripts and records the count. A
            // declared array must be given exactly arity subscripts.
            if (arity < 0) {
                buf[arrayRefSizeIndex] = (byte) dimCount;
            } else {
                if (arity != dimCount) {
                    notificationListener.compilerStatusUpdate(
                            new CompilerMessage(
                                    String.format("File - " + fileName + " Line %d, Error - %d dimensions provided, %d expected", lineNumber, dimCount, arity),
                                    lineNumber,
                                    fileName,
                                    CompileMessageType.MessageType.SYNTAX_ERROR));
                    errorLevel = Types.ErrLevels.ERROR;
                    return;
                }
            }
        }

        int op;

        // Zero is the no-match result of parseAssignOp, so the operator byte follows the target
        // address and any subscripts.
        if ((op = parseAssignOp()) != 0) {
            buf[index++] = (byte) op;
        } else {
            notificationListener.compilerStatusUpdate(
                    new CompilerMessage(
                            String.format("File - " + fileName + " Line %d, Error - Assignment operator expected", lineNumber),
                            lineNumber,
                            fileName,
                            CompileMessageType.MessageType.SYNTAX_ERROR));
            errorLevel = Types.ErrLevels.ERROR;
            return;
        }

        index = compileValue(buf, index);

        if (errorLevel != Types.ErrLevels.NONE) {
            return;
        }

        // This is reached only when every part of the statement compiled without error, so code
        // receives either the whole statement or nothing.
        for (int i = 0; i < index; i++) {
            this.code[codePos++] = buf[i];
        }

    }

    //--------------------------------------------------------------------------
    // emitReturnAssign
    //--------------------------------------------------------------------------

    /**
     * Compiles the assignment of a returned value to the variable at the
     * given address.
     *
     * @param addr the address to store the return value at
     * @param type the type of the return value being assigned
     */
    private void emitReturnAssign(long addr, int type) {

        byte[] buf = new byte[1000];
        int index;

        // Only the sized types 1, 2 and 4 can receive a value. Any other type code is reported as
        // a void function.
        switch (type) {

            case 1:
                index = 0;
                buf[index++] = (byte) Types.Tokens.INT8ASSIGN.value;
                break;

            case 2:
                index = 0;
                buf[index++] = (byte) Types.Tokens.INT16ASSIGN.value;
                break;

            case 4:
                index = 0;
                buf[index++] = (byte) Types.Tokens.INT32ASSIGN.value;
                break;

            default:
                notificationListener.compilerStatusUpdate(
                        new CompilerMessage(
                                String.format("File - " + fileName + " Line %d, Error - Cannot return data from void function", lineNumber),
                                lineNumber,
                                fileName,
                                CompileMessageType.MessageType.SYNTAX_ERROR));
                errorLevel = Types.ErrLevels.ERROR;
                return;

        }

        // The target address is two bytes, high byte first, and the operator is always plain
        // assignment.
        buf[index++] = (byte) (addr >> 8);
        buf[index++] = (byte) (addr & 0xff);
        buf[index++] = (byte) Types.AssignTypes.ASSIGNX.value;

        index = compileValue(buf, index);

        if (errorLevel != Types.ErrLevels.NONE) {
            return;
        }

        for (int i = 0; i < index; i++) {
            this.code[codePos++] = buf[i];
        }

    }

    //--------------------------------------------------------------------------
    // parseAssignOp
    //--------------------------------------------------------------------------

    /**
     * Reads an assignment operator from the source, consuming and validating it.
     *
     * @return the assignment operation token that was matched,
     *         or 0 if no operator was found
     */
    private int parseAssignOp() {

        skipWhitespace();

        if (errorLevel != Types.ErrLevels.NONE) {
            return 0;
        }

        // The compound forms are tested before the single '=' at the end, so "+=" is never read as
        // '+' followed by '='. "//=" cannot match the "/=" test because its second character is
        // '/'.
        if (source.charAt(pos) == '+' && source.charAt(pos + 1) == '=') {
            pos += 2;
            return Types.AssignTypes.ASSIGNPLUS.value;
        } else if (source.charAt(pos) == '-' && source.charAt(pos + 1) == '=') {
            pos += 2;
            return Types.AssignTypes.ASSIGNMINUS.value;
        } else if (source.charAt(pos) == '*' && source.charAt(pos + 1) == '=') {
            pos += 2;
            return Types.AssignTypes.ASSIGNMULT.value;
        } else if (source.charAt(pos) == '/' && source.charAt(pos + 1) == '=') {
            pos += 2;
            return Types.AssignTypes.ASSIGNDIV.value;
        } else if (source.charAt(pos) == '/' && source.charAt(pos + 1) == '/' &&
                source.charAt(pos + 2) == '=') {
            pos += 3;
            return Types.AssignTypes.ASSIGNMOD.value;
        } else if (source.charAt(pos) == '&' && source.charAt(pos + 1) == '=') {
            pos += 2;
            return Types.AssignTypes.ASSIGNAND.value;
        } else if (source.charAt(pos) == '|' && source.charAt(pos + 1) == '=') {
            pos += 2;
            return Types.AssignTypes.ASSIGNOR.value;
        } else if (source.charAt(pos) == '^' && source.charAt(pos + 1) == '=') {
            pos += 2;
            return Types.AssignTypes.ASSIGNXOR.value;
        } else if (source.charAt(pos) == '<' && source.charAt(pos + 1) == '<' &&
                source.charAt(pos + 2) == '=') {
            pos += 3;
            return Types.AssignTypes.ASSIGNSHIFTLEFT.value;
        } else if (source.charAt(pos) == '>' && source.charAt(pos + 1) == '>' &&
                source.charAt(pos + 2) == '=') {
            pos += 3;
            return Types.AssignTypes.ASSIGNSHIFTRIGHT.value;
        } else if (source.charAt(pos) == '=') {
            pos++;
            return Types.AssignTypes.ASSIGNX.value;
        }

        // Returning 0 leaves pos after any skipped whitespace but consumes no operator character.
        return 0;

    }

    //--------------------------------------------------------------------------
    // parseLogicalChain
    //--------------------------------------------------------------------------

    /**
     * Compiles a chain of logical expressions connected by AND or OR.
     */
    private void parseLogicalChain() {

        boolean more;

        do {
            more = false;

            compileLine();

            if (errorLevel != Types.ErrLevels.NONE) {
                return;
            }

            // The comparison token is written between the code of the left operand and the right
            // operand, so operators are emitted in source order.
            if (parseComparisonOp()) {
                compileLine();
            }

            if (errorLevel != Types.ErrLevels.NONE) {
                return;
            }

            skipWhitespace();

            // An error from skipWhitespace ends the loop just as a missing connective does.
            if (errorLevel != Types.ErrLevels.NONE) {
                more = false;
            } else {
                // Each connective token is written after the operand before it. The loop continues
                // only while "or" or "and" follows, so a chain with no connective compiles a
                // single operand.
                if (source.charAt(pos) == 'o' && source.charAt(pos + 1) == 'r') {
                    code[codePos++] = (byte) Types.Tokens.LOGICALOR.value;
                    more = true;
                    pos += 2;
                } else if (source.charAt(pos) == 'a' && source.charAt(pos + 1) == 'n' &&
                        source.charAt(pos + 2) == 'd') {
                    code[codePos++] = (byte) Types.Tokens.LOGICALAND.value;
                    more = true;
                    pos += 3;
                }
            }
        } while (more);

    }

    //--------------------------------------------------------------------------
    // parseComparisonOp
    //--------------------------------------------------------------------------

    /**
     * Reads a comparison operator from the source, consuming and validating it.
     *
     * @return true if a comparison operator was read; false otherwise
     */
    private boolean parseComparisonOp() {

        skipWhitespace();

        if (errorLevel != Types.ErrLevels.NONE) {
            return false;
        }

        // The two-character operators must be tested before the lone '<' and '>'. Otherwise "<="
        // would be read as LESS and leave '=' in the source. A single '=' is not a comparison and
        // yields false.
        if (source.charAt(pos) == '=' && source.charAt(pos + 1) == '=') {
            code[codePos++] = (byte) Types.Tokens.EQUAL.value;
            pos += 2;
            return true;
        } else if (source.charAt(pos) == '!' && source.charAt(pos + 1) == '=') {
            code[codePos++] = (byte) Types.Tokens.NOTEQUAL.value;
            pos += 2;
            return true;
        } else if (source.charAt(pos) == '<' && source.charAt(pos + 1) == '=') {
            code[codePos++] = (byte) Types.Tokens.LESSOREQ.value;
            pos += 2;
            return true;
        } else if (source.charAt(pos) == '>' && source.charAt(pos + 1) == '=') {
            code[codePos++] = (byte) Types.Tokens.GREATEROREQ.value;
            pos += 2;
            return true;
        } else if (source.charAt(pos) == '<') {
            code[codePos++] = (byte) Types.Tokens.LESS.value;
            pos++;
            return true;
        } else if (source.charAt(pos) == '>') {
            code[codePos++] = (byte) Types.Tokens.GREATER.value;
            pos++;
            return true;
        }

        return false;

    }

    //--------------------------------------------------------------------------
    // isArrayAhead
    //--------------------------------------------------------------------------

    /**
     * Looks ahead in the source to determine whether an array reference
     * follows, without permanently advancing the parse position.
     *
     * @return true if an array reference follows; false otherwise
     */
    private boolean isArrayAhead() {

        int oldPos = pos;

        String str = readIdentifier();

        // The character after the name is captured before pos is restored. The caller then sees an
        // unchanged position whatever this method finds.
        char ch = source.charAt(pos);

        pos = oldPos;

        if (errorLevel != Types.ErrLevels.NONE) {
            return false;
        }

        // A match needs the name in the symbol table as a STRING symbol and '[' immediately after
        // it. Whitespace before '[' makes the answer false.
        if (symbolTable.contains(Types.SymTypes.STRING, str) && ch == '[') {
            return true;
        }

        //
        // Check for possible static array
        //
        if (mode != 1) {
            // Static names carry the currentName prefix. For example, currentName "Main" and name
            // "buf" are looked up as "Main_buf_".
            str = String.format("%s_%s_", currentName, str);
            if (symbolTable.contains(Types.SymTypes.STRING, str) && ch == '[') {
                return true;
            }
        }

        return false;

    }

    //--------------------------------------------------------------------------
    // emitSubCommand
    //--------------------------------------------------------------------------

    /**
     * Emits a TCP/IP sub-command into the alternate code buffer.
     *
     * @param subCmd1 the sub-command to use for a quoted-string argument
     * @param subCmd2 the sub-command to use for a string-symbol argument
     */
    private void emitSubCommand(Types.SubCmds subCmd1, Types.SubCmds subCmd2) {

        // The TCPIP token always comes first. The next byte tells the reader whether a literal
        // string or a string-symbol reference follows.
        altCode[bodyEnd++] = (byte) Types.Tokens.TCPIP.value;

        skipWhitespace();

        // A leading double quote selects subCmd1 and a quoted literal. Anything else is treated as
        // a symbol name.
        if (source.charAt(pos) == '\"') {
            altCode[bodyEnd++] = (byte) subCmd1.value;
            parseQuotedString();
            return;
        }

        altCode[bodyEnd++] = (byte) subCmd2.value;
        parseStringSymbol();
        return;

    }

    //--------------------------------------------------------------------------
    // parseQuotedString
    //--------------------------------------------------------------------------

    /**
     * Reads a double-quoted string from the source, returning true if
     * the string was successfully read and false if a syntax error
     * was detected.
     *
     * @return true if the string was successfully read; false otherwise
     */
    private boolean parseQuotedString() {

        // Consume the opening double-quote
        if (expectChar('\"') == false) {
            return false;
        }

        // Read and emit characters until the closing double-quote
        while (isStringChar(source.charAt(pos))) {
            altCode[bodyEnd++] = (byte) source.charAt(pos++);
        }

        // Consume the closing double-quote
        if (expectChar('\"') == false) {
            return false;
        }

        // Add a terminating null byte
        altCode[bodyEnd++] = 0;

        return true;

    }

    //--------------------------------------------------------------------------
    // isStringChar
    //--------------------------------------------------------------------------

    /**
     * Determines whether the given character may appear inside a double-quoted
     * string literal.
     *
     * @param ch the character to test
     * @return true if the character is permitted in a string literal;
     *         false otherwise
     */
    private static boolean isStringChar(char ch) {

        // Accepted characters are codes 32 to 126, excluding the double quote. Tab, newline and
        // all non-ASCII characters end a string.
        if (ch == '\"') {
            return false;
        }

        // Only printable ASCII character codes are allowed
        if (ch < 32) {
            return false;
        }

        if (ch > 126) {
            return false;
        }

        return true;

    }

    //--------------------------------------------------------------------------
    // parseStringSymbol
    //--------------------------------------------------------------------------

    /**
     * Resolves a string symbol, looks up its address in the symbol table,
     * and emits the corresponding bytecode.
     */
    private void parseStringSymbol() {

        StringBuilder tempStr = new StringBuilder();

        skipWhitespace();

        if (errorLevel != Types.ErrLevels.NONE) {
            return;
        }

        while (isIdentifierChar(source.charAt(pos))) {
            tempStr.append(source.charAt(pos++));
        }

        // Check whether this symbol has been seen before
        if (symbolTable.contains(Types.SymTypes.STRING, tempStr.toString())) {
            // A string symbol is emitted as the STRING token followed by a three-byte address,
            // high byte first, the same width used for arrays.
            long addr = symbolTable.getAddress(Types.SymTypes.STRING, tempStr.toString());
            altCode[bodyEnd++] = (byte) Types.Tokens.STRING.value;
            altCode[bodyEnd++] = (byte) (addr >> 16);
            altCode[bodyEnd++] = (byte) (addr >> 8);
            altCode[bodyEnd++] = (byte) (addr & 0xff);
        } else {
            notificationListener.compilerStatusUpdate(
                    new CompilerMessage(
                            String.format("File - " + fileName + " Line %d, Error - Unknown Symbol - %s", lineNumber, tempStr.toString()),
                            lineNumber,
                            fileName,
                            CompileMessageType.MessageType.SYNTAX_ERROR));
            errorLevel = Types.ErrLevels.ERROR;
            return;
        }

    }

    //--------------------------------------------------------------------------
    // parseQuotedText
    //--------------------------------------------------------------------------

    /**
     * Reads a double-quoted string from the source, counting the emitted
     * bytes in counter.
     *
     * @return true if the string was successfully read; false if a syntax error was found
     */
    private boolean parseQuotedText() {

        // counter is reset before any check, so it never carries a count from an earlier string.
        counter = 0;

        // Consume the opening double-quote
        if (expectChar('\"') == false) {
            return false;
        }

        // Read and emit characters until the closing double-quote
        while (isStringChar(source.charAt(pos))) {
            // Each copied character is counted, so counter always equals the number of bytes
            // written for the text.
            altCode[bodyEnd++] = (byte) source.charAt(pos++);
            counter++;
        }

        // Consume the closing double-quote
        if (expectChar('\"') == false) {
            return false;
        }

        // Add a terminating null byte; counter accounts for the extra byte
        altCode[bodyEnd++] = 0;
        // counter includes the terminator. For example, "abc" writes four bytes and leaves counter
        // at 4.
        counter++;

        return true;

    }

    //--------------------------------------------------------------------------
    // parseParameter
    //--------------------------------------------------------------------------

    /**
     * Compiles a function parameter argument, which may be either a literal
     * value or a variable reference.
     *
     * @return true if the parameter was successfully compiled, false otherwise
     */
    private boolean parseParameter() {

        skipWhitespace();

        // A parameter that starts with a digit is a literal. Anything else must name a variable.
        if (Character.isDigit(source.charAt(pos))) {

            //
            // Parameter is a literal value
            //
            altCode[bodyEnd++] = (byte) Types.SubCmds.PARAMLIT.value;
            long value = evaluateExpression();
            // Only the low 16 bits of the literal are emitted, high byte first. For example,
            // 0x12345 becomes 0x23, 0x45.
            altCode[bodyEnd++] = (byte) (value >> 8);
            altCode[bodyEnd++] = (byte) (value & 0xff);
            return true;

        } else {

            StringBuilder tempStr = new StringBuilder();
            long addr;

            if (errorLevel != Types.ErrLevels.NONE) {
                return false;
            }

            altCode[bodyEnd++] = (byte) Types.SubCmds.PARAMVAR.value;

            while (isIdentifierChar(source.charAt(pos))) {
                tempStr.append(source.charAt(pos++));
            }

            if (symbolTable.contains(Types.SymTypes.VAR, tempStr.toString())) {

                long varType = symbolTable.getType(Types.SymTypes.VAR, tempStr.toString());
                addr = symbolTable.getAddress(Types.SymTypes.VAR, tempStr.toString());

                // A variable parameter must be a non-array int32, type code 4. It is emitted as a
                // two-byte address.
                if (symbolTable.getArity(Types.SymTypes.VAR, tempStr.toString()) > 0) {
                    notificationListener.compilerStatusUpdate(
                            new CompilerMessage(
                                    String.format("File - " + fileName + " Line %d, Error - Parameter must be single variable, not an array.", lineNumber),
                                    lineNumber,
                                    fileName,
                                    CompileMessageType.MessageType.SYNTAX_ERROR));
                    errorLevel = Types.ErrLevels.ERROR;
                    return false;
                }

                if (varType != 4L) {
                    notificationListener.compilerStatusUpdate(
                            new CompilerMessage(
                                    String.format("File - " + fileName + " Line %d, Error - Parameter must be an int32 type.", lineNumber),
                                    lineNumber,
                                    fileName,
                                    CompileMessageType.MessageType.SYNTAX_ERROR));
                    errorLevel = Types.ErrLevels.ERROR;
                    return false;
                }

                altCode[bodyEnd++] = (byte) (addr >> 8);
                altCode[bodyEnd++] = (byte) (addr & 0xff);

            } else {
                // An unknown name still falls through to return true, so callers need to check
                // errorLevel as well as the result.
                notificationListener.compilerStatusUpdate(
                        new CompilerMessage(
                                String.format("File - " + fileName + " Line %d, Error - Unknown Symbol - %s", lineNumber, tempStr.toString()),
                                lineNumber,
                                fileName,
                                CompileMessageType.MessageType.SYNTAX_ERROR));
                errorLevel = Types.ErrLevels.ERROR;
            }

        }

        return true;

    }

    //--------------------------------------------------------------------------
    // parseInt32VarRef
    //--------------------------------------------------------------------------

    /**
     * Resolves an int32 variable symbol and emits its address into the
     * alternate code buffer.
     */
    private void parseInt32VarRef() {

        StringBuilder tempStr = new StringBuilder();

        skipWhitespace();

        if (errorLevel != Types.ErrLevels.NONE) {
            return;
        }

        while (isIdentifierChar(source.charAt(pos))) {
            tempStr.append(source.charAt(pos++));
        }

        if (symbolTable.contains(Types.SymTypes.VAR, tempStr.toString())) {

            // Type code 4 is int32, and an arity of zero means a plain variable rather than an
            // array.
            if (symbolTable.getType(Types.SymTypes.VAR, tempStr.toString()) != 4) {
                notificationListener.compilerStatusUpdate(
                        new CompilerMessage(
                                String.format("File - " + fileName + " Line %d, Error - Only a type int32 variable is allowed here. (%s)", lineNumber, tempStr.toString()),
                                lineNumber,
                                fileName,
                                CompileMessageType.MessageType.SYNTAX_ERROR));
                errorLevel = Types.ErrLevels.ERROR;
                return;
            }

            if (symbolTable.getArity(Types.SymTypes.VAR, tempStr.toString()) != 0) {
                notificationListener.compilerStatusUpdate(
                        new CompilerMessage(
                                String.format("File - " + fileName + " Line %d, Error - Only a non-array int32 variable is allowed here. (%s)", lineNumber, tempStr.toString()),
                                lineNumber,
                                fileName,
                                CompileMessageType.MessageType.SYNTAX_ERROR));
                errorLevel = Types.ErrLevels.ERROR;
                return;
            }

            long addr = symbolTable.getAddress(Types.SymTypes.VAR, tempStr.toString());
            // The address is written as two bytes, high byte first, into altCode rather than code.
            altCode[bodyEnd++] = (byte) (addr >> 8);
            altCode[bodyEnd++] = (byte) (addr & 0xff);

        } else {
            notificationListener.compilerStatusUpdate(
                    new CompilerMessage(
                            String.format("File - " + fileName + " Line %d, Error - Unknown Symbol - %s", lineNumber, tempStr.toString()),
                            lineNumber,
                            fileName,
                            CompileMessageType.MessageType.SYNTAX_ERROR));
            errorLevel = Types.ErrLevels.ERROR;
        }

    }

    //--------------------------------------------------------------------------
    // parseConstDecl
    //--------------------------------------------------------------------------

    /**
     * Compiles a compile-time constant declaration, adding the constant name
     * to the symbol table with its evaluated value.
     */
    private void parseConstDecl() {

        String str = readIdentifier();

        if (errorLevel != Types.ErrLevels.NONE) {
            return;
        }

        skipWhitespace();

        long value = evaluateExpression();

        // The constant is added only on pass 1, so later passes do not re-add it. Only VAR symbols
        // are checked for a clashing name.
        if (this.symbolTable.pass == 1) {

            if (this.symbolTable.contains(Types.SymTypes.VAR, str)) {
                notificationListener.compilerStatusUpdate(
                        new CompilerMessage(
                                String.format("File - " + fileName + " Line %d, Error - Duplicate Symbol - %s", lineNumber, str),
                                lineNumber,
                                fileName,
                                CompileMessageType.MessageType.SYNTAX_ERROR));
                errorLevel = Types.ErrLevels.ERROR;
                return;
            }

            this.symbolTable.add(new SymbolEntry(Types.SymTypes.CONST, str, value));

        }

        // The listing line is appended on every pass, with the value as at least four hex digits.
        // For example, 255 named MAX gives "00FF   MAX".
        listing2.append(String.format("%04X   %s\n", value, str));

    }

}
