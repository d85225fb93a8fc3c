/*
 * Translates the text of a small threaded control language into a byte program by running the
 * whole source through compileStatements three times. compile resets the cursors before every run
 * and raises symbolTable.pass, so the later runs read the addresses, stack sizes and labels stored
 * by the earlier ones, and only the bytes of the third run are kept. Each statement enters at
 * nextToken, which handles directives, declarations and keyword statements itself and passes
 * expressions to compileLine and compileValue, which recurse operand by operand. Constant
 * expressions inside declarations are folded at compile time by evaluateExpression instead. After
 * the third run the setup bytes from altCode are appended behind the program and the listing is
 * completed.
 */
package ralretra.compile;

import ralretra.exception.RecursiveFunctionsError;
import ralretra.io.Module;

import java.util.ArrayList;
import java.util.List;

/**
 * Compiles one statement at a time into two byte buffers. Statements that run go into code at
 * codePos. One-time setup records (global strings, threads, serial and flex ports, network
 * settings) go into altCode at bodyEnd. Symbols are added and checked for duplicates only when
 * symbolTable.pass is 1; later passes re-emit the bytes and rely on the addresses stored then.
 * Methods stop at the first error they meet, report it through notificationListener, and leave
 * errorLevel set to something other than NONE. Addresses go into the output as three bytes, high
 * byte first.
 */
public class DSCompiler extends CompilerBase {

    /**
     * Built from the whole source in the constructor; isAnyDefined asks it about each name listed
     * after #ifdef.
     */
    private DefinedValues definedValues;
    private List<String> identifiers = new ArrayList<>();
    private String fileName = "";

    /**
     * The full text being compiled. pos indexes into it and each run rereads it from index 0. Most
     * readers call charAt(pos) right after skipWhitespace, which stops with pos equal to
     * source.length() and errorLevel set to EOF, so checking errorLevel after that call is what
     * keeps them inside the string.
     */
    private final String source;
    /**
     * Public result text. compile clears it before each run, so after a successful compile it
     * holds only the third run's lines, followed by the setup code, the RAM map and the function
     * stack sizes.
     */
    public final StringBuilder listing = new StringBuilder();
    private final StringBuilder bodyListing = new StringBuilder(); // Listing for the start-up code
    /**
     * One line per allocation, a four-digit hex address and the name. dumpCode also appends setup
     * bytes here when a statement produced no main code.
     */
    private final StringBuilder ramMap = new StringBuilder();

    private int indentWidth = 3;
    private int codeLimit = 65536;
    private int threadStackSize = 512;
    private int defaultMemSize = 16384;
    private int globalMemoryLimit = 16896;
    private int maxLoops = 10000;

    private int pass = 1;
    private int defaultPortSize = 2;
    private int addrWidth = 3;

    /**
     * Running byte offset inside the frame of the function or thread being compiled. Each header
     * resets it to 0. Local variables, local strings and array or string parameters move it
     * forward, and each new value is handed to setScope or setParam. Like the other cursors it is
     * static.
     */
    private static int stackOffset;
    /**
     * Number of parameters read so far in the current header. Each function or thread header
     * resets it to 0 and it is pre-incremented, so the first parameter is numbered 1.
     */
    private static int paramNumber;
    /**
     * 1 outside any body, 2 inside a function and 3 inside a thread. Tests of mode != 1 select
     * prefixed local names and stack storage. endfunction and endthread set it back to 1, and
     * compile treats any other value at end of source as an unclosed body.
     */
    private int mode;
    /** What nextToken returned for the statement before the current one. */
    private Types.Tokens lastToken;
    /** Name used as the prefix of static symbol names. */
    private String currentName;
    private int kindOne = 1;
    private int int16Size = 2;
    private int fieldWidth = 3;
    private int int32Size = 4;

    /**
     * Next free index in code. It is static so the static size getters can read it. Every run
     * starts it at 0, and compileFunction and compileStringSymbol reach it through the class name.
     */
    private static int codePos;
    /**
     * Next free EEPROM address for eeint declarations and eestring. It starts at 0 in every run,
     * and declareVariable kind 1 checks it against 512.
     */
    private static int eepromPos;
    /**
     * Next free flash address for flint declarations and flstring. It starts at 512 in every run.
     */
    private static int flStringAddr;
    /**
     * Next free RAM address for global variables, strings, function result slots and serial port
     * blocks. It starts at 16896 in every run. The value a run ends with, rounded up to a multiple
     * of 4, goes into the next run's header.
     */
    private static int dataPos;

    /**
     * The one-time setup records, written at bodyEnd: CREATESTRING, CREATETHREAD, CREATEARRAY for
     * global arrays, port, network and mail settings. Nothing here runs where it is written; the
     * third run copies the whole buffer behind the program.
     */
    private final byte[] altCode;
    /**
     * The output program. Statements write at codePos. After compile returns true, the program
     * bytes followed by the appended setup bytes fill index 0 up to codePos.
     */
    public final byte[] code;

    /** The current source line number being compiled. */
    private long lineNumber;
    /**
     * Counts listed lines. listSourceLine and listCompilerNote increment it and use its low bit to
     * pad alternate lines with spaces or dots.
     */
    private long lastValue;

    /** The current read position within the source string. */
    private int pos;
    private int bodyEnd; // holds number of bytes in the start-up code
    /**
     * Next thread number. Each run starts it at 1 and bumps it once after the header, so the first
     * declared thread gets 2. The value a run ends with becomes the first byte of the next run's
     * header, e.g. 4 for a source with two threads.
     */
    private int threadCount;
    /**
     * Index of the innermost open block in stacks; 0 means no block is open. Every block keyword
     * pushes with ++blockDepth, so stacks[0] is never filled by a block keyword.
     */
    private int blockDepth;
    /**
     * Length of the program the previous run produced. The current run's header jumps there.
     * Adding it to an altCode offset gives that record's position once altCode is appended; the
     * body listings and the client and mail ids rely on this.
     */
    private int baseOffset;
    /**
     * Eight scratch bytes, cleared at the start of every compileStatements call.
     */
    private final byte[] constBytes;
    /**
     * Device type, read once from Module.getDeviceType. flexport and the module-specific option
     * words in optionValue are accepted only for the module ids listed there, or when this is 0.
     */
    private final byte moduleId;
    /** The current error level; NONE while compilation succeeds. */
    public Types.ErrLevels errorLevel;
    /**
     * True from #ifdef to #endif. A nested #ifdef is an error, and so is #else or #endif while
     * this is false.
     */
    private boolean inIfdef = false;
    /**
     * Set by isSkipping once a name of the current #ifdef turns out to be defined; read again for
     * the #else branch.
     */
    private boolean conditionMatched = false;
    /**
     * The names joined with || after #ifdef. Cleared by #else and by #endif.
     */
    private List<String> ifdefNames = new ArrayList<>();
    /**
     * "ifdef", "else" or "endif" (empty before the first directive); isSkipping picks its answer
     * from it.
     */
    private String ifState = "";
    private int bufferSize = 512;
    private int eeMemoryLimit = 16*1024;
    private int dataLimit = eeMemoryLimit+bufferSize;
    private final StringBuilder listing3 = new StringBuilder();
    private int addressBytes = 3;
    private int idBytes = 2;
    private int labelBytes = 3;
    private static int labelCount;
    private int stepSize = 1;
    private int fixupBytes = 3;
    private static int segmentCount;
    private static int segmentStart;


    /**
     * Only sizes the buffers and reads the device type. compile resets the cursors, the symbol
     * table and the listings itself. Both byte buffers are 65536 long, the same base the
     * percentage getters divide by.
     */
    public DSCompiler(String source) {
        moduleId = (byte) Module.getDeviceType();
        definedValues = new DefinedValues(source);
        constBytes = new byte[8];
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
        // Static, so it reports whichever instance compiled last. After a successful compile the
        // count includes the appended setup bytes.
        return codePos;
    }

    /**
     * Integer percent of the 65536-byte buffer, e.g. codePos 6554 gives 655400/65536 = 10.
     */
    public static int getCodeUsedPercent() {
        return (codePos * 100) / 65536;
    }

    public static int getRamUsed() {
        // RAM starts at 16896 each pass. For example, dataPos 17920 gives 1024 bytes, which is
        // 1024*100/65536 = 1 percent after integer division.
        return dataPos - 16896;
    }

    /**
     * The same RAM figure as getRamUsed, as a percent of 65536. Anything under 656 bytes gives 0.
     */
    public static int getRamUsedPercent() {
        return ((dataPos - 16896) * 100) / 65536;
    }

    public static int getEepromUsed() {
        // EEPROM bytes allocated by the last run, counted from address 0.
        return eepromPos;
    }

    public static int getEepromUsedPercent() {
        // Integer percent of a 512 byte EEPROM; eepromPos 256 gives 50.
        return (eepromPos * 100) / 512;
    }

    public static int getFlashVarsUsed() {
        // Flash variables start at 512. For example, flStringAddr 4608 gives 4096 bytes, and
        // 4096*100/16384 = 25 percent.
        return flStringAddr - 512;
    }

    public static int getFlashVarsUsedPercent() {
        // Percent of 16384 flash bytes above address 512, e.g. 1024 bytes used gives 102400/16384
        // = 6.
        return ((flStringAddr - 512) * 100) / 16384;
    }

    /**
     * Runs the three passes and returns true only when the third ends at end of source without
     * error. If pass 1 stops anywhere but at EOF, the method returns false at once. Pass 2
     * re-emits with known addresses and records callees, after which recursion is checked. Pass 3
     * produces the bytes that are kept. Each later pass's header carries values from the pass
     * before it: thread count, top of RAM, and the jump to the setup code.
     */
    public final boolean compile() {

        listing.setLength(0);
        bodyListing.setLength(0);
        ramMap.setLength(0);

        // This check comes before anything is reset, so an empty source leaves the cursors and
        // symbols of any earlier compile untouched.
        if (this.source.length() == 0) {
            notificationListener.compilerStatusUpdate(new CompilerMessage("Error - No code to compile!", 0, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
            return false;
        }

        // Cleared once per compile. Pass 1 adds every declaration again; the later passes mostly
        // read what it stored, apart from the function addresses pass 2 rewrites and the select
        // labels each pass adds.
        symbolTable.clear();

        codePos = 0;
        mode = 1;
        bodyEnd = 0;
        baseOffset = 0;
        threadCount = 1;
        pos = 0;
        blockDepth = 0;
        dataPos = 16896;
        eepromPos = 0;
        flStringAddr = 512;

        // skipWhitespace adds one per newline, so line numbers in messages count the newlines
        // passed since the start, or since the last file marker.
        lineNumber = 0;
        symbolTable.pass = 1;

        errorLevel = Types.ErrLevels.NONE;

        // The pass-1 header has the six-byte layout of the later headers but holds zeros, so every
        // address found in this pass already sits where pass 2 will put it.
        code[codePos++] = (byte) threadCount;
        code[codePos++] = 0;
        code[codePos++] = 0;

        code[codePos++] = (byte) Types.Tokens.GOTO.value;
        code[codePos++] = 0;
        code[codePos++] = 0;

        // Numbers handed to declared threads therefore start at 2.
        threadCount++;

        this.compileStatements();

        // Closes pass 1's setup code the way the third pass does, although bodyEnd is reset before
        // altCode is used again.
        altCode[bodyEnd++] = (byte) Types.Tokens.RUNSCHEDULER.value;

        // second pass of the code
        if (errorLevel == Types.ErrLevels.EOF) {
            // compileStatements reached end of source, but a function or thread body is still
            // open, because no endfunction or endthread set mode back to 1.
            if (mode != 1) {
                notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Unexpected End of File", lineNumber), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                errorLevel = Types.ErrLevels.ERROR;
                return false;
            }

            listing.setLength(0);
            bodyListing.setLength(0);
            ramMap.setLength(0);

            errorLevel = Types.ErrLevels.NONE;

            // The length pass 1 produced; this pass's header jumps there.
            baseOffset = codePos;
            bodyEnd = 0;
            codePos = 0;

            // bodyEnd is 0 here, so the note lists the single thread-count byte at address 0 in
            // listing.
            int start = bodyEnd;
            code[codePos++] = (byte) threadCount;
            listCompilerNote(0, start, "Compiler added: Number of threads in 1st program byte \n");

            start = codePos;
            int bStart = bodyEnd;

            // Rounds the previous pass's final RAM cursor up to a multiple of 4, e.g. 17921
            // becomes 17924, before its two low bytes go into the header. The cursor itself is
            // reset right after.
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
            eepromPos = 0;
            flStringAddr = 512;
            lineNumber = 0;
            // From here on, declarations skip their duplicate checks and symbol adds, and
            // compileFunction checks callee names and argument counts.
            symbolTable.pass = 2;

            // Jump over the initialisations
            start = codePos;
            bStart = bodyEnd;
            // Only the low 16 bits of baseOffset fit into the two target bytes.
            code[codePos++] = (byte) Types.Tokens.GOTO.value;
            code[codePos++] = (byte) (baseOffset >> 8);
            code[codePos++] = (byte) (baseOffset);
            listCompilerNote(start, bStart, "Compiler added:  Jump to start-up code \n\n");

            threadCount++;

            compileStatements();
            if (errorLevel != Types.ErrLevels.EOF) {
                return false;
            }

            // Runs only after pass 2, because compileFunction calls addCallee only while pass is
            // 2, so the call tree is complete at this point.
            try {
                // Check for unsupported recursive calls
                symbolTable.checkRecursion();
            } catch (RecursiveFunctionsError e) {
                // Every name carried by the exception is reported as a warning, and then the
                // compile fails.
                for (String s : e.functionNames) {
                    notificationListener.compilerStatusUpdate(new CompilerMessage(s, 0, fileName, CompileMessageType.MessageType.WARNING));
                }
                errorLevel = Types.ErrLevels.ERROR;
                return false;
            }

            // third pass for the code

            listing.setLength(0);
            bodyListing.setLength(0);
            ramMap.setLength(0);

            errorLevel = Types.ErrLevels.NONE;

            // pass 2's length; pass 3's header jumps here.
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
            eepromPos = 0;
            flStringAddr = 512;
            lineNumber = 0;
            // In pass 3, checks guarded by pass == 1 are skipped. So are the callee and
            // argument-count checks in compileFunction, which run only when pass is 2.
            symbolTable.pass = 3;

            // Jump over the initialisations
            start = codePos;
            bStart = bodyEnd;
            code[codePos++] = (byte) Types.Tokens.GOTO.value;
            code[codePos++] = (byte) (baseOffset >> 8);
            code[codePos++] = (byte) (baseOffset);
            listCompilerNote(start, bStart, "Compiler added:  Jump to start-up code \n\n");

            threadCount++;

            // No errorLevel check follows this call. An error leaves errorLevel at ERROR, and the
            // final test then returns false.
            compileStatements();

            // Add run scheduler call
            start = codePos;
            bStart = bodyEnd;
            // The last byte of the setup code.
            altCode[bodyEnd++] = (byte) Types.Tokens.RUNSCHEDULER.value;
            listCompilerNote(start, bStart, "Compiler added: Run scheduler code \n");

            // Append the start-up code after the compiled program
            for (pos = 0; pos < bodyEnd; pos++) {
                // pos serves as the copy index here; the next compile resets it to 0.
                code[codePos++] = altCode[pos];
            }

            // Adds non-compiled start-up code to listing.
            listing.append("\nStart up Code:\n");
            // bodyListing already shows setup bytes at their final addresses, because each of its
            // lines adds baseOffset.
            listing.append(bodyListing.toString());

            listing.append("\nRam map:\n");
            listing.append(ramMap.toString());

            listing.append("\nFunction stack sizes:\n");
            // One line per entry from getFunctionCallTrees, showing the stackSize each entry
            // holds.
            List<FunctionCallTree> ft = symbolTable.getFunctionCallTrees();
            for (FunctionCallTree f : ft) {
                listing.append(f.name + " - " + String.valueOf(f.stackSize) + " bytes" + "\n");
            }

            // Report blocks left open at the end of the source
            if ((errorLevel != Types.ErrLevels.ERROR) && (blockDepth > 0)) {
                // Only the innermost open block, the one at stacks[blockDepth], is reported, using
                // the line on which it opened. Blocks beneath it get no message.
                switch (stacks[blockDepth].token) {
                    case FOR:
                        lineNumber = stacks[blockDepth].lineNumber;
                        notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - 'for' without closing 'next'", lineNumber), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                        errorLevel = Types.ErrLevels.ERROR;
                        break;

                    case IF:
                        lineNumber = stacks[blockDepth].lineNumber;
                        notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - 'if/then' without closing 'endif'", lineNumber), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                        errorLevel = Types.ErrLevels.ERROR;
                        break;

                    case ELSEIF:
                        lineNumber = stacks[blockDepth].lineNumber;
                        notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - 'elseif' without closing 'endif'", lineNumber), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                        errorLevel = Types.ErrLevels.ERROR;
                        break;

                    case ELSE:
                        lineNumber = stacks[blockDepth].lineNumber;
                        notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - 'else' without closing 'endif'", lineNumber), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                        errorLevel = Types.ErrLevels.ERROR;
                        break;

                    case SELECT:
                        lineNumber = stacks[blockDepth].lineNumber;
                        notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - 'select' without closing 'endselect'", lineNumber), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                        errorLevel = Types.ErrLevels.ERROR;
                        break;

                    case CASE:
                        lineNumber = stacks[blockDepth].lineNumber;
                        notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - 'case' without closing 'endselect'", lineNumber), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                        errorLevel = Types.ErrLevels.ERROR;
                        break;

                    case CASEELSE:
                        lineNumber = stacks[blockDepth].lineNumber;
                        notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - 'else' without closing 'endselect'", lineNumber), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                        errorLevel = Types.ErrLevels.ERROR;
                        break;

                    case DO:
                        lineNumber = stacks[blockDepth].lineNumber;
                        notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - 'do' without closing 'loop'", lineNumber), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                        errorLevel = Types.ErrLevels.ERROR;
                        break;

                    case DOUNTIL:
                        lineNumber = stacks[blockDepth].lineNumber;
                        notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - 'do/until' without closing 'loop'", lineNumber), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                        errorLevel = Types.ErrLevels.ERROR;
                        break;

                    case DOWHILE:
                        lineNumber = stacks[blockDepth].lineNumber;
                        notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - 'do/while' without closing 'loop'", lineNumber), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                        errorLevel = Types.ErrLevels.ERROR;
                        break;

                    default:
                        break;
                }
            }
            // EOF is the level compileStatements leaves after reaching end of source without
            // error, so it marks success. Each report above replaces it with ERROR.
            if (errorLevel == Types.ErrLevels.EOF) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compiles statements until end of source or the first error, one nextToken call per loop
     * turn. It returns with errorLevel at EOF on success and ERROR on failure, and compile depends
     * on that difference. At end of source it closes the program with one more GOTO and checks
     * that a thread named main exists.
     */
    private void compileStatements() {
        int i;
        int sPos;
        int dataStart;
        int codeStart;
        int bodyStart;

        // Cleared at the start of every pass.
        for (i = 0; i < 8; i++) {
            constBytes[i] = 0;
        }

        while (errorLevel == Types.ErrLevels.NONE) // loop until we have completed the compile or found an error
        {

            // This probe moves pos past whitespace and comments, so dataStart below is the first
            // character of the statement for the listing. If only whitespace remains,
            // skipWhitespace sets EOF. The level is then cleared and pos rewound, so nextToken
            // meets the end itself and the EOF branch below runs.
            sPos = pos;
            skipWhitespace();
            if (errorLevel == Types.ErrLevels.EOF) {
                errorLevel = Types.ErrLevels.NONE;
                pos = sPos;
            }

            dataStart = pos;
            codeStart = codePos;
            bodyStart = bodyEnd;

            // The assignment happens only after nextToken returns. While endfunction is being
            // compiled, lastToken therefore still holds the token of the statement before it.
            lastToken = nextToken();

            // Statements inside a skipped #ifdef branch are left out of the listing.
            if (!isSkipping()) {
                listSourceLine(codeStart, bodyStart, dataStart);
            }

            if (errorLevel == Types.ErrLevels.EOF) {
                // A GOTO whose two target bytes hold its own address. For example, a program
                // ending at 0x0123 gets a final GOTO to 0x0123.
                i = codePos;
                dataStart = codePos;
                code[codePos++] = (byte) Types.Tokens.GOTO.value;
                code[codePos++] = (byte) (i >> 8);
                code[codePos++] = (byte) (i);

                dumpCode(dataStart, bodyStart);
                listing.append('\n');
                //Check for thread 'main'
                if (!symbolTable.contains(Types.SymTypes.THREAD, "main")) {
                    // Checked in every pass. In pass 1 the thread symbol was added earlier in the
                    // same pass, so a main declared anywhere in the source is found.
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

        lastValue++;
        // dataStart is at or past the end when the statement was the end of source; nothing is
        // listed then.
        if (dataStart >= source.length()) {
            return;
        }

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

            // Copies from the statement start up to and including the newline, so only the
            // statement's first source line is shown.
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

            // Keeps the listing line-terminated when the source ends without a newline.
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
        // return uses this to decide whether a value follows on the same line. done stays -1 while
        // blanks and tabs are skipped. It becomes 0 at end of line, at a ';' comment or at end of
        // source, and 1 at any other character.
        int sPos = pos;
        int done = -1;

        for (;;) {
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

        // Reaching the end sets EOF and leaves pos at source.length(), even when this is so on
        // entry. Callers must check errorLevel before reading source.charAt(pos).
        if (pos == source.length()) {
            errorLevel = Types.ErrLevels.EOF;
            return;
        }

        for (;;) {

            // Inside a comment every character is skipped until the newline. Outside one, the loop
            // stops at the first character that is neither whitespace nor ';'.
            if (!(Character.isWhitespace(source.charAt(pos))) && source.charAt(pos) != ';' && !isComment) {
                break;
            }

            // A newline both counts a line and ends a comment; '\r' is simply skipped as
            // whitespace.
            if (source.charAt(pos) == '\n') {
                lineNumber++;
                isComment = false;
            }

            if ((source.charAt(pos) == ';')) {
                isComment = true;
            }

            pos++;
            // Ending inside whitespace or a comment also sets EOF, so a file whose last line is a
            // comment ends cleanly.
            if (pos == source.length()) {
                errorLevel = Types.ErrLevels.EOF;
                return;
            }
        }
    }

    /**
     * Used when a flash or EEPROM variable or string is declared inside a function or thread;
     * those areas can be allocated only at global scope.
     */
    private void reportGlobalVariableError() {
        this.notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Variable must be declared globally.", lineNumber), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
        this.errorLevel = Types.ErrLevels.ERROR;
    }

  /**
   * Compiles one whole statement and returns a token naming what it was. Callers use that token
   * only to find a 'then' after an if, and as lastToken. Directives come first, then skipped
   * #ifdef text, then the keyword switch. A word that is no keyword is compiled as an assignment,
   * call or port statement on a known symbol. ZILCH stands for an error, a directive or skipped
   * text, and errorLevel tells these apart.
   */
  private Types.Tokens nextToken() {
      int auxKind;

      // A directive is consumed whole and emits no bytes. At end of source, processDirective
      // returns false with EOF set; readIdentifier below then gives an empty name, and the check
      // after it returns ZILCH.
      if (this.processDirective()) {
          return Types.Tokens.ZILCH;
      }
      // While isSkipping holds, each call only skips whitespace and one character and emits nothing.
      if (this.isSkipping()) {
          this.skipWhitespace();
          this.pos++;
          return Types.Tokens.ZILCH;
      }
      // Start of the first word. It is kept so that a function call statement can be read again
      // from its name by compileFunction.
      var pos2 = this.pos;
      var name = this.readIdentifier();
      if (errorLevel != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;
      switch (name) {
          case "assert" -> {
              compileAssert();
              if (errorLevel != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;
              return Types.Tokens.ASSERT;
          }
          case "int8" -> {
              // At global scope, kind 3 takes RAM from dataPos. Inside a body, kind 4 takes frame
              // space from stackOffset, and the frame size reached so far goes to setScope;
              // compileFunction reads it back with getScope as the locals field of each call.
              if (mode == 1) {
                  declareVariable(3, 1);
              } else {
                  declareVariable(4, 1);
                  symbolTable.setScope(Types.SymTypes.FUNCTION, currentName, stackOffset);
              }
              return Types.Tokens.INT8;
          }
          case "flint8" -> {
              // Flash variables (kind 2) and EEPROM variables (kind 1) exist only at global scope;
              // inside a body they are reported.
              if (mode == 1) {
                  declareVariable(2, 1);
              } else {
                  reportGlobalVariableError();
                  return Types.Tokens.ZILCH;
              }
              return Types.Tokens.INT8;
          }
          case "eeint8" -> {
              if (mode == 1) {
                  declareVariable(1, 1);
              } else {
                  reportGlobalVariableError();
                  return Types.Tokens.ZILCH;
              }
              return Types.Tokens.INT8;
          }
          case "int16" -> {
              if (mode == 1) {
                  declareVariable(3, 2);
              } else {
                  declareVariable(4, 2);
                  symbolTable.setScope(Types.SymTypes.FUNCTION, currentName, stackOffset);
              }
              return Types.Tokens.INT16;
          }
          case "flint16" -> {
              if (mode == 1) {
                  declareVariable(2, 2);
              } else {
                  reportGlobalVariableError();
                  return Types.Tokens.ZILCH;
              }
              return Types.Tokens.INT16;
          }
          case "eeint16" -> {
              if (mode == 1) {
                  declareVariable(1, 2);
              } else {
                  reportGlobalVariableError();
                  return Types.Tokens.ZILCH;
              }
              return Types.Tokens.INT16;
          }
          case "int32" -> {
              if (mode == 1) {
                  // Global int32 scalars are aligned to 4 by declareVariable; stack ones are not.
                  declareVariable(3, 4);
              } else {
                  declareVariable(4, 4);
                  symbolTable.setScope(Types.SymTypes.FUNCTION, currentName, stackOffset);
              }
              return Types.Tokens.INT32;
          }
          case "flint32" -> {
              if (mode == 1) {
                  declareVariable(2, 4);
              } else {
                  reportGlobalVariableError();
                  return Types.Tokens.ZILCH;
              }
              return Types.Tokens.INT32;
          }
          case "eeint32" -> {
              if (mode == 1) {
                  declareVariable(1, 4);
              } else {
                  reportGlobalVariableError();
                  return Types.Tokens.ZILCH;
              }
              return Types.Tokens.INT32;
          }
          case "return" -> {
              // Allowed only in a function (mode 2); a thread has no result slot. With more text
              // on the line, the value is stored into the function's result variable, a VAR named
              // after the function, using its address from getValue and its width from getAddress.
              if (mode == 2) {
                  if (this.hasMoreTokensOnLine()) {
                      emitReturnAssign(symbolTable.getValue(Types.SymTypes.VAR, currentName),
                              symbolTable.getAddress(Types.SymTypes.VAR, currentName));
                  }
                  code[codePos++] = (byte) Types.Tokens.RETURN.value;
                  return Types.Tokens.RETURN;
              } else {
                  notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Cannot 'return' from here.",
                          lineNumber), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                  errorLevel = Types.ErrLevels.ERROR;
                  return Types.Tokens.ZILCH;
              }
          }
          // One case serves all three string kinds. parent is the start address taken from the
          // kind's cursor, and maxSize is the end that cursor may reach.
          case "eestring", "flstring", "string" -> {
              int parent;
              int maxSize;
              var v1 = this.readIdentifier();
              switch (name) {
                  case "flstring" -> {
                      if (mode != 1) {
                          this.reportGlobalVariableError();
                      }
                      // reportGlobalVariableError sets ERROR. The check after this switch then
                      // returns ZILCH before anything is allocated.
                      parent = flStringAddr;
                      maxSize = 16896;
                  }
                  case "eestring" -> {
                      if (mode != 1) {
                          this.reportGlobalVariableError();
                      }
                      parent = eepromPos;
                      maxSize = 512;
                  }
                  default -> {
                      // A local string lives in the frame at stackOffset, like other locals.
                      if (mode == 1) {
                          parent = dataPos;
                          maxSize = 65536;
                      } else {
                          parent = stackOffset;
                          maxSize = 65536;
                      }
                  }
              }
              if (errorLevel != Types.ErrLevels.NONE) {
                  return Types.Tokens.ZILCH;
              }
              // The bracketed length, raised to at least 2, e.g. "string s[20]" gives 20 and
              // "string s[1]" gives 2.
              long v = this.parseBracketedValue();
              if (v < 2L) {
                  v = 2L;
              }

              // Local names get the "<currentName>_<name>_" form that every local lookup builds.
              if (mode != 1) {
                  v1 = String.format("%s_%s_", currentName, v1);
              }
              if (symbolTable.pass == 1) {
                  if (symbolTable.contains(Types.SymTypes.STRING, v1)) {
                      notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Duplicate Symbol - %s", lineNumber, v1), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                      errorLevel = Types.ErrLevels.ERROR;
                      return Types.Tokens.ZILCH;
                  } else {
                      if (mode == 1) {
                          symbolTable.add(new SymbolEntry(Types.SymTypes.STRING, v1, parent, v));
                      } else {
                          // Local strings store their frame offset with 0xc00000 set, the same
                          // marker the 0xC0 high byte below puts into the code.
                          symbolTable.add(new SymbolEntry(Types.SymTypes.STRING, v1, parent | 0xc00000, v));
                      }
                  }
              }
              ramMap.append(String.format("%04X   %s\n", parent, v1));

              // A global string is created once by the setup code. A local one's record is part of
              // the body's code. Both records are the opcode, a three-byte address and a two-byte
              // length; e.g. a 20-character global at 0x4200 gives CREATESTRING 00 42 00 00 14.
              if (mode == 1) {
                  altCode[bodyEnd++] = (byte) Types.Tokens.CREATESTRING.value;
                  altCode[bodyEnd++] = (byte) (parent >> 16);
                  altCode[bodyEnd++] = (byte) (parent >> 8);
                  altCode[bodyEnd++] = (byte) parent;
                  altCode[bodyEnd++] = (byte) (v >> 8);
                  altCode[bodyEnd++] = (byte) (v & 0xFF);
              } else {
                  code[codePos++] = (byte) Types.Tokens.CREATESTRING.value;
                  code[codePos++] = (byte) (parent >> 16 | 0xc0);
                  code[codePos++] = (byte) (parent >> 8);
                  code[codePos++] = (byte) parent;
                  code[codePos++] = (byte) (v >> 8);
                  code[codePos++] = (byte) (v & 0xFF);
              }

              // Four bytes beyond the characters are reserved. For flash, the message drops 512
              // from both numbers so they count from the start of that area; e.g. 16900 of 16896
              // is reported as 16388 of 16384.
              int end = (int) (parent + (v + 4L));
              if (end > maxSize) {
                  if ("flstring".equals(name)) {
                      end -= 512;
                      maxSize -= 512;
                  }
                  notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Not enough remaining memory to allocate string - %d Required of %d Available", lineNumber, end, maxSize), lineNumber, fileName, CompileMessageType.MessageType.WARNING));
                  errorLevel = Types.ErrLevels.ERROR;
              }

              // The cursor advances even after an out-of-memory report.
              if ("string".equals(name)) {
                  if (mode == 1) {
                      dataPos = end;
                  } else {
                      stackOffset = end;
                      symbolTable.setScope(Types.SymTypes.FUNCTION, currentName, stackOffset);
                  }
              } else if ("eestring".equals(name)) {
                  eepromPos = end;
              } else {
                  flStringAddr = end;
              }

              return Types.Tokens.CREATESTRING;
          }
          case "thread" -> {
              byte status = (byte) Types.ThreadStatus.STOPPED.value;
              byte tt;
              long tp = 0;
              long tv = 0;
              // threadAddr is codePos, so the thread body begins at the first code byte after this
              // statement, which itself writes nothing into code.
              long threadAddr = codePos;
              currentName = this.readIdentifier();
              if (errorLevel != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;
              if (mode != 1) {
                  notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - threads must be declared globally.", lineNumber), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                  errorLevel = Types.ErrLevels.ERROR;
                  return Types.Tokens.ZILCH;
              }
              // mode 3 marks a thread body, and its frame starts at offset 0.
              mode = 3;
              stackOffset = 0;
              paramNumber = 0;

              if (currentName.length() == 0) {
                  notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - thread name expected.", lineNumber), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                  errorLevel = Types.ErrLevels.ERROR;
                  return Types.Tokens.ZILCH;
              }
              if (!expectChar('(')) return Types.Tokens.ZILCH;
              // Each thread is entered twice: as a FUNCTION, so its frame and parameters are
              // tracked like a function's, and as a THREAD whose fourth value is its thread
              // number, which threadstart later reads.
              if (symbolTable.pass == 1) {
                  if (symbolTable.contains(Types.SymTypes.FUNCTION, currentName)) {
                      notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Duplicate Symbol - %s", lineNumber, currentName), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                      errorLevel = Types.ErrLevels.ERROR;
                      return Types.Tokens.ZILCH;
                  } else {
                      symbolTable.add(new SymbolEntry(Types.SymTypes.FUNCTION, currentName, codePos, 0L));
                      symbolTable.add(new SymbolEntry(Types.SymTypes.THREAD, currentName, codePos, threadCount));
                  }
              }
              // Lists the thread name against the current RAM cursor; no RAM is taken for it.
              ramMap.append(String.format("%04X   %s\n", dataPos, currentName));

              this.skipWhitespace();
              if (errorLevel != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;

              // A leading digit makes a timer thread whose period tp is the expression's value.
              // Otherwise '!' or '^' picks the pin type, and the word after it decides: const,
              // tcpip, input with a pin number in tv (keeping the pin type the prefix chose), or a
              // scalar variable, whose width goes to tv and address to tp.
              if (Character.isDigit(source.charAt(pos)))
              {
                  tt = (byte)Types.ThreadType.TIMER.value;
                  tp = this.evaluateExpression();
              } else {
                  tt = (byte)Types.ThreadType.PINHIGH.value;
                  if (source.charAt(pos) == '!') {
                      pos++;
                      tt = (byte)Types.ThreadType.PINLOW.value;
                  } else {
                      if (source.charAt(pos) == '^') {
                          pos++;
                          tt = (byte)Types.ThreadType.PINTOG.value;
                      }
                  }
                  name = this.readIdentifier();
                  switch (name) {
                      case "const" -> tt = (byte)Types.ThreadType.CONST.value;
                      case "tcpip" -> tt = (byte)Types.ThreadType.TCPIP.value;
                      case "input" -> tv = this.evaluateExpression();
                      default -> {
                          if (symbolTable.contains(Types.SymTypes.VAR, name)) {
                              if (symbolTable.getArity(Types.SymTypes.VAR, name) == 0) {
                                  tt = (byte)Types.ThreadType.VAR.value;
                                  tv = symbolTable.getAddress(Types.SymTypes.VAR, name);
                                  tp = symbolTable.getValue(Types.SymTypes.VAR, name);
                              } else {
                                  notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - cannot use array var as thread event trigger - %s", lineNumber, name), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                                  errorLevel = Types.ErrLevels.ERROR;
                                  return Types.Tokens.ZILCH;
                              }
                          } else {
                              notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - unknown thread event trigger - %s", lineNumber, name), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                              errorLevel = Types.ErrLevels.ERROR;
                              return Types.Tokens.ZILCH;
                          }
                      }
                  }
              }
              // An optional ", n" after the trigger sets the parameter count and marks both the
              // THREAD and FUNCTION entries as allowed to recurse. Without it, both are marked as
              // not allowed.
              this.skipWhitespace();
              int params = 0;
              symbolTable.setAllowsRecursion(Types.SymTypes.THREAD, currentName, false);
              symbolTable.setAllowsRecursion(Types.SymTypes.FUNCTION, currentName, false);
              if (source.charAt(pos) == ',') {
                  pos++;
                  this.skipWhitespace();
                  params = (int) this.evaluateExpression();
                  symbolTable.setAllowsRecursion(Types.SymTypes.THREAD, currentName, true);
                  symbolTable.setAllowsRecursion(Types.SymTypes.FUNCTION, currentName, true);
              }
              if (!expectChar(')')) return Types.Tokens.ZILCH;

              // main must be a const thread, and it is the only one created RUNNING; all others
              // start STOPPED.
              if (currentName.toLowerCase().equals("main")) {
                  if (tt != (byte)Types.ThreadType.CONST.value) {
                      notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - 'main' must be declared as a CONST thread type.", lineNumber), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                      errorLevel = Types.ErrLevels.ERROR;
                      return Types.Tokens.ZILCH;
                  }
                  status = (byte) Types.ThreadStatus.RUNNING.value;
              }


              // At least 4 parameter slots, and more if the symbol table holds a larger parameter
              // count for this name.
              if (params < 4) {
                  params = 4;
              }

              // The 16-byte CREATETHREAD record: opcode, thread number (2 bytes), type, status,
              // start address (2), tp (4), tv (1), parameter count (2) and stack size (2), all
              // high byte first.
              altCode[bodyEnd++] =  (byte) Types.Tokens.CREATETHREAD.value;
              altCode[bodyEnd++] =  (byte) (threadCount >> 8);
              altCode[bodyEnd++] =  (byte) threadCount;
              altCode[bodyEnd++] =  tt;
              altCode[bodyEnd++] =  status;
              altCode[bodyEnd++] =  (byte) (threadAddr >> 8);
              altCode[bodyEnd++] =  (byte) (threadAddr & 0xFF);
              altCode[bodyEnd++] =  (byte) (tp >> 24);
              altCode[bodyEnd++] =  (byte) (tp >> 16);
              altCode[bodyEnd++] =  (byte) (tp >> 8);
              altCode[bodyEnd++] =  (byte) (tp & 0xFF);
              altCode[bodyEnd++] =  (byte) tv;
              int temp = symbolTable.getParamCount(Types.SymTypes.FUNCTION, currentName);
              if (params < temp) params = temp;

              altCode[bodyEnd++] =  (byte) (params >> 8);
              altCode[bodyEnd++] =  (byte) params;

              // The stored size is the stack size held for this name plus 4. Locals declared later
              // in the body update it via setScope.
              temp = symbolTable.getStackSize(Types.SymTypes.FUNCTION, currentName) + 4;
              // The record is written at the header, before this run has seen the body's locals.
              // In passes 2 and 3 it therefore carries the size the previous run handed to
              // setScope.
              altCode[bodyEnd++] =  (byte) (temp >> 8);
              altCode[bodyEnd++] =  (byte) temp;

              // The next thread declaration gets the next number.
              threadCount++;
              return Types.Tokens.THREAD;
          }
          case "threadsuspend" -> {
              // A single THREADSUSPEND byte mid-body; endthread writes the same byte to close a
              // body.
              code[codePos++] = (byte) Types.Tokens.THREADSUSPEND.value;
              if (errorLevel != Types.ErrLevels.NONE) {
                  return Types.Tokens.ZILCH;
              }

              return Types.Tokens.THREADSUSPEND;
          }
          case "endthread" -> {
              // Ends the body: back to global scope, with a closing THREADSUSPEND byte.
              mode = 1;
              code[codePos++] = (byte) Types.Tokens.THREADSUSPEND.value;
              if (errorLevel != Types.ErrLevels.NONE) {
                  return Types.Tokens.ZILCH;
              }
              return Types.Tokens.THREADSUSPEND;
          }
          case "threadstart" -> {
              int tn;
              code[codePos++] = (byte) Types.Tokens.THREADSTART.value;
              // The thread number read back from the symbol table, or 0 in pass 1. Two bytes are
              // written either way, so code sizes match between passes.
              tn = this.resolveThread();
              code[codePos++] = (byte) (tn >> 8);
              code[codePos++] = (byte) (tn & 0xFF);
              return Types.Tokens.THREADSTART;
          }
          case "threadsleep" -> {
              // THREADSLEEP followed by its operand, compiled as one expression.
              code[codePos++] = (byte) Types.Tokens.THREADSLEEP.value;
              this.compileLine();
              return Types.Tokens.THREADSLEEP;
          }
          case "function" -> {
              // type is the width of the result slot: 1, 2 or 4, or 0 for a function without a
              // return type. An int32 result first rounds dataPos up to a multiple of 4. If the
              // word is no type, pos goes back so the word is read as the function name.
              int type;
              pos2 = this.pos;
              switch (this.readIdentifier()) {
                  case "int8" -> type = 1;
                  case "int16" -> type = 2;
                  case "int32" -> {
                      type = 4;
                      while ((dataPos & 3) > 0)
                          dataPos++;
                  }
                  default -> {
                      type = 0;
                      this.pos = pos2;
                  }
              }

              currentName = this.readIdentifier();
              mode = 2;
              stackOffset = 0;
              paramNumber = 0;

              if (currentName.length() == 0) {
                  notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - function name expected.", lineNumber), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                  errorLevel = Types.ErrLevels.ERROR;
                  return Types.Tokens.ZILCH;
              }
              if (!expectChar('(')) return Types.Tokens.ZILCH;

              // Pass 1 adds a VAR for the result slot at dataPos with width type, and a FUNCTION
              // at the entry address. Only a name already used by a VAR counts as a duplicate
              // here.
              if (symbolTable.pass == 1) {
                  if (symbolTable.contains(Types.SymTypes.VAR, currentName)) {
                      notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Duplicate Symbol - %s", lineNumber, currentName), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                      errorLevel = Types.ErrLevels.ERROR;
                      return Types.Tokens.ZILCH;
                  } else {
                      symbolTable.add(new SymbolEntry(Types.SymTypes.VAR, currentName, dataPos, type));
                      symbolTable.add(new SymbolEntry(Types.SymTypes.FUNCTION, currentName, codePos, type));
                  }
              }
              // Pass 2 stores the entry address this run found. Pass 3 keeps that value, and calls
              // compiled in passes 2 and 3 jump to it.
              if (symbolTable.pass == 2) {
                  symbolTable.setValue(Types.SymTypes.FUNCTION, currentName, codePos);
              }
              ramMap.append(String.format("%04X   %s\n", dataPos, currentName));
              // The result slot takes type bytes of RAM; a function without a result takes none.
              dataPos += type;

              // Each parameter becomes a frame entry, in order. setParam receives its number, a
              // kind code and the frame offset after it; call sites read the kind back with
              // getParamKind.
              this.skipWhitespace();
              if (source.charAt(pos) != ')') {
                  do {
                      String name2;
                      String paramType;
                      switch (paramType = this.readIdentifier()) {
                          case "int8" -> {
                              // declareVariable with kind 4 places the parameter in the frame as a
                              // local and returns its prefixed name.
                              name2 = this.declareVariable(4, 1);
                              // Parameters are numbered from 1, because paramNumber was reset to 0 at
                              // the function header. The type codes passed are 1, 2 and 4 for
                              // scalars, 6 for an array reference and 5 for a string reference.
                              symbolTable.setParam(Types.SymTypes.FUNCTION, currentName, name2, ++paramNumber, 1, stackOffset);
                          }
                          case "int16" -> {
                              name2 = this.declareVariable(4, 2);
                              symbolTable.setParam(Types.SymTypes.FUNCTION, currentName, name2, ++paramNumber, 2, stackOffset);
                          }
                          case "int32" -> {
                              name2 = this.declareVariable(4, 4);
                              symbolTable.setParam(Types.SymTypes.FUNCTION, currentName, name2, ++paramNumber, 4, stackOffset);
                          }
                          case "array" -> {
                              // An array parameter is a four-byte frame slot holding a reference.
                              // Its arity of -1 is what emitVariableAssign and compileVariable
                              // treat as an array reference.
                              name2 = this.readIdentifier();
                              name2 = String.format("%s_%s_", currentName, name2);
                              symbolTable.add(new SymbolEntry(Types.SymTypes.ARRAYREF, name2, stackOffset | 0xc00000, -1, 0));
                              ramMap.append(String.format("%04X   %s\n", stackOffset, name2));
                              stackOffset += 4;
                              symbolTable.setParam(Types.SymTypes.FUNCTION, currentName, name2, ++paramNumber, 6, stackOffset);
                          }
                          case "string" -> {
                              name2 = this.readIdentifier();
                              name2 = String.format("%s_%s_", currentName, name2);
                              // A string parameter is likewise a four-byte reference slot, entered
                              // as STRINGREF with the stack marker.
                              symbolTable.add(new SymbolEntry(Types.SymTypes.STRINGREF, name2, stackOffset | 0xc00000));
                              ramMap.append(String.format("%04X   %s\n", stackOffset, name2));
                              stackOffset += 4;
                              symbolTable.setParam(Types.SymTypes.FUNCTION, currentName, name2, ++paramNumber, 5, stackOffset);
                          }
                          default -> {
                              notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - '%s' is not a valid variable type.", lineNumber, paramType), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                              errorLevel = Types.ErrLevels.ERROR;
                              return Types.Tokens.ZILCH;
                          }
                      }
                      // The loop condition consumes the character after each parameter, so it also
                      // eats the closing ')'. With an empty list, the else branch below consumes
                      // the ')' instead.
                      this.skipWhitespace();
                  } while (source.charAt(pos++) == ',');
              } else pos++;

              return Types.Tokens.FUNCTION;
          }
          case "endfunction" -> {
              // A RETURN is appended unless the last statement was a 'return', so a function
              // always ends in one.
              if (lastToken != Types.Tokens.RETURN) {
                  code[codePos++] = (byte) Types.Tokens.RETURN.value;
              }
              // Back to global scope; this function's frame entries stay in the symbol table.
              mode = 1;
              return Types.Tokens.ENDFUNCTION;
          }
          case "for" -> {
              long param;
              // FOR opens the loop. The counter must be a scalar; here a global variable is tried
              // before a local of the same name, and a local's address gets the 0xc000 marker. The
              // pushed block keeps the counter address in end and its width in varSlot.
              code[codePos++] = (byte) Types.Tokens.FOR.value;
              name = this.readIdentifier();
              var fullName = String.format("%s_%s_", currentName, name);
              if (symbolTable.contains(Types.SymTypes.VAR, name)) {
                  param = symbolTable.getAddress(Types.SymTypes.VAR, name);
                  auxKind = symbolTable.getArity(Types.SymTypes.VAR, name);
                  stacks[++blockDepth].end = symbolTable.getValue(Types.SymTypes.VAR, name);
              } else if (symbolTable.contains(Types.SymTypes.STKVAR, fullName)) {
                  param = symbolTable.getAddress(Types.SymTypes.STKVAR, fullName);
                  auxKind = symbolTable.getArity(Types.SymTypes.STKVAR, fullName);
                  stacks[++blockDepth].end = symbolTable.getValue(Types.SymTypes.STKVAR, fullName) | 0xc000L;
              } else {
                  notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - 'for' must use an int32 as loop counter.", lineNumber), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                  errorLevel = Types.ErrLevels.ERROR;
                  return Types.Tokens.ZILCH;
              }

              if (auxKind != 0) {
                  notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - 'for' cannot use array element as loop counter.", lineNumber), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                  errorLevel = Types.ErrLevels.ERROR;
                  return Types.Tokens.ZILCH;
              }

              stacks[blockDepth].token = Types.Tokens.FOR;
              stacks[blockDepth].lineNumber = lineNumber;
              stacks[blockDepth].varSlot = (int) param;
              // Compiles the "= start" part as an ordinary assignment to the counter, so any
              // operator parseAssignOp accepts is taken here.
              this.emitVariableAssign(stacks[blockDepth].end, (int) param, 0);
              if (errorLevel != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;
              name = this.readIdentifier();
              if ("to".equals(name)) {
                  // start is the position of the limit expression; NEXT jumps back there so
                  // the limit is re-evaluated on every iteration.
                  stacks[blockDepth].start = codePos;
                  this.compileLine();
              }

              return Types.Tokens.FOR;
          }
          case "next" -> {
              if (stacks[blockDepth].token == Types.Tokens.FOR) {
                  // NEXT carries the counter width, the counter address and the position of the
                  // limit expression, 6 bytes in all, and then pops the block.
                  code[codePos++] = (byte) Types.Tokens.NEXT.value;
                  code[codePos++] = (byte) stacks[blockDepth].varSlot;
                  code[codePos++] = (byte) (stacks[blockDepth].end >> 8);
                  code[codePos++] = (byte) stacks[blockDepth].end;
                  code[codePos++] = (byte) (stacks[blockDepth].start >> 8);
                  code[codePos++] = (byte) stacks[blockDepth--].start;
                  return Types.Tokens.NEXT;
              } else {
                  notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - 'next' does not have matching 'for'.", lineNumber), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                  errorLevel = Types.ErrLevels.ERROR;
                  return Types.Tokens.ZILCH;
              }
          }
          case "if" -> {
              // IF is followed by two bytes for the false target and then the condition. The
              // nested nextToken call compiles the next statement. If that statement is 'then',
              // the block stays open for elseif, else or endif. Otherwise it is the whole body,
              // e.g. "if a == 1 b = 2": the false target is patched to the byte after it and the
              // block is popped.
              code[codePos++] = (byte) Types.Tokens.IF.value;
              stacks[++blockDepth].token = Types.Tokens.IF;
              stacks[blockDepth].lineNumber = lineNumber;
              stacks[blockDepth].start = codePos;
              // Reserves two bytes for the big-endian target taken when the condition is false;
              // start records where they sit so a later branch keyword can patch them.
              codePos += 2;
              this.parseLogicalChain();
              if (nextToken() == Types.Tokens.THEN) return Types.Tokens.THEN;

              code[(int) stacks[blockDepth].start++] = (byte) (codePos >> 8);
              code[(int) stacks[blockDepth].start] = (byte) codePos;

              blockDepth--;
              return Types.Tokens.IF;
          }
          case "then" -> {
              return Types.Tokens.THEN;
          }
          // Accepted only while an if or elseif block is innermost. Each earlier branch ends with
          // a GOTO whose target is patched to the next branch's GOTO, so in a chain of elseifs the
          // jumps lead from GOTO to GOTO until endif patches the last one.
          case "elseif" -> {
              if (stacks[blockDepth].token != Types.Tokens.IF && stacks[blockDepth].token != Types.Tokens.ELSEIF) {
                  notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - 'elseif' does not follow 'then'. Possible use of single statement 'if'.", lineNumber), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                  errorLevel = Types.ErrLevels.ERROR;
                  return Types.Tokens.ZILCH;
              }
              // Aims the previous branch's end GOTO at the GOTO about to be written here.
              if (stacks[blockDepth].token == Types.Tokens.ELSEIF) {
                  code[(int) stacks[blockDepth].end++] = (byte) (codePos >> 8);
                  code[(int) stacks[blockDepth].end] = (byte) codePos;
              }
              // Ends the branch just compiled with a jump whose target is still unknown; end
              // keeps the position of its two placeholder bytes.
              code[codePos++] = (byte) Types.Tokens.GOTO.value;
              stacks[blockDepth].end = codePos;
              codePos += 2;


              // The previous condition's false target becomes the ELSEIF opcode that follows, so a
              // failed test falls through to the next condition.
              code[(int) stacks[blockDepth].start++] = (byte) (codePos >> 8);
              code[(int) stacks[blockDepth].start] = (byte) codePos;

              stacks[blockDepth].token = Types.Tokens.ELSEIF;
              stacks[blockDepth].lineNumber = lineNumber;
              code[codePos++] = (byte) Types.Tokens.ELSEIF.value;
              // Fresh false-jump placeholder for this elseif's own condition; the old start
              // was used up by the patch above.
              stacks[blockDepth].start = codePos;
              codePos += 2;
              this.parseLogicalChain();
              return Types.Tokens.ELSEIF;
          }
          case "else" -> {
              // After if or elseif, the body before the else ends with a GOTO that endif patches
              // later, and the last false target is aimed at the else body.
              if (stacks[blockDepth].token == Types.Tokens.IF || stacks[blockDepth].token == Types.Tokens.ELSEIF) {
                  if (stacks[blockDepth].token == Types.Tokens.ELSEIF) {
                      code[(int) stacks[blockDepth].end++] = (byte) (codePos >> 8);
                      code[(int) stacks[blockDepth].end] = (byte) codePos;
                  }
                  // Same end-jump pattern as elseif. After this, the block has no false-jump
                  // placeholder left open; only end remains for endif to patch.
                  code[codePos++] = (byte) Types.Tokens.GOTO.value;
                  stacks[blockDepth].end = codePos;
                  codePos += 2;


                  code[(int) stacks[blockDepth].start++] = (byte) (codePos >> 8);
                  code[(int) stacks[blockDepth].start] = (byte) codePos;

                  stacks[blockDepth].token = Types.Tokens.ELSE;
                  stacks[blockDepth].lineNumber = lineNumber;
              } else if (stacks[blockDepth].token == Types.Tokens.CASE || stacks[blockDepth].token == Types.Tokens.CASE2) {
                  code[codePos++] = (byte) Types.Tokens.GOTO.value;
                  long ls = symbolTable.getValue(Types.SymTypes.LABEL, stacks[blockDepth].label);
                  code[codePos++] = (byte) (ls >> 8);
                  code[codePos++] = (byte) (ls & 0xFF);
                  code[(int) stacks[blockDepth].start] = (byte) (codePos >> 8);
                  code[(int) stacks[blockDepth].start + 1] = (byte) codePos;

                  stacks[blockDepth].token = Types.Tokens.CASEELSE;
                  stacks[blockDepth].lineNumber = lineNumber;
              } else {
                  notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - 'else' does not follow 'then' or 'case'. Possible use of single statement 'if'.", lineNumber), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                  errorLevel = Types.ErrLevels.ERROR;
                  return Types.Tokens.ZILCH;
              }
              return Types.Tokens.ELSE;
          }
          case "endif" -> {
              // Patches whichever targets are still open: the end GOTO left by else or elseif, and
              // the false target of an if or elseif that has no else. After an else, the false
              // target has already been used.
              if (stacks[blockDepth].token == Types.Tokens.IF || stacks[blockDepth].token == Types.Tokens.ELSEIF || stacks[blockDepth].token == Types.Tokens.ELSE) {
                  if (stacks[blockDepth].token == Types.Tokens.ELSE || stacks[blockDepth].token == Types.Tokens.ELSEIF) {
                      code[(int) stacks[blockDepth].end++] = (byte) (codePos >> 8);
                      code[(int) stacks[blockDepth].end] = (byte) codePos;
                  }
                  if (stacks[blockDepth].token == Types.Tokens.IF || stacks[blockDepth].token == Types.Tokens.ELSEIF) {
                      code[(int) stacks[blockDepth].start++] = (byte) (codePos >> 8);
                      code[(int) stacks[blockDepth].start] = (byte) codePos;
                  }
                  blockDepth--;
              }
              // Every endif returns ELSE; the token only becomes lastToken.
              return Types.Tokens.ELSE;
          }
          case "select" -> {
              // A string symbol not directly followed by '[' makes a string select (SELECT2).
              // Anything else, including one element of a string, is a numeric select on an
              // expression.
              if (isStringSymbol() && !isArrayAhead()) {
                  code[codePos++] = (byte) Types.Tokens.SELECT2.value;
                  stacks[++blockDepth].token = Types.Tokens.SELECT2;
                  stacks[blockDepth].lineNumber = lineNumber;
                  // The end label is named from the line number. endselect enters it at the
                  // select's end, and case and else jump to it. selectStart is the position of the
                  // selector, which every case record repeats.
                  stacks[blockDepth].label = String.format("__select%d", lineNumber);
                  stacks[blockDepth].selectStart = codePos;
                  this.compileStringSymbol(false);
              } else {
                  code[codePos++] = (byte) Types.Tokens.SELECT.value;
                  stacks[++blockDepth].token = Types.Tokens.SELECT;
                  stacks[blockDepth].lineNumber = lineNumber;
                  stacks[blockDepth].label = String.format("__select%d", lineNumber);
                  stacks[blockDepth].selectStart = codePos;
                  this.compileLine();
              }
              return Types.Tokens.SELECT;
          }
          case "case" -> {
              long ls;
              // Numeric case. If a case is already open, its body ends with a GOTO to the end
              // label, and its skip target is patched to the CASE opcode written next.
              if (stacks[blockDepth].token == Types.Tokens.CASE || stacks[blockDepth].token == Types.Tokens.SELECT) {
                  if (stacks[blockDepth].token == Types.Tokens.CASE) {
                      code[codePos++] = (byte) Types.Tokens.GOTO.value;
                      ls = symbolTable.getValue(Types.SymTypes.LABEL, stacks[blockDepth].label);
                      code[codePos++] = (byte) (ls >> 8);
                      code[codePos++] = (byte) (ls & 0xFF);

                      code[(int) stacks[blockDepth].start] = (byte) (codePos >> 8);
                      code[(int) stacks[blockDepth].start + 1] = (byte) codePos;
                  }
                  // The CASE record: opcode, a two-byte skip target filled in by the next case,
                  // else or endselect, the two-byte selectStart, then the test. "is" adds IS, a
                  // comparison operator and a value. Otherwise there is a value, optionally
                  // followed by "to" and a second value, e.g. "case 1 to 5".
                  code[codePos++] = (byte) Types.Tokens.CASE.value;
                  stacks[blockDepth].token = Types.Tokens.CASE;
                  stacks[blockDepth].lineNumber = lineNumber;
                  stacks[blockDepth].start = codePos;
                  code[codePos++] = 0;
                  code[codePos++] = 0;
                  code[codePos++] = (byte) (stacks[blockDepth].selectStart >> 8);
                  code[codePos++] = (byte) stacks[blockDepth].selectStart;
                  // ls holds the position before an optional word so it can be given back; it is
                  // used this way twice.
                  ls = this.pos;
                  // Read without an error report; if the word is not "is", pos is rewound so the
                  // value expression is compiled from its start.
                  if ("is".equals(this.readIdentifierQuietly())) {
                      code[codePos++] = (byte) Types.Tokens.IS.value;
                      if (!this.parseComparisonOp()) {
                          notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Compare operator expected", lineNumber), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                          errorLevel = Types.ErrLevels.ERROR;
                          return Types.Tokens.ZILCH;
                      }
                      this.compileLine();
                  } else {
                      this.pos = (int) ls;
                      this.compileLine();
                      ls = this.pos;
                      if ("to".equals(this.readIdentifierQuietly())) {
                          code[codePos++] = (byte) Types.Tokens.TO.value;
                          this.compileLine();
                      } else this.pos = (int) ls;
                  }


              } else if (stacks[blockDepth].token == Types.Tokens.CASE2 || stacks[blockDepth].token == Types.Tokens.SELECT2) {
                  if (stacks[blockDepth].token == Types.Tokens.CASE2) {
                      code[codePos++] = (byte) Types.Tokens.GOTO.value;
                      ls = symbolTable.getValue(Types.SymTypes.LABEL, stacks[blockDepth].label);
                      code[codePos++] = (byte) (ls >> 8);
                      code[codePos++] = (byte) (ls & 0xFF);

                      code[(int) stacks[blockDepth].start] = (byte) (codePos >> 8);
                      code[(int) stacks[blockDepth].start + 1] = (byte) codePos;
                  }
                  // String case: the same record head with CASE2. The test must be a literal
                  // string, stored as LITSTR, at most 256 characters, and a 0 byte.
                  code[codePos++] = (byte) Types.Tokens.CASE2.value;
                  stacks[blockDepth].token = Types.Tokens.CASE2;
                  stacks[blockDepth].lineNumber = lineNumber;
                  stacks[blockDepth].start = codePos;
                  code[codePos++] = 0;
                  code[codePos++] = 0;
                  code[codePos++] = (byte) (stacks[blockDepth].selectStart >> 8);
                  code[codePos++] = (byte) stacks[blockDepth].selectStart;
                  this.skipWhitespace();
                  if (source.charAt(pos) == '"') {
                      int lp = 0;
                      pos++;
                      code[codePos++] = (byte) Types.Tokens.LITSTR.value;
                      while (pos < source.length() && source.charAt(pos) != '"' && lp < 256) {
                          code[codePos++] = (byte) source.charAt(pos++);
                          lp++;
                      }
                      code[codePos++] = 0;
                      // lp stops at 256. A literal of 300 characters writes 256 of them and the
                      // terminator, and then reports overflow.
                      if (lp == 256) {
                          notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - String overflow", lineNumber), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                          errorLevel = Types.ErrLevels.ERROR;
                          return Types.Tokens.ZILCH;
                      }
                      if (!expectChar('"')) return Types.Tokens.ZILCH;

                  } else {
                      notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Literal string expected", lineNumber), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                      errorLevel = Types.ErrLevels.ERROR;
                  }
              } else {
                  notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - 'case' without 'select'", lineNumber), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                  errorLevel = Types.ErrLevels.ERROR;
              }
              return Types.Tokens.CASE;
          }
          case "endselect" -> {
              // The last open case's skip target points at the ENDSELECT byte below, so a value
              // matching no case leaves the select.
              if (stacks[blockDepth].token == Types.Tokens.CASE || stacks[blockDepth].token == Types.Tokens.CASE2) {
                  code[(int) stacks[blockDepth].start] = (byte) (codePos >> 8);
                  code[(int) stacks[blockDepth].start + 1] = (byte) codePos;
              }
              // The label is added at codePos in every pass, after the GOTOs that use it, so in
              // passes 2 and 3 those GOTOs read a label entered by an earlier pass.
              symbolTable.add(new SymbolEntry(Types.SymTypes.LABEL, stacks[blockDepth--].label, codePos));

              code[codePos++] = (byte) Types.Tokens.ENDSELECT.value;
              return Types.Tokens.ENDSELECT;
          }
          case "do" -> {
              // At end of source, a bare do returns at once with EOF set.
              this.skipWhitespace();
              if (errorLevel != Types.ErrLevels.NONE) return Types.Tokens.DO;
              // auxKind holds the position before the optional word, so a plain do can give that
              // word back.
              auxKind = this.pos;
              name = this.readIdentifier();
              switch (name) {
                  case "while" -> {
                      // while/until at the top: opcode plus two placeholder bytes for the exit
                      // target, followed by the condition. The placeholder sits at start+1.
                      stacks[++blockDepth].start = codePos;
                      stacks[blockDepth].token = Types.Tokens.DOWHILE;
                      stacks[blockDepth].lineNumber = lineNumber;
                      code[codePos++] = (byte) Types.Tokens.DOWHILE.value;
                      code[codePos++] = 0;
                      code[codePos++] = 0;
                      this.parseLogicalChain();
                  }
                  case "until" -> {
                      stacks[++blockDepth].start = codePos;
                      stacks[blockDepth].token = Types.Tokens.DOUNTIL;
                      stacks[blockDepth].lineNumber = lineNumber;
                      code[codePos++] = (byte) Types.Tokens.DOUNTIL.value;
                      code[codePos++] = 0;
                      code[codePos++] = 0;
                      this.parseLogicalChain();
                  }
                  default -> {
                      // A plain do emits nothing; pos is rewound and start marks the loop top
                      // for the matching loop statement.
                      this.pos = auxKind;
                      stacks[++blockDepth].token = Types.Tokens.DO;
                      stacks[blockDepth].lineNumber = lineNumber;
                      stacks[blockDepth].start = codePos;
                  }
              }

              return stacks[blockDepth].token;
          }
          case "loop" -> {
              // Closes a do, do while or do until block. A condition at the bottom is allowed only
              // after a plain do; otherwise the loop jumps back to its start.
              if (stacks[blockDepth].token == Types.Tokens.DO || stacks[blockDepth].token == Types.Tokens.DOWHILE || stacks[blockDepth].token == Types.Tokens.DOUNTIL) {
                  this.skipWhitespace();
                  if (errorLevel == Types.ErrLevels.ERROR) return Types.Tokens.DO;
                  long b2;
                  auxKind = this.pos;
                  // At end of source there is no word to read; " " matches no case, and the
                  // default closes the loop.
                  if (errorLevel == Types.ErrLevels.EOF) name = " ";
                  else name = this.readIdentifier();

                  switch (name) {
                      case "while" -> {
                          if (stacks[blockDepth].token == Types.Tokens.DO) {
                              // LOOPWHILE with the two-byte loop start, then the condition; the
                              // block is popped after it.
                              code[codePos++] = (byte) Types.Tokens.LOOPWHILE.value;
                              code[codePos++] = (byte) (stacks[blockDepth].start >> 8);
                              code[codePos++] = (byte) stacks[blockDepth].start;
                              this.parseLogicalChain();
                              blockDepth--;
                          } else {
                              notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Cannot have conditions both ends of the loop", lineNumber), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                              errorLevel = Types.ErrLevels.ERROR;
                          }
                          return Types.Tokens.LOOP;
                      }
                      case "until" -> {
                          if (stacks[blockDepth].token == Types.Tokens.DO) {
                              code[codePos++] = (byte) Types.Tokens.LOOPUNTIL.value;
                              code[codePos++] = (byte) (stacks[blockDepth].start >> 8);
                              code[codePos++] = (byte) stacks[blockDepth].start;
                              this.parseLogicalChain();
                              blockDepth--;
                          } else {
                              notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Cannot have conditions both ends of the loop", lineNumber), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                              errorLevel = Types.ErrLevels.ERROR;
                          }
                          return Types.Tokens.LOOP;
                      }
                      default -> {
                          this.pos = auxKind;
                          if (stacks[blockDepth].token == Types.Tokens.DOWHILE || stacks[blockDepth].token == Types.Tokens.DOUNTIL) {
                              // A loop with its test at the top jumps back to the test. Its exit
                              // placeholder at start+1 is then pointed just past this GOTO.
                              code[codePos++] = (byte) Types.Tokens.GOTO.value;
                              code[codePos++] = (byte) (stacks[blockDepth].start >> 8);
                              code[codePos++] = (byte) stacks[blockDepth].start;

                              b2 = (stacks[blockDepth--].start) + 1;
                              code[(int) b2++] = (byte) (codePos >> 8);
                              code[(int) b2++] = (byte) codePos;
                          } else {
                              // A plain do loop ends with a GOTO back to its first statement.
                              code[codePos++] = (byte) Types.Tokens.GOTO.value;
                              code[codePos++] = (byte) (stacks[blockDepth].start >> 8);
                              code[codePos++] = (byte) (stacks[blockDepth--].start);
                          }
                      }
                  }
              } else {
                  notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - 'loop' out of context", lineNumber), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                  errorLevel = Types.ErrLevels.ERROR;
                  return Types.Tokens.LOOP;
              }

              // After popping, this is the token of the block now innermost; it only becomes
              // lastToken.
              return stacks[blockDepth].token;
          }
          // Names an analog pin. Only the symbol is stored, in pass 1, and no bytes are emitted;
          // reads of the name compile to ANALOGPORT and the pin's low byte.
          case "analogport" -> {
              var port_name = this.readIdentifier();
              var port_pin = this.evaluateExpression();
              if (errorLevel != Types.ErrLevels.NONE) {
                  return Types.Tokens.ZILCH;
              }
              if (symbolTable.pass == 1) {
                  if (symbolTable.contains(Types.SymTypes.ANALOGPORT, port_name)) {
                      notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Duplicate Symbol - %s", lineNumber, port_name), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                      errorLevel = Types.ErrLevels.ERROR;
                      return Types.Tokens.ANALOGPORT;
                  } else {
                      symbolTable.add(new SymbolEntry(Types.SymTypes.ANALOGPORT, port_name, port_pin));
                  }
              }
              return Types.Tokens.ANALOGPORT;
          }
          // The same for digital pins. The name can then be read in expressions and assigned with
          // "name = value".
          case "digitalport" -> {
              var port_name = this.readIdentifier();
              var port_pin = this.evaluateExpression();
              if (errorLevel != Types.ErrLevels.NONE) {
                  return Types.Tokens.ZILCH;
              }

              if (symbolTable.pass == 1) {
                  if (symbolTable.contains(Types.SymTypes.DIGITALPORT, port_name)) {
                      notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Duplicate Symbol - %s", lineNumber, port_name), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                      errorLevel = Types.ErrLevels.ERROR;
                      return Types.Tokens.DIGITALPORT;
                  } else {
                      symbolTable.add(new SymbolEntry(Types.SymTypes.DIGITALPORT, port_name, port_pin));
                  }
              }
              return Types.Tokens.DIGITALPORT;
          }
          case "flexport" -> {
              // Accepted only for the module ids listed, or when the device type is 0.
              if (moduleId != (byte) Types.ModuleID.dS2824.value
                      && this.moduleId != (byte) Types.ModuleID.dS378.value
                      && this.moduleId != (byte) Types.ModuleID.tcp184.value
                      && this.moduleId != 0) {
                  notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Flexport not available on this module", lineNumber), lineNumber, fileName, CompileMessageType.MessageType.WARNING));
                  errorLevel = Types.ErrLevels.ERROR;
                  return Types.Tokens.FLEXPORTINIT;
              }

              var port_name = this.readIdentifier();
              long mode;
              long port_pin = this.evaluateExpression();
              // Pins 1 to 16. The FLEXPORTINIT record holds the pin and then one mode field.
              if (port_pin <= 0 || port_pin > 16) {
                  notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Port does not exist - %d", lineNumber, port_pin), lineNumber, fileName, CompileMessageType.MessageType.WARNING));
                  errorLevel = Types.ErrLevels.ERROR;
                  return Types.Tokens.FLEXPORTINIT;
              }
              altCode[bodyEnd++] = (byte) Types.Tokens.FLEXPORTINIT.value;
              altCode[bodyEnd++] = (byte) port_pin;

              // Pins 1 to 8 take a mode. A scalar variable name gives its type token and two-byte
              // address. Otherwise the expression must be 0, 1, 3, 4, 5, 7 or 8; e.g. the option
              // word counter gives 7 on modules where optionValue allows it. Pins 9 to 16 always
              // get NUM1 0.
              if (port_pin > 0 && port_pin < 9) {
                  this.skipWhitespace();
                  auxKind = this.pos;
                  name = this.readIdentifier();
                  // The width is read with getAddress and the address with getValue here, as the
                  // code does throughout.
                  if (symbolTable.contains(Types.SymTypes.VAR, name)) {
                      long type = symbolTable.getAddress(Types.SymTypes.VAR, name);
                      long addr = symbolTable.getValue(Types.SymTypes.VAR, name);
                      if (symbolTable.getArity(Types.SymTypes.VAR, name) > 0) {
                          notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Must be single variable, not an array - %s", lineNumber, port_name), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                          errorLevel = Types.ErrLevels.ERROR;
                          return Types.Tokens.TCPIP;
                      }
                      if (type == 1) {
                          altCode[bodyEnd++] = (byte) Types.Tokens.INT8.value;
                      } else if (type == 2) {
                          altCode[bodyEnd++] = (byte) Types.Tokens.INT16.value;
                      } else if (type == 4) {
                          altCode[bodyEnd++] = (byte) Types.Tokens.INT32.value;
                      }
                      altCode[bodyEnd++] = (byte) (addr >> 8);
                      altCode[bodyEnd++] = (byte) (addr & 0xFF);
                  } else {
                      this.pos = auxKind;
                      altCode[bodyEnd++] = (byte) Types.Tokens.NUM1.value;
                      mode = this.evaluateExpression();
                      switch ((int) mode) {
                          case 0, 1, 3, 4, 5, 7, 8 -> altCode[bodyEnd++] = (byte) mode;
                          default -> {
                              notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Unknown mode - %d", lineNumber, mode), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                              errorLevel = Types.ErrLevels.ERROR;
                              return Types.Tokens.FLEXPORTINIT;
                          }
                      }
                  }
              } else {
                  altCode[bodyEnd++] = (byte) Types.Tokens.NUM1.value;
                  altCode[bodyEnd++] = (byte) 0;
              }

              // The record is already in altCode before the duplicate check below runs.
              if (errorLevel != Types.ErrLevels.NONE) {
                  return Types.Tokens.ZILCH;
              }
              if (symbolTable.pass == 1) {
                  if (symbolTable.contains(Types.SymTypes.FLEXPORT, port_name)) {
                      notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Duplicate Symbol - %s", lineNumber, port_name), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                      errorLevel = Types.ErrLevels.ERROR;
                      return Types.Tokens.FLEXPORTINIT;
                  } else {
                      symbolTable.add(new SymbolEntry(Types.SymTypes.FLEXPORT, port_name, port_pin));
                  }
              }
              return Types.Tokens.FLEXPORTINIT;
          }
          case "serialport" -> {
              while ((dataPos & 3) > 0) dataPos++;
              // Serial port blocks are aligned to 4 in RAM. The symbol's value is the block's
              // address, which later serial statements emit as three bytes.
              var port_name = this.readIdentifier();
              if (errorLevel != Types.ErrLevels.NONE) {
                  return Types.Tokens.ZILCH;
              }
              if (symbolTable.pass == 1) {
                  if (symbolTable.contains(Types.SymTypes.SERIALPORT, port_name)) {
                      notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Duplicate Symbol - %s", lineNumber, port_name), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                      errorLevel = Types.ErrLevels.ERROR;
                      return Types.Tokens.SERIALINIT;
                  } else {
                      symbolTable.add(new SymbolEntry(Types.SymTypes.SERIALPORT, port_name, dataPos));
                  }
              }
              // Three values follow: a number that must be 1 to 3 (the port), then the input and
              // output buffer sizes.
              long port_baud = this.evaluateExpression();
              long port_inBufSize = this.evaluateExpression();
              long port_outBufSize = this.evaluateExpression();
              if (errorLevel != Types.ErrLevels.NONE) {
                  return Types.Tokens.ZILCH;
              }
              if (port_baud < 1 || port_baud > 3) {
                  notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Serial port out of range", lineNumber), lineNumber, fileName, CompileMessageType.MessageType.WARNING));
                  errorLevel = Types.ErrLevels.ERROR;
                  return Types.Tokens.SERIALINIT;
              }
              // Each buffer size gets one extra byte and is at least 4, e.g. 0 becomes 4 and 63
              // becomes 64.
              port_inBufSize += 1;
              port_outBufSize += 1;
              if (port_inBufSize < 4) port_inBufSize = 4;
              if (port_outBufSize < 4) port_outBufSize = 4;

              ramMap.append(String.format("%04X   %s\n", dataPos, port_name));

              // SERIALINIT record of 11 bytes: opcode, three-byte block address, port number,
              // three-byte input size and three-byte output size.
              this.altCode[this.bodyEnd++] = (byte) Types.Tokens.SERIALINIT.value;
              this.altCode[this.bodyEnd++] = (byte) (dataPos >> 16);
              this.altCode[this.bodyEnd++] = (byte) (dataPos >> 8);
              this.altCode[this.bodyEnd++] = (byte) dataPos;
              this.altCode[this.bodyEnd++] = (byte) port_baud;
              this.altCode[this.bodyEnd++] = (byte) (port_inBufSize >> 16);
              this.altCode[this.bodyEnd++] = (byte) (port_inBufSize >> 8);
              this.altCode[this.bodyEnd++] = (byte) (port_inBufSize & 0xFF);
              this.altCode[this.bodyEnd++] = (byte) (port_outBufSize >> 16);
              this.altCode[this.bodyEnd++] = (byte) (port_outBufSize >> 8);
              this.altCode[this.bodyEnd++] = (byte) (port_outBufSize & 0xFF);

              // The block takes both buffers plus 0x2C bytes. For example, a block at 0x4200 with
              // sizes 64 and 64 ends at 0x4200 + 65 + 65 + 44 = 0x42AE.
              dataPos = (int) (dataPos + (port_inBufSize + port_outBufSize + 0x2CL));
              if (dataPos > 0x10000) {
                  notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Not enough remaining memory to allocate serial port - %d Required of %d Available", lineNumber, dataPos, 0x10000), lineNumber, fileName, CompileMessageType.MessageType.WARNING));
                  errorLevel = Types.ErrLevels.ERROR;
              }

              return Types.Tokens.SERIALINIT;
          }
          case "tcpip" -> {
              long v;
              // Setting names after "tcpip." go into the setup code. Read, Write and ReadMacAddr
              // compile into the program as statements.
              if (!this.expectChar('.')) return Types.Tokens.ZILCH;
              var param = this.readIdentifier();
              switch (param) {
                  // emitSubCommand picks the first sub-command for a quoted literal and the second
                  // for a string variable.
                  case "hostname" -> this.emitSubCommand(Types.SubCmds.HOSTNAMESTR, Types.SubCmds.HOSTNAMEVAR);
                  case "ip" -> this.emitSubCommand(Types.SubCmds.IPSTR, Types.SubCmds.IPVAR);
                  case "mask" -> this.emitSubCommand(Types.SubCmds.MASKSTR, Types.SubCmds.MASKVAR);
                  case "gateway" -> this.emitSubCommand(Types.SubCmds.GATEWAYSTR, Types.SubCmds.GATEWAYVAR);
                  case "dns1", "dns" -> this.emitSubCommand(Types.SubCmds.DNS1STR, Types.SubCmds.DNS1VAR);
                  case "dns2" -> this.emitSubCommand(Types.SubCmds.DNS2STR, Types.SubCmds.DNS2VAR);
                  case "port" -> {
                      this.skipWhitespace();
                      // A literal port gives two bytes, e.g. 8080 gives 1F 90. Otherwise the name
                      // must be a scalar variable, emitted as its type token and two-byte address.
                      if (Character.isDigit(source.charAt(pos))) {
                          altCode[bodyEnd++] = (byte) Types.Tokens.TCPIP.value;
                          altCode[bodyEnd++] = (byte) Types.SubCmds.TCPPORTSTR.value;
                          v = this.evaluateExpression();
                          altCode[bodyEnd++] = (byte) (v >> 8);
                          altCode[bodyEnd++] = (byte) (v & 0xFF);
                      } else {
                          var v1 = new StringBuilder();
                          if (errorLevel != Types.ErrLevels.NONE) {
                              return Types.Tokens.TCPIP;
                          }
                          altCode[bodyEnd++] = (byte) Types.Tokens.TCPIP.value;
                          altCode[bodyEnd++] = (byte) Types.SubCmds.TCPPORTVAR.value;
                          while (this.isIdentifierChar(source.charAt(pos))) {
                              v1.append(source.charAt(pos++));
                          }
                          if (symbolTable.contains(Types.SymTypes.VAR, v1.toString())) {
                              long type = symbolTable.getAddress(Types.SymTypes.VAR, v1.toString());
                              long addr = symbolTable.getValue(Types.SymTypes.VAR, v1.toString());
                              if (symbolTable.getArity(Types.SymTypes.VAR, v1.toString()) > 0) {
                                  notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Must be single variable, not an array - %s", lineNumber, param), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                                  errorLevel = Types.ErrLevels.ERROR;
                                  return Types.Tokens.TCPIP;
                              }
                              if (type == 1) {
                                  altCode[bodyEnd++] = (byte) Types.Tokens.INT8.value;
                              } else if (type == 2) {
                                  altCode[bodyEnd++] = (byte) Types.Tokens.INT16.value;
                              } else if (type == 4) {
                                  altCode[bodyEnd++] = (byte) Types.Tokens.INT32.value;
                              }
                              altCode[bodyEnd++] = (byte) (addr >> 8);
                              altCode[bodyEnd++] = (byte) (addr & 0xFF);
                          } else {
                              notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Unknown Symbol - %s", lineNumber, v1.toString()), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                              errorLevel = Types.ErrLevels.ERROR;
                          }
                      }
                  }
                  case "dhcp" -> {
                      altCode[bodyEnd++] = (byte) Types.Tokens.TCPIP.value;
                      // A known scalar variable is passed as type and address. Anything else is
                      // evaluated and reduced to 0 or 1, e.g. 5 gives 1.
                      this.skipWhitespace();
                      if (isVariableAhead()) {
                          var s = new StringBuilder();
                          if (errorLevel != Types.ErrLevels.NONE) {
                              return Types.Tokens.TCPIP;
                          }
                          altCode[bodyEnd++] = (byte) Types.SubCmds.DHCPVAR.value;
                          while (this.isIdentifierChar(source.charAt(pos))) {
                              s.append(source.charAt(pos++));
                          }
                          if (symbolTable.contains(Types.SymTypes.VAR, s.toString())) {
                              long type = symbolTable.getAddress(Types.SymTypes.VAR, s.toString());
                              long addr = symbolTable.getValue(Types.SymTypes.VAR, s.toString());
                              if (symbolTable.getArity(Types.SymTypes.VAR, s.toString()) > 0) {
                                  notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Must be single variable, not an array - %s", lineNumber, param), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                                  errorLevel = Types.ErrLevels.ERROR;
                                  return Types.Tokens.TCPIP;
                              }
                              if (type == 1) {
                                  altCode[bodyEnd++] = (byte) Types.Tokens.INT8.value;
                              } else if (type == 2) {
                                  altCode[bodyEnd++] = (byte) Types.Tokens.INT16.value;
                              } else if (type == 4) {
                                  altCode[bodyEnd++] = (byte) Types.Tokens.INT32.value;
                              }
                              altCode[bodyEnd++] = (byte) (addr >> 8);
                              altCode[bodyEnd++] = (byte) (addr & 0xFF);
                          }
                      } else {
                          altCode[bodyEnd++] = (byte) Types.SubCmds.DHCPCONST.value;
                          v = this.evaluateExpression();
                          if (v != 0) v = 1;
                          altCode[bodyEnd++] = (byte) v;
                      }
                  }
                  case "Read" -> {
                      // TCPIP, then the string operand. Its first byte, the STRING or STRINGREF
                      // token written by compileStringSymbol, is replaced with the sub-command,
                      // leaving the sub-command and a three-byte address, followed by an int32
                      // variable's two address bytes.
                      code[codePos++] = (byte) Types.Tokens.TCPIP.value;
                      if (!expectChar('(')) return Types.Tokens.TCPIP;
                      auxKind = codePos;
                      this.compileStringSymbol(false);
                      if (errorLevel != Types.ErrLevels.NONE) return Types.Tokens.TCPIP;
                      code[auxKind] = (byte) Types.SubCmds.TCPREAD.value;
                      if (!expectChar(',')) return Types.Tokens.TCPIP;
                      this.codePos = this.emitVariable(this.code, this.codePos);
                      this.expectChar(')');
                  }
                  case "Write" -> {
                      // Same layout as Read, but with a value expression in place of the variable.
                      code[codePos++] = (byte) Types.Tokens.TCPIP.value;
                      if (!expectChar('(')) return Types.Tokens.TCPIP;
                      auxKind = codePos;
                      this.compileStringSymbol(false);
                      if (errorLevel != Types.ErrLevels.NONE) return Types.Tokens.TCPIP;
                      code[auxKind] = (byte) Types.SubCmds.TCPWRITE.value;
                      if (!expectChar(',')) return Types.Tokens.TCPIP;
                      this.compileLine();
                      this.expectChar(')');
                  }
                  case "ReadMacAddr" -> {
                      code[codePos++] = (byte) Types.Tokens.TCPIP.value;
                      if (!expectChar('(')) return Types.Tokens.TCPIP;
                      auxKind = codePos;
                      this.compileStringSymbol(false);
                      if (errorLevel != Types.ErrLevels.NONE) return Types.Tokens.TCPIP;
                      code[auxKind] = (byte) Types.SubCmds.TCPREADMAC.value;
                      this.expectChar(')');
                  }
                  default -> {
                      notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Unknown tcpip parameter - %s", lineNumber, param), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                      errorLevel = Types.ErrLevels.ERROR;
                  }
              }
              return Types.Tokens.TCPIP;
          }
          case "email" -> {
              long v;
              // Each mail setting becomes an EMAIL record in the setup code: strings are quoted
              // literals, the port is two bytes, and ssl is reduced to 0 or 1.
              if (!this.expectChar('.')) return Types.Tokens.ZILCH;
              switch (this.readIdentifier()) {
                  case "server":
                      altCode[bodyEnd++] = (byte) Types.Tokens.EMAIL.value;
                      altCode[bodyEnd++] = (byte) Types.SubCmds.EMAILSERVER.value;
                      this.parseQuotedString();
                      break;
                  case "username":
                      altCode[bodyEnd++] = (byte) Types.Tokens.EMAIL.value;
                      altCode[bodyEnd++] = (byte) Types.SubCmds.EMAILUSERNAME.value;
                      this.parseQuotedString();
                      break;
                  case "password":
                      altCode[bodyEnd++] = (byte) Types.Tokens.EMAIL.value;
                      altCode[bodyEnd++] = (byte) Types.SubCmds.EMAILPASSWORD.value;
                      this.parseQuotedString();
                      break;
                  case "port":
                      altCode[bodyEnd++] = (byte) Types.Tokens.EMAIL.value;
                      altCode[bodyEnd++] = (byte) Types.SubCmds.EMAILPORTNUM.value;
                      v = this.evaluateExpression();
                      altCode[bodyEnd++] = (byte) (v >> 8);
                      altCode[bodyEnd++] = (byte) (v & 0xFF);
                      break;
                  case "ssl":
                      altCode[bodyEnd++] = (byte) Types.Tokens.EMAIL.value;
                      altCode[bodyEnd++] = (byte) Types.SubCmds.EMAILSSL.value;
                      v = this.evaluateExpression();
                      if (v != 0)
                          v = 1;
                      altCode[bodyEnd++] = (byte) v;
                      break;
                  case "from":
                      altCode[bodyEnd++] = (byte) Types.Tokens.EMAIL.value;
                      altCode[bodyEnd++] = (byte) Types.SubCmds.EMAILFROM.value;
                      this.parseQuotedString();
                      break;
                  default:
                      break;
              }
              return Types.Tokens.TCPIP;
          }
          case "html" -> {
              long v;
              // html settings also go into the setup code, as HTTP records. port follows the tcpip
              // port rules and setup follows the dhcp rules.
              if (!this.expectChar('.')) return Types.Tokens.ZILCH;
              var param = this.readIdentifier();
              switch (param) {
                  case "port" -> {
                      this.skipWhitespace();
                      if (Character.isDigit(this.source.charAt(this.pos))) {
                          altCode[bodyEnd++] = (byte) Types.Tokens.HTTP.value;
                          altCode[bodyEnd++] = (byte) Types.SubCmds.HTTPPORT.value;
                          v = this.evaluateExpression();
                          altCode[bodyEnd++] = (byte) (v >> 8);
                          altCode[bodyEnd++] = (byte) (v & 0xFF);
                      } else {
                          var v1 = new StringBuilder();
                          if (errorLevel != Types.ErrLevels.NONE) {
                              return Types.Tokens.HTTP;
                          }
                          altCode[bodyEnd++] = (byte) Types.Tokens.HTTP.value;
                          altCode[bodyEnd++] = (byte) Types.SubCmds.HTTPPORTVAR.value;
                          while (this.isIdentifierChar(this.source.charAt(this.pos))) {
                              v1.append(this.source.charAt(this.pos++));
                          }
                          if (symbolTable.contains(Types.SymTypes.VAR, v1.toString())) {
                              long type = symbolTable.getAddress(Types.SymTypes.VAR, v1.toString());
                              long addr = symbolTable.getValue(Types.SymTypes.VAR, v1.toString());
                              if (symbolTable.getArity(Types.SymTypes.VAR, v1.toString()) > 0) {
                                  notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Must be single variable, not an array - %s", lineNumber, param), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                                  errorLevel = Types.ErrLevels.ERROR;
                                  return Types.Tokens.HTTP;
                              }
                              if (type == 1) {
                                  altCode[bodyEnd++] = (byte) Types.Tokens.INT8.value;
                              } else if (type == 2) {
                                  altCode[bodyEnd++] = (byte) Types.Tokens.INT16.value;
                              } else if (type == 4) {
                                  altCode[bodyEnd++] = (byte) Types.Tokens.INT32.value;
                              }
                              altCode[bodyEnd++] = (byte) (addr >> 8);
                              altCode[bodyEnd++] = (byte) (addr & 0xFF);
                          } else {
                              notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Unknown Symbol - %s", lineNumber, v1.toString()), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                              errorLevel = Types.ErrLevels.ERROR;
                          }
                      }
                  }
                  case "setup" -> {
                      altCode[bodyEnd++] = (byte) Types.Tokens.HTTP.value;
                      this.skipWhitespace();
                      if (isVariableAhead()) {
                          var s = new StringBuilder();
                          if (errorLevel != Types.ErrLevels.NONE) {
                              return Types.Tokens.HTTP;
                          }
                          altCode[bodyEnd++] = (byte) Types.SubCmds.HTTPSETVAR.value;
                          while (this.isIdentifierChar(this.source.charAt(this.pos))) {
                              s.append(this.source.charAt(this.pos++));
                          }
                          if (symbolTable.contains(Types.SymTypes.VAR, s.toString())) {
                              long type = symbolTable.getAddress(Types.SymTypes.VAR, s.toString());
                              long addr = symbolTable.getValue(Types.SymTypes.VAR, s.toString());
                              if (symbolTable.getArity(Types.SymTypes.VAR, s.toString()) > 0) {
                                  notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Must be single variable, not an array - %s", lineNumber, param), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                                  errorLevel = Types.ErrLevels.ERROR;
                                  return Types.Tokens.TCPIP;
                              }
                              switch ((int) type) {
                                  case 1:
                                      altCode[bodyEnd++] = (byte) Types.Tokens.INT8.value;
                                      break;
                                  case 2:
                                      altCode[bodyEnd++] = (byte) Types.Tokens.INT16.value;
                                      break;
                                  case 4:
                                      altCode[bodyEnd++] = (byte) Types.Tokens.INT32.value;
                                      break;
                              }
                              altCode[bodyEnd++] = (byte) (addr >> 8);
                              altCode[bodyEnd++] = (byte) (addr & 0xFF);
                          }
                      } else {
                          altCode[bodyEnd++] = (byte) Types.SubCmds.HTTPSETUP.value;
                          v = this.evaluateExpression();
                          if (v != 0)
                              v = 1;
                          altCode[bodyEnd++] = (byte) v;
                      }
                  }
                  // A password is a quoted literal, written by parseQuotedText, or a global string
                  // variable.
                  case "password" -> {
                      altCode[bodyEnd++] = (byte) Types.Tokens.HTTP.value;
                      this.skipWhitespace();
                      if (source.charAt(pos) == '"') {
                          altCode[bodyEnd++] = (byte) Types.SubCmds.HTTPPASSWORD.value;
                          this.parseQuotedText();
                      } else {
                          altCode[bodyEnd++] = (byte) Types.SubCmds.HTTPPASSVAR.value;
                          this.parseStringSymbol();
                      }
                  }
                  default -> {
                      notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Unknown http parameter - %s", lineNumber, param), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                      errorLevel = Types.ErrLevels.ERROR;
                  }
              }
              return Types.Tokens.TCPIP;
          }
          case "clientport" -> {
              name = this.readIdentifier();
              if (errorLevel != Types.ErrLevels.NONE) {
                  return Types.Tokens.CLIENTPORT;
              }
              if (symbolTable.pass == 1) {
                  if (symbolTable.contains(Types.SymTypes.CLIENTPORT, name)) {
                      notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Duplicate Symbol - %s", lineNumber, name), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                      errorLevel = Types.ErrLevels.ERROR;
                      return Types.Tokens.CLIENTPORT;
                  } else {
                      // The symbol value is bodyEnd, this record's offset in altCode.
                      // compileClient adds baseOffset to it, which gives the record's place once
                      // altCode is appended.
                      symbolTable.add(new SymbolEntry(Types.SymTypes.CLIENTPORT, name, bodyEnd));
                  }
              }
              altCode[bodyEnd++] = (byte) Types.Tokens.CLIENTPORT.value;
              this.skipWhitespace();
              // The host is a quoted literal (PARAMLIT) or a global string (PARAMVAR).
              if (source.charAt(pos) == '"') {
                  altCode[bodyEnd++] = (byte) Types.SubCmds.PARAMLIT.value;
                  if (!this.parseQuotedString()) return Types.Tokens.CLIENTPORT;
              } else {
                  altCode[bodyEnd++] = (byte) Types.SubCmds.PARAMVAR.value;
                  this.parseStringSymbol();
                  if (errorLevel != Types.ErrLevels.NONE) return Types.Tokens.CLIENTPORT;
              }
              // Up to two parameters follow, separated only by whitespace, since parseParameter
              // skips no comma. The second is read when the first returns true.
              if (this.parseParameter()) this.parseParameter();

              return Types.Tokens.CLIENTPORT;
          }
          case "emailport" -> {
              name = this.readIdentifier();
              if (errorLevel != Types.ErrLevels.NONE) {
                  return Types.Tokens.EMAILPORT;
              }
              if (symbolTable.pass == 1) {
                  if (symbolTable.contains(Types.SymTypes.EMAILPORT, name)) {
                      notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Duplicate Symbol - %s", lineNumber, name), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                      errorLevel = Types.ErrLevels.ERROR;
                      return Types.Tokens.EMAILPORT;
                  } else {
                      // As with clientport, the symbol value is this record's altCode offset. The
                      // record holds EMAILPORT and one quoted string.
                      symbolTable.add(new SymbolEntry(Types.SymTypes.EMAILPORT, name, bodyEnd));
                  }
              }
              altCode[bodyEnd++] = (byte) Types.Tokens.EMAILPORT.value;
              this.parseQuotedString();

              return Types.Tokens.EMAILPORT;
          }
          case "easymail" -> {
              name = this.readIdentifier();
              if (errorLevel != Types.ErrLevels.NONE) {
                  return Types.Tokens.EASYMAIL;
              }
              if (symbolTable.pass == 1) {
                  if (symbolTable.contains(Types.SymTypes.EASYMAIL, name)) {
                      notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Duplicate Symbol - %s", lineNumber, name), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                      errorLevel = Types.ErrLevels.ERROR;
                      return Types.Tokens.EASYMAIL;
                  } else {
                      symbolTable.add(new SymbolEntry(Types.SymTypes.EASYMAIL, name, bodyEnd));
                  }
              }
              // Also keyed by its altCode offset. Two string operands follow, separated by a
              // comma, each a quoted literal or a global string variable.
              altCode[bodyEnd++] = (byte) Types.Tokens.EASYMAIL.value;
              this.skipWhitespace();
              if (source.charAt(pos) == '"') {
                  altCode[bodyEnd++] = (byte) Types.SubCmds.EASYMAILTOSTR.value;
                  this.parseQuotedString();
              } else {
                  altCode[bodyEnd++] = (byte) Types.SubCmds.EASYMAILTOVAR.value;
                  this.parseStringSymbol();
              }

              this.skipWhitespace();
              if (!this.expectChar(',')) return Types.Tokens.ZILCH;
              this.skipWhitespace();
              if (source.charAt(pos) == '"') {
                  altCode[bodyEnd++] = (byte) Types.SubCmds.EASYMAILTOSTR.value;
                  this.parseQuotedString();
              } else {
                  altCode[bodyEnd++] = (byte) Types.SubCmds.EASYMAILTOVAR.value;
                  this.parseStringSymbol();
              }
              return Types.Tokens.EASYMAIL;
          }
          case "UTCport" -> {
              name = this.readIdentifier();
              if (errorLevel != Types.ErrLevels.NONE) {
                  return Types.Tokens.UTCPORT;
              }
              if (symbolTable.pass == 1) {
                  if (symbolTable.contains(Types.SymTypes.UTCPORT, name)) {
                      notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Duplicate Symbol - %s", lineNumber, name), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                      errorLevel = Types.ErrLevels.ERROR;
                      return Types.Tokens.UTCPORT;
                  } else {
                      // The symbol stores 0. Reads of the name through compileVariable need a '.'
                      // and a member such as Hour.
                      symbolTable.add(new SymbolEntry(Types.SymTypes.UTCPORT, name, 0L));
                  }
              }
              altCode[bodyEnd++] = (byte) Types.Tokens.UTCPORT.value;
              this.skipWhitespace();
              // With a string variable, the record holds its reference and then the two address
              // bytes of an int32 variable; otherwise a fixed offset follows.
              if (isStringSymbol()) {
                  altCode[bodyEnd++] = (byte) Types.SubCmds.PARAMVAR.value;
                  this.parseStringSymbol();
                  if (errorLevel != Types.ErrLevels.NONE) return Types.Tokens.UTCPORT;
                  this.parseInt32VarRef();
              } else {
                  altCode[bodyEnd++] = (byte) Types.SubCmds.PARAMLIT.value;
                  // The hour offset is clamped to -11..14 and turned into seconds. An optional
                  // ":minutes", clamped to 0..59, adds on; e.g. "5:30" gives 18000 + 1800 = 19800,
                  // written as four bytes, followed by one byte for the next value.
                  long t_hours = this.evaluateExpression();
                  if (t_hours > 14) t_hours = 14;
                  if (t_hours < -11) t_hours = -11;
                  t_hours *= 3600;
                  this.skipWhitespace();
                  if (source.charAt(pos) == ':') {
                      pos++;
                      long t_mins = this.evaluateExpression();
                      if (errorLevel != Types.ErrLevels.NONE) return Types.Tokens.UTCPORT;
                      if (t_mins < 0) t_mins = 0;
                      if (t_mins > 59) t_mins = 59;
                      t_hours += t_mins * 60;
                  }
                  altCode[bodyEnd++] = (byte) (t_hours >> 24);
                  altCode[bodyEnd++] = (byte) (t_hours >> 16);
                  altCode[bodyEnd++] = (byte) (t_hours >> 8);
                  altCode[bodyEnd++] = (byte) t_hours;
                  long t_dst = this.evaluateExpression();
                  altCode[bodyEnd++] = (byte) t_dst;
              }
              return Types.Tokens.UTCPORT;
          }
          case "const" -> {
              // Constants emit no bytes; parseConstDecl stores the folded value.
              this.parseConstDecl();
              return Types.Tokens.NUM1;
          }
          case "aes" -> {
              long v;
              if (!this.expectChar('.')) return Types.Tokens.ZILCH;
              switch (this.readIdentifier()) {
                  // The key goes into the setup code as a quoted literal or a global string.
                  case "key" -> {
                      this.altCode[bodyEnd++] = (byte) Types.Tokens.AES.value;
                      this.skipWhitespace();
                      if (source.charAt(pos) == '"') {
                          this.altCode[bodyEnd++] = (byte) Types.SubCmds.AESKEY.value;
                          this.parseQuotedString();
                      } else {
                          this.altCode[bodyEnd++] = (byte) Types.SubCmds.AESKEYVAR.value;
                          this.parseStringSymbol();
                      }
                  }
                  case "encrypt" -> {
                      // encrypt and decrypt are program statements: AES, the sub-command in place
                      // of the string's token byte, its three-byte address, then a value.
                      code[codePos++] = (byte) Types.Tokens.AES.value;
                      if (!expectChar('(')) return Types.Tokens.AES;
                      v = codePos;
                      this.compileStringSymbol(false);
                      if (errorLevel != Types.ErrLevels.NONE) return Types.Tokens.AES;
                      code[(int) v] = (byte) Types.SubCmds.AESENCRYPT.value;
                      if (!expectChar(',')) return Types.Tokens.AES;
                      this.compileLine();
                      this.expectChar(')');
                  }
                  case "decrypt" -> {
                      code[codePos++] = (byte) Types.Tokens.AES.value;
                      if (!this.expectChar('(')) return Types.Tokens.AES;
                      v = codePos;
                      this.compileStringSymbol(false);
                      if (errorLevel != Types.ErrLevels.NONE) return Types.Tokens.AES;
                      code[(int) v] = (byte) Types.SubCmds.AESDECRYPT.value;
                      if (!this.expectChar(',')) return Types.Tokens.AES;
                      this.compileLine();
                      this.expectChar(')');
                  }
              }
              return Types.Tokens.AES;
          }
          case "FSopen" -> {
              // The '(' is checked before the opcode is written. FSopen compiles to FSOPEN, an
              // int32 variable's two address bytes and a string operand.
              if (!this.expectChar('(')) return Types.Tokens.FSOPEN;
              code[codePos++] = (byte) Types.Tokens.FSOPEN.value;
              this.codePos = this.emitVariable(this.code, this.codePos);
              if (errorLevel != Types.ErrLevels.NONE) return Types.Tokens.FSOPEN;
              if (!this.expectChar(',')) return Types.Tokens.FSOPEN;
              this.compileStringSymbol(false);
              if (errorLevel != Types.ErrLevels.NONE) return Types.Tokens.FSOPEN;
              this.expectChar(')');
              return Types.Tokens.FSOPEN;
          }
          case "FSclose" -> {
              if (!this.expectChar('(')) return Types.Tokens.FSCLOSE;
              // FSCLOSE followed by one int32 variable's address.
              code[codePos++] = (byte) Types.Tokens.FSCLOSE.value;
              this.codePos = this.emitVariable(this.code, this.codePos);
              if (errorLevel != Types.ErrLevels.NONE) return Types.Tokens.FSCLOSE;
              this.expectChar(')');
              return Types.Tokens.FSCLOSE;
          }
          case "FSread" -> {
              if (!this.expectChar('(')) return Types.Tokens.FSREAD;
              // FSREAD, an int32 variable, a string operand, then a second int32 variable.
              code[codePos++] = (byte) Types.Tokens.FSREAD.value;
              this.codePos = this.emitVariable(this.code, this.codePos);
              if (errorLevel != Types.ErrLevels.NONE) return Types.Tokens.FSREAD;
              if (!this.expectChar(',')) return Types.Tokens.FSREAD;
              this.compileStringSymbol(false);
              if (errorLevel != Types.ErrLevels.NONE) return Types.Tokens.FSREAD;
              if (!expectChar(',')) return Types.Tokens.FSREAD;
              this.codePos = this.emitVariable(this.code, this.codePos);
              this.expectChar(')');
              return Types.Tokens.FSREAD;
          }
          case "counters" -> {
              int v1;
              // The count byte starts at 0 and is incremented in place for each variable. Each
              // name is peeked first and pos restored, so parseInt32VarRef reads it whole.
              altCode[bodyEnd++] = (byte) Types.Tokens.SETCOUNTERS.value;
              long ls = bodyEnd;
              altCode[bodyEnd++] = 0;
              // at most eight counter variables follow
              do {
                  v1 = this.pos;
                  name = this.readIdentifierQuietly();
                  this.pos = v1;
                  // The loop stops at the first word that is no global variable, leaving that word
                  // for the next statement, or once eight are listed. Names follow with only
                  // whitespace between them, since a ',' yields an empty word.
                  if (symbolTable.contains(Types.SymTypes.VAR, name)) {
                      this.parseInt32VarRef();
                      if (errorLevel != Types.ErrLevels.NONE) return Types.Tokens.SETCOUNTERS;
                      this.altCode[(int) ls]++;
                      if (this.altCode[(int) ls] >= 8) return Types.Tokens.SETCOUNTERS;
                  } else return Types.Tokens.SETCOUNTERS;
              } while (true);
          }
      }
      // assignment, call or port operation on a named symbol
      skipWhitespace();
      // Inside a body, locals are tried first: a stack variable, an array reference, a local
      // string or a string reference, so a local hides a global of the same name. Then a '(' makes
      // a call. Only after that are global variables, strings, digital and flex ports, serial,
      // client and mail ports and system tried; analog ports are not among them.
      var localName = String.format("%s_%s_", currentName, name);
      if (mode != 1 && symbolTable.contains(Types.SymTypes.STKVAR, localName)) {
          // Stack variables get 0xc000 on their 16-bit address; the other local kinds get the
          // 0xc00000 form.
          this.emitVariableAssign(symbolTable.getValue(Types.SymTypes.STKVAR, localName) | 0xc000L,
                  symbolTable.getAddress(Types.SymTypes.STKVAR, localName),
                  symbolTable.getArity(Types.SymTypes.STKVAR, localName));
          if (errorLevel != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;

      } else if (mode != 1 && symbolTable.contains(Types.SymTypes.ARRAYREF, localName)) {
              this.emitVariableAssign(symbolTable.getValue(Types.SymTypes.ARRAYREF, localName) | 0xc00000L,
              symbolTable.getAddress(Types.SymTypes.ARRAYREF, localName),
              symbolTable.getArity(Types.SymTypes.ARRAYREF, localName));
          if (errorLevel != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;
      } else if (mode != 1 && symbolTable.contains(Types.SymTypes.STRING, localName)) {
          if (source.charAt(pos) == '[') {
              this.compileStringArrayAssign(symbolTable.getValue(Types.SymTypes.STRING, localName) | 0xc00000L, false);
              if (errorLevel != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;
          } else {
              this.compileStringAssign(symbolTable.getValue(Types.SymTypes.STRING, localName) | 0xc00000L,
                      symbolTable.getAddress(Types.SymTypes.STRING, localName), false);
              if (errorLevel != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;
          }
      } else if (mode != 1 && symbolTable.contains(Types.SymTypes.STRINGREF, localName)) {
          if (source.charAt(pos) == '[') {
              this.compileStringArrayAssign(symbolTable.getValue(Types.SymTypes.STRINGREF, localName) | 0xc00000L, true);
              if (errorLevel != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;
          } else {
              this.compileStringAssign(symbolTable.getValue(Types.SymTypes.STRINGREF, localName) | 0xc00000L,
                      symbolTable.getAddress(Types.SymTypes.STRINGREF, localName), true);
              if (errorLevel != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;
          }
      } else if (source.charAt(pos) == '(') { // Function call
          // Rewinds to the name so compileFunction reads it again. No bytes read the result
          // afterwards.
          pos = pos2;
          this.compileFunction();
          if (errorLevel != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;
      } else if (symbolTable.contains(Types.SymTypes.VAR, name)) {
        this.emitVariableAssign(symbolTable.getValue(Types.SymTypes.VAR, name),
                symbolTable.getAddress(Types.SymTypes.VAR, name),
                symbolTable.getArity(Types.SymTypes.VAR, name));
        if (errorLevel != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;
      } else if (symbolTable.contains(Types.SymTypes.STRING, name)) {
          if (source.charAt(pos) == '[') {
              this.compileStringArrayAssign(symbolTable.getValue(Types.SymTypes.STRING, name), false);
              if (errorLevel != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;
          } else {
              this.compileStringAssign(symbolTable.getValue(Types.SymTypes.STRING, name),
                      symbolTable.getAddress(Types.SymTypes.STRING, name), false);
              if (this.errorLevel != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;
          }
      } else if (symbolTable.contains(Types.SymTypes.DIGITALPORT, name)) {
          this.compileDigitalPort(symbolTable.getValue(Types.SymTypes.DIGITALPORT, name));
      } else if (symbolTable.contains(Types.SymTypes.FLEXPORT, name)) {
          this.compileFlexPort(symbolTable.getValue(Types.SymTypes.FLEXPORT, name));
      } else if (symbolTable.contains(Types.SymTypes.SERIALPORT, name)) {
          this.compileSerial(symbolTable.getValue(Types.SymTypes.SERIALPORT, name));
      } else if (symbolTable.contains(Types.SymTypes.CLIENTPORT, name)) {
          this.compileClient(symbolTable.getValue(Types.SymTypes.CLIENTPORT, name));
      } else if (symbolTable.contains(Types.SymTypes.EMAILPORT, name)) {
          this.compileEmail(symbolTable.getValue(Types.SymTypes.EMAILPORT, name));
      } else if (symbolTable.contains(Types.SymTypes.EASYMAIL, name)) {
            this.compileEasyMail(symbolTable.getValue(Types.SymTypes.EASYMAIL, name));
     } else if ("system".equals(name)) {
          this.compileSystemAssign();
      } else {
          notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Unknown Symbol - %s", lineNumber, name), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
          errorLevel = Types.ErrLevels.ERROR;
          return Types.Tokens.ZILCH;
      }
      // Every statement of this kind returns STRASSIGN; the token only becomes lastToken.
      return Types.Tokens.STRASSIGN;
  }

    /**
     * Recognises the five '#' directives and consumes each one with its operands, returning true
     * for them. At end of source it returns false with EOF set.
     */
    private boolean processDirective() {
        skipWhitespace();
        if (errorLevel != Types.ErrLevels.NONE) return false;
        if (source.charAt(pos) == '#') {
            String directive = readDirectiveName();
            switch (directive) {
                // A "#!#!#" line marks the start of another source file's text; see
                // readFileMarker.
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
        return false;
    }

    /**
     * Opens a conditional region, only at global scope and never nested. Whether statements are
     * skipped is not decided here; isSkipping decides for each statement from the names read.
     */
    private void handleIfdef() {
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
        // The state is set before the names are read, so a bad name still leaves the region open.
        inIfdef = true;
        ifState = "ifdef";
        conditionMatched = false;
        parseIfdefNames();
    }

    /**
     * Switches to the #else branch. ifdefNames is cleared, but conditionMatched keeps what
     * isSkipping found in the #ifdef branch, and that decides whether this branch is skipped.
     */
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
        ifdefNames.clear();
        ifState = "else";
    }

    /**
     * Closes the region and clears all of its state; the clearing runs even after the no-#ifdef
     * report.
     */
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
        inIfdef = false;
        ifState = "endif";
        ifdefNames.clear();
        conditionMatched = false;
    }

    // true while the current #ifdef / #else branch is to be skipped
    private boolean isSkipping() {
            if (!inIfdef) return false;
            // While the #ifdef branch is current, each call asks isAnyDefined again, and the first
            // true answer sets conditionMatched.
            switch (ifState) {
                case "ifdef":
                    if (isAnyDefined()) {
                        conditionMatched = true;
                        return false;
                    }
                    return true;
                case "else":
                    // conditionMatched is set only by the "ifdef" case above, so the #else branch
                    // is skipped only if isSkipping was called while the #ifdef branch was current.
                    // handleElse leaves conditionMatched untouched for this reason.
                    return conditionMatched;
            }
            // This covers any ifState other than "ifdef" and "else" while inIfdef is true.
            return true;
    }

    /**
     * True when any listed name is defined. With no names, as after #else, the answer is false.
     */
    private boolean isAnyDefined() {
        for (String n : ifdefNames) {
            if (definedValues.isDefined(n)) return true;
        }
        return false;
    }

    /**
     * Reads one or more names joined by "||", e.g. "#ifdef A || B" stores A and B. It returns at
     * the first character that does not begin "||". An empty name or a keyword is an error.
     */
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
            if (!ok) return;
            ifdefNames.add(name);
            skipWhitespace();
            // several names may be joined with ||
            if (source.charAt(pos) != '|') return;
            if (source.charAt(pos + 1) != '|') return;
            pos += 2;
        }
    }

    /**
     * Reads the name after #define and checks scope, keyword and emptiness. Each check reports on
     * its own, so one line can produce more than one message.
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

    /**
     * Returns the '#' and everything up to whitespace or end of source, e.g. "#ifdef DEBUG" yields
     * "#ifdef".
     */
    private String readDirectiveName() {
        StringBuilder sb = new StringBuilder();
        sb.append(source.charAt(pos++));
        while (pos != source.length() && !Character.isWhitespace(source.charAt(pos))) {
            sb.append(source.charAt(pos++));
        }
        return sb.toString();
    }

    private void readFileMarker() {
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
        while (pos != source.length() && source.charAt(pos) != '\n') {
            builder.append(source.charAt(pos++));
            fileName = builder.toString();
            lineNumber = 0;
        }
    }

    /**
     * Reads a letter followed by identifier characters, e.g. "int16 count" yields "int16". Any
     * other first character is reported as an unexpected symbol. When errorLevel is already set,
     * EOF included, it returns "" without reading.
     */
    private String readIdentifier() {
        StringBuilder builder = new StringBuilder();
        skipWhitespace();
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

    /**
     * The record starts with ASSERT and the two-byte line number, then the serial port's
     * three-byte value. A scalar variable is followed by an integer literal; a string is followed
     * by an optional quoted text with a 0 terminator.
     */
    private void compileAssert() {
        {
            code[codePos++] = (byte) Types.Tokens.ASSERT.value;
            code[codePos++] = (byte) (lineNumber >> 8);
            code[codePos++] = (byte) (lineNumber & 255);
        }
        // These bytes are already written before the port name is checked.
        String portName = readIdentifier();
        if (errorLevel != Types.ErrLevels.NONE)
            return;
        if (symbolTable.contains(Types.SymTypes.SERIALPORT, portName)) {
            long portNumber = symbolTable.getValue(Types.SymTypes.SERIALPORT, portName);
            {
                code[codePos++] = (byte) (portNumber >> 16);
                code[codePos++] = (byte) (portNumber >> 8);
                code[codePos++] = (byte) portNumber;

            }
            if (isVariableAhead()) {
                compileVariable();
                if (errorLevel != Types.ErrLevels.NONE)
                    return;
                // After the variable an integer follows. parseInteger returns 0 when there is
                // neither a '-' nor a digit.
                codePos = emitNumber(code, codePos, parseInteger());
            }
            else if (isStringSymbol()) {
                compileStringSymbol(false);
                skipWhitespace();
                if (errorLevel != Types.ErrLevels.NONE)
                    return;
                if (source.charAt(pos) == '\"') {
                    pos++;
                    while (pos < source.length() && source.charAt(pos) != '\"') {
                        code[codePos++] = (byte) source.charAt(pos++);
                    }
                    code[codePos++] = 0;
                    expectChar('\"');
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

    /**
     * Looks at the next name without moving pos and answers whether it is a local stack variable,
     * a local array reference or a global VAR.
     */
    private boolean isVariableAhead() {
        int savedPosition = pos;
        String variableName = readIdentifier();
        pos = savedPosition;
        if (errorLevel != Types.ErrLevels.NONE)
            return false;
        String scopedVariableName = "";
        if (mode != 1) {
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

    /**
     * Emits a scalar variable read into code: the type token for width 1, 2 or 4, then the
     * address. Arrays and unknown names are reported. compileAssert calls it after isVariableAhead
     * accepted the name.
     */
    private void compileVariable() {
        StringBuilder variableName = new StringBuilder();
        skipWhitespace();
        if (errorLevel != Types.ErrLevels.NONE) return;
        while (isIdentifierChar(source.charAt(pos))) {
            variableName.append(source.charAt(pos++));
        }
        // The names isVariableAhead accepts: a local stack variable or array reference
        // ("<currentName>_<name>_") before a global VAR of the same name.
        String name = variableName.toString();
        String localName = String.format("%s_%s_", currentName, name);
        Types.SymTypes kind = Types.SymTypes.VAR;
        if (mode != 1 && symbolTable.contains(Types.SymTypes.STKVAR, localName)) kind = Types.SymTypes.STKVAR;
        else if (mode != 1 && symbolTable.contains(Types.SymTypes.ARRAYREF, localName)) kind = Types.SymTypes.ARRAYREF;
        if (kind != Types.SymTypes.VAR) name = localName;
        if (symbolTable.contains(kind, name)) {
            // The width comes from getAddress and the address from getValue.
            int size = symbolTable.getAddress(kind, name);
            long variableAddress = symbolTable.getValue(kind, name);
            if (symbolTable.getArity(kind, name) == 0) {
                if (size == 1) {
                    code[codePos++] = (byte) Types.Tokens.INT8.value;
                } else if (size == 2) {
                    code[codePos++] = (byte) Types.Tokens.INT16.value;
                } else if (size == 4) {
                    code[codePos++] = (byte) Types.Tokens.INT32.value;
                }
                // The address is written as 16 bits big-endian, e.g. 0x1234 gives 0x12 then 0x34; a
                // stack variable sets the top two bits, as compileVariable(byte[], int) does.
                code[codePos++] = (byte) ((variableAddress >> 8) | (kind == Types.SymTypes.STKVAR ? 0xC0 : 0));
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
    
    /**
     * Compiles one named operand into the given buffer and returns the new position. It tries, in
     * order, locals and globals, thread names, strings, UTC ports, and finally constants or option
     * words, so a name that is nothing else becomes a number.
     */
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
        if (errorLevel != Types.ErrLevels.NONE) {
            return codepos;
        }

        while (isIdentifierChar(source.charAt(pos))) {
            token.append(source.charAt(pos++));
        }
        
        name = token.toString();
        varName = "";
        boolean isLocal = false;
        
        if (mode != 1) {
            varName = String.format("%s_%s_", currentName, name);
        }  
        
        boolean found = false;
        
        // A local stack variable or array reference wins over a global of the same name.
        if (mode != 1 && symbolTable.contains(Types.SymTypes.STKVAR, varName)) {
            address = symbolTable.getValue(Types.SymTypes.STKVAR, varName);
            width = symbolTable.getAddress(Types.SymTypes.STKVAR, varName);
            dims = symbolTable.getArity(Types.SymTypes.STKVAR, varName);
            
            isLocal = true;
            found = true;
        } else if (mode != 1 && symbolTable.contains(Types.SymTypes.ARRAYREF, varName)) {
            address = symbolTable.getValue(Types.SymTypes.ARRAYREF, varName);
            dims = -1;
            isLocal = true;
            found = true;
        } else if (symbolTable.contains(Types.SymTypes.VAR, name)) {
            width = symbolTable.getAddress(Types.SymTypes.VAR, name);
            address = symbolTable.getValue(Types.SymTypes.VAR, name);
            dims = symbolTable.getArity(Types.SymTypes.VAR, name);
            
            found = true;
        }
        
        //Types and Addresses
        if (found) {
            // A scalar is its width's token and a two-byte address; any width other than 1 or 2
            // uses INT32.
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
                // A local gets 0xC0 in the high byte, e.g. frame offset 0x0008 becomes C0 08.
                if (isLocal) {                    
                    code[codepos++] = (byte) ((address >> 8) | 0xC0); 
                } else {
                    code[codepos++] = (byte) (address >> 8);
                }
                code[codepos++] = (byte) (address & 0xff);
            } else {                
                // Arrays and references use three address bytes, with the same 0xC0 marker for
                // locals.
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

                if (!expectChar('[')) {
                    notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + this.fileName
                            + " Line %d, Error - '[' expected.", lineNumber),
                            lineNumber,
                            this.fileName,
                            CompileMessageType.MessageType.SYNTAX_ERROR));

                    errorLevel = Types.ErrLevels.ERROR;
                    return codepos;
                }

                // Each index is a full value. The loop condition consumes the ',' or the ']' after
                // it.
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
                        errorLevel = Types.ErrLevels.ERROR;
                        return codepos;
                    }                
                } while (source.charAt(pos++) == ',');

                // End of array construct
                code[codepos++] = (byte) Types.Tokens.EVALBREAK.value;
                // A reference stores the index count in its reserved byte. A declared array must
                // get exactly its dimensions; a two-dimensional a read as a[1] is reported as 1
                // provided, 2 expected.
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
                        errorLevel = Types.ErrLevels.ERROR;
                        return codepos;
                    }
                }
            }            
        } else if (symbolTable.contains(Types.SymTypes.FUNCTION, token.toString())) {           
            width = symbolTable.getAddress(Types.SymTypes.VAR, token.toString());
            address = symbolTable.getValue(Types.SymTypes.VAR, token.toString());
            
            if (width == 1) {
                code[codepos++] = (byte) (Types.Tokens.INT8.value);
            } else if (width == 2) {
                code[codepos++] = (byte) (Types.Tokens.INT16.value);
            } else if (width == 4) {
                code[codepos++] = (byte) (Types.Tokens.INT32.value);
            } else {
                // Each function has a result VAR of its name, taken above; a thread has none.
                notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + this.fileName
                        + " Line %d, Error - Cannot return data from void function", lineNumber),
                        lineNumber,
                        this.fileName,
                        CompileMessageType.MessageType.SYNTAX_ERROR));
                errorLevel = Types.ErrLevels.ERROR;
                return codepos;
            }
            code[codepos++] = (byte) (address >> 8);
            code[codepos++] = (byte) (address & 0xff);
            
        } else if (symbolTable.contains(Types.SymTypes.STRING, name) ||
                symbolTable.contains(Types.SymTypes.STRING, varName) ||
                symbolTable.contains(Types.SymTypes.STRINGREF, varName)) {
            // Strings are tried as a global by plain name, then a local string, then a local
            // string reference, which uses VARr instead of VARn. '[' takes an index value ending
            // with EVALBREAK; '.' takes a member.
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
            
            if (source.charAt(pos) == '[') {
                pos++;
                code[codepos++] = tokenId;
                code[codepos++] = (byte) (varNumber >> 16);
                code[codepos++] = (byte) (varNumber >> 8);
                code[codepos++] = (byte) (varNumber & 0xff);
                skipWhitespace();
                
                if (errorLevel != Types.ErrLevels.NONE) {
                    return codepos;
                }
                
                codepos = compileValue(code, codepos);
                
                if (!expectChar(']')) {
                    return codepos;
                }
                
                code[codepos++] = (byte) Types.Tokens.EVALBREAK.value;
            } else if (source.charAt(pos) == '.') {
                pos++;
                // A member read is VARx, the three-byte address and one sub-command byte; some
                // members also take arguments.
                code[codepos++] = (byte) Types.Tokens.VARx.value;
                code[codepos++] = (byte) (varNumber >> 16);
                code[codepos++] = (byte) (varNumber >> 8);
                code[codepos++] = (byte) (varNumber & 0xff);
                skipWhitespace();
                
                String member;
                switch (member = readIdentifier()) {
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
                        if (errorLevel != Types.ErrLevels.NONE) {
                            return codepos;
                        }  
                        
                        expectChar(')');
                        
                        break;
                    case "GetNumBinary":
                        code[codepos++] = (byte) Types.SubCmds.GETNUMBINARY.value;
                        
                        if (!expectChar('(')) {
                            return codepos;
                        }
                        
                        int tmpCodepos = emitVariable(code, codepos);
                        if (errorLevel != Types.ErrLevels.NONE) {
                            return tmpCodepos;
                        }  
                        
                        expectChar(',');
                        if (errorLevel != Types.ErrLevels.NONE) {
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
                            // With one argument, the number 40961 is emitted as the second one, as
                            // a five-byte NUM4 record since it exceeds 32767.
                            codepos = emitNumber(code, tmpCodepos, 40961);
                        }
                        
                        expectChar(')');
                        
                        break;
                    default:
                        notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + this.fileName
                                + " Line %d, Error - Unknown Sub Command - %s", lineNumber, member),
                                lineNumber,
                                this.fileName,
                                CompileMessageType.MessageType.SYNTAX_ERROR));
                        errorLevel = Types.ErrLevels.ERROR;
                        break;
                }
                
            } else {
                // A string is no value by itself: it needs an index or a member.
                notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + this.fileName
                        + " Line %d, Error - '[' or '.' expected after string - %s", lineNumber, name),
                        lineNumber,
                        this.fileName,
                        CompileMessageType.MessageType.SYNTAX_ERROR));
                errorLevel = Types.ErrLevels.ERROR;
            }
        } else if (symbolTable.contains(Types.SymTypes.UTCPORT, name)) {
            // A UTC port name needs '.' and a date or time member. UTCPROCESS and the member byte
            // make up the whole operand, without the port's value.
            if (!expectChar('.')) {
                return codepos;
            }
            
            code[codepos++] = (byte) Types.Tokens.UTCPROCESS.value;
            skipWhitespace();
                    
            String member;
            switch (member = readIdentifier()) {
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
                            + " Line %d, Error - Unknown Sub Command - %s", lineNumber, member),
                            lineNumber,
                            this.fileName,
                            CompileMessageType.MessageType.SYNTAX_ERROR));
                    errorLevel = Types.ErrLevels.ERROR;
                    break;
            }
        } else {
            // A known constant becomes its value. Any other word goes to optionValue, which
            // reports unknown words and gives 0 for them.
            if (symbolTable.contains(Types.SymTypes.CONST, name)) {
                codepos = emitNumber(code, codepos, symbolTable.getValue(Types.SymTypes.CONST, name));
            } else {
                codepos = emitNumber(code, codepos, optionValue(name));
            }
        } 
        
        return codepos;
    }

    
    /**
     * Skips whitespace and then consumes one character even when it does not match. On a mismatch,
     * or at the end of the source, it reports the expected character, sets errorLevel and returns
     * false.
     */
    private boolean expectChar(char c) {
        skipWhitespace();

        if (pos == source.length() || source.charAt(pos++) != (byte) c) {
            notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + this.fileName
                            + " Line %d, Error - '%c' expected", lineNumber, c),
                            lineNumber,
                            this.fileName,
                            CompileMessageType.MessageType.SYNTAX_ERROR));

            errorLevel = Types.ErrLevels.ERROR;
            return false;
        }

        return true;
    }

    
    /**
     * Compiles one value expression into a local buffer and appends it to code. The first
     * character picks the operand: a letter for ports, tcpip, system, calls and variables; '%' for
     * binary; '$' or "0x" for hex; a single quote for a character; a digit or '-' for decimal; '('
     * for a bracketed value. An operator after it continues the chain through compileValue.
     */
    private void compileLine() {
        byte[] code = new byte[1000];
        int codepos = 0;
        
        skipWhitespace();
        
        if (errorLevel != Types.ErrLevels.NONE) {
            return;
        }
        
        // Ports, tcpip and system are checked before variables, so a declared port name is never
        // read as a variable.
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
                // A call inside an expression. Pass 1 only reserves 3 bytes, the size of the
                // result read. Later passes emit the read of the result variable and then restore
                // pos, because compileFunction must read the name again.
                if (symbolTable.pass == 1) {
                    codepos = codepos + 3;
                } else {
                    int tmpPos = pos;
                    codepos = compileVariable(code, codepos);
                    pos = tmpPos;
                }
                
                // compileFunction writes the call straight into code while this expression is
                // still in the local buffer, so the call comes before the expression that reads
                // its result.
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
            // The brackets stay in the output as bytes around the inner value.
            code[codepos++] = (byte) Types.Tokens.OPENBRACKET.value;
            pos++;
            codepos = compileValue(code, codepos);
            
            if (errorLevel != Types.ErrLevels.NONE) {
                return;
            }
            
            if (source.charAt(pos) != ')') {               
                notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + this.fileName
                        + " Line %d, Error - ')' expected", lineNumber), 
                        lineNumber,
                        this.fileName,
                        CompileMessageType.MessageType.SYNTAX_ERROR));

                errorLevel = Types.ErrLevels.ERROR;
                return;
            }
            
            code[codepos++] = (byte) Types.Tokens.CLOSEBRACKET.value;
            pos++;
        } else {           
            notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + this.fileName
                    + " Line %d, Error - Rvalue expected", lineNumber), lineNumber,
                    this.fileName,
                    CompileMessageType.MessageType.SYNTAX_ERROR));

            errorLevel = Types.ErrLevels.ERROR;
            return;
        }
        
        skipWhitespace();
        
        if (errorLevel != Types.ErrLevels.NONE) {
            return;
        }
        
        int tmpCodepos;
        
        // 0 means no operator. A real position is never 0, because an operand has already been
        // written. The right side is compiled by compileValue, so "a - b - c" becomes the flat
        // sequence a MINUS b MINUS c.
        if ((tmpCodepos = emitOperator(code, codepos)) > 0) {
            codepos = compileValue(code, tmpCodepos);
        }
        
        // Copied only here; on the early returns above, nothing from this buffer reaches code.
        for (int i = 0; i < codepos; i++) {
            this.code[codePos++] = code[i];
        }
    }

    
    /**
     * Same operand rules as compileLine, but it writes into the caller's buffer and returns the
     * new position without copying, so assignments, indexes and call arguments can assemble a
     * record before it reaches code. A call met here still goes straight into code, ahead of that
     * record.
     */
    private int compileValue( byte[] code, int codepos) {
        int tmpCodepos;
        
        skipWhitespace();
        
        if (errorLevel != Types.ErrLevels.NONE) {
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
                if (symbolTable.pass == 1) {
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
            
            if (errorLevel != Types.ErrLevels.NONE) {
                return codepos;
            }
            
            if (source.charAt(pos) != ')') {
                notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + this.fileName
                                + " Line %d, Error - ')' expected", lineNumber),
                                lineNumber, 
                                this.fileName,
                                CompileMessageType.MessageType.SYNTAX_ERROR));

                errorLevel = Types.ErrLevels.ERROR;
                return codepos;
            }
            
            code[codepos++] = (byte) Types.Tokens.CLOSEBRACKET.value;
            pos++;
        } else {
            notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + this.fileName
                    + " Line %d, Error - Rvalue expected", lineNumber), lineNumber,
                    this.fileName,
                    CompileMessageType.MessageType.SYNTAX_ERROR));

            errorLevel = Types.ErrLevels.ERROR;
            return codepos;
        }
        
        skipWhitespace();
        
        if (errorLevel != Types.ErrLevels.NONE) {
            return codepos;
        }
        
        if ((tmpCodepos = emitOperator(code, codepos)) > 0) {
            codepos = compileValue(code, tmpCodepos);
        }
        
        return codepos;
    }

    
    /**
     * Peeks at the next word without moving pos and tells whether it is a declared digital port.
     */
    private boolean isDigitalPort() {
        int tmpPos = pos;
                
        boolean result = false;
        String identifier = readIdentifierQuietly();
        
        if (symbolTable.contains(Types.SymTypes.DIGITALPORT, identifier)) {
            result = true;
        }     
        
        pos = tmpPos;
        
        return result;
    }

    
    /**
     * Like readIdentifier, but returns "" instead of reporting when no letter comes next, which
     * suits the lookahead helpers. EOF or an earlier error also gives "".
     */
    private String readIdentifierQuietly() {
        StringBuilder token = new StringBuilder();
        
        skipWhitespace();
        
        if (errorLevel != Types.ErrLevels.NONE) {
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
     * DIGITALPORT and the low byte of the stored pin number.
     */
    private int compileDigitalPort(byte[] code, int codepos) { 
        String identifier = readIdentifierQuietly();
        long port = symbolTable.getValue(Types.SymTypes.DIGITALPORT, identifier);
        code[codepos++] = (byte)Types.Tokens.DIGITALPORT.value;
        code[codepos++] = (byte)(port & 0xff);
        
        return codepos;
    }

    
    /**
     * The same peek, for analog port names.
     */
    private boolean isAnalogPort() {
        int tmpPos = pos;
                
        boolean result = false;
        String identifier = readIdentifierQuietly();
        
        if (symbolTable.contains(Types.SymTypes.ANALOGPORT, identifier)) {
            result = true;
        }     
        
        pos = tmpPos;
        
        return result;
    }

    
    /**
     * ANALOGPORT and the low byte of the stored pin number.
     */
    private int compileAnalogPort(byte[] code, int codepos) { 
        String identifier = readIdentifierQuietly();
        long port = symbolTable.getValue(Types.SymTypes.ANALOGPORT, identifier);
        
        code[codepos++] = (byte) Types.Tokens.ANALOGPORT.value;
        code[codepos++] = (byte) (port & 0xff);
        
        return codepos;
    }

    
    /**
     * The same peek, for flex port names.
     */
    private boolean isFlexPort() {
        int tmpPos = pos;
                
        boolean result = false;
        String identifier = readIdentifierQuietly();
        
        if (symbolTable.contains(Types.SymTypes.FLEXPORT, identifier)) {
            result = true;
        }     
        
        pos = tmpPos;
        
        return result;
    }


    /**
     * FLEXPORT and the low byte of the stored pin number, which flexport limited to 1 to 16.
     */
    private int emitFlexPort(byte[] code, int codePos)
    {
        String name = readIdentifierQuietly();

        long value = symbolTable.getValue(Types.SymTypes.FLEXPORT, name);
        code[codePos++] = (byte) Types.Tokens.FLEXPORT.value;
        code[codePos++] = (byte) (value & 0xff);
        return codePos;
    }

    /**
     * True for a serial port name followed by '.'. pos is restored either way, but expectChar
     * reports an error when the '.' is missing.
     */
    private boolean matchSerialPort()
    {
        int savePos = pos;

        boolean found = false;
        String name = readIdentifierQuietly();

        if(symbolTable.contains(Types.SymTypes.SERIALPORT, name))
        {
            if(expectChar('.'))
            {
                found = true;
            }
        }

        pos = savePos;
        return found;
    }

    /**
     * SERIAL, the port's three-byte block address and one property byte, e.g. BytesToRead.
     */
    private int emitSerial(byte[] code, int codePos)
    {
        String name = readIdentifierQuietly();


        long value = symbolTable.getValue(Types.SymTypes.SERIALPORT, name);
        code[codePos++] = (byte) Types.Tokens.SERIAL.value;

        code[codePos++] = (byte) (value >> 16);
        code[codePos++] = (byte) (value >> 8);
        code[codePos++] = (byte) (value);

        expectChar('.');

        switch(name = readIdentifierQuietly())
        {
            case "BytesToRead":
                code[codePos++] = (byte) Types.SubCmds.BYTESTOREAD.value;
                break;
            case "BytesToWrite":
                code[codePos++] = (byte) Types.SubCmds.BYTESTOWRITE.value;
                break;
            case "BytesAvailable":
                code[codePos++] = (byte) Types.SubCmds.BYTESAVAIL.value;
                break;
            case "Break":
                code[codePos++] = (byte) Types.SubCmds.BREAK.value;
                break;
            case "BaudRate":
                code[codePos++] = (byte) Types.SubCmds.BAUDRATE.value;
                break;
            case "StopBits":
                code[codePos++] = (byte) Types.SubCmds.STOPBITS.value;
                break;
            case "Parity":
                code[codePos++] = (byte) Types.SubCmds.PARITY.value;
                break;
            default:

                notificationListener.compilerStatusUpdate(
                        new CompilerMessage(
                                String.format("File - %s Line %d, Error - Unknown Serial Value - %s", fileName, lineNumber, name),
                                lineNumber,
                                fileName,
                                CompileMessageType.MessageType.SYNTAX_ERROR
                        )
                );

                errorLevel = Types.ErrLevels.ERROR;
                break;
        }

        return codePos;
    }

    /**
     * Unlike the other probes, pos stays after "tcpip" on a match, and emitTcpip continues from
     * there with the '.'.
     */
    private boolean matchTcpip()
    {
        int savePos = pos;

        if(readIdentifierQuietly().equals("tcpip"))
        {
            return true;
        }

        pos = savePos;
        return false;
    }

    /**
     * Length is the only tcpip value that can be read.
     */
    private int emitTcpip(byte[] code, int codePos)
    {
        code[codePos++] = (byte) Types.Tokens.TCPIP.value;

        if(!expectChar('.'))
        {
            return codePos;
        }

        String name;

        switch(name = readIdentifier())
        {
            case "Length":
                code[codePos++] = (byte) Types.SubCmds.LENGTH.value;
                break;
            default:

                notificationListener.compilerStatusUpdate(
                        new CompilerMessage(
                                String.format("File - %s Line %d, Error - Unknown TCPIP Value - %s", fileName, lineNumber, name),
                                lineNumber,
                                fileName,
                                CompileMessageType.MessageType.SYNTAX_ERROR
                        )
                );

                errorLevel = Types.ErrLevels.ERROR;
                break;
        }

        return codePos;
    }

    /**
     * Also leaves pos after the word on a match, for emitSystem.
     */
    private boolean matchSystem()
    {
        int savePos = pos;

        if(readIdentifierQuietly().equals("system"))
        {
            return true;
        }

        pos = savePos;
        return false;
    }

    /**
     * SYSTEM and one byte naming the value read, e.g. system.Random.
     */
    private int emitSystem(byte[] code, int codePos)
    {
        code[codePos++] = (byte) Types.Tokens.SYSTEM.value;

        if(!expectChar('.'))
        {
            return codePos;
        }

        String name;

        switch(name = readIdentifier())
        {
            case "DespatchCounter":
                code[codePos++] = (byte) Types.SubCmds.INSTDESPATCH.value;
                break;
            case "Booting":
                code[codePos++] = (byte) Types.SubCmds.BOOTTMR.value;
                break;
            case "ModuleID":
                code[codePos++] = (byte) Types.SubCmds.MODULEID.value;
                break;
            case "VerMajor":
                code[codePos++] = (byte) Types.SubCmds.VERH.value;
                break;
            case "VerMinor":
                code[codePos++] = (byte) Types.SubCmds.VERL.value;
                break;
            case "FlashPending":
                code[codePos++] = (byte) Types.SubCmds.FLASHPENDING.value;
                break;
            case "Random":
                code[codePos++] = (byte) Types.SubCmds.RANDOM.value;
                break;
            case "MyIP":
                code[codePos++] = (byte) Types.SubCmds.MYIP.value;
                break;
            default:

                notificationListener.compilerStatusUpdate(
                        new CompilerMessage(
                                String.format("File - %s Line %d, Error - Unknown System Value - %s", fileName, lineNumber, name),
                                lineNumber,
                                fileName,
                                CompileMessageType.MessageType.SYNTAX_ERROR
                        )
                );

                errorLevel = Types.ErrLevels.ERROR;
                break;
        }

        return codePos;
    }

    /**
     * True for a name followed by '('. pos and lineNumber are both restored, since skipWhitespace
     * may have counted newlines.
     */
    private boolean isFunctionCall()
    {
        int savePos = pos;
        long saveLineNumber = lineNumber;

        boolean result = false;

        if(readIdentifierQuietly().length() > 0)
        {
            skipWhitespace();

            if(errorLevel == Types.ErrLevels.NONE && source.charAt(pos++) == '(')
            {
                result = true;
            }
        }

        pos = savePos;
        lineNumber = saveLineNumber;

        return result;
    }

    /**
     * Compiles a call: FUNCTION, the two-byte entry address, the two-byte frame size from
     * getScope, the parameter count, then for each argument its kind byte and its bytes.
     * Everything goes to localCode and reaches code only once the whole call has parsed. In pass 2
     * it also checks the name and the argument count, and passes the callee and currentName to
     * addCallee.
     */
    private void compileFunction()
    {
        String name;
        byte[] localCode = new byte[1000];
        int localPos = 0;
        int address;
        int locals;
        int paramCount;
        int paramIndex = 0;
        byte type;

        name = readIdentifierQuietly();

        if(symbolTable.pass == 2)
        {
            if(!symbolTable.contains(Types.SymTypes.FUNCTION, name))
            {
                notificationListener.compilerStatusUpdate(
                        new CompilerMessage(
                                String.format("File - %s Line %d, Error - Undefined function.", fileName, lineNumber),
                                lineNumber,
                                fileName,
                                CompileMessageType.MessageType.SYNTAX_ERROR
                        )
                );

                errorLevel = Types.ErrLevels.ERROR;

                return;
            }

            symbolTable.addCallee(Types.SymTypes.FUNCTION, name, currentName);
        }


        localCode[localPos++] = (byte) Types.Tokens.FUNCTION.value;
        address = (int) symbolTable.getValue(Types.SymTypes.FUNCTION, name);
        localCode[localPos++] = (byte) (address >> 8);
        localCode[localPos++] = (byte) (address);
        locals = symbolTable.getScope(Types.SymTypes.FUNCTION, name);
        localCode[localPos++] = (byte) (locals >> 8);
        localCode[localPos++] = (byte) (locals);
        paramCount = symbolTable.getParamCount(Types.SymTypes.FUNCTION,name);
        localCode[localPos++] = (byte) (paramCount);

        skipWhitespace();

        do
        {
            // Skips the '(' on the first turn and a ',' on later turns.
            ++pos;
            skipWhitespace();

            if(source.charAt(pos) != ')')
            {
                if(source.charAt(pos) == '"')
                {
                    notificationListener.compilerStatusUpdate(
                            new CompilerMessage(
                                    String.format("File - %s Line %d, Error - Cannot pass string constant. Instead, load into string variable and pass that.", fileName, lineNumber),
                                    lineNumber,
                                    fileName,
                                    CompileMessageType.MessageType.SYNTAX_ERROR
                            )
                    );

                    errorLevel = Types.ErrLevels.ERROR;

                    return;
                }

                // The kind setParam stored for this position: 5 takes a string reference, 6 an
                // array reference, anything else a value.
                type = (byte) symbolTable.getParamKind(Types.SymTypes.FUNCTION,name, ++paramIndex);

                localCode[localPos++] = type;

                if(type == 5)
                {
                    localPos = emitStringRef(localCode, localPos);
                } else if(type == 6)
                {
                    localPos = emitArrayRef(localCode, localPos);
                } else
                {
                    localPos = compileValue(localCode, localPos);
                }

                if(errorLevel != Types.ErrLevels.NONE)
                {
                    return;
                }

                skipWhitespace();
            }

        } while(source.charAt(pos) == ',');

        // For "f()" the loop ran once without an argument and stopped at the ')'.
        if(source.charAt(pos++) != ')')
        {
            notificationListener.compilerStatusUpdate(
                    new CompilerMessage(
                            String.format("File - %s Line %d, Error - ')' expected - %c", fileName, lineNumber, source.charAt(pos - 1)),
                            lineNumber,
                            fileName,
                            CompileMessageType.MessageType.SYNTAX_ERROR
                    )
            );

            errorLevel = Types.ErrLevels.ERROR;

            return;
        }

        if(symbolTable.pass == 2)
        {
            if(paramIndex != symbolTable.getParamCount(Types.SymTypes.FUNCTION,name))
            {
                notificationListener.compilerStatusUpdate(
                        new CompilerMessage(
                                String.format("File - %s Line %d, Error - Parameter count (%d) does not match function definition (%d)", fileName, lineNumber, paramIndex, symbolTable.getParamCount(Types.SymTypes.FUNCTION,name)),
                                lineNumber,
                                fileName,
                                CompileMessageType.MessageType.SYNTAX_ERROR
                        )
                );

                errorLevel = Types.ErrLevels.ERROR;

                return;
            }
        }

        for(int index = 0; index < localPos; ++index)
        {
            code[codePos++] = localCode[index];
        }
    }

    /**
     * Uses the smallest of three forms: NUM1 for -128..127, NUM2 for -32768..32767, otherwise
     * NUM4, high byte first. For example, 100 gives NUM1 64, 1000 gives NUM2 03 E8, and 40000
     * gives NUM4 00 00 9C 40.
     */
    private static int emitNumber(byte[] code, int codePos, long value)
    {
        if(value > -129 && value < 128)
        {
            code[codePos++] = (byte) Types.Tokens.NUM1.value;
            code[codePos++] = (byte) (value & 0xff);
        } else if(value > -32769 && value < 32768)
        {
            code[codePos++] = (byte) Types.Tokens.NUM2.value;
            code[codePos++] = (byte) (value >> 8);
            code[codePos++] = (byte) (value & 0xff);
        } else {
            code[codePos++] = (byte) Types.Tokens.NUM4.value;
            code[codePos++] = (byte) (value >> 24);
            code[codePos++] = (byte) (value >> 16);
            code[codePos++] = (byte) (value >> 8);
            code[codePos++] = (byte) (value & 0xff);
        }
        return codePos;
    }

    /**
     * Reads the digits 0 and 1 after the prefix, e.g. "%1010" gives 10. At least one digit must
     * follow, since Integer.parseInt rejects an empty string.
     */
    private int parseBinary()
    {
        StringBuilder number = new StringBuilder();

        ++pos; // skip the prefix character

        while(source.charAt(pos) == '0' || source.charAt(pos) == '1')
        {
            number.append(source.charAt(pos++));
        }

        return Integer.parseInt(number.toString(), 2);
    }

    /**
     * Serves both "$1F" and "0x1F": the first skip passes the '$' or the '0', and an 'x' after it
     * is skipped as well; both examples give 31. Long.parseLong needs at least one hex digit.
     */
    private long parseHex()
    {
        StringBuilder number = new StringBuilder();

        ++pos;

        if(source.charAt(pos) == 'x' || source.charAt(pos) == 'X')
        {
            ++pos;
        }

        while(isHexDigit(source.charAt(pos)))
        {
            number.append(source.charAt(pos++));
        }

        return Long.parseLong(number.toString(), 16);
    }

    private static boolean isHexDigit(char c)
    {
        if('0' <= c && c <= '9' || 'a' <= c && c <= 'f' || 'A' <= c && c <= 'F')
        {
            return true;
        }

        return false;
    }

    /**
     * One character between single quotes gives its code, e.g. 'A' gives 65; there is no escape
     * handling.
     */
    private int parseCharConstant()
    {
        ++pos;

        char c = source.charAt(pos++);

        if(source.charAt(pos++) != '\'')
        {
            notificationListener.compilerStatusUpdate(
                    new CompilerMessage(
                            String.format("File - %s Line %d, Error - const number expected", fileName, lineNumber),
                            lineNumber,
                            fileName,
                            CompileMessageType.MessageType.SYNTAX_ERROR
                    )
            );

            errorLevel = Types.ErrLevels.ERROR;
        }

        return c;
    }

    /**
     * An optional '-' and decimal digits, e.g. "-42" gives -42. With neither it returns 0; digits
     * beyond the int range make Integer.parseInt throw.
     */
    private int parseInteger()
    {
        StringBuilder number = new StringBuilder();

        skipWhitespace();

        if(source.charAt(pos) == '-')
        {
            number.append(source.charAt(pos++));
        }

        while(Character.isDigit(source.charAt(pos)))
        {
            number.append(source.charAt(pos++));
        }

        if(number.toString().length() == 0)
        {
            return 0;
        }

        return Integer.parseInt(number.toString());
    }

    /**
     * Writes one binary operator byte and returns the new position, or 0 when none follows. '<'
     * and '>' alone are comparisons, handled by parseComparisonOp, so here they end the
     * expression.
     */
    private int emitOperator(byte[] code, int codePos)
    {
        skipWhitespace();

        if(errorLevel != Types.ErrLevels.NONE)
        {
            return 0;
        }

        if(source.charAt(pos) == '+')
        {
            // A '+' before a quote belongs to string text; pos is put back and no operator is
            // emitted.
            int save = pos++;
            skipWhitespace();

            // check for string
            if(source.charAt(pos) != '"')
            {
                code[codePos++] = (byte) Types.Tokens.PLUS.value;
                return codePos;
            }
            pos = save;

        } else if(source.charAt(pos) == '-')
        {

            code[codePos++] = (byte) Types.Tokens.MINUS.value;
            ++pos;

            return codePos;

        }else if(source.charAt(pos) == '*')
        {
            code[codePos++] = (byte) Types.Tokens.MULTIPLY.value;
            ++pos;

            return codePos;

        } else if(source.charAt(pos) == '/' && source.charAt(pos + 1) == '/')
        {
            // "//" is tested before "/", so it becomes MODULUS.
            code[codePos++] = (byte) Types.Tokens.MODULUS.value;
            pos += 2;
            return codePos;

        } else if(source.charAt(pos) == '/')
        {
            code[codePos++] = (byte) Types.Tokens.DIVIDE.value;
            ++pos;

            return codePos;

        } else if(source.charAt(pos) == '&')
        {
            code[codePos++] = (byte) Types.Tokens.AND.value;
            ++pos;

            return codePos;

        } else if(source.charAt(pos) == '|')
        {
            code[codePos++] = (byte) Types.Tokens.OR.value;
            ++pos;

            return codePos;

        } else if(source.charAt(pos) == '^')
        {
            code[codePos++] = (byte) Types.Tokens.XOR.value;
            ++pos;

            return codePos;

        } else if(source.charAt(pos) == '<' && source.charAt(pos + 1) == '<')
        {
            code[codePos++] = (byte) Types.Tokens.SHIFTLEFT.value;
            pos += 2;

            return codePos;

        } else if(source.charAt(pos) == '>' && source.charAt(pos + 1) == '>')
        {
            code[codePos++] = (byte) Types.Tokens.SHIFTRIGHT.value;
            pos += 2;

            return codePos;
        }

        return 0;
    }

    /**
     * Emits only the two address bytes of a non-array int32 variable, local or global; the opcode
     * using it implies the type. Any other width, an array or an unknown name is reported.
     */
    private int emitVariable(byte[] code, int codePos)
    {
        int type = 0;
        int arraySize = 0;
        long value = 0;

        String key;
        StringBuilder id = new StringBuilder();

        skipWhitespace();

        if(errorLevel != Types.ErrLevels.NONE)
        {
            return codePos;
        }

        while(isIdentifierChar(source.charAt(pos)))
        {
            id.append(source.charAt(pos++));
        }

        key = "";

        if(mode != 1)
        {
            key = String.format("%s_%s_", currentName, id.toString());
        }

        boolean found = false;

        if(mode != 1 && symbolTable.contains(Types.SymTypes.STKVAR, key))
        {
            // stack variable
            value = 0xc000 | symbolTable.getValue(Types.SymTypes.STKVAR, key);
            type = symbolTable.getAddress(Types.SymTypes.STKVAR, key);
            arraySize = symbolTable.getArity(Types.SymTypes.STKVAR, key);
            found = true;
        } else if(symbolTable.contains(Types.SymTypes.VAR, id.toString()))
        {
            // normal variable
            type = symbolTable.getAddress(Types.SymTypes.VAR, id.toString());
            value = symbolTable.getValue(Types.SymTypes.VAR, id.toString());
            arraySize = symbolTable.getArity(Types.SymTypes.VAR, id.toString());
            found = true;
        }

        if(found)
        {

            if(arraySize > 0)
            {
                notificationListener.compilerStatusUpdate(
                        new CompilerMessage(
                                String.format("File - %s Line %d, Error - Only a non-array int32 variable is allowed here. (%s)", fileName, lineNumber, id.toString()),
                                lineNumber,
                                fileName,
                                CompileMessageType.MessageType.SYNTAX_ERROR
                        )
                );

                errorLevel = Types.ErrLevels.ERROR;

                return codePos;
            }

            if(type != 4)
            {
                notificationListener.compilerStatusUpdate(
                        new CompilerMessage(
                                String.format("File - %s Line %d, Error - Only a type int32 variable is allowed here. (%s)", fileName, lineNumber, id.toString()),
                                lineNumber,
                                fileName,
                                CompileMessageType.MessageType.SYNTAX_ERROR
                        )
                );

                errorLevel = Types.ErrLevels.ERROR;

                return codePos;
            }

            code[codePos++] = (byte) (value >> 8);
            code[codePos++] = (byte) (value & 0xff);

            return codePos;
        }

        notificationListener.compilerStatusUpdate(
                new CompilerMessage(
                        String.format("File - %s Line %d, Error - Unknown Symbol - %s", fileName, lineNumber, id.toString()),
                        lineNumber,
                        fileName,
                        CompileMessageType.MessageType.SYNTAX_ERROR
                )
        );

        errorLevel = Types.ErrLevels.ERROR;

        return codePos;
    }

    /**
     * Maps option words to numbers: on, active, digitalpullup and even give 1; the off words give
     * 0; odd gives 2. The module-specific words are checked against moduleId. A refused or unknown
     * word is reported and gives 0.
     */
    private int optionValue(String input)
    {
        switch(input)
        {
            case "on":
            case "active":
            case "digitalpullup":
            case "even":
                return 1;
            case "off":
            case "inactive":
            case "digitalnopullup":
            case "none":
                return 0;
            case "odd":
                return 2;
            case "analogref3":
                if(moduleId == (byte) Types.ModuleID.dS378.value || moduleId == 0)
                {
                    return 3;
                } else
                {
                    notificationListener.compilerStatusUpdate(
                            new CompilerMessage(
                                    String.format("File - %s Line %d, Error -invalid option for this module - %s", fileName, lineNumber, input),
                                    lineNumber,
                                    fileName,
                                    CompileMessageType.MessageType.WARNING
                            )
                    );

                    errorLevel = Types.ErrLevels.ERROR;
                }
                break;
            case "analogref4":
                if(
                        moduleId == (byte) Types.ModuleID.dS2824.value ||
                                moduleId == (byte) Types.ModuleID.tcp184.value ||
                                moduleId == 0)
                {
                    return 4;
                } else
                {
                    notificationListener.compilerStatusUpdate(
                            new CompilerMessage(
                                    String.format("File - %s Line %d, Error -invalid option for this module - %s", fileName, lineNumber, input),
                                    lineNumber,
                                    fileName,
                                    CompileMessageType.MessageType.WARNING
                            )
                    );

                    errorLevel = Types.ErrLevels.ERROR;
                }
                break;
            case "analogref5":
                if(
                        moduleId == (byte) Types.ModuleID.dS2824.value ||
                                moduleId == (byte) Types.ModuleID.tcp184.value ||
                                moduleId == 0)
                {
                    return 5;
                } else
                {
                    notificationListener.compilerStatusUpdate(
                            new CompilerMessage(
                                    String.format("File - %s Line %d, Error -invalid option for this module - %s", fileName, lineNumber, input),
                                    lineNumber,
                                    fileName,
                                    CompileMessageType.MessageType.WARNING
                            )
                    );

                    errorLevel = Types.ErrLevels.ERROR;
                }
                break;
            case "counter":
                if(moduleId == (byte) Types.ModuleID.tcp184.value || moduleId == 0)
                {
                    return 7;
                } else
                {
                    notificationListener.compilerStatusUpdate(
                            new CompilerMessage(
                                    String.format("File - %s Line %d, Error -invalid option for this module - %s", fileName, lineNumber, input),
                                    lineNumber,
                                    fileName,
                                    CompileMessageType.MessageType.WARNING
                            )
                    );

                    errorLevel = Types.ErrLevels.ERROR;
                }
                break;
            case "counterpullup":
                if(moduleId == (byte) Types.ModuleID.tcp184.value || moduleId == 0)
                {
                    return 8;
                } else
                {
                    notificationListener.compilerStatusUpdate(
                            new CompilerMessage(
                                    String.format("File - %s Line %d, Error -invalid option for this module - %s", fileName, lineNumber, input),
                                    lineNumber,
                                    fileName,
                                    CompileMessageType.MessageType.WARNING
                            )
                    );

                    errorLevel = Types.ErrLevels.ERROR;
                }
                break;
            default:

                notificationListener.compilerStatusUpdate(
                        new CompilerMessage(
                                String.format("File - %s Line %d, Error - Unknown Symbol - %s", fileName, lineNumber, input),
                                lineNumber,
                                fileName,
                                CompileMessageType.MessageType.SYNTAX_ERROR
                        )
                );

                errorLevel = Types.ErrLevels.ERROR;
                break;
        }

        return 0;
    }

    /**
     * Peeks at the next name: a global string, or inside a body a local string or string
     * reference.
     */
    private boolean isStringSymbol() {
        int saved = this.pos;
        String value = readIdentifierQuietly();
        this.pos = saved;
        if (errorLevel != Types.ErrLevels.NONE) {
            return false;
        }
        if (symbolTable.contains(Types.SymTypes.STRING, value)) {
            return true;
        }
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
     * Emits a string argument for a string parameter: STRING or STRINGREF and three address bytes.
     * Here a global string with the plain name is tried first, then a local reference, then a
     * local string.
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
     * Emits an array argument. A local reference is passed on as ARRAYREF; a local or global array
     * goes as ARRAY with its three-byte address, a local one marked with 0xC0.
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
     * Emits a string operand into code: STRING or STRINGREF and the three-byte address. A local
     * string or reference wins over a global one. With allowSub, a '.' member turns the first byte
     * into STRINGSECTION and adds the sub-command and its arguments.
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
        // Read before the existence checks. It is kept only when a global string of this name
        // exists and no local matched.
        long address = DSCompiler.symbolTable.getValue(Types.SymTypes.STRING, name);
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
            // start remembers the token byte so that a member can replace it.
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
                        notificationListener.compilerStatusUpdate(new CompilerMessage(String.format(new StringBuilder("File - ").append(fileName).append(" Line %d, Error - Unknown Sub Command - %s").toString(), Long.valueOf(lineNumber), builder.toString()), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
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
     * Always adds two values: "(a, b)" gives a and b, "(a)" gives a and 0, "()" gives 0 and 0.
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
     * eepromPos (limit 512), kind 2 uses flStringAddr (limit 16896) and kind 4 uses the stack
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
                base = DSCompiler.eepromPos;
                limit = 512;
                break;
            case 2:
                base = flStringAddr;
                limit = 16896;
                break;
            case 4:
                base = stackOffset;
                limit = 10000;
                break;
            default:
                base = dataPos;
                limit = 65536;
                break;
        }
        String name;
        String varName = name = readIdentifier();
        // Locals are stored under the prefixed name; a duplicate report still shows the plain
        // name.
        if (kind == 4) {
            varName = String.format("%s_%s_", currentName, name);
        }
        if (errorLevel != Types.ErrLevels.NONE) {
            return varName;
        }
        skipWhitespace();
        // An array gets a CREATEARRAY record: opcode, three-byte base, element size, dimension
        // count and two bytes per dimension. A local array's record goes into the body's code with
        // the 0xC0 marker; a global one goes into the setup code.
        if (pos < source.length() && source.charAt(pos) == '[') {
            int dimIndex;
            if (kind == 4) {
                code[codePos++] = (byte)Types.Tokens.CREATEARRAY.value;
                code[codePos++] = (byte)((base >> 16) | 0xC0);
                code[codePos++] = (byte)(base >> 8);
                code[codePos++] = (byte)base;
                code[codePos++] = (byte)size;
                // dimIndex reserves the count byte, which is filled in after the list.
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
                int dimSize = (int)evaluateExpression();
                if (errorLevel != Types.ErrLevels.NONE) {
                    return varName;
                }
                // The element count is the product of the dimensions, e.g. [3,4] gives 12.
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
                if (pos < source.length() && (source.charAt(pos) == ',' || source.charAt(pos) == ']')) continue;
                notificationListener.compilerStatusUpdate(new CompilerMessage(String.format(new StringBuilder("File - ").append(fileName).append(" Line %d, Error - ',' or ']' expected").toString(), Long.valueOf(lineNumber)), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                errorLevel = Types.ErrLevels.ERROR;
                return varName;
            } while (source.charAt(pos) == ',');
            // Consumes the ']'.
            ++pos;
            if (kind == 4) {
                code[dimIndex] = (byte)dims;
            } else {
                altCode[dimIndex] = (byte)dims;
            }
            // The record has already been written when more than four dimensions are reported.
            if (dims > 4) {
                notificationListener.compilerStatusUpdate(new CompilerMessage(String.format(new StringBuilder("File - ").append(fileName).append(" Line %d, Error - Too Many dimensions - %d, Max is 4").toString(), Long.valueOf(lineNumber), Integer.valueOf(dims)), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                errorLevel = Types.ErrLevels.ERROR;
                return varName;
            }
        }
        // align 4-byte scalars that are not on the stack
        if (dims == 0 && size == 4 && kind != 4) {
            // For example, base 17921 rises to 17924 before the address is recorded.
            while ((base & 3) > 0) {
                ++base;
            }
        }
        // Pass 1 checks the name against VAR entries only, locals included, and adds a STKVAR or a
        // VAR. Later passes only recompute the cursors.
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
        ramMap.append(String.format("%04X   %s\n", Integer.valueOf(base), varName));
        int total;
        if (dims > 0) {
            // An array also holds a header of 2 bytes per dimension plus 2. For example, int16
            // a[3,4] at 16896 takes 12*2 + 6 = 30 bytes and moves the cursor to 16926, while an
            // int32 scalar at 16900 ends at 16904.
            total = base + count * size + ((dims << 1) + 2);
        } else {
            total = base + size;
        }
        if (total > limit) {
            notificationListener.compilerStatusUpdate(new CompilerMessage(String.format(new StringBuilder("File - ").append(fileName).append(" Line %d, Error - Not enough remaining memory to allocate var - %d Required of %d Available").toString(), Long.valueOf(lineNumber), Integer.valueOf(total), Integer.valueOf(limit)), lineNumber, fileName, CompileMessageType.MessageType.WARNING));
            errorLevel = Types.ErrLevels.ERROR;
        }
        // The cursor advances even when the limit was exceeded. Kind 4 and any kind other than 1,
        // 2 and 3 update stackOffset.
        switch (kind) {
            case 1:
                DSCompiler.eepromPos = total;
                break;
            case 2:
                flStringAddr = total;
                break;
            case 3:
                dataPos = total;
                break;
            default:
                stackOffset = total;
        }
        return varName;
    }

    /**
     * Folds a constant expression to a long at compile time. Operators apply strictly left to
     * right with no precedence, so "2+3*4" gives 20; brackets recurse. A name is a constant or an
     * option word. A zero divisor for '/' or '//' is reported.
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
            if (operand == 0 && (tokens1 == Types.Tokens.DIVIDE || tokens1 == Types.Tokens.MODULUS)) {
                notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Division by zero", lineNumber), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                errorLevel = Types.ErrLevels.ERROR;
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
                // A zero divisor was reported above.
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
                case SHIFTLEFT:
                    // The shift count is the operand cast to int.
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
     * A name declared with const gives its stored value; any other word goes through optionValue.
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
     * The same operator set as emitOperator, returned as tokens for evaluateExpression, with no
     * exception for a '+' before a quote.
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

        // Used for string lengths, e.g. "[20]" gives 20. The character is consumed before it is
        // checked.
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

        // In pass 1, a thread declared further down is not known yet, so 0 is used.
        if (symbolTable.pass == 1) {
            return addr;
        }

        if (symbolTable.contains(Types.SymTypes.THREAD, str)) {
            // The value read with getAddress is the thread number stored at the thread's
            // declaration, e.g. 2 for the first thread.
            addr = symbolTable.getAddress(Types.SymTypes.THREAD, str);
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

        // The statement is assembled here and reaches code only at the end, so a reported error
        // leaves no partial statement behind.
        byte[] buf = new byte[1000];

        int index = 0;
        int dimCount = 0;
        int arrayRefSizeIndex = 0;

        if (arity == 0) {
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
            // For example, "x += 1" on an int16 at 0x4210 gives INT16ASSIGN 42 10, then the
            // ASSIGNPLUS code and NUM1 01.
            buf[index++] = (byte) (addr >> 8);
            buf[index++] = (byte) (addr & 0xff);
        } else {

            if (arity < 0) {
                buf[index++] = (byte) Types.Tokens.ARRAYREFASSIGN.value;
            } else {
                buf[index++] = (byte) Types.Tokens.ARRAYASSIGN.value;
            }

            // A stack address in the 16-bit 0xC0xx form is moved to the 24-bit form, e.g. 0xC008
            // becomes 0xC00008.
            if ((addr & 0xC000) == 0xC000) {
                addr &= 0x3FFF;
                addr |= 0xC00000;
            }

            buf[index++] = (byte) (addr >> 16);
            buf[index++] = (byte) (addr >> 8);
            buf[index++] = (byte) (addr & 0xff);

            if (arity < 0) {
                // Reserves the index count for a reference; it is filled in after the indexes.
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
                // Each index is a full value; the loop ends after consuming ']'.
                index = compileValue(buf, index);
                dimCount++;
                skipWhitespace();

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

        // Always a plain '=' store into the result slot. A function declared without a type (width
        // 0) cannot return a value.
        byte[] buf = new byte[1000];
        int index;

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

        // "/=" is tested before "//=" but does not catch it, because the second character of "//="
        // is '/'. A single '=' is tested last, so every compound form is seen first.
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

        return 0;

    }

    //--------------------------------------------------------------------------
    // parseLogicalChain
    //--------------------------------------------------------------------------

    /**
     * Compiles a chain of logical expressions connected by AND or OR.
     */
    private void parseLogicalChain() {

        // Compiles straight into code: a value, an optional comparison and second value, then "or"
        // or "and" and the next part. For example, "a > 1 and b == 2" gives a, GREATER, NUM1 01,
        // LOGICALAND, b, EQUAL, NUM1 02. The joining words are matched by their letters alone.
        boolean more;

        do {
            more = false;

            compileLine();

            if (errorLevel != Types.ErrLevels.NONE) {
                return;
            }

            if (parseComparisonOp()) {
                compileLine();
            }

            if (errorLevel != Types.ErrLevels.NONE) {
                return;
            }

            skipWhitespace();

            if (errorLevel != Types.ErrLevels.NONE) {
                more = false;
            } else {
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

        // Writes the comparison byte straight into code. The two-character forms are tested first,
        // so "<=" is not read as '<'.
        skipWhitespace();

        if (errorLevel != Types.ErrLevels.NONE) {
            return false;
        }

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

        // Peeks at a name and the character right after it, with no whitespace skipped in between.
        // True for a string, global or local, followed by '['.
        int oldPos = pos;

        String str = readIdentifier();

        char ch = source.charAt(pos);

        pos = oldPos;

        if (errorLevel != Types.ErrLevels.NONE) {
            return false;
        }

        if (symbolTable.contains(Types.SymTypes.STRING, str) && ch == '[') {
            return true;
        }

        //
        // Check for possible static array
        //
        if (mode != 1) {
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

        // The record is TCPIP, the chosen sub-command, then either literal text ending in a 0 byte
        // or a STRING reference with three address bytes.
        altCode[bodyEnd++] = (byte) Types.Tokens.TCPIP.value;

        skipWhitespace();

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
            // Only printable ASCII continues the string. Any other character ends the loop, and
            // expectChar then demands the closing quote, so a tab inside a literal is reported.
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
            long addr = symbolTable.getValue(Types.SymTypes.STRING, tempStr.toString());
            // Only global strings are found here, since the name is not prefixed. The record is
            // STRING and three address bytes in altCode.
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

        // counter ends at the number of characters plus the terminator, e.g. "abc" leaves 4.
        counter = 0;

        // Consume the opening double-quote
        if (expectChar('\"') == false) {
            return false;
        }

        // Read and emit characters until the closing double-quote
        while (isStringChar(source.charAt(pos))) {
            altCode[bodyEnd++] = (byte) source.charAt(pos++);
            counter++;
        }

        // Consume the closing double-quote
        if (expectChar('\"') == false) {
            return false;
        }

        // Add a terminating null byte; counter accounts for the extra byte
        altCode[bodyEnd++] = 0;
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

        // A literal starts with a digit and gives PARAMLIT and two bytes, e.g. 8080 gives 1F 90. A
        // variable gives PARAMVAR and the address of a non-array int32 global.
        if (Character.isDigit(source.charAt(pos))) {

            //
            // Parameter is a literal value
            //
            altCode[bodyEnd++] = (byte) Types.SubCmds.PARAMLIT.value;
            long value = evaluateExpression();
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

                long varType = symbolTable.getAddress(Types.SymTypes.VAR, tempStr.toString());
                addr = symbolTable.getValue(Types.SymTypes.VAR, tempStr.toString());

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

        // Writes the two address bytes of a non-array int32 global into altCode.
        StringBuilder tempStr = new StringBuilder();

        skipWhitespace();

        if (errorLevel != Types.ErrLevels.NONE) {
            return;
        }

        while (isIdentifierChar(source.charAt(pos))) {
            tempStr.append(source.charAt(pos++));
        }

        if (symbolTable.contains(Types.SymTypes.VAR, tempStr.toString())) {

            if (symbolTable.getAddress(Types.SymTypes.VAR, tempStr.toString()) != 4) {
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

            long addr = symbolTable.getValue(Types.SymTypes.VAR, tempStr.toString());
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

        // The value is folded in every pass but stored only in pass 1. The name is checked against
        // variables, and the RAM map lists the value in hex; e.g. "const k 300" gives "012C   k".
        String str = readIdentifier();

        if (errorLevel != Types.ErrLevels.NONE) {
            return;
        }

        skipWhitespace();

        long value = evaluateExpression();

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

        ramMap.append(String.format("%04X   %s\n", value, str));

    }

    /**
     * Compiles a system variable assignment: .Relays[index] = value or .Schedules[index] = value.
     */
    private void compileSystemAssign() {
        final int buSize = 1000;

        byte[] buf = new byte[buSize];
        // The local pos is the buffer index and hides the field of the same name, so the source
        // position is moved only by the methods called here.
        int pos = 0;

        // setup target array:
        byte[] bu;
        bu = code;

        // skip to '.'
        if (!expectChar('.')) return ;

        // write prefix Token
        buf[pos++] = (byte) Types.Tokens.SYSTEMASSIGN.value;

        var token = readIdentifierQuietly();
        switch (token)
        {
            // The record is SYSTEMASSIGN, RELAYS or SCHEDULES, the index value, the '=' code and
            // the value. Compound assignments are refused.
            case "Relays":
                buf[pos++] = (byte) Types.SubCmds.RELAYS.value;
                // read register address:
                if (!expectChar('[')) return ;
                pos = compileValue(buf, pos); // write register value access to buf
                if (errorLevel != Types.ErrLevels.NONE) return;
                if (!expectChar(']')) return ;
                // compile assignment:
                int assignOp = parseAssignOp();
                if (assignOp == 0) {
                    notificationListener.compilerStatusUpdate(new CompilerMessage(
                    String.format("File - "+fileName+" Line %d, Error - System assignment operator expected.", lineNumber)
                        , lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                    errorLevel = Types.ErrLevels.ERROR; 
                    return ;
                }
                else {
                    buf[pos++] = (byte)assignOp;
                    if (buf[pos-1] != (byte) Types.AssignTypes.ASSIGNX.value) {
                    notificationListener.compilerStatusUpdate(new CompilerMessage(
                    String.format("File - "+fileName+" Line %d, Error - '=' operator expected.", lineNumber)
                        , lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                    errorLevel = Types.ErrLevels.ERROR; 
                        return;
                    }
                    else pos = compileValue(buf, pos);
                }
                break;

            case "Schedules": 
                buf[pos++] = (byte) Types.SubCmds.SCHEDULES.value;
                // read register address:
                if (!expectChar('[')) return ;
                pos = compileValue(buf, pos); // write register value access to buf
                if (errorLevel != Types.ErrLevels.NONE) return;
                if (!expectChar(']')) return ;
                // compile assignment:
                assignOp = parseAssignOp();
                if (assignOp == 0) {
                    notificationListener.compilerStatusUpdate(new CompilerMessage(
                        String.format("File - "+fileName+" Line %d, Error - System assignment operator expected.", lineNumber)
                        , lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                    errorLevel = Types.ErrLevels.ERROR; 
                    return ;
                }
                else
                {
                    buf[pos++] = (byte)assignOp;
                    if (buf[pos-1] != (byte) Types.AssignTypes.ASSIGNX.value) {
                    notificationListener.compilerStatusUpdate(new CompilerMessage(
                        String.format("File - "+fileName+" Line %d, Error - '=' operator expected.", lineNumber)
                        , lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                    errorLevel = Types.ErrLevels.ERROR; 
                        return;
                    }
                    else pos = compileValue(buf, pos);
                }
                break;
            default:
                notificationListener.compilerStatusUpdate(new CompilerMessage(
                    String.format("File - "+fileName+" Line %d, Error - System variable expected - %s", lineNumber, token)
                    , lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                errorLevel = Types.ErrLevels.ERROR; 
            return ;
        }
        // Copied only once the whole statement has parsed.
        for (int b=0; b < pos; b++) bu[codePos++] = buf[b];
    }

    /**
     * Only one listing is written per call: if main code was emitted since startcode it goes to
     * listing, otherwise body bytes from altCode go to ramMap, with their address shifted by
     * baseOffset.
     */
    private void dumpCode(int startcode, int startbody) {
      // show output:
      if (codePos > startcode) {
        listing.append(String.format("%04X ", (startcode)));
        for (int d = startcode; d < codePos; d++)	listing.append(String.format("%02X ", code[d]));
      }
      else if (bodyEnd > startbody) {
        ramMap.append(String.format("%04X ", (startbody + baseOffset)));
        for (int d = startbody; d < bodyEnd; d++) ramMap.append(String.format("%02X ", altCode[d]));
      }
    }

    private void compileStringArrayAssign(long strAddr, boolean isRef) {
        // Compiles: str[expr] = value
        // Bytecode: STRARYASSIGN/STRARYASSIGNIND <addr:3> <slot-expr> <assign-op> <value>
        final int buSize = 1000;
        // The record is built in buf and copied into code only after the right side has compiled
        // without error.
        byte[] buf = new byte[buSize];
        if (isRef) buf[0] = (byte) Types.Tokens.STRARYASSIGNIND.value;
        else buf[0] = (byte) Types.Tokens.STRARYASSIGN.value;
        // 3-byte string base address
        buf[1] = (byte)(strAddr >> 16);
        buf[2] = (byte)(strAddr >> 8);
        buf[3] = (byte)(strAddr & 0xFF);
        int pos = 4;
        // compile slot index expression
        skipWhitespace(); if (errorLevel != Types.ErrLevels.NONE) return;
        pos++; // skip '['
        pos = compileValue(buf, pos);
        if (!expectChar(']')) return;
        // expect assignment operator
        int assignOp = parseAssignOp();
        if (assignOp == 0) {
            notificationListener.compilerStatusUpdate(new CompilerMessage(
                String.format("File - "+fileName+" Line %d, Error - Assignment operator expected", lineNumber)
                , lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
            errorLevel = Types.ErrLevels.ERROR; 
            return;
        }
        buf[pos++] = (byte)assignOp;
        // compile right-hand value expression
        int posend = compileValue(buf, pos);
        if (errorLevel != Types.ErrLevels.NONE) return;
        // copy to output
        for (int _ci = 0; _ci < posend; _ci++) code[codePos++] = buf[_ci];
    }

    /**
     * bufLen is the string's declared length, which the callers read with getAddress.
     */
    private void compileStringAssign(long strAddr, int bufLen, boolean isRef) {
		// Compiles: strVar = item1 ~ item2 ~ item3 ...
		// Bytecode: STRASSIGN/STRASSIGNIND <addr:3> <value> [STRINGPLUS <value>]*
		int i = 0; // literal characters copied so far (counted over all literals)
		// i counts across all literals. For a 10-character string, "abc" ~ "defghijk" needs 11
		// characters, so copying stops at 10 and overflow is reported.
		int e2;

		if (isRef) code[codePos++] = (byte)Types.Tokens.STRASSIGNIND.value;
		else code[codePos++] = (byte)Types.Tokens.STRASSIGN.value;

	        // 3-byte string base address
        code[codePos++] = (byte)(strAddr >> 16);
        code[codePos++] = (byte)(strAddr >> 8);
        code[codePos++] = (byte)(strAddr & 0xFF);

		// Expect '=' immediately after the variable name
		skipWhitespace(); if (errorLevel != Types.ErrLevels.NONE) return;
		// Only a plain '=' is accepted, and the character is consumed before it is checked.
		if (source.charAt(pos++) != '=') {
			notificationListener.compilerStatusUpdate(new CompilerMessage(
                String.format("File - "+fileName+" Line %d, Error - '=' expected", lineNumber)
                , lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
			errorLevel = Types.ErrLevels.ERROR; return;
		}
		do {
			skipWhitespace(); if (errorLevel != Types.ErrLevels.NONE) return;

			// format specifier: {H}, {D}, {B}, {C} with optional '0' and width
			if (source.charAt(pos) == '{') {
				pos++; // skip '{'
				// For example, "{h04}" gives HEX, 0x30 and width 4, while "{d}" gives DEC, 0x20
				// and 0.
				switch (Character.toLowerCase(source.charAt(pos++))) {
					case 'h': code[codePos++] = (byte)Types.Tokens.HEX.value; break;
					case 'd': code[codePos++] = (byte)Types.Tokens.DEC.value; break;
					case 'b': code[codePos++] = (byte)Types.Tokens.BIN.value; break;
					case 'c': code[codePos++] = (byte)Types.Tokens.CTL.value; break;
					default:
			notificationListener.compilerStatusUpdate(new CompilerMessage(
				String.format("File - "+fileName+" Line %d, Error - unknown format specifier", lineNumber)
				, lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
						errorLevel = Types.ErrLevels.ERROR; return;
				}
				// padding: 0x30 = zero-padded, 0x20 = space-padded, then width byte
				if (source.charAt(pos) == '0') { pos++; code[codePos++] = 0x30; } // zeros
				else code[codePos++] = 0x20; // normal
				// width (0 if none given)
				if (!Character.isDigit(source.charAt(pos))) code[codePos++] = 0x00;
				else code[codePos++] = (byte)parseInteger();
				if (!expectChar('}')) return;
				skipWhitespace();
			}

			// sub-string literal: "text" — stored inline in bytecode
			if (source.charAt(pos) == '\"') {
				pos++; // skip opening quote
				code[codePos++] = (byte)Types.Tokens.LITSTR.value;
				if (isRef) bufLen = 5000; // indirect strings allow up to 5000 characters
				for (; pos < source.length() && source.charAt(pos) != '\"' && i < bufLen; i++)
					code[codePos++] = (byte)source.charAt(pos++);
				// terminate the literal
				code[codePos++] = 0;
				if (i == bufLen) {
					notificationListener.compilerStatusUpdate(new CompilerMessage(
						String.format("File - "+fileName+" Line %d, Error - String overflow", lineNumber)
						, lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
					errorLevel = Types.ErrLevels.ERROR; return;
				}
				if (!expectChar('\"')) return; // skip closing quote
			}
            // numeric literal
            else if (Character.isDigit(source.charAt(pos)) || source.charAt(pos) == '-') {
                codePos = emitNumber(code, codePos, parseInteger());
            }
            else {
                // A non-literal item may be a variable expression or a string: a string element
                // goes through compileLine, a whole string through compileStringSymbol with
                // members allowed. It may also be a UTC, digital, flex, analog or system read.
                // Each emits its operand straight into code.
                if (isVariableAhead()) {
                    compileLine();
                }
                else if (isStringSymbol()) {
                    if (isArrayAhead()) compileLine();
                    else compileStringSymbol(true); // treat as string context
                }
                else {
                    // UTC port symbol followed by '.'
                    boolean _utcpPort = false;
                    {
                        // Lookahead only: pos is restored so compileLine re-reads the
                        // identifier. The '.' must follow the name directly, with no whitespace,
                        // for a UTC port to be recognised.
                        int _sv = pos;
                        String _id = readIdentifier();
                        char _nc = source.charAt(pos);
                        pos = _sv;
                        if (errorLevel != Types.ErrLevels.NONE) _utcpPort = false;
                        else if (!symbolTable.contains(Types.SymTypes.UTCPORT, _id)) _utcpPort = false;
                        else _utcpPort = (_nc == '.');
                    }
                    if (_utcpPort)      { compileLine(); }
                    else if (isDigitalPort())  { compileLine(); }
                    else if (isFlexPort())     { compileLine(); }
                    else if (isAnalogPort())   { compileLine(); }
                    else {
                        // check for system.XXX
                        int saveSys = pos;
                        String sysToken = readIdentifierQuietly();
                        pos = saveSys;
                        if ("system".equals(sysToken)) { compileLine(); }
                    }
                }

            }
			if (errorLevel != Types.ErrLevels.NONE) return;
			skipWhitespace(); if (errorLevel != Types.ErrLevels.NONE) return;
			// '~' = string concatenation
			if (source.charAt(pos) == '~') {
				pos++; // skip '~'
				// Items are joined with '~', and each join writes STRINGPLUS before the next item.
				code[codePos++] = (byte)Types.Tokens.STRINGPLUS.value;
				e2 = 1;
			} else e2 = 0;
		} while (e2 != 0);
	}

	/**
	 * "port = value": DIGITALPORT, the pin byte, then the value; there are no compound operators.
	 */
	private void compileDigitalPort(long pNum) {
		// Compiles: digital port = <value>
		code[codePos++] = (byte)Types.Tokens.DIGITALPORT.value;
		code[codePos++] = (byte)pNum;
		expectChar('='); if (errorLevel != Types.ErrLevels.NONE) return;
		compileLine();
	}

	/**
	 * "port = value" for a flex port: FLEXPORT, the pin byte, then the value.
	 */
	private void compileFlexPort(long pNum) {
		// Compiles: flex port = <value>
		code[codePos++] = (byte)Types.Tokens.FLEXPORT.value;
		code[codePos++] = (byte)pNum;
		expectChar('='); if (errorLevel != Types.ErrLevels.NONE) return;
		compileLine();
	}

	/**
	 * SERIAL and the three-byte block address, then a property assignment or a call. Read and
	 * Write replace the string's token byte with their sub-command and then take two values.
	 */
	private void compileSerial(long pNum) {
		// Compiles: serial.Property = value / serial.Read(...) / serial.Write(...) / serial.SetBreak()
		code[codePos++] = (byte)Types.Tokens.SERIAL.value;
		code[codePos++] = (byte)(pNum >> 16);
		code[codePos++] = (byte)(pNum >> 8);
		code[codePos++] = (byte)pNum;
		if (!expectChar('.')) return;
		String token;
		switch (token = readIdentifier()) {
			case "BaudRate":
				code[codePos++] = (byte)Types.SubCmds.BAUDRATE.value;
				if (!expectChar('=')) return;
				compileBaudRate();
				break;
			case "Parity":
				code[codePos++] = (byte)Types.SubCmds.PARITY.value;
				if (!expectChar('=')) return;
				compileLine();
				break;
			case "StopBits":
				code[codePos++] = (byte)Types.SubCmds.STOPBITS.value;
				if (!expectChar('=')) return;
				compileLine();
				break;
			case "SetBreak":
				code[codePos++] = (byte)Types.SubCmds.BREAK.value;
				if (!expectChar('(')) return;
				if (!expectChar(')')) return;
				break;
			case "Read":
				skipWhitespace();
				if (!expectChar('(')) return;
				int savepos = codePos;
				compileStringSymbol(false);
				if (errorLevel != Types.ErrLevels.NONE) return;
				code[savepos] = (byte)Types.SubCmds.SERIALREAD.value; // overwrite the first byte written by compileStringSymbol
				if (!expectChar(',')) return;
				compileLine();
				if (!expectChar(',')) return;
				compileLine();
				expectChar(')');
				break;
			case "Write":
				skipWhitespace();
				if (!expectChar('(')) return;
				savepos = codePos;
				compileStringSymbol(false);
				if (errorLevel != Types.ErrLevels.NONE) return;
				code[savepos] = (byte)Types.SubCmds.SERIALWRITE.value; // overwrite the first byte written by compileStringSymbol
				if (!expectChar(',')) return;
				compileLine();
				if (!expectChar(',')) return;
				compileLine();
				expectChar(')');
				break;
			default:
				notificationListener.compilerStatusUpdate(new CompilerMessage(
				String.format("File - "+fileName+" Line %d, Error - UnKnown function - %s", lineNumber, token)
				, lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
				errorLevel = Types.ErrLevels.ERROR; return;
		}
	}

	/**
	 * A named rate emits its fixed divisor, e.g. baud9600 gives 2082 as NUM2 08 22 and baud10M
	 * gives 1 as NUM1 01. Any other expression is compiled as it stands. An unknown name is
	 * reported and emits nothing.
	 */
	private void compileBaudRate() {
		// Compiles: baud rate = <named constant> | <expression>
		// Named constants emit the divisor directly.
		int value = 0;
		skipWhitespace();
		if (Character.isLetter(source.charAt(pos))) {
			// named baud rate constant
			String token;
			switch (token = readIdentifier()) {
			case "baud1200": value = 16666; break;
			case "baud2400": value = 8332; break;
			case "baud4800": value = 4166; break;
			case "baud9600": value = 2082; break;
			case "baud19200": value = 1041; break;
			case "baud31250": value = 639; break;
			case "baud38400": value = 520; break;
			case "baud57600": value = 346; break;
			case "baud115200": value = 173; break;
			case "baud250k": value = 79; break;
			case "baud500k": value = 39; break;
			case "baud1M": value = 19; break;
			case "baud2M": value = 9; break;
			case "baud4M": value = 4; break;
			case "baud5M": value = 3; break;
			case "baud10M": value = 1; break;
			default:
				notificationListener.compilerStatusUpdate(new CompilerMessage(
				String.format("File - "+fileName+" Line %d, Error - UnKnown baud symbol - %s", lineNumber, token)
				, lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
				errorLevel = Types.ErrLevels.ERROR; break;
			}
			if (value <= 0) return;
			codePos = emitNumber(code, codePos, value); // emit divisor
			return ;
		}
		// otherwise an ordinary expression
		compileLine();
	}

	private void compileClient(long param) {
		// Compiles: client.Write(string, value, string, variable)
		// Bytecode: CLIENTWRITE <id:2> <string> <value> <string> <variable> CLIENTPROCESS
		if (!expectChar('.')) return;
		String token;
		switch (token = readIdentifier()) {
		case "Write":
				if (!expectChar('(')) return;
				code[codePos++] = (byte)Types.Tokens.CLIENTWRITE.value;
				// pid is the clientport record's altCode offset plus baseOffset. The record is
				// CLIENTWRITE, pid (2 bytes), a string, a value, a string, an int32 variable, then
				// CLIENTPROCESS.
				long pid = param + baseOffset;
			code[codePos++] = (byte)(pid >> 8);
			code[codePos++] = (byte)pid;
			compileStringSymbol(false);
			if (errorLevel != Types.ErrLevels.NONE) return;
			if (!expectChar(',')) return;
			compileLine();
			if (errorLevel != Types.ErrLevels.NONE) return;
			if (!expectChar(',')) return;
			compileStringSymbol(false);
			if (errorLevel != Types.ErrLevels.NONE) return;
			if (!expectChar(',')) return;
			codePos = emitVariable(code, codePos);
			expectChar(')');
				code[codePos++] = (byte)Types.Tokens.CLIENTPROCESS.value;
				break;
			default:
				notificationListener.compilerStatusUpdate(new CompilerMessage(
				String.format("File - "+fileName+" Line %d, Error - UnKnown function - %s", lineNumber, token)
				, lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
				errorLevel = Types.ErrLevels.ERROR; break;
		}
	}

	/**
	 * EMAILWRITE, pid, two strings, then EMAILPROCESS, which is written before the int32
	 * variable's address bytes.
	 */
	private void compileEmail(long param) {
		// Compiles: mail.Send(string, string, variable)
		if (!expectChar('.')) return;
		String token;
		switch (token = readIdentifier()) {
		case "Send":
				if (!expectChar('(')) return;
				code[codePos++] = (byte)Types.Tokens.EMAILWRITE.value;
				long pid = param + baseOffset;
			code[codePos++] = (byte)(pid >> 8);
			code[codePos++] = (byte)pid;
			compileStringSymbol(false);
			if (errorLevel != Types.ErrLevels.NONE) return;
			if (!expectChar(',')) return;
			compileStringSymbol(false);
			if (errorLevel != Types.ErrLevels.NONE) return;
				code[codePos++] = (byte)Types.Tokens.EMAILPROCESS.value;
			if (!expectChar(',')) return;
			codePos = emitVariable(code, codePos);
			expectChar(')');
			break;
			default:
				notificationListener.compilerStatusUpdate(new CompilerMessage(
				String.format("File - "+fileName+" Line %d, Error - UnKnown function - %s", lineNumber, token)
				, lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
				errorLevel = Types.ErrLevels.ERROR; break;
		}
	}

	/**
	 * EASYMAILWRITE, pid, two strings and the variable, then EASYMAILPROCESS, written before the
	 * closing ')' is checked.
	 */
	private void compileEasyMail(long param) {
		// Compiles: easy mail.Send(string, string, variable)
		if (!expectChar('.')) return;
		String token;
		switch (token = readIdentifier()) {
		case "Send":
				if (!expectChar('(')) return;
				code[codePos++] = (byte)Types.Tokens.EASYMAILWRITE.value;
				long pid = param + baseOffset;
			code[codePos++] = (byte)(pid >> 8);
			code[codePos++] = (byte)pid;
			compileStringSymbol(false);
			if (errorLevel != Types.ErrLevels.NONE) return;
			if (!expectChar(',')) return;
			compileStringSymbol(false);
			if (errorLevel != Types.ErrLevels.NONE) return;
			if (!expectChar(',')) return;
			codePos = emitVariable(code, codePos);
				code[codePos++] = (byte)Types.Tokens.EASYMAILPROCESS.value;
			expectChar(')');
				break;
			default:
				notificationListener.compilerStatusUpdate(new CompilerMessage(
				String.format("File - "+fileName+" Line %d, Error - UnKnown function - %s", lineNumber, token)
				, lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
				errorLevel = Types.ErrLevels.ERROR; break;
		}
	}
}
