package ralretra.compile;

import java.util.ArrayList;
import java.util.List;

/**
 * Code positions, allocation cursors and the data position are static, so every instance shares
 * them and they carry over from one compile to the next unless reset elsewhere. Addresses go into
 * the output as three bytes, high byte first.
 */
public class DSCompiler extends CompilerBase {
    private List<String> identifiers = new ArrayList<String>();
    private String fileName = "";
    private final String source;
    private final StringBuilder listing2 = new StringBuilder();
    private int indentWidth = 3;
    private int addrWidth = 3;
    private static int lastKind;
    private static int codeBase;
    private int mode;
    private String currentName;
    private int kindOne = 1;
    private static int codePos;
    private static int callStackPos;
    private static int flStringAddr;
    private static int dataPos;
    private final byte[] altCode;
    public final byte[] code;
    private long lineNumber;
    private long lastValue;
    private int pos;
    private int bodyEnd;
    private final byte[] constBytes;
    public Types.ErrLevels errorLevel;
    private boolean conditionMatched = false;

    /**
     * Looks ahead without consuming input: pos is put back after reading the name. It returns
     * false if the read set an error, so callers must still check errorLevel.
     */
    private boolean isStringSymbol() {
        int saved = this.pos;
        String value = readIdentifier2();
        this.pos = saved;
        if (errorLevel != Types.ErrLevels.NONE) {
            return false;
        }
        if (symbolTable.contains(Types.SymTypes.STRING, value)) {
            return true;
        }
        // In mode 1 only global STRING names count. Otherwise local names are also tried, with the
        // "%s_%s_" prefix; for example currentName "main" and name "s" give "main_s_".
        if (mode != 1) {
            String prefixed = String.format("%s_%s_", currentName, value);
            if (symbolTable.contains(Types.SymTypes.STRING, prefixed)) {
                return true;
            }
            if (symbolTable.contains(Types.SymTypes.STRINGREF, prefixed)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes a four-byte reference at bytes[index] and returns the index after it: a token, then a
     * 24-bit address with the high byte first. Address 0x012345 gives 01 23 45. On an unknown name
     * or an earlier error, nothing is written and index is returned unchanged.
     */
    private int emitStringRef(byte[] bytes, int index) {
        StringBuilder builder = new StringBuilder();
        skipWhitespace();
        if (errorLevel != Types.ErrLevels.NONE) {
            return index;
        }
        while (isIdentifierChar(source.charAt(pos))) {
            builder.append(source.charAt(pos++));
        }
        String varName = String.format("%s_%s_", currentName, builder.toString());
        // A global STRING with the bare name takes precedence over the local STRINGREF and local
        // STRING forms.
        if (DSCompiler.symbolTable.contains(Types.SymTypes.STRING, builder.toString())) {
            bytes[index++] = (byte)Types.Tokens.STRING.value;
            long address = DSCompiler.symbolTable.getValue(Types.SymTypes.STRING, builder.toString());
            bytes[index++] = (byte)(address >> 16);
            bytes[index++] = (byte)(address >> 8);
            bytes[index++] = (byte)(address & 0xFFL);
        } else if (DSCompiler.symbolTable.contains(Types.SymTypes.STRINGREF, varName)) {
            bytes[index++] = (byte)Types.Tokens.STRINGREF.value;
            long address = DSCompiler.symbolTable.getValue(Types.SymTypes.STRINGREF, varName);
            bytes[index++] = (byte)(address >> 16);
            bytes[index++] = (byte)(address >> 8);
            bytes[index++] = (byte)(address & 0xFFL);
        } else if (DSCompiler.symbolTable.contains(Types.SymTypes.STRING, varName)) {
            bytes[index++] = (byte)Types.Tokens.STRING.value;
            long address = DSCompiler.symbolTable.getValue(Types.SymTypes.STRING, varName);
            bytes[index++] = (byte)(address >> 16);
            bytes[index++] = (byte)(address >> 8);
            bytes[index++] = (byte)(address & 0xFFL);
        } else {
            notificationListener.compilerStatusUpdate(new CompilerMessage(String.format(new StringBuilder("File - ").append(fileName).append(" Line %d, Error - Unknown variable - %s").toString(), Long.valueOf(lineNumber), builder.toString()), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
            errorLevel = Types.ErrLevels.ERROR;
        }
        return index;
    }

    /**
     * Same four-byte layout as emitStringRef. Lookup order is local ARRAYREF, then local STKVAR,
     * then global VAR by bare name.
     */
    private int emitArrayRef(byte[] bytes, int index) {
        StringBuilder builder = new StringBuilder();
        skipWhitespace();
        if (errorLevel != Types.ErrLevels.NONE) {
            return index;
        }
        while (isIdentifierChar(source.charAt(pos))) {
            builder.append(source.charAt(pos++));
        }
        String varName = String.format("%s_%s_", currentName, builder.toString());
        if (DSCompiler.symbolTable.contains(Types.SymTypes.ARRAYREF, varName)) {
            bytes[index++] = (byte)Types.Tokens.ARRAYREF.value;
            long address = DSCompiler.symbolTable.getValue(Types.SymTypes.ARRAYREF, varName);
            bytes[index++] = (byte)(address >> 16);
            bytes[index++] = (byte)(address >> 8);
            bytes[index++] = (byte)(address & 0xFFL);
        } else if (DSCompiler.symbolTable.contains(Types.SymTypes.STKVAR, varName)) {
            bytes[index++] = (byte)Types.Tokens.ARRAY.value;
            long address = DSCompiler.symbolTable.getValue(Types.SymTypes.STKVAR, varName);
            // stack variables carry 0xC0 in the high address byte
            bytes[index++] = (byte)((address >> 16) | 0xC0L);
            bytes[index++] = (byte)(address >> 8);
            bytes[index++] = (byte)(address & 0xFFL);
        } else if (DSCompiler.symbolTable.contains(Types.SymTypes.VAR, builder.toString())) {
            bytes[index++] = (byte)Types.Tokens.ARRAY.value;
            long address = DSCompiler.symbolTable.getValue(Types.SymTypes.VAR, builder.toString());
            bytes[index++] = (byte)(address >> 16);
            bytes[index++] = (byte)(address >> 8);
            bytes[index++] = (byte)(address & 0xFFL);
        } else {
            notificationListener.compilerStatusUpdate(new CompilerMessage(String.format(new StringBuilder("File - ").append(fileName).append(" Line %d, Error - Unknown variable - %s").toString(), Long.valueOf(lineNumber), builder.toString()), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
            errorLevel = Types.ErrLevels.ERROR;
        }
        return index;
    }

    /**
     * Emits a four-byte string reference straight into code. If ".Name" follows, the token byte
     * already written is rewritten to STRINGSECTION and a sub-command byte and its arguments
     * follow.
     */
    private void compileStringSymbol(boolean allowSub) {
        StringBuilder builder = new StringBuilder();
        skipWhitespace();
        if (errorLevel != Types.ErrLevels.NONE) {
            return;
        }
        while (isIdentifierChar(this.source.charAt(pos))) {
            builder.append(this.source.charAt(pos++));
        }
        Boolean found = Boolean.FALSE;
        String name = builder.toString();
        byte tokenType = (byte)Types.Tokens.STRING.value;
        long address = DSCompiler.symbolTable.getValue(Types.SymTypes.STRING, name);
        // Outside mode 1, a local STRINGREF overrides a local STRING, and both override the global
        // name read first.
        if (mode != 1) {
            String prefixed = String.format("%s_%s_", currentName, builder.toString());
            if (DSCompiler.symbolTable.contains(Types.SymTypes.STRING, prefixed)) {
                name = prefixed;
                address = DSCompiler.symbolTable.getValue(Types.SymTypes.STRING, name);
                found = Boolean.TRUE;
            }
            if (DSCompiler.symbolTable.contains(Types.SymTypes.STRINGREF, prefixed)) {
                name = prefixed;
                tokenType = (byte)Types.Tokens.STRINGREF.value;
                address = DSCompiler.symbolTable.getValue(Types.SymTypes.STRINGREF, name);
                found = Boolean.TRUE;
            }
        }
        if (!found && DSCompiler.symbolTable.contains(Types.SymTypes.STRING, name)) {
            found = Boolean.TRUE;
        }
        if (found) {
            // Remembers where the token byte sits so it can be patched once a '.' is seen.
            int start = DSCompiler.codePos;
            code[DSCompiler.codePos++] = tokenType;
            code[DSCompiler.codePos++] = (byte)(address >> 16);
            code[DSCompiler.codePos++] = (byte)(address >> 8);
            code[DSCompiler.codePos++] = (byte)(address & 0xFFL);
            skipWhitespace();
            if (this.source.charAt(pos) == '.') {
                if (!allowSub) {
                    notificationListener.compilerStatusUpdate(new CompilerMessage(String.format(new StringBuilder("File - ").append(fileName).append(" Line %d, Error - Sub Command not permitted here - %s").toString(), Long.valueOf(lineNumber), name), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                    errorLevel = Types.ErrLevels.ERROR;
                    return;
                }
                code[start] = (byte)Types.Tokens.STRINGSECTION.value;
                pos++;
                skipWhitespace();
                builder.setLength(0);
                while (isIdentifierChar(this.source.charAt(pos))) {
                    builder.append(this.source.charAt(pos++));
                }
                switch (builder.toString()) {
                    case "ToUpper":
                        code[DSCompiler.codePos++] = (byte)Types.SubCmds.TOUPPER.value;
                        compileSubCommandArgs();
                        return;
                    case "ToLower":
                        code[DSCompiler.codePos++] = (byte)Types.SubCmds.TOLOWER.value;
                        compileSubCommandArgs();
                        return;
                    case "Mid":
                        code[DSCompiler.codePos++] = (byte)Types.SubCmds.MID.value;
                        compileSubCommandArgs();
                        return;
                    // GetText takes exactly one variable operand, not the two values that
                    // compileSubCommandArgs always emits.
                    case "GetText": {
                        code[DSCompiler.codePos++] = (byte)Types.SubCmds.GETTEXT.value;
                        if (!expectChar('(')) {
                            return;
                        }
                        DSCompiler.codePos = emitVariable(code, DSCompiler.codePos);
                        if (errorLevel != Types.ErrLevels.NONE) {
                            return;
                        }
                        expectChar(')');
                        return;
                    }
                    default:
                        notificationListener.compilerStatusUpdate(new CompilerMessage(String.format(new StringBuilder("File - ").append(fileName).append(" Line %d, Error - Unknown Sub Command - %s").toString(), Long.valueOf(lineNumber), name), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                        errorLevel = Types.ErrLevels.ERROR;
                        return;
                }
            }
        } else {
            notificationListener.compilerStatusUpdate(new CompilerMessage(String.format(new StringBuilder("File - ").append(fileName).append(" Line %d, Error - Unknown Symbol - %s").toString(), Long.valueOf(lineNumber), name), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
            errorLevel = Types.ErrLevels.ERROR;
        }
    }

    /**
     * Always produces two argument values. For example "(a)" compiles a and then a literal 0, and
     * "()" gives two zeros, so the decoder can read a fixed count.
     */
    private void compileSubCommandArgs() {
        if (!expectChar('(')) {
            return;
        }
        skipWhitespace();
        if (this.source.charAt(pos) != ')') {
            compileLine();
            skipWhitespace();
            if (this.source.charAt(pos) == ',') {
                pos++;
                compileLine();
            } else {
                // Only one argument was given, so the second becomes zero.
                codePos = emitNumber(code, codePos, 0L);
            }
        } else {
            // missing arguments default to zero
            codePos = emitNumber(code, codePos, 0L);
            codePos = emitNumber(code, codePos, 0L);
        }
        expectChar(')');
    }

    /**
     * Allocates a variable from one of four areas and advances that area's cursor. kind 1 uses
     * callStackPos (limit 512), kind 2 uses flStringAddr (limit 16896) and kind 4 uses the stack
     * (limit 10000). Any other kind uses dataPos (limit 65536). Returns the symbol name, which is
     * prefixed with the current name for kind 4.
     */
    private String declareVariable(int kind, int size) {
        int count = 1;
        int dims = 0;
        int base;
        int limit;
        switch (kind) {
            case 1:
                base = DSCompiler.callStackPos;
                limit = 512;
                break;
            case 2:
                base = flStringAddr;
                limit = 16896;
                break;
            case 4:
                base = lastKind;
                limit = 10000;
                break;
            default:
                base = dataPos;
                limit = 65536;
                break;
        }
        String name;
        String varName = name = readIdentifier();
        if (kind == 4) {
            varName = String.format("%s_%s_", currentName, name);
        }
        if (errorLevel != Types.ErrLevels.NONE) {
            return varName;
        }
        skipWhitespace();
        if (source.charAt(pos) == '[') {
            int dimIndex;
            // Stack arrays are created inline in code with the 0xC0 stack flag. All others go to
            // altCode without it.
            if (kind == 4) {
                code[codePos++] = (byte)Types.Tokens.CREATEARRAY.value;
                code[codePos++] = (byte)((base >> 16) | 0xC0);
                code[codePos++] = (byte)(base >> 8);
                code[codePos++] = (byte)base;
                code[codePos++] = (byte)size;
                // Reserves a byte for the dimension count, which is only known after the bracket
                // list is parsed. It is back-patched once the loop ends.
                dimIndex = codePos++;
            } else {
                altCode[bodyEnd++] = (byte)Types.Tokens.CREATEARRAY.value;
                altCode[bodyEnd++] = (byte)(base >> 16);
                altCode[bodyEnd++] = (byte)(base >> 8);
                altCode[bodyEnd++] = (byte)base;
                altCode[bodyEnd++] = (byte)size;
                dimIndex = bodyEnd++;
            }
            do {
                pos++;
                // Each dimension must be a constant expression evaluated now, and is written as
                // two bytes, so sizes above 65535 lose their high bits.
                int dimSize = (int)evaluateExpression();
                if (errorLevel != Types.ErrLevels.NONE) {
                    return varName;
                }
                count *= dimSize;
                if (kind == 4) {
                    code[codePos++] = (byte)(dimSize >> 8);
                    code[codePos++] = (byte)dimSize;
                } else {
                    altCode[bodyEnd++] = (byte)(dimSize >> 8);
                    altCode[bodyEnd++] = (byte)dimSize;
                }
                dims++;
                skipWhitespace();
                if (source.charAt(pos) == ',' || source.charAt(pos) == ']') continue;
                notificationListener.compilerStatusUpdate(new CompilerMessage(String.format(new StringBuilder("File - ").append(fileName).append(" Line %d, Error - ',' or ']' expected").toString(), Long.valueOf(lineNumber)), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                errorLevel = Types.ErrLevels.ERROR;
                return varName;
            } while (source.charAt(pos) == ',');
            ++pos;
            if (kind == 4) {
                code[dimIndex] = (byte)dims;
            } else {
                altCode[dimIndex] = (byte)dims;
            }
            // This check runs after the array header has already been emitted. The error only
            // stops compilation.
            if (dims > 4) {
                notificationListener.compilerStatusUpdate(new CompilerMessage(String.format(new StringBuilder("File - ").append(fileName).append(" Line %d, Error - Too Many dimensions - %d, Max is 4").toString(), Long.valueOf(lineNumber), Integer.valueOf(dims)), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                errorLevel = Types.ErrLevels.ERROR;
                return varName;
            }
        }
        // align 4-byte scalars that are not on the stack
        if (dims == 0 && size == 4 && kind != 4) {
            while ((base & 3) > 0) {
                ++base;
            }
        }
        // Symbols are recorded only on pass 1. Later passes recompute the same addresses and rely
        // on the cursors following the same sequence. The duplicate check looks only at VAR
        // entries.
        if (symbolTable.pass == 1) {
            if (symbolTable.contains(Types.SymTypes.VAR, varName)) {
                notificationListener.compilerStatusUpdate(new CompilerMessage(String.format(new StringBuilder("File - ").append(fileName).append(" Line %d, Error - Duplicate Symbol - %s").toString(), Long.valueOf(lineNumber), name), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                errorLevel = Types.ErrLevels.ERROR;
                return varName;
            }
            if (kind == 4) {
                symbolTable.add(new SymbolEntry(Types.SymTypes.STKVAR, varName, base, dims, size));
            } else {
                symbolTable.add(new SymbolEntry(Types.SymTypes.VAR, varName, base, dims, size));
            }
        }
        listing2.append(String.format("%04X   %s\n", Integer.valueOf(base), varName));
        int total;
        // The array header adds two bytes per dimension plus two. For example [3,4] with size 4 at
        // base 100 gives 12 * 4 + (2 * 2 + 2) = 54, so total is 154.
        if (dims > 0) {
            total = base + count * size + ((dims << 1) + 2);
        } else {
            total = base + size;
        }
        if (total > limit) {
            notificationListener.compilerStatusUpdate(new CompilerMessage(String.format(new StringBuilder("File - ").append(fileName).append(" Line %d, Error - Not enough remaining memory to allocate var - %d Required of %d Available").toString(), Long.valueOf(lineNumber), Integer.valueOf(total), Integer.valueOf(limit)), lineNumber, fileName, CompileMessageType.MessageType.WARNING));
            errorLevel = Types.ErrLevels.ERROR;
        }
        // The cursor advances even when the limit was exceeded. Kind 4 and any kind other than 1,
        // 2 and 3 update lastKind.
        switch (kind) {
            case 1:
                DSCompiler.callStackPos = total;
                break;
            case 2:
                flStringAddr = total;
                break;
            case 3:
                dataPos = total;
                break;
            default:
                lastKind = total;
        }
        return varName;
    }

    /**
     * Evaluates a constant expression strictly left to right with no operator precedence. For
     * example "2+3*4" gives 20 and "2+(3*4)" gives 14. Any error returns 0, and callers must check
     * errorLevel.
     */
    private long evaluateExpression() {
        long value = 0L;
        long operand = 0L;
        Types.Tokens tokens = Types.Tokens.ZILCH;
        skipWhitespace();
        if (errorLevel != Types.ErrLevels.NONE) {
            return 0L;
        }
        if (source.charAt(pos) == '(') {
            ++pos;
            value = evaluateExpression();
            if (errorLevel != Types.ErrLevels.NONE) {
                return 0L;
            }
            if (!expectChar(')')) {
                return 0L;
            }
        } else if (source.charAt(pos) == '%') {
            value = parseBinary();
        } else if (source.charAt(pos) == '$') {
            value = parseHex();
        } else if (source.charAt(pos) == '0' && source.charAt(pos + 1) == 'x') {
            value = parseHex();
        } else if (Character.isDigit(source.charAt(pos)) || source.charAt(pos) == '-') {
            value = parseInteger();
        } else if (Character.isLetter(source.charAt(pos))) {
            // A name is looked up as a constant, or passed to optionValue.
            value = readConstantValue();
        }
        if (errorLevel != Types.ErrLevels.NONE) {
            return 0L;
        }
        Types.Tokens tokens1;
        while ((tokens1 = readOperator()) != Types.Tokens.ZILCH) {
            skipWhitespace();
            if (source.charAt(pos) == '(') {
                ++pos;
                operand = evaluateExpression();
                if (errorLevel != Types.ErrLevels.NONE) {
                    return 0L;
                }
                if (!expectChar(')')) {
                    return 0L;
                }
            } else if (source.charAt(pos) == '%') {
                operand = parseBinary();
            } else if (source.charAt(pos) == '$') {
                operand = parseHex();
            } else if (source.charAt(pos) == '0' && source.charAt(pos + 1) == 'x') {
                operand = parseHex();
            } else if (Character.isDigit(source.charAt(pos)) || source.charAt(pos) == '-') {
                operand = parseInteger();
            } else if (Character.isLetter(source.charAt(pos))) {
                operand = readConstantValue();
            }
            if (errorLevel != Types.ErrLevels.NONE) {
                return 0L;
            }
            switch (tokens1) {
                case PLUS:
                    value += operand;
                    break;
                case MINUS:
                    value -= operand;
                    break;
                case MULTIPLY:
                    value *= operand;
                    break;
                // A zero divisor throws ArithmeticException from long arithmetic rather than
                // setting errorLevel.
                case DIVIDE:
                    value /= operand;
                    break;
                case MODULUS:
                    value %= operand;
                    break;
                case AND:
                    value &= operand;
                    break;
                case OR:
                    value |= operand;
                    break;
                case XOR:
                    value ^= operand;
                    break;
                // Java uses only the low six bits of a long shift count, so a shift by 65 acts as
                // a shift by 1.
                case SHIFTLEFT:
                    value <<= (int)operand;
                    break;
                case SHIFTRIGHT:
                    value >>= (int)operand;
                    break;
                default:
                    break;
            }
        }
        return value;
    }

    /**
     * Reads a name and returns its CONST value if one is defined. Otherwise the result of
     * optionValue is used.
     */
    private long readConstantValue() {
        StringBuilder builder = new StringBuilder();
        skipWhitespace();
        if (errorLevel != Types.ErrLevels.NONE) {
            return 0L;
        }
        while (isIdentifierChar(source.charAt(pos))) {
            builder.append(source.charAt(pos++));
        }
        if (symbolTable.contains(Types.SymTypes.CONST, builder.toString())) {
            return symbolTable.getValue(Types.SymTypes.CONST, builder.toString());
        }
        return optionValue(builder.toString());
    }

    /**
     * Consumes one operator and returns it, or returns ZILCH without consuming anything, which
     * ends the expression. A single '<' or '>' is not an operator.
     */
    private Types.Tokens readOperator() {
        skipWhitespace();
        if (errorLevel != Types.ErrLevels.NONE) {
            return Types.Tokens.ZILCH;
        }
        if (source.charAt(pos) == '+') {
            ++pos;
            return Types.Tokens.PLUS;
        }
        if (source.charAt(pos) == '-') {
            ++pos;
            return Types.Tokens.MINUS;
        }
        if (source.charAt(pos) == '*') {
            ++pos;
            return Types.Tokens.MULTIPLY;
        }
        // "//" is modulus and must be tested before the single '/' for division, or it would parse
        // as two divisions.
        if (source.charAt(pos) == '/' && source.charAt(pos + 1) == '/') {
            pos += 2;
            return Types.Tokens.MODULUS;
        }
        if (source.charAt(pos) == '/') {
            ++pos;
            return Types.Tokens.DIVIDE;
        }
        if (source.charAt(pos) == '&') {
            ++pos;
            return Types.Tokens.AND;
        }
        if (source.charAt(pos) == '|') {
            ++pos;
            return Types.Tokens.OR;
        }
        if (source.charAt(pos) == '^') {
            ++pos;
            return Types.Tokens.XOR;
        }
        if (source.charAt(pos) == '<' && source.charAt(pos + 1) == '<') {
            pos += 2;
            return Types.Tokens.SHIFTLEFT;
        }
        if (source.charAt(pos) == '>' && source.charAt(pos + 1) == '>') {
            pos += 2;
            return Types.Tokens.SHIFTRIGHT;
        }
        return Types.Tokens.ZILCH;
    }

}
