package ralretra.compile;

import ralretra.exception.RecursiveFunctionsError;
import ralretra.io.Module;

import java.util.ArrayList;
import java.util.List;

public class DSCompiler extends CompilerBase {

    private DefinedValues definedValues;
    private List<String> identifiers = new ArrayList<>();
    private String fileName = "";

    private final String source;
    public final StringBuilder listing = new StringBuilder();
    private final StringBuilder bodyListing = new StringBuilder(); // Listing for the start-up code
    private final StringBuilder listing2 = new StringBuilder();

    private int indentWidth = 3;
    private int codeLimit = 65536;
    private int threadStackSize = 512;
    private int defaultMemSize = 16384;
    private int globalMemoryLimit = 16896;
    private int maxLoops = 10000;

    private int pass = 1;
    private int defaultPortSize = 2;
    private int addrWidth = 3;

    private static int lastKind;
    private static int codeBase;
    private int mode;
    private String currentName;
    private int kindOne = 1;
    private int int16Size = 2;
    private int fieldWidth = 3;
    private int int32Size = 4;

    /**
     * Static, so the usage getters report the most recent compile of any instance.
     */
    private static int codePos;
    private static int callStackPos;
    private static int flStringAddr;
    private static int dataPos;

    /**
     * Start-up code is built beside the main code and appended after it in the last pass.
     */
    private final byte[] altCode;
    public final byte[] code;

    private long lineNumber;
    private long lastValue;

    private int pos;
    private int bodyEnd; // holds number of bytes in the start-up code
    private int threadCount;
    private int blockDepth;
    private int baseOffset;
    private final byte[] constBytes;
    private final byte moduleId;
    public Types.ErrLevels errorLevel;
    private boolean inIfdef = false;
    private boolean conditionMatched = false;
    private List<String> ifdefNames = new ArrayList<>();
    private String ifState = "";

    public DSCompiler(String source) {
        moduleId = (byte) Module.getDeviceType();
        definedValues = new DefinedValues(source);
        constBytes = new byte[8];
        // 65536 bytes each, the range a two-byte address can reach.
        altCode = new byte[65536];
        code = new byte[65536];
        lastValue = 1;
        lineNumber = 1;
        this.source = source;
    }

    /**
     *
     * @return code size
     */
    public static int getCodeSize() {
        return codePos;
    }

    public static int getCodeUsedPercent() {
        // Percent of the 65536 byte code array, truncated; 6553 bytes gives 9.
        return (codePos * 100) / 65536;
    }

    public static int getLocalsUsed() {
        // Locals start at 16896 each pass. For example, dataPos 17920 gives 1024 bytes, which is
        // 1024*100/65536 = 1 percent after integer division.
        return dataPos - 16896;
    }

    public static int getLocalsUsedPercent() {
        return ((dataPos - 16896) * 100) / 65536;
    }

    public static int getStackUsed() {
        return callStackPos;
    }

    public static int getStackUsedPercent() {
        // Integer percent of a 512 byte stack; callStackPos 256 gives 50.
        return (callStackPos * 100) / 512;
    }

    public static int getGlobalsUsed() {
        // Globals start at 512. For example, flStringAddr 4608 gives 4096 bytes, and
        // 4096*100/16384 = 25 percent.
        return flStringAddr - 512;
    }

    public static int getGlobalsUsedPercent() {
        return ((flStringAddr - 512) * 100) / 16384;
    }

    public final boolean compile() {

        listing.setLength(0);
        bodyListing.setLength(0);
        listing2.setLength(0);

        // An empty source is rejected before the symbol table and counters are reset.
        if (this.source.length() == 0) {
            notificationListener.compilerStatusUpdate(new CompilerMessage("Error - No code to compile!", 0, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
            return false;
        }

        symbolTable.clear();

        codePos = 0;
        mode = 1;
        bodyEnd = 0;
        baseOffset = 0;
        threadCount = 1;
        pos = 0;
        blockDepth = 0;
        dataPos = 16896;
        callStackPos = 0;
        flStringAddr = 512;

        lineNumber = 0;
        symbolTable.pass = 1;

        errorLevel = Types.ErrLevels.NONE;

        // Pass 1 reserves six header bytes: the thread count, two bytes for the top-of-RAM index,
        // and a GOTO with a zero target. This matches the size written in later passes.
        code[codePos++] = (byte) threadCount;
        code[codePos++] = 0;
        code[codePos++] = 0;

        code[codePos++] = (byte) Types.Tokens.GOTO.value;
        code[codePos++] = 0;
        code[codePos++] = 0;

        threadCount++;

        this.compileStatements();

        altCode[bodyEnd++] = (byte) Types.Tokens.RUNSCHEDULER.value;

        // second pass of the code
        if (errorLevel == Types.ErrLevels.EOF) {
            // Mode 1 is the value set before pass 1; any other value means a construct was still
            // open at end of file.
            if (mode != 1) {
                notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Unexpected End of File", lineNumber), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                errorLevel = Types.ErrLevels.ERROR;
                return false;
            }

            listing.setLength(0);
            bodyListing.setLength(0);
            listing2.setLength(0);

            errorLevel = Types.ErrLevels.NONE;

            baseOffset = codePos;
            bodyEnd = 0;
            codePos = 0;

            int start = bodyEnd;
            code[codePos++] = (byte) threadCount;
            listCompilerNote(0, start, "Compiler added: Number of threads in 1st program byte \n");

            start = codePos;
            int bStart = bodyEnd;

            // Round the previous pass's data end up to a multiple of 4 before storing it high byte
            // first; 16901 becomes 16904.
            while ((dataPos & 3) > 0) {
                dataPos++;
            }

            // Top of RAM index
            code[codePos++] = (byte) (dataPos >> 8);
            code[codePos++] = (byte) dataPos;
            listCompilerNote(start, bStart, "Compiler added: Top of RAM index \n");

            threadCount = 1;
            pos = 0;
            blockDepth = 0;
            dataPos = 16896;
            callStackPos = 0;
            flStringAddr = 512;
            lineNumber = 0;
            symbolTable.pass = 2;

            // Jump over the initialisations
            start = codePos;
            bStart = bodyEnd;
            code[codePos++] = (byte) Types.Tokens.GOTO.value;
            // Pass 1 and pass 2 headers are both six bytes, so the code size measured in the
            // previous pass is where the start-up code lands after this pass. The target is
            // written high byte first.
            code[codePos++] = (byte) (baseOffset >> 8);
            code[codePos++] = (byte) (baseOffset);
            listCompilerNote(start, bStart, "Compiler added:  Jump to start-up code \n\n");

            threadCount++;

            compileStatements();

            try {
                // Check for unsupported recursive calls
                symbolTable.checkRecursion();
            } catch (RecursiveFunctionsError e) {
                for (String s : e.functionNames) {
                    notificationListener.compilerStatusUpdate(new CompilerMessage(s, 0, fileName, CompileMessageType.MessageType.WARNING));
                }
                errorLevel = Types.ErrLevels.ERROR;
                return false;
            }

            // third pass for the code

            listing.setLength(0);
            bodyListing.setLength(0);
            listing2.setLength(0);

            errorLevel = Types.ErrLevels.NONE;

            // baseOffset comes from pass 2, so pass 3 must emit the same number of main code bytes
            // or this jump misses the appended start-up code.
            baseOffset = codePos;
            bodyEnd = 0;
            codePos = 0;

            start = bodyEnd;
            code[codePos++] = (byte) threadCount;
            listCompilerNote(0, start, "Compiler added: Number of threads in 1st program byte \n");

            start = codePos;
            bStart = bodyEnd;

            while ((dataPos & 3) > 0) {
                dataPos++;
            }

            // Top of RAM index
            code[codePos++] = (byte) (dataPos >> 8);
            code[codePos++] = (byte) dataPos;
            listCompilerNote(start, bStart, "Compiler added: Top of RAM index \n");

            threadCount = 1;
            pos = 0;
            blockDepth = 0;
            dataPos = 16896;
            callStackPos = 0;
            flStringAddr = 512;
            lineNumber = 0;
            symbolTable.pass = 3;

            // Jump over the initialisations
            start = codePos;
            bStart = bodyEnd;
            code[codePos++] = (byte) Types.Tokens.GOTO.value;
            code[codePos++] = (byte) (baseOffset >> 8);
            code[codePos++] = (byte) (baseOffset);
            listCompilerNote(start, bStart, "Compiler added:  Jump to start-up code \n\n");

            threadCount++;

            compileStatements();

            // Add run scheduler call
            start = codePos;
            bStart = bodyEnd;
            altCode[bodyEnd++] = (byte) Types.Tokens.RUNSCHEDULER.value;
            listCompilerNote(start, bStart, "Compiler added: Run scheduler code \n");

            // Append the start-up code after the compiled program
            for (pos = 0; pos < bodyEnd; pos++) {
                code[codePos++] = altCode[pos];
            }

            // Adds non-compiled start-up code to listing.
            listing.append("\nStart up Code:\n");
            listing.append(bodyListing.toString());

            listing.append("\nRam map:\n");
            listing.append(listing2.toString());

            listing.append("\nFunction stack sizes:\n");
            List<FunctionCallTree> ft = symbolTable.getFunctionTrees();
            for (FunctionCallTree f : ft) {
                listing.append(f.name + " - " + String.valueOf(f.stackSize) + " bytes" + "\n");
            }

            // Report blocks left open at the end of the source
            if ((errorLevel != Types.ErrLevels.ERROR) && (blockDepth > 0)) {
                // Only the innermost open block is reported.
                switch (stacks[blockDepth].kind) {
                    case FOR:
                        lineNumber = stacks[blockDepth].line;
                        notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - 'for' without closing 'next'", lineNumber), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                        errorLevel = Types.ErrLevels.ERROR;
                        break;

                    case IF:
                        lineNumber = stacks[blockDepth].line;
                        notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - 'if/then' without closing 'endif'", lineNumber), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                        errorLevel = Types.ErrLevels.ERROR;
                        break;

                    case ELSEIF:
                        lineNumber = stacks[blockDepth].line;
                        notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - 'elseif' without closing 'endif'", lineNumber), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                        errorLevel = Types.ErrLevels.ERROR;
                        break;

                    case ELSE:
                        lineNumber = stacks[blockDepth].line;
                        notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - 'else' without closing 'endif'", lineNumber), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                        errorLevel = Types.ErrLevels.ERROR;
                        break;

                    case SELECT:
                        lineNumber = stacks[blockDepth].line;
                        notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - 'select' without closing 'endselect'", lineNumber), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                        errorLevel = Types.ErrLevels.ERROR;
                        break;

                    case CASE:
                        lineNumber = stacks[blockDepth].line;
                        notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - 'case' without closing 'endselect'", lineNumber), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                        errorLevel = Types.ErrLevels.ERROR;
                        break;

                    case CASEELSE:
                        lineNumber = stacks[blockDepth].line;
                        notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - 'else' without closing 'endselect'", lineNumber), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                        errorLevel = Types.ErrLevels.ERROR;
                        break;

                    case DO:
                        lineNumber = stacks[blockDepth].line;
                        notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - 'do' without closing 'loop'", lineNumber), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                        errorLevel = Types.ErrLevels.ERROR;
                        break;

                    case DOUNTIL:
                        lineNumber = stacks[blockDepth].line;
                        notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - 'do/until' without closing 'loop'", lineNumber), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                        errorLevel = Types.ErrLevels.ERROR;
                        break;

                    case DOWHILE:
                        lineNumber = stacks[blockDepth].line;
                        notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - 'do/while' without closing 'loop'", lineNumber), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                        errorLevel = Types.ErrLevels.ERROR;
                        break;

                    default:
                        break;
                }
            }
            // Returns true only when pass 3 reached end of file and no unclosed block was found.
            if (errorLevel == Types.ErrLevels.EOF) {
                return true;
            }
        }
        return false;
    }

    private void compileStatements() {
        int i;
        int sPos;
        int dataStart;
        int codeStart;
        int bodyStart;

        // constBytes is cleared at the start of every pass.
        for (i = 0; i < 8; i++) {
            constBytes[i] = 0;
        }

        while (errorLevel == Types.ErrLevels.NONE) // loop until we have completed the compile or found an error
        {

            sPos = pos;
            skipWhitespace();
            if (errorLevel == Types.ErrLevels.EOF) {
                // EOF from skipping blanks is cleared and pos rewound, so nextToken meets the end
                // itself and the end-of-file code below runs.
                errorLevel = Types.ErrLevels.NONE;
                pos = sPos;
            }

            dataStart = pos;
            codeStart = codePos;
            bodyStart = bodyEnd;

            nextToken();

            if (!isActive()) {
                listSourceLine(codeStart, bodyStart, dataStart);
            }

            if (errorLevel == Types.ErrLevels.EOF) {
                // At end of source a GOTO to its own address is emitted, so execution stays there
                // instead of running into the start-up code. At 0x0120, for example, the bytes are
                // GOTO 01 20.
                i = codePos;
                dataStart = codePos;
                code[codePos++] = (byte) Types.Tokens.GOTO.value;
                code[codePos++] = (byte) (i >> 8);
                code[codePos++] = (byte) (i);

                dumpCode(dataStart, bodyStart);
                listing.append('\n');
                //Check for thread 'main'
                if (!symbolTable.hasSymbol(Types.SymTypes.THREAD, "main")) {
                    notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("Error - Cannot find 'main' "), 0, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                    errorLevel = Types.ErrLevels.ERROR;
                }
            }

            // Stop compiling if we have had an error.

            if (errorLevel == Types.ErrLevels.ERROR) {
                return;
            }

        }
    }

    /**
     * Adds the code bytes of a source line and the line itself to the listing
     * @param codeStart
     * @param bodyStart
     * @param dataStart
     */
    private void listSourceLine(int codeStart, int bodyStart, int dataStart) {
        int startCol = 5;

        // Bumped on every call, even when nothing is listed, so the filler alternates between
        // spaces and dots from one entry to the next.
        lastValue++;
        if (dataStart >= source.length()) {
            return;
        }

        // A line that emitted both main and start-up bytes lists only the main bytes.
        if (codePos > codeStart) {
            // Column 5 follows the four hex digit address and a space. Each byte adds three
            // columns and padding runs to column 80, so lines with more than 25 bytes get no
            // padding.
            listing.append(String.format("%04X ", codeStart));
            while (codeStart < codePos) {
                listing.append(String.format("%02X ", code[codeStart++]));
                startCol += 3;
            }

            while (startCol < 80) {
                if ((lastValue & 1) == 0) {
                    listing.append(' ');
                } else // gray strip for readability
                {
                    listing.append('.');
                }
                startCol++;
            }

            while (true) {
                char c = source.charAt(dataStart++);
                listing.append(c);
                if (c == '\n') {
                    break;
                }
                if (dataStart == source.length()) {
                    break;
                }
            }

            // Ends the listing line when the last source line has no newline.
            if (dataStart == source.length()) {
                listing.append('\n');
            }
        } else if (this.bodyEnd > bodyStart) {
            this.bodyListing.append(String.format("%04X ", bodyStart + baseOffset)); // Start-up code bytes go to a separate listing, shown at their final address
            while (bodyStart < bodyEnd) {
                this.bodyListing.append(String.format("%02X ", altCode[bodyStart++]));
                startCol += 3;
            }

            while (startCol < 80) {
                if ((lastValue & 1) == 0) {
                    this.bodyListing.append(' ');
                } else {
                    this.bodyListing.append('.');
                }
                startCol++;
            }

            while (true) {
                char c = source.charAt(dataStart++);
                this.bodyListing.append(c);
                if (c == '\n') {
                    break;
                }
                if (dataStart == source.length()) {
                    break;
                }
            }
        } else {
            for (int i = 0; i < 80; i++) {
                if ((lastValue & 1) == 0) {
                    listing.append(' ');
                } else // gray strip for readability
                {
                    listing.append('.');
                }
            }

            while (true) {
                char c = source.charAt(dataStart++);
                listing.append(c);
                if (c == '\n') {
                    break;
                }
                if (dataStart == source.length()) {
                    break;
                }
            }
        }
    }

    /**
     * Adds compiler code into the listing output
     * @param codeStart
     * @param bodyStart
     * @param text
     */
    private void listCompilerNote(int codeStart, int bodyStart, String text) {
        int startCol = 5;
        lastValue++;

        // A note whose step emitted no bytes adds nothing to either listing.
        if (codePos > codeStart) {
            listing.append(String.format("%04X ", codeStart));
            while (codeStart < codePos) {
                listing.append(String.format("%02X ", code[codeStart++]));
                startCol += 3;
            }

            while (startCol < 80) {
                if ((lastValue & 1) == 0) {
                    listing.append(' ');
                } else // gray strip for readability
                {
                    listing.append('.');
                }
                startCol++;
            }

            listing.append(text);
        } else if (this.bodyEnd > bodyStart) {
            this.bodyListing.append(String.format("%04X ", bodyStart + baseOffset)); // Start-up code bytes go to a separate listing, shown at their final address
            while (bodyStart < bodyEnd) {
                this.bodyListing.append(String.format("%02X ", altCode[bodyStart++]));
                startCol += 3;
            }

            while (startCol < 80) {
                if ((lastValue & 1) == 0) {
                    this.bodyListing.append(' ');
                } else {
                    this.bodyListing.append('.');
                }
                startCol++;
            }

            this.bodyListing.append(text);
        }
    }

    /**
     * Checks, without moving the position, whether anything but blanks or a comment is left on the line
     * @return
     */
    private boolean hasMoreTokensOnLine() {
        int sPos = pos;
        int done = -1;

        for (;;) {
            // End of source, a ';' comment, '\n' or '\r' ends the line; only spaces and tabs are
            // skipped.
            if (pos == source.length()) {
                done = 0;
            } else if (source.charAt(pos) == ';') {
                done = 0;
            } else if (source.charAt(pos) == '\n') {
                done = 0;
            } else if (source.charAt(pos) == '\r') {
                done = 0;
            } else if (source.charAt(pos) == ' ') {
                pos++;
            } else if (source.charAt(pos) == '\t') {
                pos++;
            } else {
                done = 1;
            }

            if (done >= 0) {
                break;
            }

        }

        // pos is restored so the check consumes nothing.
        pos = sPos;
        if (done == 1) {
            return true;
        }
        return false;
    }

    /**
     * Skips whitespace and ';' comments, counting lines
     */
    private void skipWhitespace() {
        boolean isComment = false;

        if (pos == source.length()) {
            // EOF is set both on entry and when skipping reaches the end, leaving pos at the
            // source length.
            errorLevel = Types.ErrLevels.EOF;
            return;
        }

        for (;;) {

            // Stops at the first non-blank character outside a comment; a ';' comment runs to the
            // end of its line.
            if (!(Character.isWhitespace(source.charAt(pos))) && source.charAt(pos) != ';' && !isComment) {
                break;
            }

            if (source.charAt(pos) == '\n') {
                lineNumber++;
                isComment = false;
            }

            if ((source.charAt(pos) == ';')) {
                isComment = true;
            }

            pos++;
            if (pos == source.length()) {
                errorLevel = Types.ErrLevels.EOF;
                return;
            }
        }
    }

    private void reportGlobalVariableError() {
        this.notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Variable must be declared globally.", lineNumber), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
        // An ERROR level stops compileStatements at its next check and keeps compile from starting
        // another pass.
        this.errorLevel = Types.ErrLevels.ERROR;
    }
}
