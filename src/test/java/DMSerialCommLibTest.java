/*
 * Checks, with no board attached, that values convert to chars and back, and that an action on an
 * unconnected instance throws.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * Tests of DMSerialCommLib that need no DM Board
 */
public class DMSerialCommLibTest {
	
	@Test
	public void valueGoesToCharsAndBack() {
		// 0x1234 over two chars puts the high byte 0x12 first.
		String chars = DMSerialCommLib.valueToChars(0x1234, 2);
		assertEquals("\u0012\u0034", chars);
		assertEquals(0x1234, DMSerialCommLib.charsToValue(chars));
		// A byte of -1 comes out as the single char 0xFF.
		assertEquals("\u00FF", DMSerialCommLib.valueToChars((byte) -1, 1));
	}
	
	@Test
	public void actionWithoutConnectionThrows() {
		try {
			// A fresh instance has never connected, so the erase must throw.
			new DMSerialCommLib().eraseEntireFlash();
			fail("erase started without a connection");
		} catch (DMCompilerException ex) {
			assertEquals("Serial Port is not Connected to DM Board", ex.getExceptionType());
		}
	}
}
