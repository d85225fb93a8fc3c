package ralretra.compile;

import java.util.ArrayList;
import java.util.List;

public class DSCompiler extends CompilerBase {
    private DefinedValues definedValues;
    private String fileName = "";
    private final String source;
    private final StringBuilder listing2 = new StringBuilder();
    private int indentWidth = 3;
    private int defaultPortSize = 2;
    private int addrWidth = 3;
    private static int lastKind;
    private int mode;
    private String currentName;
    private int kindOne = 1;
    /**
     * codePos is static, so every DSCompiler instance shares it, and writes into code continue
     * from where any earlier instance stopped.
     */
    private static int codePos;
    private static int callStackPos;
    private final byte[] altCode;
    public final byte[] code;
    private long lineNumber;
    private int pos;
    public Types.ErrLevels errorLevel;
    private boolean inIfdef = false;
    private boolean conditionMatched = false;
    private List<String> ifdefNames = new ArrayList<>();
    private String ifState = "";

    private boolean processDirective() {
        skipWhitespace();
        if (errorLevel != Types.ErrLevels.NONE) return false;
        if (source.charAt(pos) == '#') {
            String directive = readDirectiveName();
            switch (directive) {
                case "#!#!#":
                    readFileMarker();
                    return true;
                case "#ifdef":
                    handleIfdef();
                    return true;
                case "#else":
                    handleElse();
                    return true;
                case "#endif":
                    handleEndif();
                    return true;
                case "#define":
                    handleDefine();
                    return true;
            }
        }
        // An unknown "#word" also returns false, but pos has already moved past it, so the caller
        // resumes after the word.
        return false;
    }

    private void handleIfdef() {
        // Mode 1 is the global scope, as the error text states; #ifdef, #else, #endif and #define
        // are only accepted there.
        if (mode != 1) {
            notificationListener.compilerStatusUpdate(
                new CompilerMessage(
                    String.format("File - " + fileName + " Line %d, Error - #ifdef must be in global scope", lineNumber),
                    lineNumber, fileName,
                    CompileMessageType.MessageType.SYNTAX_ERROR
                )
            );
            errorLevel = Types.ErrLevels.ERROR;
            return;
        }
        // Only one level of #ifdef is tracked, so a nested one is rejected.
        if (inIfdef) {
            notificationListener.compilerStatusUpdate(
                new CompilerMessage(
                    String.format("File - " + fileName + " Line %d, Error - nested #ifdef not allowed", lineNumber),
                    lineNumber, fileName,
                    CompileMessageType.MessageType.SYNTAX_ERROR
                )
            );
            errorLevel = Types.ErrLevels.ERROR;
            return;
        }
        skipWhitespace();
        inIfdef = true;
        ifState = "fidef";
        conditionMatched = false;
        parseIfdefNames();
    }

    private void handleElse() {
        if (mode != 1) {
            notificationListener.compilerStatusUpdate(
                new CompilerMessage(
                    String.format("File - " + fileName + " Line %d, Error - #else must be in global scope", lineNumber),
                    lineNumber, fileName,
                    CompileMessageType.MessageType.SYNTAX_ERROR
                )
            );
            errorLevel = Types.ErrLevels.ERROR;
            return;
        }
        if (!inIfdef) {
            notificationListener.compilerStatusUpdate(
                new CompilerMessage(
                    String.format("File - " + fileName + " Line %d, Error - #else with no #ifdef before it", lineNumber),
                    lineNumber, fileName,
                    CompileMessageType.MessageType.SYNTAX_ERROR
                )
            );
            errorLevel = Types.ErrLevels.ERROR;
            return;
        }
        // The names are cleared so the #else branch no longer depends on them; conditionMatched
        // decides instead.
        ifdefNames.clear();
        ifState = "else";
    }

    private void handleEndif() {
        if (mode != 1) {
            notificationListener.compilerStatusUpdate(
                new CompilerMessage(
                    String.format("File - " + fileName + " Line %d, Error - #endif must be in global scope", lineNumber),
                    lineNumber, fileName,
                    CompileMessageType.MessageType.SYNTAX_ERROR
                )
            );
            errorLevel = Types.ErrLevels.ERROR;
            return;
        }
        if (!inIfdef) {
            notificationListener.compilerStatusUpdate(
                new CompilerMessage(
                    String.format("File - " + fileName + " Line %d, Error - #endif found with no matching ifdef.", lineNumber),
                    lineNumber, fileName,
                    CompileMessageType.MessageType.SYNTAX_ERROR
                )
            );
            errorLevel = Types.ErrLevels.ERROR;

        }
        // The #ifdef state is reset even when the #endif had no matching #ifdef.
        inIfdef = false;
        ifState = "endif";
        ifdefNames.clear();
        conditionMatched = false;
    }

    // true while the current #ifdef / #else branch is to be skipped
    private boolean isActive() {
            if (!inIfdef) return false;
            switch (ifState) {
                // Checking the names has a side effect: when any of them is defined,
                // conditionMatched is recorded for the later #else.
                case "fidef":
                    if (isAnyDefined()) {
                        conditionMatched = true;
                        return false;
                    }
                    return true;
                case "else":
                    // conditionMatched is set only by the "fidef" case above, so the #else branch
                    // is skipped only if isActive was called while the #ifdef branch was current.
                    // handleElse leaves conditionMatched untouched for this reason.
                    return conditionMatched;
            }
            // This covers any ifState other than "fidef" and "else" while inIfdef is true.
            return true;
    }

    private boolean isAnyDefined() {
        for (String n : ifdefNames) {
            if (definedValues.isDefined(n)) return true;
        }
        return false;
    }

    private void parseIfdefNames() {
        while (true) {
            skipWhitespace();
            String name = readIdentifier();
            boolean ok = true;
            if (name.isEmpty()) {
                notificationListener.compilerStatusUpdate(
                    new CompilerMessage(
                        String.format("File - " + fileName + " Line %d, Error - expected value for #ifdef.", lineNumber),
                        lineNumber, fileName,
                        CompileMessageType.MessageType.SYNTAX_ERROR
                    )
                );
                errorLevel = Types.ErrLevels.ERROR;
                ok = false;
            }
            else if (KeyWords.isKeyword(name)) {
                notificationListener.compilerStatusUpdate(
                    new CompilerMessage(
                        String.format("File - " + fileName + " Line %d, Error - value " + name + " checked by #ifdef can not be a keyword.", lineNumber),
                        lineNumber, fileName,
                        CompileMessageType.MessageType.SYNTAX_ERROR
                    )
                );
                errorLevel = Types.ErrLevels.ERROR;
                ok = false;
            }
            // Parsing stops at the first bad name, and names read before it stay in ifdefNames.
            if (!ok) return;
            ifdefNames.add(name);
            skipWhitespace();
            // several names may be joined with ||
            if (source.charAt(pos) != '|') return;
            // Both characters must be '|' to continue; a single '|' ends the list, leaving pos on
            // it.
            if (source.charAt(pos + 1) != '|') return;
            pos += 2;
        }
    }

    /**
     * Errors here are reported but parsing continues to read the identifier.
     */
    private void handleDefine() {
        if (mode != 1) {
            notificationListener.compilerStatusUpdate(
                new CompilerMessage(
                    String.format("File - " + fileName + " Line %d, Error - defined values must be in global scope.", lineNumber),
                    lineNumber, fileName,
                    CompileMessageType.MessageType.SYNTAX_ERROR
                )
            );
            errorLevel = Types.ErrLevels.ERROR;
        }
        skipWhitespace();
        String identifier = readIdentifier();
        if (KeyWords.isKeyword(identifier)) {
            notificationListener.compilerStatusUpdate(
                new CompilerMessage(
                    String.format("File - " + fileName + " Line %d, Error - can not use keyword " + identifier + " as a define value.", lineNumber),
                    lineNumber, fileName,
                    CompileMessageType.MessageType.SYNTAX_ERROR
                )
            );
            errorLevel = Types.ErrLevels.ERROR;
        }
        // This also fires after the scope or keyword error above, because readIdentifier returns
        // "" once errorLevel is set.
        if (identifier.isEmpty()) {
            notificationListener.compilerStatusUpdate(
                new CompilerMessage(
                    String.format("File - " + fileName + " Line %d, Error - expected value for #define", lineNumber),
                    lineNumber, fileName,
                    CompileMessageType.MessageType.SYNTAX_ERROR
                )
            );
            errorLevel = Types.ErrLevels.ERROR;
        }
    }

    private String readDirectiveName() {
        StringBuilder sb = new StringBuilder();
        // The name runs from the '#' up to the next whitespace, so text joined to it (for example
        // "#endif;") matches no case.
        sb.append(source.charAt(pos++));
        while (pos != source.length() && !Character.isWhitespace(source.charAt(pos))) {
            sb.append(source.charAt(pos++));
        }
        return sb.toString();
    }

    private void readFileMarker() {
        // A new file marker while still inside #ifdef means the previous file ended without
        // #endif. The reported line is lineNumber - 1, the last line of that file.
        if (inIfdef) {
            notificationListener.compilerStatusUpdate(
                new CompilerMessage(
                    String.format("File - " + fileName + " Line %d, Error - #ifdef with no matching #endif before end of file", lineNumber),
                    (lineNumber - 1),
                    fileName,
                    CompileMessageType.MessageType.SYNTAX_ERROR
                )
            );
            errorLevel = Types.ErrLevels.ERROR;
            return;
        }
        StringBuilder builder = new StringBuilder();
        skipWhitespace();
        // The rest of the line becomes fileName, and lineNumber restarts at 0 for the new file. An
        // empty rest of line leaves both unchanged.
        while (pos != source.length() && source.charAt(pos) != '\n') {
            builder.append(source.charAt(pos++));
            fileName = builder.toString();
            lineNumber = 0;
        }
    }

    private String readIdentifier() {
        StringBuilder builder = new StringBuilder();
        skipWhitespace();
        // Returns "" with no new message when an error is already pending. Callers that test for
        // an empty name then report a second error.
        if (errorLevel != Types.ErrLevels.NONE) return "";
        if (Character.isLetter(source.charAt(pos))) {
            builder.append(source.charAt(pos++));
            while (pos != source.length() && isIdentifierChar(source.charAt(pos))) {
                builder.append(source.charAt(pos++));
            }
            return builder.toString();
        } else {
            notificationListener.compilerStatusUpdate(
                new CompilerMessage(
                    String.format("File - " + fileName + " Line %d, Error - Unexpected Symbol - %c", lineNumber, source.charAt(pos)),
                    lineNumber,
                    fileName,
                    CompileMessageType.MessageType.SYNTAX_ERROR
                )
            );
            errorLevel = Types.ErrLevels.ERROR;
        }
        return "";
    }

    private void compileSerialPort() {
        {
            code[codePos++] = (byte) Types.Tokens.ASSERT.value;
            // The line number is written as 16 bits big-endian, e.g. line 300 gives 0x01 then
            // 0x2C. Higher bits are dropped.
            code[codePos++] = (byte) (lineNumber >> 8);
            code[codePos++] = (byte) (lineNumber & 255);
        }
        String portName = readIdentifier();
        if (errorLevel != Types.ErrLevels.NONE)
            return;
        if (symbolTable.contains(Types.SymTypes.SERIALPORT, portName)) {
            long portNumber = symbolTable.getValue(Types.SymTypes.SERIALPORT, portName);
            {
                // The port number takes 24 bits big-endian, high byte first.
                code[codePos++] = (byte) (portNumber >> 16);
                code[codePos++] = (byte) (portNumber >> 8);
                code[codePos++] = (byte) portNumber;

            }
            // A variable argument is followed by an integer; otherwise a string symbol may be
            // followed by a quoted literal.
            if (isVariableAhead()) {
                compileVariable();
                if (errorLevel != Types.ErrLevels.NONE)
                    return;
                codePos = emitNumber(code, codePos, parseInteger());
            }
            else if (isStringSymbol()) {
                compileStringSymbol(false);
                skipWhitespace();
                if (errorLevel != Types.ErrLevels.NONE)
                    return;
                if (source.charAt(pos) == '\"') {
                    pos++;
                    do {
                        // Each char is cast to its low byte, and the literal is stored
                        // null-terminated.
                        code[codePos++] = (byte) source.charAt(pos++);
                    } while (source.charAt(pos) != '\"');
                    code[codePos++] = 0;
                    pos++;
                }
            }
        } else {
            notificationListener.compilerStatusUpdate(
                new CompilerMessage(
                    String.format("File - " + fileName + " Line %d, Error - Serial port expected", lineNumber),
                    lineNumber,
                    fileName,
                    CompileMessageType.MessageType.SYNTAX_ERROR
                )
            );
            errorLevel = Types.ErrLevels.ERROR;
        }
    }

    private boolean isVariableAhead() {
        int savedPosition = pos;
        String variableName = readIdentifier();
        // Lookahead only: pos is restored, but an error raised by readIdentifier stays in
        // errorLevel.
        pos = savedPosition;
        if (errorLevel != Types.ErrLevels.NONE)
            return false;
        String scopedVariableName = "";
        if (mode != 1) {
            // In non-global mode, locals are looked up under "<currentName>_<name>_", e.g.
            // currentName "main" and x give "main_x_". Stack variables and array refs take
            // precedence over a global VAR of the same name.
            scopedVariableName = String.format("%s_%s_", currentName, variableName);
        }
        if (mode != 1 && symbolTable.contains(Types.SymTypes.STKVAR, scopedVariableName)) {
            return true;
        }
        if (mode != 1 && symbolTable.contains(Types.SymTypes.ARRAYREF, scopedVariableName)) {
            return true;
        }
        if (symbolTable.contains(Types.SymTypes.VAR, variableName)) {
            return true;
        }
        return false;
    }

    private void compileVariable() {
        StringBuilder variableName = new StringBuilder();
        skipWhitespace();
        if (errorLevel != Types.ErrLevels.NONE) return;
        while (isIdentifierChar(source.charAt(pos))) {
            variableName.append(source.charAt(pos++));
        }
        // Only global VAR entries are compiled here. A name found by isVariableAhead only as
        // STKVAR or ARRAYREF reports Unknown Sub Command.
        if (symbolTable.contains(Types.SymTypes.VAR, variableName.toString())) {
            int size = symbolTable.getSize(Types.SymTypes.VAR, variableName.toString());
            long variableAddress = symbolTable.getValue(Types.SymTypes.VAR, variableName.toString());
            // Only scalars are accepted. Sizes 1, 2 and 4 select the INT8/INT16/INT32 token, and
            // any other size emits no type token.
            if (symbolTable.getDimensions(Types.SymTypes.VAR, variableName.toString()) == 0) {
                if (size == 1) {
                    code[codePos++] = (byte) Types.Tokens.INT8.value;
                } else if (size == 2) {
                    code[codePos++] = (byte) Types.Tokens.INT16.value;
                } else if (size == 4) {
                    code[codePos++] = (byte) Types.Tokens.INT32.value;
                }
                // The address is written as 16 bits big-endian, e.g. 0x1234 gives 0x12 then 0x34.
                code[codePos++] = (byte) (variableAddress >> 8);
                code[codePos++] = (byte) (variableAddress & 255);
            } else {
                notificationListener.compilerStatusUpdate(
                    new CompilerMessage(
                        String.format("File - " + fileName + " Line %d, Error - only non-dimensioned vars allowed (%s)", lineNumber, variableName.toString()),
                        lineNumber,
                        fileName,
                        CompileMessageType.MessageType.SYNTAX_ERROR
                    )
                );
                errorLevel = Types.ErrLevels.ERROR;
            }
        } else {
            notificationListener.compilerStatusUpdate(
                new CompilerMessage(
                    String.format("File - " + fileName + " Line %d, Error - Unknown Sub Command - %s", lineNumber, variableName.toString()),
                    lineNumber,
                    fileName,
                    CompileMessageType.MessageType.SYNTAX_ERROR
                )
            );
            errorLevel = Types.ErrLevels.ERROR;
        }
    }
}
