package ralretra.compile;

import java.util.ArrayList;
import java.util.List;

/**
 * Compiles script source into a byte stream. pos is the read position in source. Finished lines
 * are appended to code at codePos, which, like codeBase, is static and shared by every instance.
 */
public class DSCompiler extends CompilerBase {
    private List<String> identifiers = new ArrayList<String>();
    private String fileName = "";
    private final String source;
    private final StringBuilder listing2 = new StringBuilder();
    private int indentWidth = 3;
    private int bufferSize = 512;
    private int eeMemoryLimit = 16384;
    private int dataLimit = 16896;
    private int maxLoops = 10000;
    private int pass = 1;
    private int addrWidth = 3;
    private static int codeBase;
    private int mode;
    private String currentName;
    
    private static int codePos;
    private final byte[] altCode;
    public final byte[] code;
    
    private long lineNumber;

    private int pos;
    
    private final byte[] constBytes;
    
    public Types.ErrLevels errLevel;
    
    private int compileVariable(byte[] code, int codepos) {
        int width = 0;
        int dims = 0;
        int dimCount = 0;
        int dimCountPos = 0;
        long address = 0;
        
        String name;
        String varName;
        
        StringBuilder token = new StringBuilder();
        skipWhitespace();
        // If an error is already set, compilation stops here without emitting anything.
        if (errLevel != Types.ErrLevels.NONE) {
            return codepos;
        }

        // The leading letter is not checked here; callers reach this point only after testing that
        // the first character is a letter.
        while (isIdentifierChar(source.charAt(pos))) {
            token.append(source.charAt(pos++));
        }
        
        name = token.toString();
        varName = "";
        boolean isLocal = false;
        
        // Locals are stored under the decorated name currentName_name_, so count inside Main
        // becomes Main_count_. When mode is 1, no decorated name is built and only the global
        // tables are searched.
        if (mode != 1) {
            varName = String.format("%s_%s_", currentName, name);
        }  
        
        boolean found = false;
        
        // Locals take priority in this lookup. The decorated stack variable name is tried first,
        // then a local array reference, and only then the global variable under the bare name. A
        // local therefore shadows a global of the same name.
        if (mode != 1 && symbolTable.contains(Types.SymTypes.STKVAR, varName)) {
            address = symbolTable.getValue(Types.SymTypes.STKVAR, varName);
            width = symbolTable.getWidth(Types.SymTypes.STKVAR, varName);
            dims = symbolTable.getDims(Types.SymTypes.STKVAR, varName);
            
            isLocal = true;
            found = true;
        } else if (mode != 1 && symbolTable.contains(Types.SymTypes.ARRAYREF, varName)) {
            address = symbolTable.getValue(Types.SymTypes.ARRAYREF, varName);
            dims = -1;
            isLocal = true;
            found = true;
        } else if (symbolTable.contains(Types.SymTypes.VAR, name)) {
            width = symbolTable.getWidth(Types.SymTypes.VAR, name);
            address = symbolTable.getValue(Types.SymTypes.VAR, name);
            dims = symbolTable.getDims(Types.SymTypes.VAR, name);
            
            found = true;
        }
        
        //Types and Addresses
        if (found) {
            // The type token comes first: a width token for scalars, ARRAY for declared arrays,
            // and ARRAYREF when dims is negative.
            if (dims == 0) {
                if (width == 1) {
                    code[codepos++] = (byte) (Types.Tokens.INT8.value); 
                } else if (width == 2) {
                    code[codepos++] = (byte) (Types.Tokens.INT16.value);
                } else {
                    code[codepos++] = (byte) (Types.Tokens.INT32.value);
                }
                
            } else if (dims > 0) {
                code[codepos++] = (byte) (Types.Tokens.ARRAY.value);
            } else {
                code[codepos++] = (byte) (Types.Tokens.ARRAYREF.value);
            }
            
            //Addresses
            if (dims == 0) {   
                // A local is marked by setting the top two bits of the first address byte. A
                // scalar local at address 0x0012 is emitted as 0xC0 0x12, and a global at the same
                // address as 0x00 0x12. The address must stay below those two bits for the flag to
                // remain distinct.
                if (isLocal) {                    
                    code[codepos++] = (byte) ((address >> 8) | 0xC0); 
                } else {
                    code[codepos++] = (byte) (address >> 8);
                }
                code[codepos++] = (byte) (address & 0xff);
            } else {                
                // Arrays and array references carry a three-byte address, with the same local flag
                // in the top two bits of the first byte. For example, local address 0x000104
                // becomes 0xC0 0x01 0x04.
                if (isLocal) {                    
                    code[codepos++] = (byte) ((address >> 16) | 0xC0); 
                } else {                   
                    code[codepos++] = (byte) (address >> 16);
                }
                code[codepos++] = (byte) (address >> 8);
                code[codepos++] = (byte) (address & 0xff);
                
                if (dims < 0) {
                    // Array reference: reserve a byte for the dimension count
                    dimCountPos = codepos++;
                }

                // Both declared arrays and array references need a bracketed index list after the
                // name.
                if (!expectChar('[')) {
                    notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + this.fileName
                            + " Line %d, Error - '[' expected.", lineNumber),
                            lineNumber,
                            this.fileName,
                            CompileMessageType.MessageType.SYNTAX_ERROR));

                    errLevel = Types.ErrLevels.ERROR;
                    return codepos;
                }

                // Each index expression is compiled in turn. The do-while consumes the separator,
                // continuing after ',' and stopping after ']'. dimCount counts the indices
                // actually written.
                do {
                    codepos = compileValue(code, codepos);
                    dimCount++;
                    skipWhitespace();
                    if (!(source.charAt(pos) == ',') && !(source.charAt(pos) == ']')) {
                        notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + this.fileName
                                + " Line %d, Error - ',' or ']' expected", lineNumber),
                                lineNumber,
                                this.fileName,
                                CompileMessageType.MessageType.SYNTAX_ERROR));
                        errLevel = Types.ErrLevels.ERROR;
                        return codepos;
                    }                
                } while (source.charAt(pos++) == ',');

                // End of array construct
                code[codepos++] = (byte) Types.Tokens.EVALBREAK.value;
                // For an array reference, the index count goes into the byte reserved after the
                // address. For a declared array, the count must equal the declared dimensions, so
                // a[1] on a two-dimensional array is an error.
                if (dims < 0) {
                    code[dimCountPos] = (byte) dimCount;
                } else {
                    if (dims != dimCount) {
                        notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + this.fileName
                                + " Line %d, Error - %d dimensions provided, %d expected", lineNumber,
                                        dimCount,
                                        dims),
                                lineNumber,
                                this.fileName,
                                CompileMessageType.MessageType.SYNTAX_ERROR));
                        errLevel = Types.ErrLevels.ERROR;
                        return codepos;
                    }
                }
            }            
        } else if (symbolTable.contains(Types.SymTypes.FUNCTION, token.toString())) {           
            width = symbolTable.getWidth(Types.SymTypes.VAR, token.toString());
            address = symbolTable.getValue(Types.SymTypes.VAR, token.toString());
            
            if (width == 1) {
                code[codepos++] = (byte) (Types.Tokens.INT8.value);
            } else if (width == 2) {
                code[codepos++] = (byte) (Types.Tokens.INT16.value);
            } else if (width == 4) {
                code[codepos++] = (byte) (Types.Tokens.INT32.value);
            }           
            code[codepos++] = (byte) (address >> 8);
            code[codepos++] = (byte) (address & 0xff);
            
        } else if (symbolTable.contains(Types.SymTypes.STRING, name) ||
                symbolTable.contains(Types.SymTypes.STRING, varName) ||
                symbolTable.contains(Types.SymTypes.STRINGREF, varName)) {
            // String variables resolve by bare global name first, then by local STRING, then by
            // local STRINGREF. Only the reference case switches the token to VARr.
            byte tokenId = (byte) Types.Tokens.VARn.value;            
            long varNumber;
            
            if (symbolTable.contains(Types.SymTypes.STRING, name)) {
                varNumber = symbolTable.getValue(Types.SymTypes.STRING, name);
            } else if (symbolTable.contains(Types.SymTypes.STRING, varName)) {
                varNumber = symbolTable.getValue(Types.SymTypes.STRING, varName);
            } else {
                varNumber = symbolTable.getValue(Types.SymTypes.STRINGREF, varName);
                tokenId = (byte) Types.Tokens.VARr.value;  
            }
            
            skipWhitespace();
            
            // '[' indexes the string. The output is the token, the three-byte variable number, the
            // index expression, then EVALBREAK to close it.
            if (source.charAt(pos) == '[') {
                pos++;
                code[codepos++] = tokenId;
                code[codepos++] = (byte) (varNumber >> 16);
                code[codepos++] = (byte) (varNumber >> 8);
                code[codepos++] = (byte) (varNumber & 0xff);
                skipWhitespace();
                
                if (errLevel != Types.ErrLevels.NONE) {
                    return codepos;
                }
                
                codepos = compileValue(code, codepos);
                
                if (!expectChar(']')) {
                    return codepos;
                }
                
                code[codepos++] = (byte) Types.Tokens.EVALBREAK.value;
            } else if (source.charAt(pos) == '.') {
                pos++;
                code[codepos++] = (byte) Types.Tokens.VARx.value;
                code[codepos++] = (byte) (varNumber >> 16);
                code[codepos++] = (byte) (varNumber >> 8);
                code[codepos++] = (byte) (varNumber & 0xff);
                skipWhitespace();
                
                switch (readIdentifier()) {
                    case "Length":
                        code[codepos++] = (byte) Types.SubCmds.LENGTH.value;                        
                        break;
                    case "Size":
                        code[codepos++] = (byte) Types.SubCmds.SIZE.value;
                        break;
                    case "Index":
                        code[codepos++] = (byte) Types.SubCmds.INDEX.value;
                        break;
                    case "BooleanEval":
                        code[codepos++] = (byte) Types.SubCmds.BOOLEVAL.value;
                        
                        if (!expectChar('(')) {
                            return codepos;
                        }
                        
                        if (!expectChar(')')) {
                            return codepos;
                        } 
                        break;
                    case "IsBool":
                        code[codepos++] = (byte) Types.SubCmds.ISBOOL.value;
                        
                        if (!expectChar('(')) {
                            return codepos;
                        }
                        
                        if (!expectChar(')')) {
                            return codepos;
                        }
                        
                        break;
                    case "GetNumAscii":
                        code[codepos++] = (byte) Types.SubCmds.GETNUMASCII.value;
                        
                        if (!expectChar('(')) {
                            return codepos;
                        }
                        
                        codepos = emitVariable(code, codepos);
                        if (errLevel != Types.ErrLevels.NONE) {
                            return codepos;
                        }  
                        
                        expectChar(')');
                        
                        break;
                    case "GetNumBinary":
                        code[codepos++] = (byte) Types.SubCmds.GETNUMBINARY.value;
                        
                        if (!expectChar('(')) {
                            return codepos;
                        }
                        
                        // The position after the variable is kept apart from codepos, and every
                        // return below hands back that later position.
                        int tmpCodepos = emitVariable(code, codepos);
                        if (errLevel != Types.ErrLevels.NONE) {
                            return tmpCodepos;
                        }  
                        
                        expectChar(',');
                        if (errLevel != Types.ErrLevels.NONE) {
                            return tmpCodepos;
                        }
                        
                        codepos = compileValue(code, tmpCodepos);
                        expectChar(')');
                        
                        break;
                    case "CRC":
                        code[codepos++] = (byte) Types.SubCmds.CRC.value;
                        
                        if (!expectChar('(')) {
                            return codepos;
                        }
                        
                        tmpCodepos = compileValue(code, codepos);
                        skipWhitespace();
                        
                        if (source.charAt(pos) == ',') {
                            pos++;
                            codepos = compileValue(code, tmpCodepos);
                        } else {
                            // When only one argument is given, the constant 40961 is emitted as
                            // the second operand. The CRC sub-command is therefore always followed
                            // by two values.
                            codepos = emitNumber(code, tmpCodepos, 40961);
                        }
                        
                        expectChar(')');
                        
                        break;
                    default:
                        notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + this.fileName
                                + " Line %d, Error - Unknown Sub Command - %s", lineNumber, token.toString()),
                                lineNumber,
                                this.fileName,
                                CompileMessageType.MessageType.SYNTAX_ERROR));
                        errLevel = Types.ErrLevels.ERROR;
                        break;
                }
                
            }            
        } else if (symbolTable.contains(Types.SymTypes.UTCPORT, name)) {
            if (!expectChar('.')) {
                return codepos;
            }
            
            code[codepos++] = (byte) Types.Tokens.UTCPROCESS.value;
            skipWhitespace();
                    
            switch (readIdentifier()) {
                case "Year":
                    code[codepos++] = (byte) Types.SubCmds.YEAR.value;
                    break;
                case "Month":
                    code[codepos++] = (byte) Types.SubCmds.MONTH.value;
                    break;
                case "Day":
                    code[codepos++] = (byte) Types.SubCmds.DAY.value;
                    break;
                case "Wday":
                    code[codepos++] = (byte) Types.SubCmds.WDAY.value;
                    break;
                case "Hour":
                    code[codepos++] = (byte) Types.SubCmds.HOUR.value;
                    break;
                case "Minute":
                    code[codepos++] = (byte) Types.SubCmds.MINUTE.value;
                    break;
                case "Second":
                    code[codepos++] = (byte) Types.SubCmds.SECOND.value;
                    break;                
                 default:
                    notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + this.fileName
                            + " Line %d, Error - Unknown Sub Command - %s", lineNumber, name),
                            lineNumber,
                            this.fileName,
                            CompileMessageType.MessageType.SYNTAX_ERROR));
                    errLevel = Types.ErrLevels.ERROR;
                    break;
            }
        } else {
            // Any other identifier becomes a number: a named constant's value if one exists,
            // otherwise whatever optionValue returns for the name.
            if (symbolTable.contains(Types.SymTypes.CONST, name)) {
                codepos = emitNumber(code, codepos, symbolTable.getValue(Types.SymTypes.CONST, name));
            } else {
                codepos = emitNumber(code, codepos, optionValue(name));
            }
        } 
        
        return codepos;
    }
    
    /**
     * Skips whitespace and then consumes one character even when it does not match. On a mismatch
     * it reports the expected character, sets errLevel and returns false.
     */
    private boolean expectChar(char c) {
        skipWhitespace();

        if (source.charAt(pos++) != (byte) c) {
            notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + this.fileName
                            + " Line %d, Error - '%c' expected", lineNumber, c),
                            lineNumber,
                            this.fileName,
                            CompileMessageType.MessageType.SYNTAX_ERROR));

            errLevel = Types.ErrLevels.ERROR;
            return false;
        }

        return true;
    }
    
    /**
     * Compiles one expression into a scratch buffer. The buffer is copied into this.code at the
     * shared codePos only after the whole line succeeds, so every early return drops the partial
     * output.
     */
    private void compileLine() {
        byte[] code = new byte[1000];
        int codepos = 0;
        
        skipWhitespace();
        
        if (errLevel != Types.ErrLevels.NONE) {
            return;
        }
        
        if (Character.isLetter(source.charAt(pos))) {    
            if (isDigitalPort()) {
                codepos = compileDigitalPort(code, codepos);
            } else if (isAnalogPort()) {
                codepos = compileAnalogPort(code, codepos);
            } else if (isFlexPort()) {
                codepos = emitFlexPort(code, codepos);
            } else if (matchSerialPort()) {
                codepos = emitSerial(code, codepos);
            } else if (matchTcpip()) {
                codepos = emitTcpip(code, codepos);
            } else if (matchSystem()) {
                codepos = emitSystem(code, codepos);
            } else if (isFunctionCall()) {
                // At symbol depth 1, three bytes are skipped and left zero in the fresh buffer in
                // place of the return-value operand. At deeper levels, compileVariable emits the
                // return slot and pos is restored, so compileFunction reads the call starting from
                // its name.
                if (symbolTable.depth == 1) {
                    codepos = codepos + 3;
                } else {
                    int tmpPos = pos;
                    codepos = compileVariable(code, codepos);
                    pos = tmpPos;
                }
                
                compileFunction();                
            } else {
                codepos = compileVariable(code, codepos);
            }
        } else if (source.charAt(pos) == '%') {
            codepos = emitNumber(code, codepos, parseBinary());
        } else if (source.charAt(pos) == '$') {
            codepos = emitNumber(code, codepos, parseHex());
        } else if (source.charAt(pos) == '0' && source.charAt(pos+1) == 'x') {
            codepos = emitNumber(code, codepos, parseHex());
        } else if (source.charAt(pos) == '\'') {
            codepos = emitNumber(code, codepos, parseCharConstant());
        } else if (Character.isDigit(source.charAt(pos)) || source.charAt(pos) == '-') {
            codepos = emitNumber(code, codepos, parseInteger());
        } else if (source.charAt(pos) == '(') {
            // Brackets are emitted as tokens. The closing ')' is checked directly because the
            // inner compileValue has already skipped trailing whitespace.
            code[codepos++] = (byte) Types.Tokens.OPENBRACKET.value;
            pos++;
            codepos = compileValue(code, codepos);
            
            if (errLevel != Types.ErrLevels.NONE) {
                return;
            }
            
            if (source.charAt(pos) != ')') {               
                notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + this.fileName
                        + " Line %d, Error - ')' expected", lineNumber), 
                        lineNumber,
                        this.fileName,
                        CompileMessageType.MessageType.SYNTAX_ERROR));

                errLevel = Types.ErrLevels.ERROR;
                return;
            }
            
            code[codepos++] = (byte) Types.Tokens.CLOSEBRACKET.value;
            pos++;
        } else {           
            notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + this.fileName
                    + " Line %d, Error - Rvalue expected", lineNumber), lineNumber,
                    this.fileName,
                    CompileMessageType.MessageType.SYNTAX_ERROR));

            errLevel = Types.ErrLevels.ERROR;
            return;
        }
        
        skipWhitespace();
        
        if (errLevel != Types.ErrLevels.NONE) {
            return;
        }
        
        int tmpCodepos;
        
        // A positive result means an operator was written. The rest of the expression is then
        // compiled recursively, so operands and operators come out as one flat left-to-right
        // sequence.
        if ((tmpCodepos = emitOperator(code, codepos)) > 0) {
            codepos = compileValue(code, tmpCodepos);
        }
        
        for (int i = 0; i < codepos; i++) {
            this.code[codePos++] = code[i];
        }
    }
    
    /**
     * Uses the same grammar as compileLine, but writes into the caller's buffer and returns the
     * new position. This is what nested values use: indices, arguments and bracketed
     * sub-expressions.
     */
    private int compileValue( byte[] code, int codepos) {
        int tmpCodepos;
        
        skipWhitespace();
        
        if (errLevel != Types.ErrLevels.NONE) {
            return codepos;
        }
        
        if (Character.isLetter(source.charAt(pos))) {
            if (isDigitalPort()) {
                codepos = compileDigitalPort(code, codepos);
            } else if (isAnalogPort()) {
                codepos = compileAnalogPort(code, codepos);
            } else if (isFlexPort()) {
                codepos = emitFlexPort(code, codepos);
            } else if (matchSerialPort()) {
                codepos = emitSerial(code, codepos);
            } else if (matchTcpip()) {
                codepos = emitTcpip(code, codepos);
            } else if (matchSystem()) {
                codepos = emitSystem(code, codepos);
            } else if (isFunctionCall()) {
                if (symbolTable.depth == 1) {
                    codepos = codepos + 3;
                } else {
                    int tmpPos = pos;
                    codepos = compileVariable(code, codepos);
                    pos = tmpPos;
                }
                
                compileFunction();                
            } else {
                codepos = compileVariable(code, codepos);
            }
        } else if (source.charAt(pos) == '%') {
            codepos = emitNumber(code, codepos, parseBinary());
        } else if (source.charAt(pos) == '$') {
            codepos = emitNumber(code, codepos, parseHex());
        } else if (source.charAt(pos) == '0' && source.charAt(pos+1) == 'x') {
            codepos = emitNumber(code, codepos, parseHex());
        } else if (source.charAt(pos) == '\'') {
            codepos = emitNumber(code, codepos, parseCharConstant());
        } else if (Character.isDigit(source.charAt(pos)) || source.charAt(pos) == '-') {
            codepos = emitNumber(code, codepos, parseInteger());
        } else if (source.charAt(pos) == '(') {
            code[codepos++] = (byte) Types.Tokens.OPENBRACKET.value;
            pos++;
            codepos = compileValue(code, codepos);
            
            if (errLevel != Types.ErrLevels.NONE) {
                return codepos;
            }
            
            if (source.charAt(pos) != ')') {
                notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + this.fileName
                                + " Line %d, Error - ')' expected", lineNumber),
                                lineNumber, 
                                this.fileName,
                                CompileMessageType.MessageType.SYNTAX_ERROR));

                errLevel = Types.ErrLevels.ERROR;
                return codepos;
            }
            
            code[codepos++] = (byte) Types.Tokens.CLOSEBRACKET.value;
            pos++;
        } else {
            notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + this.fileName
                    + " Line %d, Error - Rvalue expected", lineNumber), lineNumber,
                    this.fileName,
                    CompileMessageType.MessageType.SYNTAX_ERROR));

            errLevel = Types.ErrLevels.ERROR;
            return codepos;
        }
        
        skipWhitespace();
        
        if (errLevel != Types.ErrLevels.NONE) {
            return codepos;
        }
        
        if ((tmpCodepos = emitOperator(code, codepos)) > 0) {
            codepos = compileValue(code, tmpCodepos);
        }
        
        return codepos;
    }
    
    /**
     * This is lookahead only. It reads an identifier and restores pos, so the same name can be
     * tested against the next port kind or compiled afterwards.
     */
    private boolean isDigitalPort() {
        int tmpPos = pos;
                
        boolean result = false;
        String identifier = readIdentifier2();
        
        if (symbolTable.contains(Types.SymTypes.DIGITALPORT, identifier)) {
            result = true;
        }     
        
        pos = tmpPos;
        
        return result;
    }
    
    /**
     * Requires the first character to be a letter. Returns an empty string on a non-letter, or
     * when an error is already set.
     */
    private String readIdentifier2() {
        StringBuilder token = new StringBuilder();
        
        skipWhitespace();
        
        if (errLevel != Types.ErrLevels.NONE) {
            return "";
        }
        
        if (Character.isLetter(source.charAt(pos))) {
            token.append(source.charAt(pos++));
        } else {
            return "";
        }

        while (isIdentifierChar(source.charAt(pos))) {
            token.append(source.charAt(pos++));
        }     

        return token.toString();
    }
    
    /**
     * Only the low byte of the port number is emitted, so port values are expected to lie in
     * 0..255.
     */
    private int compileDigitalPort(byte[] code, int codepos) { 
        String identifier = readIdentifier2();
        long port = symbolTable.getValue(Types.SymTypes.DIGITALPORT, identifier);
        code[codepos++] = (byte)Types.Tokens.DIGITALPORT.value;
        code[codepos++] = (byte)(port & 0xff);
        
        return codepos;
    }
    
    private boolean isAnalogPort() {
        int tmpPos = pos;
                
        boolean result = false;
        String identifier = readIdentifier2();
        
        if (symbolTable.contains(Types.SymTypes.ANALOGPORT, identifier)) {
            result = true;
        }     
        
        pos = tmpPos;
        
        return result;
    }
    
    private int compileAnalogPort(byte[] code, int codepos) { 
        String identifier = readIdentifier2();
        long port = symbolTable.getValue(Types.SymTypes.ANALOGPORT, identifier);
        
        code[codepos++] = (byte) Types.Tokens.ANALOGPORT.value;
        code[codepos++] = (byte) (port & 0xff);
        
        return codepos;
    }
    
    private boolean isFlexPort() {
        int tmpPos = pos;
                
        boolean result = false;
        String identifier = readIdentifier2();
        
        if (symbolTable.contains(Types.SymTypes.FLEXPORT, identifier)) {
            result = true;
        }     
        
        pos = tmpPos;
        
        return result;
    }
}
