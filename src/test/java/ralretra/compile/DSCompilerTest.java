/*
 * Compiles dScript sources written to a temporary folder, then checks the program bytes, the
 * listing, the memory figures and the messages a build reports. Each test calls build, which
 * writes the texts as file1.dsi, file2.dsi and so on, joins them through CompilerFileBuilder, and
 * runs DSCompiler and then WebCompiler. Both compilers feed one shared message list. build never
 * clears that list, so a test that checks messages.get(0) after an earlier build clears it first.
 * Memory figures are read through DSCompiler's static getters after the build.
 */
package ralretra.compile;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Builds like EditorWindow.compileSources: CompilerFileBuilder joins the marked files, DSCompiler
 * and then WebCompiler (here a project without website) compile and report to the listener.
 */
class DSCompilerTest
{
	/**
	 * Declares three RAM variables, one eeint16 and one flint8. The thread calls add, which the
	 * second file of a build must supply; some tests replace lines of this text.
	 */
	static final String MAIN = "int32 x\nint8 flag\nstring msg[20]\neeint16 saved\nflint8 setting\n\n"
			+ "thread main(const)\n  x = 5\n  msg = \"hello\"\n  x = add(x, 3)\n  if x > 7 then\n    flag = 1\n  endif\n"
			+ "  for x = 1 to 10\n    flag = flag + 1\n  next\nendthread\n";

	@TempDir
	Path dir;
	final List<CompilerMessage> messages = new ArrayList<>();
	boolean success;

	/**
	 * Files are numbered from 1, so a message's detail names file1.dsi, file2.dsi and so on, by
	 * each text's place in the arguments.
	 */
	DSCompiler build(String... texts) throws Exception
	{
		String[] files = new String[texts.length];
		for (int i = 0; i < texts.length; i++)
			files[i] = Files.writeString(dir.resolve("file" + (i + 1) + ".dsi"), texts[i]).toString();
		DSCompiler compiler = new DSCompiler(new CompilerFileBuilder(files).source);
		compiler.setNotificationListener(messages::add);
		WebCompiler webCompiler = new WebCompiler(dir + "/");
		webCompiler.setNotificationListener(messages::add);
		// The && short-circuits, so WebCompiler runs only when the script compiled, and success
		// stays false otherwise.
		success = compiler.compile() && webCompiler.compile();
		return compiler;
	}

	@Test
	void compilesTwoFilesIntoProgramListingAndMemoryFigures() throws Exception
	{
		DSCompiler compiler = build(MAIN, "function int32 add(int32 a, int32 b)\n  return a + b\nendfunction\n");
		assertTrue(success, messages.toString());
		assertEquals(Types.ErrLevels.EOF, compiler.errorLevel);
		// x is the first RAM variable, 0x4200: x = 5 follows the six header bytes
		byte[] assign = { (byte) Types.Tokens.INT32ASSIGN.value, 0x42, 0x00, (byte) Types.AssignTypes.ASSIGNX.value,
				(byte) Types.Tokens.NUM1.value, 5 };
		// copyOfRange excludes its end, so this compares bytes 6 through 11.
		assertArrayEquals(assign, Arrays.copyOfRange(compiler.code, 6, 12));
		// The listing shows address 0006 and then the same six bytes in hex. Read together with
		// the array above, this means INT32ASSIGN, ASSIGNX and NUM1 give 6A, 01 and 35 in this
		// build.
		assertTrue(compiler.listing.toString().contains("0006 6A 42 00 01 35 05 "));
		// RAM: x 4 + flag 1 + msg 20+4, add's int32 result aligned to 0x4220 + 4
		assertEquals(36, DSCompiler.getRamUsed());
		// Tracing the RAM figure: 4 + 1 + 24 = 29 bytes end at 0x421D, the next 4-byte boundary is
		// 0x4220, and add's result brings the total to 36. The eeint16 takes the 2 EEPROM bytes,
		// and the flint8 takes the one flash-variable byte.
		assertEquals(2, DSCompiler.getEepromUsed());
		assertEquals(1, DSCompiler.getFlashVarsUsed());
	}

	@Test
	void reportsErrorsWithFileAndLineAndRecursion() throws Exception
	{
		DSCompiler compiler = build(MAIN, "function int32 add(int32 a, int32 b)\n  return a + +\nendfunction\n");
		assertEquals(Types.ErrLevels.ERROR, compiler.errorLevel);
		assertEquals("file2.dsi", messages.get(0).detail);
		assertEquals(2, messages.get(0).line);
		assertEquals(CompileMessageType.MessageType.SYNTAX_ERROR, messages.get(0).type);

		// Cleared so that messages.get(0) is the second build's first message.
		messages.clear();
		// the same names as the failed build above, whose call graph must not linger
		build("int32 x\nthread main(const)\n  x = add(3)\nendthread\n",
				"function int32 add(int32 n)\n  return add(n)\nendfunction\n");
		// add calls itself, which gives a recursive-call warning, and the build still counts as
		// failed.
		assertFalse(success);
		assertEquals(CompileMessageType.MessageType.WARNING, messages.get(0).type);
		assertTrue(messages.get(0).text.contains("recursive call"));
	}
	@Test
	void errorsOfTheSecondPassStopTheBuildAtTheirLine() throws Exception
	{
		// The undefined call is found inside f and must yield exactly one message, naming file and
		// line.
		build("function f()\n  nothere(1)\nendfunction\nthread main(const)\n  f()\nendthread\n");
		assertFalse(success);
		assertEquals(List.of("File - file1.dsi Line 2, Error - Undefined function."), messages.stream().map(m -> m.text).toList());

		messages.clear();
		// in a thread: no later, bogus error moves the editor to another line
		build("int32 x\nthread main(const)\n  x = nothere(2)\nendthread\n");
		assertFalse(success);
		assertTrue(messages.stream().allMatch(m -> m.line == 3), messages.stream().map(m -> m.text).toList().toString());
	}

	@Test
	void lastDeclarationEndsTheSourceAndArrayTriggerIsNamed() throws Exception
	{
		// With the call removed, file2 holds only a declaration, so the joined source ends on a
		// declaration and must still build.
		build(MAIN.replace("x = add(x, 3)", "x = 3"), "int32 libval\n");
		assertTrue(success, messages.toString());

		// An array used as a thread trigger is rejected, and the message ends by naming it.
		build("int8 leds[2]\nthread main(leds)\nendthread\n");
		assertFalse(success);
		assertTrue(messages.get(0).text.endsWith("thread event trigger - leds"), messages.get(0).text);
	}

	@Test
	void emptyLiteralsBuildAndOpenOnesAtTheEndAreReported() throws Exception
	{
		// Empty string literals, both as a case value and as an assert argument, must compile.
		build("serialport sp 1 16 16\nstring s[10]\nint32 x\nthread main(const)\n  select s\n  case \"\"\n    x = 1\n"
				+ "  case \"b\"\n    x = 2\n  endselect\n  assert sp s \"\"\n  x = 3\nendthread\n");
		assertTrue(success, messages.toString());

		build("string s[10]\nthread main(const)\n  s = \"abc");
		assertEquals("File - file1.dsi Line 3, Error - '\"' expected", messages.get(0).text);
		messages.clear();
		// A #define with nothing after it at the very end of the text.
		build("thread main(const)\nendthread\n#define ");
		assertTrue(messages.get(0).text.endsWith("expected value for #define"), messages.toString());
	}

	@Test
	void functionEndsInReturnAndAssertTakesALocal() throws Exception
	{
		// y is a local of f, used by assert. f has no explicit return.
		DSCompiler compiler = build("serialport sp 1 16 16\nint32 x\nfunction f()\n  int32 y\n  assert sp y 5\n  x = 17\nendfunction\n"
				+ "thread main(const)\n  f()\nendthread\n");
		assertTrue(success, messages.toString());
		String listing = compiler.listing.toString();
		// y is the first stack variable, C0 00; x = 17 ends in 11, the value of RETURN
		assertTrue(listing.contains(" C0 00 35 05 "), listing);
		// Needs a listing line whose only byte is 11, padded with spaces or dots up to the
		// endfunction text, so endfunction itself emits that one byte.
		assertTrue(listing.matches("(?s).*\n[0-9A-F]{4} 11 [ .]*endfunction\n.*"), listing);
	}

	@Test
	void operandsAndCallsThatGiveNoCodeAreErrors() throws Exception
	{
		String head = "string s[10]\nint32 x\nclientport cp \"host\" 80 1\nemailport ep \"mail\"\nthread t(const)\nendthread\n"
				+ "thread main(const)\n  ";
		for (String line : List.of("x = s + 1", "x = t", "cp.Wrte", "ep.Sned")) {
			messages.clear();
			build(head + line + "\nendthread\n");
			assertFalse(success, line);
			assertEquals(8, messages.get(0).line, line);
		}
	}
}
