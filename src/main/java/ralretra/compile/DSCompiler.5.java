package ralretra.compile;

import java.util.ArrayList;
import java.util.List;

public class DSCompiler extends CompilerBase
{
    private List<String> identifiers = new ArrayList<>();

    private String fileName = "";
    private final String source;
    private final StringBuilder listing2 = new StringBuilder();

    private int indentWidth = 3;
    private int eeMemoryLimit = 16384;
    private int dataLimit = 16896;
    private int maxLoops = 10000;

    private int pass = 1;
    private int defaultPortSize = 2;
    private int addrWidth = 3;

    /**
     * These three fields are static, so every DSCompiler instance shares and overwrites them.
     */
    private static int lastKind;
    private static int codeBase;
    private int mode;
    private String currentName;
    private static int codePos;
    private final byte[] altCode;

    public final byte[] code;

    private long lineNumber;
    private int pos;
    private final byte[] constBytes;
    private final byte moduleId;

    public Types.ErrLevels errorLevel;

    private int emitFlexPort(byte[] code, int codePos)
    {
        String name = readIdentifier2();

        long value = symbolTable.getValue(Types.SymTypes.FLEXPORT, name);
        code[codePos++] = (byte) Types.Tokens.FLEXPORT.intValue;
        // Only the low byte of the flex port value is emitted, so a value of 0x1FF is written as
        // FF.
        code[codePos++] = (byte) (value & 0xff);
        return codePos;
    }

    private boolean matchSerialPort()
    {
        int savePos = pos;

        boolean found = false;
        String name = readIdentifier2();

        if(symbolTable.contains(Types.SymTypes.SERIALPORT, name))
        {
            if(expectChar('.'))
            {
                found = true;
            }
        }

        // Position is restored even on a match, so emitSerial reads the port name again itself.
        // matchTcpip and matchSystem, by contrast, leave pos after the keyword when they succeed.
        pos = savePos;
        return found;
    }

    private int emitSerial(byte[] code, int codePos)
    {
        String name = readIdentifier2();


        long value = symbolTable.getValue(Types.SymTypes.SERIALPORT, name);
        code[codePos++] = (byte) Types.Tokens.SERIAL.intValue;

        // The port value is written as three big-endian bytes, so 0x012345 becomes 01 23 45. Bits
        // above 24 are dropped.
        code[codePos++] = (byte) (value >> 16);
        code[codePos++] = (byte) (value >> 8);
        code[codePos++] = (byte) (value);

        expectChar('.');

        switch(name = readIdentifier2())
        {
            case "BytesToRead":
                code[codePos++] = (byte) Types.SubCmds.BYTESTOREAD.intValue;
                break;
            case "BytesToWrite":
                code[codePos++] = (byte) Types.SubCmds.BYTESTOWRITE.intValue;
                break;
            case "BytesAvailable":
                code[codePos++] = (byte) Types.SubCmds.BYTESAVAIL.intValue;
                break;
            case "Break":
                code[codePos++] = (byte) Types.SubCmds.BREAK.intValue;
                break;
            case "BaudRate":
                code[codePos++] = (byte) Types.SubCmds.BAUDRATE.intValue;
                break;
            case "StopBits":
                code[codePos++] = (byte) Types.SubCmds.STOPBITS.intValue;
                break;
            case "Parity":
                code[codePos++] = (byte) Types.SubCmds.PARITY.intValue;
                break;
            // The token and port bytes are already written when an unknown member is reported, so
            // the caller must check errorLevel rather than the returned position.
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

    private boolean matchTcpip()
    {
        // On success pos stays after "tcpip", so emitTcpip starts at the '.'. Only a miss rewinds.
        int savePos = pos;

        if(readIdentifier2().equals("tcpip"))
        {
            return true;
        }

        pos = savePos;
        return false;
    }

    private int emitTcpip(byte[] code, int codePos)
    {
        // The token is written before the '.' is checked, so without a member only the bare TCPIP
        // token is emitted.
        code[codePos++] = (byte) Types.Tokens.TCPIP.intValue;

        if(!expectChar('.'))
        {
            return codePos;
        }

        String name;

        switch(name = readIdentifier())
        {
            case "Length":
                code[codePos++] = (byte) Types.SubCmds.LENGTH.intValue;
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

    private boolean matchSystem()
    {
        // On success pos stays after "system", so emitSystem starts at the '.'. Only a miss
        // rewinds.
        int savePos = pos;

        if(readIdentifier2().equals("system"))
        {
            return true;
        }

        pos = savePos;
        return false;
    }

    private int emitSystem(byte[] code, int codePos)
    {
        // The token is written before the '.' is checked, so without a member only the bare SYSTEM
        // token is emitted.
        code[codePos++] = (byte) Types.Tokens.SYSTEM.intValue;

        if(!expectChar('.'))
        {
            return codePos;
        }

        String name;

        switch(name = readIdentifier())
        {
            case "DespatchCounter":
                code[codePos++] = (byte) Types.SubCmds.INSTDESPATCH.intValue;
                break;
            case "Booting":
                code[codePos++] = (byte) Types.SubCmds.BOOTTMR.intValue;
                break;
            case "ModuleID":
                code[codePos++] = (byte) Types.SubCmds.MODULEID.intValue;
                break;
            case "VerMajor":
                code[codePos++] = (byte) Types.SubCmds.VERH.intValue;
                break;
            case "VerMinor":
                code[codePos++] = (byte) Types.SubCmds.VERL.intValue;
                break;
            case "FlashPending":
                code[codePos++] = (byte) Types.SubCmds.FLASHPENDING.intValue;
                break;
            case "Random":
                code[codePos++] = (byte) Types.SubCmds.RANDOM.intValue;
                break;
            case "MyIP":
                code[codePos++] = (byte) Types.SubCmds.MYIP.intValue;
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

    private boolean isFunctionCall()
    {
        // lineNumber is saved along with pos so that the probe leaves the scanner exactly as it
        // found it, whatever the result.
        int savePos = pos;
        long saveLineNumber = lineNumber;

        boolean result = false;

        if(readIdentifier2().length() > 0)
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

    private void compileFunction()
    {
        String name;
        // Header and arguments together must fit in 1000 bytes, or writing to localCode throws
        // ArrayIndexOutOfBoundsException.
        byte[] localCode = new byte[1000];
        int localPos = 0;
        int address;
        int locals;
        int paramCount;
        int paramIndex = 0;
        byte type;

        name = readIdentifier2();

        // Only in scope 2 must the function already be defined. There it is tagged as owned by
        // currentName, and the argument count is checked against the definition further down. In
        // other scopes neither check runs.
        if(symbolTable.scope == 2)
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

            symbolTable.setOwner(Types.SymTypes.FUNCTION, name, currentName);
        }


        // The call header is the FUNCTION token, a 2-byte big-endian address, a 2-byte big-endian
        // locals size and a 1-byte parameter count. For example, address 0x0123 with locals size 4
        // and 2 parameters gives FUNCTION 01 23 00 04 02. Bits beyond these widths are dropped.
        localCode[localPos++] = (byte) Types.Tokens.FUNCTION.intValue;
        address = (int) symbolTable.getValue(Types.SymTypes.FUNCTION, name);
        localCode[localPos++] = (byte) (address >> 8);
        localCode[localPos++] = (byte) (address);
        locals = symbolTable.getLocalsSize(Types.SymTypes.FUNCTION, name);
        localCode[localPos++] = (byte) (locals >> 8);
        localCode[localPos++] = (byte) (locals);
        paramCount = symbolTable.getParamCount(Types.SymTypes.FUNCTION,name);
        localCode[localPos++] = (byte) (paramCount);

        skipWhitespace();

        do
        {
            // The first pass steps over the opening parenthesis and later passes step over the
            // comma. An empty list "()" therefore yields no arguments, and the loop ends on the
            // ')'.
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

                // Parameter indices passed to getParamType are 1-based. Each argument is a type
                // byte followed by its payload: a string reference for type 5, an array reference
                // for type 6, and a compiled value for any other type.
                type = (byte) symbolTable.getParamType(Types.SymTypes.FUNCTION,name, ++paramIndex);

                localCode[localPos++] = (byte) type;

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

        if(source.charAt(pos++) != ')')
        {
            notificationListener.compilerStatusUpdate(
                    new CompilerMessage(
                            String.format("File - %s Line %d, Error - ')' expected - %c", fileName, lineNumber, source.charAt(pos)),
                            lineNumber,
                            fileName,
                            CompileMessageType.MessageType.SYNTAX_ERROR
                    )
            );

            errorLevel = Types.ErrLevels.ERROR;

            return;
        }

        if(symbolTable.scope == 2)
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

        // Arguments are built in localCode and copied into code only after every check has passed,
        // so a failed call leaves no partial bytes in code. The copy starts at the static codePos
        // and advances it.
        for(int index = 0; index < localPos; ++index)
        {
            code[codePos++] = localCode[index];
        }
    }

    private static int emitNumber(byte[] code, int codePos, long value)
    {
        // Picks the shortest encoding after the size token: -128..127 in one byte, -32768..32767
        // in two bytes, otherwise four big-endian bytes. For example, 100 gives NUM1 64, 300 gives
        // NUM2 01 2C, 70000 gives NUM4 00 01 11 70, and -1 gives NUM1 FF. Bits above 32 are
        // dropped.
        if(value > -129 && value < 128)
        {
            code[codePos++] = (byte) Types.Tokens.NUM1.intValue;
            code[codePos++] = (byte) (value & 0xff);
        } else if(value > -32769 && value < 32768)
        {
            code[codePos++] = (byte) Types.Tokens.NUM2.intValue;
            code[codePos++] = (byte) (value >> 8);
            code[codePos++] = (byte) (value & 0xff);
        } else {
            code[codePos++] = (byte) Types.Tokens.NUM4.intValue;
            code[codePos++] = (byte) (value >> 24);
            code[codePos++] = (byte) (value >> 16);
            code[codePos++] = (byte) (value >> 8);
            code[codePos++] = (byte) (value & 0xff);
        }
        return codePos;
    }

    private int parseBinary()
    {
        StringBuilder number = new StringBuilder();

        ++pos; // skip the prefix character

        while(source.charAt(pos) == '0' || source.charAt(pos) == '1')
        {
            number.append(source.charAt(pos++));
        }

        // An empty digit run, or a value past the positive int range, makes Integer.parseInt throw
        // NumberFormatException.
        return Integer.parseInt(number.toString(), 2);
    }

    private long parseHex()
    {
        StringBuilder number = new StringBuilder();

        // One prefix character is skipped, then an optional x or X. Both "0x1F" and a
        // one-character prefix form reach the digits.
        ++pos;

        if(source.charAt(pos) == 'x' || source.charAt(pos) == 'X')
        {
            ++pos;
        }

        while(isHexDigit(source.charAt(pos)))
        {
            number.append(source.charAt(pos++));
        }

        // No digits, or a value beyond the signed 64-bit range, makes Long.parseLong throw
        // NumberFormatException.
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

    private int parseCharConstant()
    {
        // Exactly one unescaped character is accepted between the quotes. If the closing quote is
        // missing, the error is reported but the character is still returned, and pos has moved
        // past the checked position.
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

        // With neither sign nor digits, 0 is returned and nothing is consumed. A lone '-' still
        // reaches Integer.parseInt and throws, as does a value outside the int range.
        if(number.toString().length() == 0)
        {
            return 0;
        }

        return Integer.parseInt(number.toString());
    }

    /**
     * Returns the new code position after an operator, or 0 when no operator was consumed or an
     * error is pending. Callers treat 0 as "no operator".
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
            int save = pos++;
            skipWhitespace();

            // check for string
            if(source.charAt(pos) != '"')
            {
                code[codePos++] = (byte) Types.Tokens.PLUS.intValue;
                return codePos;
            }
            // A '+' followed by a string literal is neither emitted nor consumed. The caller sees
            // no operator, with pos back on the '+'.
            pos = save;

        } else if(source.charAt(pos) == '-')
        {

            code[codePos++] = (byte) Types.Tokens.MINUS.intValue;
            ++pos;

            return codePos;

        }else if(source.charAt(pos) == '*')
        {
            code[codePos++] = (byte) Types.Tokens.MULTIPLY.intValue;
            ++pos;

            return codePos;

        } else if(source.charAt(pos) == '/' && source.charAt(pos + 1) == '/')
        {
            code[codePos++] = (byte) Types.Tokens.MODULUS.intValue;
            pos += 2;
            return codePos;

        } else if(source.charAt(pos) == '/')
        {
            code[codePos++] = (byte) Types.Tokens.DIVIDE.intValue;
            ++pos;

            return codePos;

        } else if(source.charAt(pos) == '&')
        {
            code[codePos++] = (byte) Types.Tokens.AND.intValue;
            ++pos;

            return codePos;

        } else if(source.charAt(pos) == '|')
        {
            code[codePos++] = (byte) Types.Tokens.OR.intValue;
            ++pos;

            return codePos;

        } else if(source.charAt(pos) == '^')
        {
            code[codePos++] = (byte) Types.Tokens.XOR.intValue;
            ++pos;

            return codePos;

        } else if(source.charAt(pos) == '<' && source.charAt(pos + 1) == '<')
        {
            code[codePos++] = (byte) Types.Tokens.SHIFTLEFT.intValue;
            pos += 2;

            return codePos;

        } else if(source.charAt(pos) == '>' && source.charAt(pos + 1) == '>')
        {
            code[codePos++] = (byte) Types.Tokens.SHIFTRIGHT.intValue;
            pos += 2;

            return codePos;
        }

        return 0;
    }

    /**
     * Emits only the 2-byte big-endian address of the variable, with no token. The variable must
     * be a non-array of type 4, which the messages report as int32.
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

        // Outside mode 1, a stack variable keyed currentName_id_ is tried first and shadows a
        // global of the same name. In mode 1 only globals are looked up.
        if(mode != 1)
        {
            key = String.format("%s_%s_", currentName, id.toString());
        }

        boolean found = false;

        // A stack address is marked by OR-ing 0xC000 onto its offset, so offset 5 is emitted as C0
        // 05.
        if(mode != 1 && symbolTable.contains(Types.SymTypes.STKVAR, key))
        {
            // stack variable
            value = 0xc000 | symbolTable.getValue(Types.SymTypes.STKVAR, key);
            type = symbolTable.getType(Types.SymTypes.STKVAR, key);
            arraySize = symbolTable.getArraySize(Types.SymTypes.STKVAR, key);
            found = true;
        } else if(symbolTable.contains(Types.SymTypes.VAR, id.toString()))
        {
            // normal variable
            type = symbolTable.getType(Types.SymTypes.VAR, id.toString());
            value = symbolTable.getValue(Types.SymTypes.VAR, id.toString());
            arraySize = symbolTable.getArraySize(Types.SymTypes.VAR, id.toString());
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
     * Maps an option word to its numeric code. A return of 0 covers both the "off"-type words and
     * any rejected word, so callers must check errorLevel to tell them apart.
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
                // A moduleId of 0 accepts every module-specific option. Otherwise only the listed
                // modules may use the option, and any other module sets errorLevel to ERROR.
                if(moduleId == (byte) Types.ModuleID.dS378.intValue || moduleId == 0)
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
                        moduleId == (byte) Types.ModuleID.dS2824.intValue ||
                                moduleId == (byte) Types.ModuleID.tcp184.intValue ||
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
                        moduleId == (byte) Types.ModuleID.dS2824.intValue ||
                                moduleId == (byte) Types.ModuleID.tcp184.intValue ||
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
                if(moduleId == (byte) Types.ModuleID.tcp184.intValue || moduleId == 0)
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
                if(moduleId == (byte) Types.ModuleID.tcp184.intValue || moduleId == 0)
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

}
