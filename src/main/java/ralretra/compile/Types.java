package ralretra.compile;

/**
 * The compiler's token, sub-command and symbol kinds and their byte values.
 */
public class Types
{
	/**
	 * Byte-code opcodes and operand markers, written as one byte into the program image. The
	 * last group only names statements and blocks and is never emitted.
	 */
	public enum Tokens
	{
		GOTO(0x01), IF(0x02), ELSEIF(0x03), FOR(0x04), NEXT(0x05), SELECT(0x06), SELECT2(0x07), CASE(0x08),
		CASE2(0x09), IS(0x0A), TO(0x0B), ENDSELECT(0x0C), DOWHILE(0x0D), DOUNTIL(0x0E), LOOPWHILE(0x0F), LOOPUNTIL(0x10),
		RETURN(0x11), FUNCTION(0x12), THREADSUSPEND(0x13), THREADSTART(0x14), THREADSLEEP(0x15), RUNSCHEDULER(0x16), ASSERT(0x17), SETCOUNTERS(0x18),
		CREATESTRING(0x20), CREATETHREAD(0x21), CREATEARRAY(0x22), SERIALINIT(0x23), FLEXPORTINIT(0x24), TCPIP(0x25), EMAIL(0x26), HTTP(0x27),
		AES(0x28), CLIENTPORT(0x29), EMAILPORT(0x2A), EASYMAIL(0x2B), UTCPORT(0x2C),
		INT8(0x30), INT16(0x31), INT32(0x32), ARRAY(0x33), ARRAYREF(0x34), NUM1(0x35), NUM2(0x36), NUM4(0x37),
		LITSTR(0x38), STRING(0x39), STRINGREF(0x3A), STRINGSECTION(0x3B), VARn(0x3C), VARr(0x3D), VARx(0x3E), EVALBREAK(0x3F),
		OPENBRACKET(0x40), CLOSEBRACKET(0x41), DIGITALPORT(0x42), ANALOGPORT(0x43), FLEXPORT(0x44), SERIAL(0x45), SYSTEM(0x46), UTCPROCESS(0x47),
		PLUS(0x50), MINUS(0x51), MULTIPLY(0x52), DIVIDE(0x53), MODULUS(0x54), AND(0x55), OR(0x56), XOR(0x57),
		SHIFTLEFT(0x58), SHIFTRIGHT(0x59), EQUAL(0x5A), NOTEQUAL(0x5B), LESS(0x5C), LESSOREQ(0x5D), GREATER(0x5E), GREATEROREQ(0x5F),
		LOGICALAND(0x60), LOGICALOR(0x61), STRINGPLUS(0x62),
		INT8ASSIGN(0x68), INT16ASSIGN(0x69), INT32ASSIGN(0x6A), ARRAYASSIGN(0x6B), ARRAYREFASSIGN(0x6C), STRASSIGN(0x6D), STRASSIGNIND(0x6E), STRARYASSIGN(0x6F),
		STRARYASSIGNIND(0x70), SYSTEMASSIGN(0x71),
		HEX(0x78), DEC(0x79), BIN(0x7A), CTL(0x7B),
		FSOPEN(0x80), FSCLOSE(0x81), FSREAD(0x82), CLIENTWRITE(0x83), CLIENTPROCESS(0x84), EMAILWRITE(0x85), EMAILPROCESS(0x86), EASYMAILWRITE(0x87),
		EASYMAILPROCESS(0x88),
		ZILCH(0x00),
		THEN(0xF1), ELSE(0xF2), CASEELSE(0xF3), DO(0xF4), LOOP(0xF5), THREAD(0xF6), ENDFUNCTION(0xF7);

		public final int value;

		Tokens(int value)
		{
			this.value = value;
		}
	}

	/**
	 * The byte that follows a main token and selects its setting, member or operation.
	 */
	public enum SubCmds
	{
		HOSTNAMESTR(0x01), HOSTNAMEVAR(0x02), IPSTR(0x03), IPVAR(0x04), MASKSTR(0x05), MASKVAR(0x06), GATEWAYSTR(0x07), GATEWAYVAR(0x08),
		DNS1STR(0x09), DNS1VAR(0x0A), DNS2STR(0x0B), DNS2VAR(0x0C), TCPPORTSTR(0x0D), TCPPORTVAR(0x0E), DHCPVAR(0x0F), DHCPCONST(0x10),
		TCPREAD(0x11), TCPWRITE(0x12), TCPREADMAC(0x13),
		EMAILSERVER(0x18), EMAILUSERNAME(0x19), EMAILPASSWORD(0x1A), EMAILPORTNUM(0x1B), EMAILSSL(0x1C), EMAILFROM(0x1D),
		HTTPPORT(0x20), HTTPPORTVAR(0x21), HTTPSETUP(0x22), HTTPSETVAR(0x23), HTTPPASSWORD(0x24), HTTPPASSVAR(0x25),
		PARAMLIT(0x28), PARAMVAR(0x29), EASYMAILTOSTR(0x2A), EASYMAILTOVAR(0x2B), AESKEY(0x2C), AESKEYVAR(0x2D), AESENCRYPT(0x2E), AESDECRYPT(0x2F),
		BYTESTOREAD(0x30), BYTESTOWRITE(0x31), BYTESAVAIL(0x32), BREAK(0x33), BAUDRATE(0x34), STOPBITS(0x35), PARITY(0x36), SERIALREAD(0x37),
		SERIALWRITE(0x38),
		INSTDESPATCH(0x40), BOOTTMR(0x41), MODULEID(0x42), VERH(0x43), VERL(0x44), FLASHPENDING(0x45), RANDOM(0x46), MYIP(0x47),
		RELAYS(0x48), SCHEDULES(0x49),
		LENGTH(0x50), SIZE(0x51), INDEX(0x52), BOOLEVAL(0x53), ISBOOL(0x54), GETNUMASCII(0x55), GETNUMBINARY(0x56), CRC(0x57),
		TOUPPER(0x58), TOLOWER(0x59), MID(0x5A), GETTEXT(0x5B),
		YEAR(0x60), MONTH(0x61), DAY(0x62), WDAY(0x63), HOUR(0x64), MINUTE(0x65), SECOND(0x66);

		public final int value;

		SubCmds(int value)
		{
			this.value = value;
		}
	}

	/**
	 * Kinds of symbol table entries.
	 */
	public enum SymTypes
	{
		VAR, STKVAR, ARRAYREF, STRING, STRINGREF, CONST, FUNCTION, THREAD, LABEL,
		ANALOGPORT, DIGITALPORT, FLEXPORT, SERIALPORT, CLIENTPORT, EMAILPORT, EASYMAIL, UTCPORT
	}

	/**
	 * Assignment operators; 0 stands for "no operator", so none of them is 0.
	 */
	public enum AssignTypes
	{
		ASSIGNX(1), ASSIGNPLUS(2), ASSIGNMINUS(3), ASSIGNMULT(4), ASSIGNDIV(5), ASSIGNMOD(6),
		ASSIGNAND(7), ASSIGNOR(8), ASSIGNXOR(9), ASSIGNSHIFTLEFT(10), ASSIGNSHIFTRIGHT(11);

		public final int value;

		AssignTypes(int value)
		{
			this.value = value;
		}
	}

	/**
	 * What starts a thread, the trigger byte of its CREATETHREAD record.
	 */
	public enum ThreadType
	{
		TIMER(1), PINHIGH(2), PINLOW(3), PINTOG(4), CONST(5), TCPIP(6), VAR(7);

		public final int value;

		ThreadType(int value)
		{
			this.value = value;
		}
	}

	/**
	 * The state a thread starts in.
	 */
	public enum ThreadStatus
	{
		STOPPED(0), RUNNING(1);

		public final int value;

		ThreadStatus(int value)
		{
			this.value = value;
		}
	}

	/**
	 * NONE while compiling, ERROR after a reported error, EOF when the source was read to its end.
	 */
	public enum ErrLevels
	{
		NONE(0), ERROR(1), EOF(2);

		public final int code;

		ErrLevels(int code)
		{
			this.code = code;
		}
	}

	/**
	 * Module device types, as Module.getDeviceType() returns them.
	 */
	public enum ModuleID
	{
		dS2824(34), dS378(35), tcp184(36);

		public final int value;

		ModuleID(int value)
		{
			this.value = value;
		}
	}
}
