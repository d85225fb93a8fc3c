package ralretra.compile;

// ═══════════════════════════════════════════════════════════════════
//  DSCompiler  —  compiles DScript source into bytecode.
// ═══════════════════════════════════════════════════════════════════
public class DSCompiler extends CompilerBase
{
    //=== io variables:                                           ===
    private String fileName = "";
    private final String source;   // source text being compiled

    //=== common public output                                    ===
    public final StringBuilder listing = new StringBuilder();  // assembly listing (hex dump)

    //=== listing only ===
    private final StringBuilder listing2 = new StringBuilder();
    private final StringBuilder listing3 = new StringBuilder();

    //=== settings and environment: ===
    private int addressBytes = 3;
    private int bufferSize = 512;
    private int codeBase = 16384;
    private int codeLimit = 16896;
    private int idBytes = 2;
    private int labelBytes = 3;
    private static int labelCount;
    private int stepSize = 1;
    private int fixupBytes = 3;
    /**
     * codePos is static, so every DSCompiler instance writes through the same position; two
     * compilers must not run interleaved or at the same time.
     */
    private static int codePos;
    private static int segmentCount;
    private static int segmentStart;
    private final byte[] altCode;
    public final byte[]  code;          // compiled bytecode
    private long lineNumber;
    private int posStart;
    private final byte[] labelBuffer;

    //=== common member variables:                                ===
    public Types.ErrLevels   errorLevel;

    /**
     * Compiles a system variable assignment: .Relays[index] = value or .Schedules[index] = value.
     */
    private void compileSystemAssign() {
        // One statement may produce at most buSize bytes in the local buffer.
        final int buSize = 1000;

        byte[] buf = new byte[buSize];
        int pos = 0;

        // setup target array:
        byte[] bu;
        // bu is the output array itself, so the copy below writes straight into code at codePos.
        bu = code;

        // skip to '.'
        if (!expectChar('.')) return ;

        // write prefix Token
        buf[pos++] = (byte) Types.Tokens.SYSTEMASSIGN.value;

        // Names are matched case-sensitively. Relays and Schedules produce the same layout apart
        // from the subcommand byte: SYSTEMASSIGN <sub> <index> <op> <value>.
        var token = readIdentifier2();
        switch (token)
        {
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
                    // The operator byte is already in buf when it is checked, but only plain
                    // assignment passes; compound operators returned by parseAssignOp are rejected
                    // for system variables.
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
        // The statement is built in buf and copied here only after every early return has been
        // passed, so a statement rejected above leaves no partial bytes in code.
        for (int b=0; b < pos; b++) bu[codePos++] = buf[b];
    }


    private int baseOffset;
    private int bodyEnd;

    /**
     * Only one listing is written per call: if main code was emitted since startcode it goes to
     * listing, otherwise body bytes from altCode go to listing2, with their address shifted by
     * baseOffset.
     */
    private void dumpCode(int startcode, int startbody) {
      // show output:
      if (codePos > startcode) {
        listing.append(String.format("%04X ", (startcode)));
        // %02X on a byte adds 256 to negative values, so every byte prints as exactly two hex
        // digits, e.g. "0010 A1 02 ".
        for (int d = startcode; d < codePos; d++)	listing.append(String.format("%02X ", code[d]));
      }
      else if (bodyEnd > startbody) {
        listing2.append(String.format("%04X ", (startbody + baseOffset)));
        for (int d = startbody; d < bodyEnd; d++) listing2.append(String.format("%02X ", altCode[d]));
      }
    }

    private void compileStringArrayAssign(long strAddr, boolean isRef) {
        // Compiles: str[expr] = value
        // Bytecode: STRARYASSIGN/STRARYASSIGNIND <addr:3> <slot-expr> <assign-op> <value>
        final int buSize = 1000;
        // Bytes 0 to 3 hold the token and address; the slot expression starts at offset 4.
        byte[] buf = new byte[buSize];
        if (isRef) buf[0] = (byte) Types.Tokens.STRARYASSIGNIND.value;
        else buf[0] = (byte) Types.Tokens.STRARYASSIGN.value;
        // 3-byte string base address
        buf[1] = (byte)(strAddr >> 16);
        // Big-endian, low 24 bits only: strAddr 0x012345 emits 01 23 45.
        buf[2] = (byte)(strAddr >> 8);
        buf[3] = (byte)(strAddr & 0xFF);
        int pos = 4;
        // compile slot index expression
        skipWhitespace(); if (errorLevel != Types.ErrLevels.NONE) return;
        // The next non-space character is consumed as '[' without checking it, so callers must
        // only come here when '[' follows the name.
        posStart++; // skip '['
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

    private void compileStringAssign(long strAddr, int bufLen, boolean isRef) {
		// Compiles: strVar = item1 ~ item2 ~ item3 ...
		// Bytecode: STRASSIGN/STRASSIGNIND <addr:3> <value> [STRINGPLUS <value>]*
		int i = 0; // literal characters copied so far (counted over all literals)
		// e2 is 1 after a '~' was consumed, so the loop reads another item; 0 ends the statement.
		int e2;

		if (isRef) code[codePos++] = (byte)Types.Tokens.STRASSIGNIND.value;
		else code[codePos++] = (byte)Types.Tokens.STRASSIGN.value;

	        // 3-byte string base address
        code[codePos++] = (byte)(strAddr >> 16);
        code[codePos++] = (byte)(strAddr >> 8);
        code[codePos++] = (byte)(strAddr & 0xFF);

		// Expect '=' immediately after the variable name
		skipWhitespace(); if (errorLevel != Types.ErrLevels.NONE) return;
		if (source.charAt(posStart++) != '=') {
			notificationListener.compilerStatusUpdate(new CompilerMessage(
                String.format("File - "+fileName+" Line %d, Error - '=' expected", lineNumber)
                , lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
			errorLevel = Types.ErrLevels.ERROR; return;
		}
		do {
			skipWhitespace(); if (errorLevel != Types.ErrLevels.NONE) return;

			// format specifier: {H}, {D}, {B}, {C} with optional '0' and width
			if (source.charAt(posStart) == '{') {
				posStart++; // skip '{'
				// A specifier prefixes the item that follows it as three bytes: {H08} emits HEX,
				// 0x30, 8 and {d} emits DEC, 0x20, 0. Letters are case-insensitive, and a width
				// above 255 keeps only its low 8 bits.
				switch (Character.toLowerCase(source.charAt(posStart++))) {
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
				if (source.charAt(posStart) == '0') { posStart++; code[codePos++] = 0x30; } // zeros
				else code[codePos++] = 0x20; // normal
				// width (0 if none given)
				if (!Character.isDigit(source.charAt(posStart))) code[codePos++] = 0x00;
				else code[codePos++] = (byte)parseInteger();
				if (!expectChar('}')) return;
				skipWhitespace();
			}

			// sub-string literal: "text" — stored inline in bytecode
			if (source.charAt(posStart) == '\"') {
				posStart++; // skip opening quote
				code[codePos++] = (byte)Types.Tokens.LITSTR.value;
				if (isRef) bufLen = 5000; // indirect strings allow up to 5000 characters
				for (; source.charAt(posStart) != '\"' && i < bufLen; i++)
					code[codePos++] = (byte)source.charAt(posStart++);
				// terminate the literal
				code[codePos++] = 0;
				// Because i counts characters over all literals of the statement, reaching bufLen
				// counts as overflow even when the closing quote was also reached, so the combined
				// literal text must stay shorter than bufLen.
				if (i == bufLen) {
					notificationListener.compilerStatusUpdate(new CompilerMessage(
						String.format("File - "+fileName+" Line %d, Error - String overflow", lineNumber)
						, lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
					errorLevel = Types.ErrLevels.ERROR; return;
				}
				posStart++; // skip closing quote
			}
            // numeric literal
            else if (Character.isDigit(source.charAt(posStart)) || source.charAt(posStart) == '-') {
                // A leading '-' also starts a numeric literal, so a negative number is read as one
                // literal.
                codePos = emitNumber(code, codePos, parseInteger());
            }
            else {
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
                        // Lookahead only: posStart is restored so compileLine re-reads the
                        // identifier. The '.' must follow the name directly, with no whitespace,
                        // for a UTC port to be recognised.
                        int _sv = posStart;
                        String _id = readIdentifier();
                        char _nc = source.charAt(posStart);
                        posStart = _sv;
                        if (errorLevel != Types.ErrLevels.NONE) _utcpPort = false;
                        else if (!symbolTable.lookup(Types.SymTypes.UTCPORT, _id)) _utcpPort = false;
                        else _utcpPort = (_nc == '.');
                    }
                    if (_utcpPort)      { compileLine(); }
                    else if (isDigitalPort())  { compileLine(); }
                    else if (isFlexPort())     { compileLine(); }
                    else if (isAnalogPort())   { compileLine(); }
                    else {
                        // check for system.XXX
                        int saveSys = posStart;
                        String sysToken = readIdentifier2();
                        posStart = saveSys;
                        if ("system".equals(sysToken)) { compileLine(); }
                    }
                }

            }
			if (errorLevel != Types.ErrLevels.NONE) return;
			skipWhitespace(); if (errorLevel != Types.ErrLevels.NONE) return;
			// '~' = string concatenation
			if (source.charAt(posStart) == '~') {
				posStart++; // skip '~'
				code[codePos++] = (byte)Types.Tokens.STRINGPLUS.value;
				e2 = 1;
			} else e2 = 0;
		} while (e2 != 0);
	}

	private void compileDigitalPort(long pNum) {
		// Compiles: digital port = <value>
		code[codePos++] = (byte)Types.Tokens.DIGITALPORT.value;
		// The port number takes one byte, so only its low 8 bits are kept.
		code[codePos++] = (byte)pNum;
		expectChar('='); if (errorLevel != Types.ErrLevels.NONE) return;
		compileLine();
	}

	private void compileFlexPort(long pNum) {
		// Compiles: flex port = <value>
		code[codePos++] = (byte)Types.Tokens.FLEXPORT.value;
		code[codePos++] = (byte)pNum;
		expectChar('='); if (errorLevel != Types.ErrLevels.NONE) return;
		compileLine();
	}

	private void compileSerial(long pNum) {
		// Compiles: serial.Property = value / serial.Read(...) / serial.Write(...) / serial.SetBreak()
		code[codePos++] = (byte)Types.Tokens.SERIAL.value;
		// The serial id takes three bytes, high byte first; bits above 24 are dropped.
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
				// SetBreak takes no operand: only the subcommand byte follows the serial id, and
				// "()" must follow the name directly.
				code[codePos++] = (byte)Types.SubCmds.BREAK.value;
				if (!expectChar('(')) return;
				if (!expectChar(')')) return;
				break;
			case "Read":
				skipWhitespace();
				if (!expectChar('(')) return;
				// savepos marks where compileStringSymbol starts writing, so only its leading byte
				// is replaced by the subcommand and the rest of the string operand is kept.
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

	private void compileBaudRate() {
		// Compiles: baud rate = <named constant> | <expression>
		// Named constants emit the divisor directly.
		int value = 0;
		skipWhitespace();
		// Any operand starting with a letter must be one of the named constants below, so a
		// variable name here is reported as an unknown baud symbol. Other operands go through
		// compileLine.
		if (Character.isLetter(source.charAt(posStart))) {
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
			// Every named constant is positive, so this return is taken only after the
			// unknown-symbol error above.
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
		switch (readIdentifier()) {
		case "Write":
				if (!expectChar('(')) return;
				code[codePos++] = (byte)Types.Tokens.CLIENTWRITE.value;
				// The id is offset by baseOffset and written as two bytes, high first: param 5
				// with baseOffset 0x100 emits 01 05. Bits above 16 are dropped.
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
				// CLIENTPROCESS is written after the closing parenthesis has been checked, so it
				// ends every client.Write sequence.
				code[codePos++] = (byte)Types.Tokens.CLIENTPROCESS.value;
				break;
			default:
				break;
		}
	}

	private void compileEmail(long param) {
		// Compiles: mail.Send(string, string, variable)
		if (!expectChar('.')) return;
		switch (readIdentifier()) {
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
				// Bytecode: EMAILWRITE <id:2> <string> <string> EMAILPROCESS <variable>. Here the
				// process token comes before the variable operand, which differs from
				// compileClient and compileEasyMail.
				code[codePos++] = (byte)Types.Tokens.EMAILPROCESS.value;
			if (!expectChar(',')) return;
			codePos = emitVariable(code, codePos);
			expectChar(')');
			break;
		}
	}

	private void compileEasyMail(long param) {
		// Compiles: easy mail.Send(string, string, variable)
		if (!expectChar('.')) return;
		switch (readIdentifier()) {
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
				// Here the process token follows the variable, before ')' is checked.
				code[codePos++] = (byte)Types.Tokens.EASYMAILPROCESS.value;
			expectChar(')');
				break;
			default:
				break;
		}
	}

}
