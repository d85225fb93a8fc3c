package ralretra.compile;

/**
 * Compiles one statement at a time into two byte buffers. Statements that run go into code at
 * codePos. One-time setup records (global strings, threads, serial and flex ports, network
 * settings) go into altCode at bodyEnd. Symbols are added and checked for duplicates only when
 * symbolTable.pass is 1; later passes re-emit the bytes and rely on the addresses stored then.
 */
public class DSCompiler extends CompilerBase {

    private String fileName = "";

    private final String source;

    private final StringBuilder bodyListing = new StringBuilder();
    /**
     * One "address name" line is added for each declared string, thread, function, port and
     * reference parameter, in every pass.
     */
    private final StringBuilder listing2 = new StringBuilder();

    private int indentWidth = 3;
    private int globalMemoryLimit = 64 * 1024;
    private int bufferSize = 512;
    private int eeMemoryLimit = 16*1024;
    /**
     * 16*1024 + 512 = 16896 with the defaults above.
     */
    private int dataLimit = eeMemoryLimit+bufferSize;
    private int defaultPortSize = 2;
    private int addrWidth = 3;

    /**
     * The statics are shared by every DSCompiler instance and keep their values from one compile
     * to the next unless reset elsewhere.
     */
    private static int lastKind;
    private static int codeBase;
    /**
     * 1 at global level, 2 inside a function, 3 inside a thread; the keyword branches below check
     * it.
     */
    private int mode;

    public Types.ErrLevels errorLevel;

    private String currentName;

    private int kindOne = 1;
    private int int16Size = 2;
    private int fieldWidth = 3;
    private int int32Size = 4;

    private static int codePos;
    private static int callStackPos;
    private static int flStringAddr;
    private static int dataPos;

    /**
     * Receives the one-time setup records, written at bodyEnd.
     */
    private final byte[] altCode;

    /**
     * Receives the executable statements, written at codePos.
     */
    public final byte[] code;

    private long lineNumber;

    private long lastValue;

    private int pos;

    private int bodyEnd;

    private int threadCount;

    private int blockDepth;

    private final byte[] constBytes;
    private final byte moduleId;

  /**
   * Reads one keyword or symbol at pos and compiles the whole statement it starts. Returns the
   * token kind, or ZILCH when nothing was compiled or an error was reported. Errors set errorLevel
   * and are sent to notificationListener. Block keywords push or pop entries of stacks via
   * blockDepth and patch earlier jump placeholders.
   */
  private Types.Tokens nextToken() {
      int auxKind;

      // When processDirective returns true, the call consumes no statement.
      if (this.processDirective()) {
          return Types.Tokens.ZILCH;
      }
      // While isActive holds, each call only skips whitespace and one character and emits nothing.
      if (this.isActive()) {
          this.skipWhitespace();
          this.pos++;
          return Types.Tokens.ZILCH;
      }
      // Start of the name, kept so a function call can be re-read from its first character.
      var pos2 = this.pos;
      var name = this.readIdentifier();
      if (errorLevel != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;
      switch (name) {
          case "assert" -> {
              compileSerialPort();
              if (errorLevel != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;
              return Types.Tokens.ASSERT;
          }
          case "int8" -> {
              // Globals use kind 3. Inside a function or thread, kind 4 places the variable on the
              // stack, and the frame size is updated right after.
              if (mode == 1) {
                  declareVariable(3, 1);
              } else {
                  declareVariable(4, 1);
                  symbolTable.setStackSize(Types.SymTypes.FUNCTION, currentName, lastKind);
              }
              return Types.Tokens.INT8;
          }
          case "flint8" -> {
              // flint, eeint, flstring and eestring variables may only be declared at global
              // level.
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
                  symbolTable.setStackSize(Types.SymTypes.FUNCTION, currentName, lastKind);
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
                  declareVariable(3, 4);
              } else {
                  declareVariable(4, 4);
                  symbolTable.setStackSize(Types.SymTypes.FUNCTION, currentName, lastKind);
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
              // Only mode 2 accepts 'return'; thread bodies end with endthread instead.
              if (mode == 2) {
                  if (this.hasMoreTokensOnLine()) {
                      // A value after 'return' is assigned to the function's result variable, the
                      // VAR entry registered under the function's own name when the function was
                      // declared.
                      emitReturnAssign(symbolTable.getAddress(Types.SymTypes.VAR, currentName),
                              symbolTable.getValue(Types.SymTypes.VAR, currentName));
                  }
                  code[codePos++] = (byte) Types.Tokens.RETURN.code();
                  return Types.Tokens.RETURN;
              } else {
                  notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Cannot 'return' from here.",
                          lineNumber), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                  errorLevel = Types.ErrLevels.ERROR;
                  return Types.Tokens.ZILCH;
              }
          }
          case "eestring", "flstring", "string" -> {
              int parent;
              int maxSize;
              var v1 = this.readIdentifier();
              switch (name) {
                  case "flstring" -> {
                      if (mode != 1) {
                          this.reportGlobalVariableError();
                      }
                      // flstring limit 16896 equals the default dataLimit, 16*1024 + 512.
                      parent = flStringAddr;
                      maxSize = 16896;
                  }
                  case "eestring" -> {
                      if (mode != 1) {
                          this.reportGlobalVariableError();
                      }
                      parent = callStackPos;
                      maxSize = 512;
                  }
                  default -> {
                      if (mode == 1) {
                          parent = dataPos;
                          maxSize = 65536;
                      } else {
                          parent = lastKind;
                          maxSize = 65536;
                      }
                  }
              }
              if (errorLevel != Types.ErrLevels.NONE) {
                  return Types.Tokens.ZILCH;
              }
              // String capacity comes from the bracketed value, with a minimum of 2.
              long v = this.parseBracketedValue();
              if (v < 2L) {
                  v = 2L;
              }

              if (mode != 1) {
                  // Local strings are stored as "<function>_<name>_", e.g. buf in f becomes
                  // "f_buf_". The name-resolution code below builds the same form to find them.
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
                          // Local string addresses carry the 0xc00000 bits in the symbol table;
                          // the emitted CREATESTRING sets the same bits as 0xc0 in its top byte.
                          symbolTable.add(new SymbolEntry(Types.SymTypes.STRING, v1, parent | 0xc00000, v));
                      }
                  }
              }
              listing2.append(String.format("%04X   %s\n", parent, v1));

              // Global strings are created once from altCode. Local strings are emitted into code,
              // so they are recreated on every entry to the function or thread.
              if (mode == 1) {
                  altCode[bodyEnd++] = (byte) Types.Tokens.CREATESTRING.code();
                  altCode[bodyEnd++] = (byte) (parent >> 16);
                  altCode[bodyEnd++] = (byte) (parent >> 8);
                  altCode[bodyEnd++] = (byte) parent;
                  altCode[bodyEnd++] = (byte) (v >> 8);
                  altCode[bodyEnd++] = (byte) (v & 0xFF);
              } else {
                  code[codePos++] = (byte) Types.Tokens.CREATESTRING.code();
                  code[codePos++] = (byte) (parent >> 16 | 0xc0);
                  code[codePos++] = (byte) (parent >> 8);
                  code[codePos++] = (byte) parent;
                  code[codePos++] = (byte) (v >> 8);
                  code[codePos++] = (byte) (v & 0xFF);
              }

              // Each string takes its capacity plus 4 bytes, e.g. a 20-character string at 0x100
              // ends at 0x118. The end must not pass maxSize.
              int end = (int) (parent + (v + 4L));
              if (end > maxSize) {
                  if ("flstring".equals(name)) {
                      // For flstring the reported figures drop 512 from both values, e.g. a limit
                      // of 16896 is shown as 16384. The allocation itself is not changed.
                      end -= 512;
                      maxSize -= 512;
                  }
                  notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Not enough remaining memory to allocate string - %d Required of %d Available", lineNumber, end, maxSize), lineNumber, fileName, CompileMessageType.MessageType.WARNING));
                  errorLevel = Types.ErrLevels.ERROR;
              }

              // Only "string" advances dataPos, or the stack offset when local. eestring and
              // flstring advance their own pointers even when declared inside a function.
              if ("string".equals(name)) {
                  if (mode == 1) {
                      dataPos = end;
                  } else {
                      // A local string grows the function's stack frame, and the new size is
                      // written back at once.
                      lastKind = end;
                      symbolTable.setStackSize(Types.SymTypes.FUNCTION, currentName, lastKind);
                  }
              } else if ("eestring".equals(name)) {
                  callStackPos = end;
              } else {
                  flStringAddr = end;
              }

              return Types.Tokens.CREATESTRING;
          }
          case "thread" -> {
              byte status = (byte) Types.ThreadStatus.STOPPED.value();
              byte tt;
              long tp = 0;
              long tv = 0;
              // The thread body starts at the current code position; this is the address stored in
              // the record and in both symbols.
              long threadAddr = codePos;
              currentName = this.readIdentifier();
              if (errorLevel != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;
              if (mode != 1) {
                  notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - threads must be declared globally.", lineNumber), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                  errorLevel = Types.ErrLevels.ERROR;
                  return Types.Tokens.ZILCH;
              }
              // Threads reset the stack offset and parameter counter just like functions do. Mode
              // 3 keeps them out of 'return', which only mode 2 allows.
              mode = 3;
              lastKind = 0;
              codeBase = 0;

              if (currentName.length() == 0) {
                  notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - thread name expected.", lineNumber), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                  errorLevel = Types.ErrLevels.ERROR;
                  return Types.Tokens.ZILCH;
              }
              if (!expectChar('(')) return Types.Tokens.ZILCH;
              if (symbolTable.pass == 1) {
                  if (symbolTable.contains(Types.SymTypes.FUNCTION, currentName)) {
                      notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Duplicate Symbol - %s", lineNumber, currentName), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                      errorLevel = Types.ErrLevels.ERROR;
                      return Types.Tokens.ZILCH;
                  } else {
                      symbolTable.add(new SymbolEntry(Types.SymTypes.FUNCTION, currentName, codePos, 0L));
                      // The THREAD symbol's value is the thread's index, the same number written
                      // into the record and later looked up by threadstart.
                      symbolTable.add(new SymbolEntry(Types.SymTypes.THREAD, currentName, codePos, threadCount));
                  }
              }
              listing2.append(String.format("%04X   %s\n", dataPos, currentName));

              this.skipWhitespace();
              if (errorLevel != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;

              // A leading digit means a timer thread with tp as its period expression. Otherwise
              // the trigger is a pin or a named source.
              if (Character.isDigit(source.charAt(pos)))
              {
                  tt = (byte)Types.ThreadType.TIMER.value();
                  tp = this.evaluateExpression();
              } else {
                  // Pin triggers default to high. A '!' prefix selects low and '^' selects toggle.
                  // A following "const" or "tcpip" replaces whatever prefix was given.
                  tt = (byte)Types.ThreadType.PINHIGH.value();
                  if (source.charAt(pos) == '!') {
                      pos++;
                      tt = (byte)Types.ThreadType.PINLOW.value();
                  } else {
                      if (source.charAt(pos) == '^') {
                          pos++;
                          tt = (byte)Types.ThreadType.PINTOG.value();
                      }
                  }
                  name = this.readIdentifier();
                  switch (name) {
                      case "const" -> tt = (byte)Types.ThreadType.CONST.value();
                      case "tcpip" -> tt = (byte)Types.ThreadType.TCPIP.value();
                      // "input" keeps the pin type chosen above and stores the evaluated pin in
                      // tv, one byte.
                      case "input" -> tv = this.evaluateExpression();
                      default -> {
                          // A scalar variable trigger stores its type in tv and its address in tp.
                          // Arrays are rejected because a single address is needed.
                          if (symbolTable.contains(Types.SymTypes.VAR, name)) {
                              if (symbolTable.getElementCount(Types.SymTypes.VAR, name) == 0) {
                                  tt = (byte)Types.ThreadType.VAR.value();
                                  tv = symbolTable.getValue(Types.SymTypes.VAR, name);
                                  tp = symbolTable.getAddress(Types.SymTypes.VAR, name);
                              } else {
                                  notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - cannot use array var as thread event trigger - $s", lineNumber, name), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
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
              this.skipWhitespace();
              int params = 0;
              symbolTable.setFlag(Types.SymTypes.THREAD, currentName, false);
              symbolTable.setFlag(Types.SymTypes.FUNCTION, currentName, false);
              // A ", n" suffix both supplies a parameter count and sets the flag on the THREAD and
              // FUNCTION symbols; without it both flags are cleared.
              if (source.charAt(pos) == ',') {
                  pos++;
                  this.skipWhitespace();
                  params = (int) this.evaluateExpression();
                  symbolTable.setFlag(Types.SymTypes.THREAD, currentName, true);
                  symbolTable.setFlag(Types.SymTypes.FUNCTION, currentName, true);
              }
              if (!expectChar(')')) return Types.Tokens.ZILCH;

              // The name main is matched case-insensitively. It must be a CONST thread and is the
              // only thread that starts RUNNING; all others start STOPPED.
              if (currentName.toLowerCase().equals("main")) {
                  if (tt != (byte)Types.ThreadType.CONST.value()) {
                      notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - 'main' must be declared as a CONST thread type.", lineNumber), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                      errorLevel = Types.ErrLevels.ERROR;
                      return Types.Tokens.ZILCH;
                  }
                  status = (byte) Types.ThreadStatus.RUNNING.value();
              }


              // The parameter count is at least 4, and at least the number of parameters already
              // recorded for this name.
              if (params < 4) {
                  params = 4;
              }

              // Thread record, 16 bytes in altCode: opcode, 16-bit thread index, trigger type,
              // start status, 16-bit body address, 32-bit tp, 8-bit tv, 16-bit parameter count,
              // 16-bit stack size. Only the low 16 bits of the body address and the low byte of tv
              // are kept.
              altCode[bodyEnd++] =  (byte) Types.Tokens.CREATETHREAD.code();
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
              // in the body update it via setStackSize.
              temp = symbolTable.getStackSize(Types.SymTypes.FUNCTION, currentName) + 4;
              altCode[bodyEnd++] =  (byte) (temp >> 8);
              altCode[bodyEnd++] =  (byte) temp;

              // Thread indices are assigned in declaration order, starting from the count at the
              // time of the declaration.
              threadCount++;
              return Types.Tokens.THREAD;
          }
          case "threadsuspend" -> {
              code[codePos++] = (byte) Types.Tokens.THREADSUSPEND.code();
              if (errorLevel != Types.ErrLevels.NONE) {
                  return Types.Tokens.ZILCH;
              }

              return Types.Tokens.THREADSUSPEND;
          }
          case "endthread" -> {
              // endthread returns to global mode and ends the body with THREADSUSPEND rather than
              // RETURN.
              mode = 1;
              code[codePos++] = (byte) Types.Tokens.THREADSUSPEND.code();
              if (errorLevel != Types.ErrLevels.NONE) {
                  return Types.Tokens.ZILCH;
              }
              return Types.Tokens.THREADSUSPEND;
          }
          case "threadstart" -> {
              int tn;
              code[codePos++] = (byte) Types.Tokens.THREADSTART.code();
              tn = (int) this.resolveThread();
              code[codePos++] = (byte) (tn >> 8);
              code[codePos++] = (byte) (tn & 0xFF);
              return Types.Tokens.THREADSTART;
          }
          case "threadsleep" -> {
              code[codePos++] = (byte) Types.Tokens.THREADSLEEP.code();
              this.compileLine();
              return Types.Tokens.THREADSLEEP;
          }
          case "function" -> {
              int type;
              pos2 = this.pos;
              // An optional return type sets the result size: int8 1, int16 2, int32 4 bytes. With
              // no type, the size is 0 and pos is rewound so the word is read again as the
              // function name.
              switch (this.readIdentifier()) {
                  case "int8" -> type = 1;
                  case "int16" -> type = 2;
                  case "int32" -> {
                      type = 4;
                      // An int32 result is aligned to a multiple of 4, e.g. dataPos 0x103 becomes
                      // 0x104.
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
              lastKind = 0;
              codeBase = 0;

              if (currentName.length() == 0) {
                  notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - function name expected.", lineNumber), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                  errorLevel = Types.ErrLevels.ERROR;
                  return Types.Tokens.ZILCH;
              }
              if (!expectChar('(')) return Types.Tokens.ZILCH;

              if (symbolTable.pass == 1) {
                  // The duplicate check looks only at VAR names, because the result variable and
                  // the function share one name.
                  if (symbolTable.contains(Types.SymTypes.VAR, currentName)) {
                      notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Duplicate Symbol - %s", lineNumber, currentName), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                      errorLevel = Types.ErrLevels.ERROR;
                      return Types.Tokens.ZILCH;
                  } else {
                      symbolTable.add(new SymbolEntry(Types.SymTypes.VAR, currentName, dataPos, type));
                      symbolTable.add(new SymbolEntry(Types.SymTypes.FUNCTION, currentName, codePos, type));
                  }
              }
              if (symbolTable.pass == 2) {
                  // On pass 2 the entry address is refreshed from the current code position.
                  symbolTable.setCodePos(Types.SymTypes.FUNCTION, currentName, codePos);
              }
              listing2.append(String.format("%04X   %s\n", dataPos, currentName));
              // Reserves the result variable's bytes in global data; functions without a type
              // reserve nothing.
              dataPos += type;

              this.skipWhitespace();
              if (source.charAt(pos) != ')') {
                  do {
                      String name2;
                      String paramType;
                      switch (paramType = this.readIdentifier()) {
                          case "int8" -> {
                              name2 = this.declareVariable(4, 1);
                              // Parameters are numbered from 1, because codeBase was reset to 0 at
                              // the function header. The type codes passed are 1, 2 and 4 for
                              // scalars, 6 for an array reference and 5 for a string reference.
                              symbolTable.addParameter(Types.SymTypes.FUNCTION, currentName, name2, ++codeBase, 1, lastKind);
                          }
                          case "int16" -> {
                              name2 = this.declareVariable(4, 2);
                              symbolTable.addParameter(Types.SymTypes.FUNCTION, currentName, name2, ++codeBase, 2, lastKind);
                          }
                          case "int32" -> {
                              name2 = this.declareVariable(4, 4);
                              symbolTable.addParameter(Types.SymTypes.FUNCTION, currentName, name2, ++codeBase, 4, lastKind);
                          }
                          case "array" -> {
                              name2 = this.readIdentifier();
                              name2 = String.format("%s_%s_", currentName, name2);
                              // Array and string reference parameters each take 4 bytes of stack
                              // and are named "<function>_<name>_", with the 0xc00000 bits set on
                              // their address.
                              symbolTable.add(new SymbolEntry(Types.SymTypes.ARRAYREF, name2, lastKind | 0xc00000, -1, 0));
                              listing2.append(String.format("%04X   %s\n", lastKind, name2));
                              lastKind += 4;
                              symbolTable.addParameter(Types.SymTypes.FUNCTION, currentName, name2, ++codeBase, 6, lastKind);
                          }
                          case "string" -> {
                              name2 = this.readIdentifier();
                              name2 = String.format("%s_%s_", currentName, name2);
                              symbolTable.add(new SymbolEntry(Types.SymTypes.STRINGREF, name2, lastKind | 0xc00000));
                              listing2.append(String.format("%04X   %s\n", lastKind, name2));
                              lastKind += 4;
                              symbolTable.addParameter(Types.SymTypes.FUNCTION, currentName, name2, ++codeBase, 5, lastKind);
                          }
                          default -> {
                              notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - '%s' is not a valid variable type.", lineNumber, paramType), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                              errorLevel = Types.ErrLevels.ERROR;
                              return Types.Tokens.ZILCH;
                          }
                      }
                      this.skipWhitespace();
                  } while (source.charAt(pos++) == ',');
              } else pos++;

              return Types.Tokens.FUNCTION;
          }
          case "endfunction" -> {
              // A RETURN is appended only when the last emitted byte is not already that opcode,
              // so a function always ends in one.
              if (code[codePos - 1] != (byte) Types.Tokens.RETURN.code()) {
                  code[codePos++] = (byte) Types.Tokens.RETURN.code();
              }
              mode = 1;
              return Types.Tokens.ENDFUNCTION;
          }
          case "for" -> {
              long param;
              code[codePos++] = (byte) Types.Tokens.FOR.code();
              name = this.readIdentifier();
              var fullName = String.format("%s_%s_", currentName, name);
              // A global variable of the name is preferred over a local one. Local counters get
              // 0xc000 set on their 16-bit address.
              if (symbolTable.contains(Types.SymTypes.VAR, name)) {
                  param = symbolTable.getValue(Types.SymTypes.VAR, name);
                  auxKind = symbolTable.getElementCount(Types.SymTypes.VAR, name);
                  stacks[++blockDepth].addr = symbolTable.getAddress(Types.SymTypes.VAR, name);
              } else if (symbolTable.contains(Types.SymTypes.STKVAR, fullName)) {
                  param = symbolTable.getValue(Types.SymTypes.STKVAR, fullName);
                  auxKind = symbolTable.getElementCount(Types.SymTypes.STKVAR, fullName);
                  stacks[++blockDepth].addr = symbolTable.getAddress(Types.SymTypes.STKVAR, fullName) | 0xc000L;
              } else {
                  notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - 'for' must use an int32 as loop counter.", lineNumber), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                  errorLevel = Types.ErrLevels.ERROR;
                  return Types.Tokens.ZILCH;
              }

              // The counter must be a single variable; an array element is rejected.
              if (auxKind != 0) {
                  notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - 'for' cannot use array element as loop counter.", lineNumber), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                  errorLevel = Types.ErrLevels.ERROR;
                  return Types.Tokens.ZILCH;
              }

              stacks[blockDepth].kind = Types.Tokens.FOR;
              stacks[blockDepth].lineNo = lineNumber;
              // varSlot holds the counter's type value, which NEXT carries so the runtime knows
              // its size.
              stacks[blockDepth].varSlot = (int) param;
              // Compiles the "= start" part as an ordinary assignment to the counter.
              this.emitVariableAssign(stacks[blockDepth].addr, (int) param, 0);
              if (errorLevel != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;
              name = this.readIdentifier();
              if ("to".equals(name)) {
                  // blockStart is the position of the limit expression; NEXT jumps back there so
                  // the limit is re-evaluated on every iteration.
                  stacks[blockDepth].blockStart = codePos;
                  this.compileLine();
              }

              return Types.Tokens.FOR;
          }
          case "next" -> {
              if (stacks[blockDepth].kind == Types.Tokens.FOR) {
                  // NEXT layout: opcode, counter type, 16-bit counter address, then the 16-bit
                  // loop-back position. The block is popped as the last byte is written.
                  code[codePos++] = (byte) Types.Tokens.NEXT.code();
                  code[codePos++] = (byte) stacks[blockDepth].varSlot;
                  code[codePos++] = (byte) (stacks[blockDepth].addr >> 8);
                  code[codePos++] = (byte) stacks[blockDepth].addr;
                  code[codePos++] = (byte) (stacks[blockDepth].blockStart >> 8);
                  code[codePos++] = (byte) stacks[blockDepth--].blockStart;
                  return Types.Tokens.NEXT;
              } else {
                  notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - 'next' does not have matching 'for'.", lineNumber), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                  errorLevel = Types.ErrLevels.ERROR;
                  return Types.Tokens.ZILCH;
              }
          }
          case "if" -> {
              code[codePos++] = (byte) Types.Tokens.IF.code();
              stacks[++blockDepth].kind = Types.Tokens.IF;
              stacks[blockDepth].lineNo = lineNumber;
              stacks[blockDepth].blockStart = codePos;
              // Reserves two bytes for the big-endian target taken when the condition is false;
              // blockStart records where they sit so a later branch keyword can patch them.
              codePos += 2;
              this.parseLogicalChain();
              // The recursive call compiles whatever follows the condition. Only a following
              // 'then' leaves the IF block open for a multi-line body closed by elseif, else or
              // endif.
              if (nextToken() == Types.Tokens.THEN) return Types.Tokens.THEN;

              // Single-line if: the false-jump placeholder is patched to just past the one
              // statement the recursive call compiled, and the block is popped at once, so no
              // endif is expected.
              code[(int) stacks[blockDepth].blockStart++] = (byte) (codePos >> 8);
              code[(int) stacks[blockDepth].blockStart] = (byte) codePos;

              blockDepth--;
              return Types.Tokens.IF;
          }
          case "then" -> {
              return Types.Tokens.THEN;
          }
          case "elseif" -> {
              if (stacks[blockDepth].kind != Types.Tokens.IF && stacks[blockDepth].kind != Types.Tokens.ELSEIF) {
                  notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - 'elseif' does not follow 'then'. Possible use of single statement 'if'.", lineNumber), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                  errorLevel = Types.ErrLevels.ERROR;
                  return Types.Tokens.ZILCH;
              }
              if (stacks[blockDepth].kind == Types.Tokens.ELSEIF) {
                  // When an elseif follows another elseif, the previous branch's pending GOTO is
                  // pointed here, at the GOTO about to be emitted. The end jumps therefore form a
                  // chain: each branch jumps to the next branch's GOTO, and only the last one is
                  // patched by endif.
                  code[(int) stacks[blockDepth].addr++] = (byte) (codePos >> 8);
                  code[(int) stacks[blockDepth].addr] = (byte) codePos;
              }
              // Ends the branch just compiled with a jump whose target is still unknown; addr
              // keeps the position of its two placeholder bytes.
              code[codePos++] = (byte) Types.Tokens.GOTO.code();
              stacks[blockDepth].addr = codePos;
              codePos += 2;


              // The preceding condition's false jump lands just after that GOTO, on the ELSEIF
              // opcode below, so the next condition is tested instead of the previous body being
              // run.
              code[(int) stacks[blockDepth].blockStart++] = (byte) (codePos >> 8);
              code[(int) stacks[blockDepth].blockStart] = (byte) codePos;

              stacks[blockDepth].kind = Types.Tokens.ELSEIF;
              stacks[blockDepth].lineNo = lineNumber;
              code[codePos++] = (byte) Types.Tokens.ELSEIF.code();
              // Fresh false-jump placeholder for this elseif's own condition; the old blockStart
              // was used up by the patch above.
              stacks[blockDepth].blockStart = codePos;
              codePos += 2;
              this.parseLogicalChain();
              return Types.Tokens.ELSEIF;
          }
          case "else" -> {
              if (stacks[blockDepth].kind == Types.Tokens.IF || stacks[blockDepth].kind == Types.Tokens.ELSEIF) {
                  if (stacks[blockDepth].kind == Types.Tokens.ELSEIF) {
                      code[(int) stacks[blockDepth].addr++] = (byte) (codePos >> 8);
                      code[(int) stacks[blockDepth].addr] = (byte) codePos;
                  }
                  // Same end-jump pattern as elseif. After this, the block has no false-jump
                  // placeholder left open; only addr remains for endif to patch.
                  code[codePos++] = (byte) Types.Tokens.GOTO.code();
                  stacks[blockDepth].addr = codePos;
                  codePos += 2;


                  code[(int) stacks[blockDepth].blockStart++] = (byte) (codePos >> 8);
                  code[(int) stacks[blockDepth].blockStart] = (byte) codePos;

                  stacks[blockDepth].kind = Types.Tokens.ELSE;
                  stacks[blockDepth].lineNo = lineNumber;
              } else if (stacks[blockDepth].kind == Types.Tokens.CASE || stacks[blockDepth].kind == Types.Tokens.CASE2) {
                  // An else inside a select ends the previous case with a jump to the select's end
                  // label. That label is only added at endselect, so its real address is known
                  // from a later pass only.
                  code[codePos++] = (byte) Types.Tokens.GOTO.code();
                  long ls = symbolTable.getAddress(Types.SymTypes.LABEL, stacks[blockDepth].label);
                  code[codePos++] = (byte) (ls >> 8);
                  code[codePos++] = (byte) (ls & 0xFF);
                  // Points the previous case's skip placeholder past that GOTO, onto the else
                  // body.
                  code[(int) stacks[blockDepth].blockStart] = (byte) (codePos >> 8);
                  code[(int) stacks[blockDepth].blockStart + 1] = (byte) codePos;

                  stacks[blockDepth].kind = Types.Tokens.CASEELSE;
                  stacks[blockDepth].lineNo = lineNumber;
              } else {
                  notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - 'else' does not follow 'then' or 'case'. Possible use of single statement 'if'.", lineNumber), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                  errorLevel = Types.ErrLevels.ERROR;
                  return Types.Tokens.ZILCH;
              }
              return Types.Tokens.ELSE;
          }
          case "endif" -> {
              // A stray endif with no open if block is ignored: nothing is patched or popped and
              // no error is reported.
              if (stacks[blockDepth].kind == Types.Tokens.IF || stacks[blockDepth].kind == Types.Tokens.ELSEIF || stacks[blockDepth].kind == Types.Tokens.ELSE) {
                  if (stacks[blockDepth].kind == Types.Tokens.ELSE || stacks[blockDepth].kind == Types.Tokens.ELSEIF) {
                      // Closes the open end jump of the last branch (ELSE or ELSEIF) so it lands
                      // after the whole if block.
                      code[(int) stacks[blockDepth].addr++] = (byte) (codePos >> 8);
                      code[(int) stacks[blockDepth].addr] = (byte) codePos;
                  }
                  // An IF or ELSEIF still has an unpatched false jump; it also lands after the
                  // block. An ELSE already patched its own at 'else'.
                  if (stacks[blockDepth].kind == Types.Tokens.IF || stacks[blockDepth].kind == Types.Tokens.ELSEIF) {
                      code[(int) stacks[blockDepth].blockStart++] = (byte) (codePos >> 8);
                      code[(int) stacks[blockDepth].blockStart] = (byte) codePos;
                  }
                  blockDepth--;
              }
              return Types.Tokens.ELSE;
          }
          case "select" -> {
              // A plain string symbol, not an array element, selects string comparison
              // (SELECT2/CASE2); anything else is compiled as a numeric expression.
              if (isStringSymbol() && !isArrayAhead()) {
                  code[codePos++] = (byte) Types.Tokens.SELECT2.code();
                  stacks[++blockDepth].kind = Types.Tokens.SELECT2;
                  stacks[blockDepth].lineNo = lineNumber;
                  // The label is made unique per select from the source line number, e.g. a select
                  // on line 42 gets "__select42". Two selects on one line would share a label.
                  stacks[blockDepth].label = String.format("__select%d", lineNumber);
                  // selectStart marks where the selector code begins, just after the opcode; each
                  // case embeds this position.
                  stacks[blockDepth].selectStart = codePos;
                  this.compileStringSymbol(false);
              } else {
                  code[codePos++] = (byte) Types.Tokens.SELECT.code();
                  stacks[++blockDepth].kind = Types.Tokens.SELECT;
                  stacks[blockDepth].lineNo = lineNumber;
                  stacks[blockDepth].label = String.format("__select%d", lineNumber);
                  stacks[blockDepth].selectStart = codePos;
                  this.compileLine();
              }
              return Types.Tokens.SELECT;
          }
          case "case" -> {
              long ls;
              if (stacks[blockDepth].kind == Types.Tokens.CASE || stacks[blockDepth].kind == Types.Tokens.SELECT) {
                  // A second or later case first ends the previous case's body with a GOTO to the
                  // select end label, then points that case's skip target at the CASE opcode about
                  // to be emitted.
                  if (stacks[blockDepth].kind == Types.Tokens.CASE) {
                      code[codePos++] = (byte) Types.Tokens.GOTO.code();
                      ls = symbolTable.getAddress(Types.SymTypes.LABEL, stacks[blockDepth].label);
                      code[codePos++] = (byte) (ls >> 8);
                      code[codePos++] = (byte) (ls & 0xFF);

                      code[(int) stacks[blockDepth].blockStart] = (byte) (codePos >> 8);
                      code[(int) stacks[blockDepth].blockStart + 1] = (byte) codePos;
                  }
                  // Case layout: CASE, two placeholder bytes for the "skip to next case" target,
                  // then the 16-bit position of the selector code recorded at select.
                  code[codePos++] = (byte) Types.Tokens.CASE.code();
                  stacks[blockDepth].kind = Types.Tokens.CASE;
                  stacks[blockDepth].lineNo = lineNumber;
                  stacks[blockDepth].blockStart = codePos;
                  code[codePos++] = 0;
                  code[codePos++] = 0;
                  code[codePos++] = (byte) (stacks[blockDepth].selectStart >> 8);
                  code[codePos++] = (byte) stacks[blockDepth].selectStart;
                  ls = this.pos;
                  // readIdentifier2 is only a peek. If the word is not "is", pos is rewound so the
                  // value expression is compiled from its start.
                  if ("is".equals(this.readIdentifier2())) {
                      code[codePos++] = (byte) Types.Tokens.IS.code();
                      // "case is" needs a comparison operator before its expression; without one
                      // the statement is rejected.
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
                      // An optional "to" turns the case into a range, low value first, then high
                      // value. Without it pos is rewound past the peeked word.
                      if ("to".equals(this.readIdentifier2())) {
                          code[codePos++] = (byte) Types.Tokens.TO.code();
                          this.compileLine();
                      } else this.pos = (int) ls;
                  }


              } else if (stacks[blockDepth].kind == Types.Tokens.CASE2 || stacks[blockDepth].kind == Types.Tokens.SELECT2) {
                  if (stacks[blockDepth].kind == Types.Tokens.CASE2) {
                      code[codePos++] = (byte) Types.Tokens.GOTO.code();
                      ls = symbolTable.getAddress(Types.SymTypes.LABEL, stacks[blockDepth].label);
                      code[codePos++] = (byte) (ls >> 8);
                      code[codePos++] = (byte) (ls & 0xFF);

                      code[(int) stacks[blockDepth].blockStart] = (byte) (codePos >> 8);
                      code[(int) stacks[blockDepth].blockStart + 1] = (byte) codePos;
                  }
                  code[codePos++] = (byte) Types.Tokens.CASE2.code();
                  stacks[blockDepth].kind = Types.Tokens.CASE2;
                  stacks[blockDepth].lineNo = lineNumber;
                  stacks[blockDepth].blockStart = codePos;
                  code[codePos++] = 0;
                  code[codePos++] = 0;
                  code[codePos++] = (byte) (stacks[blockDepth].selectStart >> 8);
                  code[codePos++] = (byte) stacks[blockDepth].selectStart;
                  this.skipWhitespace();
                  // String cases take only a literal in double quotes. It is emitted as LITSTR,
                  // the raw characters and a 0 terminator.
                  if (source.charAt(pos) == '"') {
                      int lp = 0;
                      pos++;
                      code[codePos++] = (byte) Types.Tokens.LITSTR.code();
                      do {
                          code[codePos++] = (byte) source.charAt(pos++);
                          lp++;
                      } while (source.charAt(pos) != '"' && lp < 256);
                      code[codePos++] = 0;
                      if (lp == 256) {
                          notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - String overflow", lineNumber), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                          errorLevel = Types.ErrLevels.ERROR;
                          return Types.Tokens.ZILCH;
                      }
                      pos++;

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
              if (stacks[blockDepth].kind == Types.Tokens.CASE || stacks[blockDepth].kind == Types.Tokens.CASE2) {
                  // The last case's skip target points at the ENDSELECT opcode, so a value that
                  // matches no case falls out of the select.
                  code[(int) stacks[blockDepth].blockStart] = (byte) (codePos >> 8);
                  code[(int) stacks[blockDepth].blockStart + 1] = (byte) codePos;
              }
              // The end label takes the address of ENDSELECT. Every GOTO emitted by case and else
              // targets it, which is why those jumps need the label from an earlier pass.
              symbolTable.add(new SymbolEntry(Types.SymTypes.LABEL, stacks[blockDepth--].label, codePos));

              code[codePos++] = (byte) Types.Tokens.ENDSELECT.code();
              return Types.Tokens.ENDSELECT;
          }
          case "do" -> {
              this.skipWhitespace();
              if (errorLevel != Types.ErrLevels.NONE) return Types.Tokens.DO;
              auxKind = this.pos;
              name = this.readIdentifier();
              switch (name) {
                  case "while" -> {
                      // while/until at the top: opcode plus two placeholder bytes for the exit
                      // target, followed by the condition. The placeholder sits at blockStart+1.
                      stacks[++blockDepth].blockStart = codePos;
                      stacks[blockDepth].kind = Types.Tokens.DOWHILE;
                      stacks[blockDepth].lineNo = lineNumber;
                      code[codePos++] = (byte) Types.Tokens.DOWHILE.code();
                      code[codePos++] = 0;
                      code[codePos++] = 0;
                      this.parseLogicalChain();
                  }
                  case "until" -> {
                      stacks[++blockDepth].blockStart = codePos;
                      stacks[blockDepth].kind = Types.Tokens.DOUNTIL;
                      stacks[blockDepth].lineNo = lineNumber;
                      code[codePos++] = (byte) Types.Tokens.DOUNTIL.code();
                      code[codePos++] = 0;
                      code[codePos++] = 0;
                      this.parseLogicalChain();
                  }
                  default -> {
                      // A plain do emits nothing; pos is rewound and blockStart marks the loop top
                      // for the matching loop statement.
                      this.pos = auxKind;
                      stacks[++blockDepth].kind = Types.Tokens.DO;
                      stacks[blockDepth].lineNo = lineNumber;
                      stacks[blockDepth].blockStart = codePos;
                  }
              }

              return stacks[blockDepth].kind;
          }
          case "loop" -> {
              if (stacks[blockDepth].kind == Types.Tokens.DO || stacks[blockDepth].kind == Types.Tokens.DOWHILE || stacks[blockDepth].kind == Types.Tokens.DOUNTIL) {
                  this.skipWhitespace();
                  if (errorLevel == Types.ErrLevels.ERROR) return Types.Tokens.DO;
                  long b2;
                  auxKind = this.pos;
                  // At end of input the word is treated as blank, so the plain form below is used.
                  if (errorLevel == Types.ErrLevels.EOF) name = " ";
                  else name = this.readIdentifier();

                  switch (name) {
                      case "while" -> {
                          // A condition on 'loop' is allowed only after a plain do. It emits
                          // LOOPWHILE or LOOPUNTIL with the 16-bit loop top, then the condition.
                          if (stacks[blockDepth].kind == Types.Tokens.DO) {
                              code[codePos++] = (byte) Types.Tokens.LOOPWHILE.code();
                              code[codePos++] = (byte) (stacks[blockDepth].blockStart >> 8);
                              code[codePos++] = (byte) stacks[blockDepth].blockStart;
                              this.parseLogicalChain();
                              blockDepth--;
                          } else {
                              notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Cannot have conditions both ends of the loop", lineNumber), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                              errorLevel = Types.ErrLevels.ERROR;
                          }
                          return Types.Tokens.LOOP;
                      }
                      case "until" -> {
                          if (stacks[blockDepth].kind == Types.Tokens.DO) {
                              code[codePos++] = (byte) Types.Tokens.LOOPUNTIL.code();
                              code[codePos++] = (byte) (stacks[blockDepth].blockStart >> 8);
                              code[codePos++] = (byte) stacks[blockDepth].blockStart;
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
                          if (stacks[blockDepth].kind == Types.Tokens.DOWHILE || stacks[blockDepth].kind == Types.Tokens.DOUNTIL) {
                              // A loop with its test at the top jumps back to the test. Its exit
                              // placeholder at blockStart+1 is then pointed just past this GOTO.
                              code[codePos++] = (byte) Types.Tokens.GOTO.code();
                              code[codePos++] = (byte) (stacks[blockDepth].blockStart >> 8);
                              code[codePos++] = (byte) stacks[blockDepth].blockStart;

                              b2 = (stacks[blockDepth--].blockStart) + 1;
                              code[(int) b2++] = (byte) (codePos >> 8);
                              code[(int) b2++] = (byte) codePos;
                          } else {
                              // A plain do ... loop jumps back to the top unconditionally and has
                              // no exit placeholder.
                              code[codePos++] = (byte) Types.Tokens.GOTO.code();
                              code[codePos++] = (byte) (stacks[blockDepth].blockStart >> 8);
                              code[codePos++] = (byte) (stacks[blockDepth--].blockStart);
                          }
                      }
                  }
              } else {
                  notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - 'loop' out of context", lineNumber), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                  errorLevel = Types.ErrLevels.ERROR;
                  return Types.Tokens.LOOP;
              }

              // After the pop this is the kind of the enclosing block, not the loop just closed.
              return stacks[blockDepth].kind;
          }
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
                      // Analog and digital ports only record their pin number as the symbol
                      // address; no code is emitted.
                      symbolTable.add(new SymbolEntry(Types.SymTypes.ANALOGPORT, port_name, port_pin));
                  }
              }
              return Types.Tokens.ANALOGPORT;
          }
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
              // Flexports are accepted only on the three listed modules, or when moduleId is 0.
              if (moduleId != (byte) Types.ModuleID.dS2824.value()
                      && this.moduleId != (byte) Types.ModuleID.dS378.value()
                      && this.moduleId != (byte) Types.ModuleID.tcp184.value()
                      && this.moduleId != 0) {
                  notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Flexport not available on this module", lineNumber), lineNumber, fileName, CompileMessageType.MessageType.WARNING));
                  errorLevel = Types.ErrLevels.ERROR;
                  return Types.Tokens.FLEXPORTINIT;
              }

              var port_name = this.readIdentifier();
              long mode;
              long port_pin = this.evaluateExpression();
              // Pins 1 to 16 are accepted.
              if (port_pin <= 0 || port_pin > 16) {
                  notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Port does not exist - %d", lineNumber, port_pin), lineNumber, fileName, CompileMessageType.MessageType.WARNING));
                  errorLevel = Types.ErrLevels.ERROR;
                  return Types.Tokens.FLEXPORTINIT;
              }
              altCode[bodyEnd++] = (byte) Types.Tokens.FLEXPORTINIT.code();
              altCode[bodyEnd++] = (byte) port_pin;

              // Pins 1 to 8 take either a scalar variable (type token plus 16-bit address) or a
              // literal mode from 0, 1, 3, 4, 5, 7 and 8. Pins 9 to 16 always get literal mode 0.
              if (port_pin > 0 && port_pin < 9) {
                  this.skipWhitespace();
                  auxKind = this.pos;
                  name = this.readIdentifier();
                  if (symbolTable.contains(Types.SymTypes.VAR, name)) {
                      long type = symbolTable.getValue(Types.SymTypes.VAR, name);
                      long addr = symbolTable.getAddress(Types.SymTypes.VAR, name);
                      if (symbolTable.getElementCount(Types.SymTypes.VAR, name) > 0) {
                          notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Must be single variable, not an array - %s", lineNumber, port_name), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                          errorLevel = Types.ErrLevels.ERROR;
                          return Types.Tokens.TCPIP;
                      }
                      if (type == 1) {
                          altCode[bodyEnd++] = (byte) Types.Tokens.INT8.code();
                      } else if (type == 2) {
                          altCode[bodyEnd++] = (byte) Types.Tokens.INT16.code();
                      } else if (type == 4) {
                          altCode[bodyEnd++] = (byte) Types.Tokens.INT32.code();
                      }
                      altCode[bodyEnd++] = (byte) (addr >> 8);
                      altCode[bodyEnd++] = (byte) (addr & 0xFF);
                  } else {
                      // Not a known variable: pos is rewound so the same text is evaluated as a
                      // constant mode.
                      this.pos = auxKind;
                      altCode[bodyEnd++] = (byte) Types.Tokens.NUM1.code();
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
                  altCode[bodyEnd++] = (byte) Types.Tokens.NUM1.code();
                  altCode[bodyEnd++] = (byte) 0;
              }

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
              long port_baud = this.evaluateExpression();
              long port_inBufSize = this.evaluateExpression();
              long port_outBufSize = this.evaluateExpression();
              if (errorLevel != Types.ErrLevels.NONE) {
                  return Types.Tokens.ZILCH;
              }
              // The first value must be 1 to 3.
              if (port_baud < 1 || port_baud > 3) {
                  notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Serial port out of range", lineNumber), lineNumber, fileName, CompileMessageType.MessageType.WARNING));
                  errorLevel = Types.ErrLevels.ERROR;
                  return Types.Tokens.SERIALINIT;
              }
              // Each buffer gets one extra byte and is at least 4 bytes, e.g. requested sizes of 0
              // and 64 become 4 and 65.
              port_inBufSize += 1;
              port_outBufSize += 1;
              if (port_inBufSize < 4) port_inBufSize = 4;
              if (port_outBufSize < 4) port_outBufSize = 4;

              listing2.append(String.format("%04X   %s\n", dataPos, port_name));

              // SERIALINIT record: opcode, 24-bit data address, 1-byte port value, 24-bit input
              // size, 24-bit output size, 12 bytes in all.
              this.altCode[this.bodyEnd++] = (byte) Types.Tokens.SERIALINIT.code();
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

              // The port's data region is both buffers plus 0x2C (44) bytes, e.g. 65 + 65 + 44 =
              // 174. The new dataPos must stay within 0x10000 (65536).
              dataPos = (int) (dataPos + (port_inBufSize + port_outBufSize + 0x2CL));
              if (dataPos > 0x10000) {
                  notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Not enough remaining memory to allocate serial port - %d Required of %d Available", lineNumber, dataPos, 0x10000), lineNumber, fileName, CompileMessageType.MessageType.WARNING));
                  errorLevel = Types.ErrLevels.ERROR;
              }

              return Types.Tokens.SERIALINIT;
          }
          case "tcpip" -> {
              long v;
              if (!this.expectChar('.')) return Types.Tokens.ZILCH;
              var param = this.readIdentifier();
              // Settings subcommands (hostname to dhcp) are one-time records in altCode. Read,
              // Write and ReadMacAddr are statements emitted into code.
              switch (param) {
                  case "hostname" -> this.emitSubCommand(Types.SubCmds.HOSTNAMESTR, Types.SubCmds.HOSTNAMEVAR);
                  case "ip" -> this.emitSubCommand(Types.SubCmds.IPSTR, Types.SubCmds.IPVAR);
                  case "mask" -> this.emitSubCommand(Types.SubCmds.MASKSTR, Types.SubCmds.MASKVAR);
                  case "gateway" -> this.emitSubCommand(Types.SubCmds.GATEWAYSTR, Types.SubCmds.GATEWAYVAR);
                  case "dns1", "dns" -> this.emitSubCommand(Types.SubCmds.DNS1STR, Types.SubCmds.DNS1VAR);
                  case "dns2" -> this.emitSubCommand(Types.SubCmds.DNS2STR, Types.SubCmds.DNS2VAR);
                  case "port" -> {
                      this.skipWhitespace();
                      // A leading digit means a literal 16-bit port. Otherwise a scalar variable
                      // supplies it as a type token plus 16-bit address.
                      if (Character.isDigit(source.charAt(pos))) {
                          altCode[bodyEnd++] = (byte) Types.Tokens.TCPIP.code();
                          altCode[bodyEnd++] = (byte) Types.SubCmds.TCPPORTSTR.value();
                          v = this.evaluateExpression();
                          altCode[bodyEnd++] = (byte) (v >> 8);
                          altCode[bodyEnd++] = (byte) (v & 0xFF);
                      } else {
                          var v1 = new StringBuilder();
                          if (errorLevel != Types.ErrLevels.NONE) {
                              return Types.Tokens.TCPIP;
                          }
                          altCode[bodyEnd++] = (byte) Types.Tokens.TCPIP.code();
                          altCode[bodyEnd++] = (byte) Types.SubCmds.TCPPORTVAR.value();
                          while (this.isIdentifierChar(source.charAt(pos))) {
                              v1.append(source.charAt(pos++));
                          }
                          if (symbolTable.contains(Types.SymTypes.VAR, v1.toString())) {
                              long type = symbolTable.getValue(Types.SymTypes.VAR, v1.toString());
                              long addr = symbolTable.getAddress(Types.SymTypes.VAR, v1.toString());
                              if (symbolTable.getElementCount(Types.SymTypes.VAR, v1.toString()) > 0) {
                                  notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Must be single variable, not an array - %s", lineNumber, param), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                                  errorLevel = Types.ErrLevels.ERROR;
                                  return Types.Tokens.TCPIP;
                              }
                              if (type == 1) {
                                  altCode[bodyEnd++] = (byte) Types.Tokens.INT8.code();
                              } else if (type == 2) {
                                  altCode[bodyEnd++] = (byte) Types.Tokens.INT16.code();
                              } else if (type == 4) {
                                  altCode[bodyEnd++] = (byte) Types.Tokens.INT32.code();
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
                      altCode[bodyEnd++] = (byte) Types.Tokens.TCPIP.code();
                      this.skipWhitespace();
                      if (isVariableAhead()) {
                          var s = new StringBuilder();
                          if (errorLevel != Types.ErrLevels.NONE) {
                              return Types.Tokens.TCPIP;
                          }
                          altCode[bodyEnd++] = (byte) Types.SubCmds.DHCPVAR.value();
                          while (this.isIdentifierChar(source.charAt(pos))) {
                              s.append(source.charAt(pos++));
                          }
                          if (symbolTable.contains(Types.SymTypes.VAR, s.toString())) {
                              long type = symbolTable.getValue(Types.SymTypes.VAR, s.toString());
                              long addr = symbolTable.getAddress(Types.SymTypes.VAR, s.toString());
                              if (symbolTable.getElementCount(Types.SymTypes.VAR, s.toString()) > 0) {
                                  notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Must be single variable, not an array - %s", lineNumber, param), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                                  errorLevel = Types.ErrLevels.ERROR;
                                  return Types.Tokens.TCPIP;
                              }
                              if (type == 1) {
                                  altCode[bodyEnd++] = (byte) Types.Tokens.INT8.code();
                              } else if (type == 2) {
                                  altCode[bodyEnd++] = (byte) Types.Tokens.INT16.code();
                              } else if (type == 4) {
                                  altCode[bodyEnd++] = (byte) Types.Tokens.INT32.code();
                              }
                              altCode[bodyEnd++] = (byte) (addr >> 8);
                              altCode[bodyEnd++] = (byte) (addr & 0xFF);
                          }
                      } else {
                          altCode[bodyEnd++] = (byte) Types.SubCmds.DHCPCONST.value();
                          v = this.evaluateExpression();
                          // The DHCP setting is stored as 0 or 1; any nonzero value becomes 1.
                          if (v != 0) v = 1;
                          altCode[bodyEnd++] = (byte) v;
                      }
                  }
                  case "Read" -> {
                      code[codePos++] = (byte) Types.Tokens.TCPIP.code();
                      if (!expectChar('(')) return Types.Tokens.TCPIP;
                      // The first byte compileStringSymbol writes at this position is overwritten
                      // with the subcommand, so the subcommand comes right after the TCPIP opcode.
                      auxKind = codePos;
                      this.compileStringSymbol(false);
                      if (errorLevel != Types.ErrLevels.NONE) return Types.Tokens.TCPIP;
                      code[auxKind] = (byte) Types.SubCmds.TCPREAD.value();
                      if (!expectChar(',')) return Types.Tokens.TCPIP;
                      this.codePos = this.emitVariable(this.code, this.codePos);
                      this.expectChar(')');
                  }
                  case "Write" -> {
                      code[codePos++] = (byte) Types.Tokens.TCPIP.code();
                      if (!expectChar('(')) return Types.Tokens.TCPIP;
                      auxKind = codePos;
                      this.compileStringSymbol(false);
                      if (errorLevel != Types.ErrLevels.NONE) return Types.Tokens.TCPIP;
                      code[auxKind] = (byte) Types.SubCmds.TCPWRITE.value();
                      if (!expectChar(',')) return Types.Tokens.TCPIP;
                      this.compileLine();
                      this.expectChar(')');
                  }
                  case "ReadMacAddr" -> {
                      code[codePos++] = (byte) Types.Tokens.TCPIP.code();
                      if (!expectChar('(')) return Types.Tokens.TCPIP;
                      auxKind = codePos;
                      this.compileStringSymbol(false);
                      if (errorLevel != Types.ErrLevels.NONE) return Types.Tokens.TCPIP;
                      code[auxKind] = (byte) Types.SubCmds.TCPREADMAC.value();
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
              if (!this.expectChar('.')) return Types.Tokens.ZILCH;
              switch (this.readIdentifier()) {
                  case "server":
                      altCode[bodyEnd++] = (byte) Types.Tokens.EMAIL.code();
                      altCode[bodyEnd++] = (byte) Types.SubCmds.EMAILSERVER.value();
                      this.parseQuotedString();
                      break;
                  case "username":
                      altCode[bodyEnd++] = (byte) Types.Tokens.EMAIL.code();
                      altCode[bodyEnd++] = (byte) Types.SubCmds.EMAILUSERNAME.value();
                      this.parseQuotedString();
                      break;
                  case "password":
                      altCode[bodyEnd++] = (byte) Types.Tokens.EMAIL.code();
                      altCode[bodyEnd++] = (byte) Types.SubCmds.EMAILPASSWORD.value();
                      this.parseQuotedString();
                      break;
                  case "port":
                      altCode[bodyEnd++] = (byte) Types.Tokens.EMAIL.code();
                      altCode[bodyEnd++] = (byte) Types.SubCmds.EMAILPORTNUM.value();
                      v = this.evaluateExpression();
                      altCode[bodyEnd++] = (byte) (v >> 8);
                      altCode[bodyEnd++] = (byte) (v & 0xFF);
                      break;
                  case "ssl":
                      altCode[bodyEnd++] = (byte) Types.Tokens.EMAIL.code();
                      altCode[bodyEnd++] = (byte) Types.SubCmds.EMAILSSL.value();
                      v = this.evaluateExpression();
                      if (v != 0)
                          v = 1;
                      altCode[bodyEnd++] = (byte) v;
                      break;
                  case "from":
                      altCode[bodyEnd++] = (byte) Types.Tokens.EMAIL.code();
                      altCode[bodyEnd++] = (byte) Types.SubCmds.EMAILFROM.value();
                      this.parseQuotedString();
                      break;
                  // An unknown email setting emits nothing and reports no error.
                  default:
                      break;
              }
              return Types.Tokens.TCPIP;
          }
          case "html" -> {
              long v;
              if (!this.expectChar('.')) return Types.Tokens.ZILCH;
              var param = this.readIdentifier();
              switch (param) {
                  case "port" -> {
                      this.skipWhitespace();
                      if (Character.isDigit(this.source.charAt(this.pos))) {
                          altCode[bodyEnd++] = (byte) Types.Tokens.HTTP.code();
                          altCode[bodyEnd++] = (byte) Types.SubCmds.HTTPPORT.value();
                          v = this.evaluateExpression();
                          altCode[bodyEnd++] = (byte) (v >> 8);
                          altCode[bodyEnd++] = (byte) (v & 0xFF);
                      } else {
                          var v1 = new StringBuilder();
                          if (errorLevel != Types.ErrLevels.NONE) {
                              return Types.Tokens.HTTP;
                          }
                          altCode[bodyEnd++] = (byte) Types.Tokens.HTTP.code();
                          altCode[bodyEnd++] = (byte) Types.SubCmds.HTTPPORTVAR.value();
                          while (this.isIdentifierChar(this.source.charAt(this.pos))) {
                              v1.append(this.source.charAt(this.pos++));
                          }
                          if (symbolTable.contains(Types.SymTypes.VAR, v1.toString())) {
                              long type = symbolTable.getValue(Types.SymTypes.VAR, v1.toString());
                              long addr = symbolTable.getAddress(Types.SymTypes.VAR, v1.toString());
                              if (symbolTable.getElementCount(Types.SymTypes.VAR, v1.toString()) > 0) {
                                  notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Must be single variable, not an array - %s", lineNumber, param), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                                  errorLevel = Types.ErrLevels.ERROR;
                                  return Types.Tokens.HTTP;
                              }
                              if (type == 1) {
                                  altCode[bodyEnd++] = (byte) Types.Tokens.INT8.code();
                              } else if (type == 2) {
                                  altCode[bodyEnd++] = (byte) Types.Tokens.INT16.code();
                              } else if (type == 4) {
                                  altCode[bodyEnd++] = (byte) Types.Tokens.INT32.code();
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
                      altCode[bodyEnd++] = (byte) Types.Tokens.HTTP.code();
                      this.skipWhitespace();
                      if (isVariableAhead()) {
                          var s = new StringBuilder();
                          if (errorLevel != Types.ErrLevels.NONE) {
                              return Types.Tokens.HTTP;
                          }
                          altCode[bodyEnd++] = (byte) Types.SubCmds.HTTPSETVAR.value();
                          while (this.isIdentifierChar(this.source.charAt(this.pos))) {
                              s.append(this.source.charAt(this.pos++));
                          }
                          if (symbolTable.contains(Types.SymTypes.VAR, s.toString())) {
                              long type = symbolTable.getValue(Types.SymTypes.VAR, s.toString());
                              long addr = symbolTable.getAddress(Types.SymTypes.VAR, s.toString());
                              if (symbolTable.getElementCount(Types.SymTypes.VAR, s.toString()) > 0) {
                                  notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Must be single variable, not an array - %s", lineNumber, param), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
                                  errorLevel = Types.ErrLevels.ERROR;
                                  return Types.Tokens.TCPIP;
                              }
                              switch ((int) type) {
                                  case 1:
                                      altCode[bodyEnd++] = (byte) Types.Tokens.INT8.code();
                                      break;
                                  case 2:
                                      altCode[bodyEnd++] = (byte) Types.Tokens.INT16.code();
                                      break;
                                  case 4:
                                      altCode[bodyEnd++] = (byte) Types.Tokens.INT32.code();
                                      break;
                              }
                              altCode[bodyEnd++] = (byte) (addr >> 8);
                              altCode[bodyEnd++] = (byte) (addr & 0xFF);
                          }
                      } else {
                          altCode[bodyEnd++] = (byte) Types.SubCmds.HTTPSETUP.value();
                          v = this.evaluateExpression();
                          if (v != 0)
                              v = 1;
                          altCode[bodyEnd++] = (byte) v;
                      }
                  }
                  case "password" -> {
                      altCode[bodyEnd++] = (byte) Types.Tokens.HTTP.code();
                      this.skipWhitespace();
                      if (source.charAt(pos) == '"') {
                          altCode[bodyEnd++] = (byte) Types.SubCmds.HTTPPASSWORD.value();
                          // A quoted password is stored as literal text; anything else is read as
                          // a string symbol.
                          this.parseQuotedText();
                      } else {
                          altCode[bodyEnd++] = (byte) Types.SubCmds.HTTPPASSVAR.value();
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
                      // The symbol address is the offset of this record in altCode, which
                      // compileClient receives when the port is used. emailport and easymail
                      // follow the same rule.
                      symbolTable.add(new SymbolEntry(Types.SymTypes.CLIENTPORT, name, bodyEnd));
                  }
              }
              altCode[bodyEnd++] = (byte) Types.Tokens.CLIENTPORT.code();
              this.skipWhitespace();
              if (source.charAt(pos) == '"') {
                  altCode[bodyEnd++] = (byte) Types.SubCmds.PARAMLIT.value();
                  if (!this.parseQuotedString()) return Types.Tokens.CLIENTPORT;
              } else {
                  altCode[bodyEnd++] = (byte) Types.SubCmds.PARAMVAR.value();
                  this.parseStringSymbol();
                  if (errorLevel != Types.ErrLevels.NONE) return Types.Tokens.CLIENTPORT;
              }
              // Up to two parameters follow; the second is read only when the first is accepted.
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
                      symbolTable.add(new SymbolEntry(Types.SymTypes.EMAILPORT, name, bodyEnd));
                  }
              }
              altCode[bodyEnd++] = (byte) Types.Tokens.EMAILPORT.code();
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
              altCode[bodyEnd++] = (byte) Types.Tokens.EASYMAIL.code();
              this.skipWhitespace();
              if (source.charAt(pos) == '"') {
                  altCode[bodyEnd++] = (byte) Types.SubCmds.EASYMAILTOSTR.value();
                  this.parseQuotedString();
              } else {
                  altCode[bodyEnd++] = (byte) Types.SubCmds.EASYMAILTOVAR.value();
                  this.parseStringSymbol();
              }

              this.skipWhitespace();
              if (!this.expectChar(',')) return Types.Tokens.ZILCH;
              this.skipWhitespace();
              if (source.charAt(pos) == '"') {
                  altCode[bodyEnd++] = (byte) Types.SubCmds.EASYMAILTOSTR.value();
                  this.parseQuotedString();
              } else {
                  altCode[bodyEnd++] = (byte) Types.SubCmds.EASYMAILTOVAR.value();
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
                      symbolTable.add(new SymbolEntry(Types.SymTypes.UTCPORT, name, 0L));
                  }
              }
              altCode[bodyEnd++] = (byte) Types.Tokens.UTCPORT.code();
              this.skipWhitespace();
              // A string symbol form takes a string variable followed by an int32 variable
              // reference. Otherwise literal hours, optional minutes and a DST value are read.
              if (isStringSymbol()) {
                  altCode[bodyEnd++] = (byte) Types.SubCmds.PARAMVAR.value();
                  this.parseStringSymbol();
                  if (errorLevel != Types.ErrLevels.NONE) return Types.Tokens.UTCPORT;
                  this.parseInt32VarRef();
              } else {
                  altCode[bodyEnd++] = (byte) Types.SubCmds.PARAMLIT.value();
                  long t_hours = this.evaluateExpression();
                  // Hours are clamped to -11..14 and minutes to 0..59. The result is stored as a
                  // 32-bit number of seconds: 5:30 gives 19800, and -3:30 gives -10800 + 1800 =
                  // -9000 because minutes are always added.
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
                  // Only the low byte of the DST value is stored.
                  altCode[bodyEnd++] = (byte) t_dst;
              }
              return Types.Tokens.UTCPORT;
          }
          case "const" -> {
              this.parseConstDecl();
              return Types.Tokens.NUM1;
          }
          case "aes" -> {
              long v;
              if (!this.expectChar('.')) return Types.Tokens.ZILCH;
              switch (this.readIdentifier()) {
                  case "key" -> {
                      this.altCode[bodyEnd++] = (byte) Types.Tokens.AES.code();
                      this.skipWhitespace();
                      if (source.charAt(pos) == '"') {
                          this.altCode[bodyEnd++] = (byte) Types.SubCmds.AESKEY.value();
                          this.parseQuotedString();
                      } else {
                          this.altCode[bodyEnd++] = (byte) Types.SubCmds.AESKEYVAR.value();
                          this.parseStringSymbol();
                      }
                  }
                  case "encrypt" -> {
                      code[codePos++] = (byte) Types.Tokens.AES.code();
                      if (!expectChar('(')) return Types.Tokens.AES;
                      v = codePos;
                      this.compileStringSymbol(false);
                      if (errorLevel != Types.ErrLevels.NONE) return Types.Tokens.AES;
                      code[(int) v] = (byte) Types.SubCmds.AESENCRYPT.value();
                      if (!expectChar(',')) return Types.Tokens.AES;
                      this.compileLine();
                      this.expectChar(')');
                  }
                  case "decrypt" -> {
                      code[codePos++] = (byte) Types.Tokens.AES.code();
                      if (!this.expectChar('(')) return Types.Tokens.AES;
                      v = codePos;
                      this.compileStringSymbol(false);
                      if (errorLevel != Types.ErrLevels.NONE) return Types.Tokens.AES;
                      code[(int) v] = (byte) Types.SubCmds.AESDECRYPT.value();
                      if (!this.expectChar(',')) return Types.Tokens.AES;
                      this.compileLine();
                      this.expectChar(')');
                  }
              }
              return Types.Tokens.AES;
          }
          case "FSopen" -> {
              if (!this.expectChar('(')) return Types.Tokens.FSOPEN;
              code[codePos++] = (byte) Types.Tokens.FSOPEN.code();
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
              code[codePos++] = (byte) Types.Tokens.FSCLOSE.code();
              this.codePos = this.emitVariable(this.code, this.codePos);
              if (errorLevel != Types.ErrLevels.NONE) return Types.Tokens.FSCLOSE;
              this.expectChar(')');
              return Types.Tokens.FSCLOSE;
          }
          case "FSread" -> {
              if (!this.expectChar('(')) return Types.Tokens.FSREAD;
              code[codePos++] = (byte) Types.Tokens.FSREAD.code();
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
              altCode[bodyEnd++] = (byte) Types.Tokens.SETCOUNTERS.code();
              // Position of the count byte, incremented for each counter variable read below.
              long ls = bodyEnd;
              altCode[bodyEnd++] = 0;
              // at most eight counter variables follow
              do {
                  // The name is only peeked and pos restored, so parseInt32VarRef reads it from
                  // the start. The first word that is not a variable ends the list.
                  v1 = this.pos;
                  name = this.readIdentifier2();
                  this.pos = v1;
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
      // Locals are looked up under the same "<function>_<name>_" form used when they were
      // declared.
      var localName = String.format("%s_%s_", currentName, name);
      // Inside a function or thread, stack variables, array refs, local strings and string refs
      // are tried first, so a local hides a global of the same name. Stack variables carry 0xc000
      // on a 16-bit address; the others carry 0xc00000.
      if (mode != 1 && symbolTable.contains(Types.SymTypes.STKVAR, localName)) {
          this.emitVariableAssign(symbolTable.getAddress(Types.SymTypes.STKVAR, localName) | 0xc000L,
                  symbolTable.getValue(Types.SymTypes.STKVAR, localName),
                  symbolTable.getElementCount(Types.SymTypes.STKVAR, localName));
          if (errorLevel != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;

      } else if (mode != 1 && symbolTable.contains(Types.SymTypes.ARRAYREF, localName)) {
              this.emitVariableAssign(symbolTable.getAddress(Types.SymTypes.ARRAYREF, localName) | 0xc00000L,
              symbolTable.getValue(Types.SymTypes.ARRAYREF, localName),
              symbolTable.getElementCount(Types.SymTypes.ARRAYREF, localName));
          if (errorLevel != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;
      } else if (mode != 1 && symbolTable.contains(Types.SymTypes.STRING, localName)) {
          // A '[' after a string name compiles an indexed assignment instead of a whole-string
          // assignment.
          if (source.charAt(pos) == '[') {
              this.compileStringArrayAssign(symbolTable.getAddress(Types.SymTypes.STRING, localName) | 0xc00000L, false);
              if (errorLevel != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;
          } else {
              this.compileStringAssign(symbolTable.getAddress(Types.SymTypes.STRING, localName) | 0xc00000L,
                      symbolTable.getValue(Types.SymTypes.STRING, localName), false);
              if (errorLevel != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;
          }
      } else if (mode != 1 && symbolTable.contains(Types.SymTypes.STRINGREF, localName)) {
          if (source.charAt(pos) == '[') {
              this.compileStringArrayAssign(symbolTable.getAddress(Types.SymTypes.STRINGREF, localName) | 0xc00000L, true);
              if (errorLevel != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;
          } else {
              this.compileStringAssign(symbolTable.getAddress(Types.SymTypes.STRINGREF, localName) | 0xc00000L,
                      symbolTable.getValue(Types.SymTypes.STRINGREF, localName), true);
              if (errorLevel != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;
          }
      } else if (source.charAt(pos) == '(') { // Function call
          // A name followed by '(' is a call. pos goes back to the name so compileFunction reads
          // it itself.
          pos = pos2;
          this.compileFunction();
          if (errorLevel != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;
      } else if (symbolTable.contains(Types.SymTypes.VAR, name)) {
        this.emitVariableAssign(symbolTable.getAddress(Types.SymTypes.VAR, name),
                symbolTable.getValue(Types.SymTypes.VAR, name),
                symbolTable.getElementCount(Types.SymTypes.VAR, name));
        if (errorLevel != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;
      } else if (symbolTable.contains(Types.SymTypes.STRING, name)) {
          if (source.charAt(pos) == '[') {
              this.compileStringArrayAssign(symbolTable.getAddress(Types.SymTypes.STRING, name), false);
              if (errorLevel != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;
          } else {
              this.compileStringAssign(symbolTable.getAddress(Types.SymTypes.STRING, name),
                      symbolTable.getValue(Types.SymTypes.STRING, name), false);
              if (this.errorLevel != Types.ErrLevels.NONE) return Types.Tokens.ZILCH;
          }
      } else if (symbolTable.contains(Types.SymTypes.DIGITALPORT, name)) {
          this.compileDigitalPort(symbolTable.getAddress(Types.SymTypes.DIGITALPORT, name));
      } else if (symbolTable.contains(Types.SymTypes.FLEXPORT, name)) {
          this.compileFlexPort(symbolTable.getAddress(Types.SymTypes.FLEXPORT, name));
      } else if (symbolTable.contains(Types.SymTypes.SERIALPORT, name)) {
          this.compileSerial(symbolTable.getAddress(Types.SymTypes.SERIALPORT, name));
      } else if (symbolTable.contains(Types.SymTypes.CLIENTPORT, name)) {
          this.compileClient(symbolTable.getAddress(Types.SymTypes.CLIENTPORT, name));
      } else if (symbolTable.contains(Types.SymTypes.EMAILPORT, name)) {
          this.compileEmail(symbolTable.getAddress(Types.SymTypes.EMAILPORT, name));
      } else if (symbolTable.contains(Types.SymTypes.EASYMAIL, name)) {
            this.compileEasyMail(symbolTable.getAddress(Types.SymTypes.EASYMAIL, name));
     } else if ("system".equals(name)) {
          // "system" is matched only after every declared symbol kind, so a declared symbol with
          // that name takes precedence.
          this.compileSystemAssign();
      } else {
          notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("File - " + fileName + " Line %d, Error - Unknown Symbol - %s", lineNumber, name), lineNumber, fileName, CompileMessageType.MessageType.SYNTAX_ERROR));
          errorLevel = Types.ErrLevels.ERROR;
          return Types.Tokens.ZILCH;
      }
      return Types.Tokens.STRASSIGN;
  }
}
