import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests of the DM Board jobs, run against the board stand-in: stubs/with-board mvn -B test
 * The tests share one board, so each sets up the flash it reads.
 */
public class DMBoardJobsTest {
	
	private static DMSerialCommLib board = new DMSerialCommLib();
	private static boolean found = false;
	
	@BeforeClass
	public static void findBoard() throws DMCompilerException {
		found = board.serialAutoConnect();
	}
	
	/**
	 * Poll an action's done flag, as a caller does
	 * @param done the action's isXDone
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		long start = System.currentTimeMillis();
		while (!done.getAsBoolean()) {
			assertTrue("action timed out", System.currentTimeMillis() - start < 60000);
			Thread.sleep(5);
		}
	}
	
	private static String read(int start_addr, int num_char) throws Exception {
		board.readStringFromFlash(start_addr, num_char);
		waitFor(board::isReadDone);
		return board.getReadData();
	}
	
	private static void write(int start_addr, String string, boolean overwrite) throws Exception {
		if (overwrite)
			board.overwriteStringToFlash(start_addr, string);
		else
			board.writeStringToFlash(start_addr, string);
		waitFor(board::isWriteDone);
	}
	
	private static String eraseAndDump(String string) throws Exception {
		board.eraseEntireFlash();
		waitFor(board::isEraseDone);
		write(0, string, false);
		board.dumpWholeFlash();
		waitFor(board::isDumpDone);
		return board.getFlashDumpData();
	}
	
	@Test
	public void autoConnectFindsBoard() {
		assertTrue(found);
		assertEquals("/dev/ttyUSB0", board.getPortName());
		assertEquals(1, board.getDMBoardVersion());
	}
	
	@Test
	public void disconnectEndsWriteThenConnect() throws Exception {
		String port = board.getPortName();
		board.writeStringToFlash(3000, "0123456789");
		Thread.sleep(12);
		board.serialDisconnect();
		assertFalse(board.isConnected());
		waitFor(board::isWriteDone);
		board.serialConnect(port, 9600);
		assertTrue(board.isConnected());
		assertTrue(board.getWriteStatus() < 1.0d);
	}
	
	@Test
	public void writeThenReadBack() throws Exception {
		write(1000, "\u00FF\u00FF\u00FF", true);
		write(1000, "a\n\u0000", false);
		assertEquals("a\n\u0000", read(1000, 3));
	}
	
	@Test
	public void overwriteReplacesWrittenBytes() throws Exception {
		write(2000, "0", true);
		write(2000, "1", false);
		assertEquals("0", read(2000, 1));
		write(2000, "1", true);
		assertEquals("1", read(2000, 1));
	}
	
	@Test
	public void eraseEmptiesDump() throws Exception {
		assertEquals("", eraseAndDump(""));
	}
	
	@Test
	public void dumpReturnsDataFromZero() throws Exception {
		assertEquals("DM\u00FFok", eraseAndDump("DM\u00FFok\u00FF"));
	}
	
	@Test
	public void verifyFindsChangedByte() throws Exception {
		eraseAndDump("code");
		board.verifyFlashContent("code");
		waitFor(board::isVerifyDone);
		assertTrue(board.isVerifyOK());
		board.verifyFlashContent("cope");
		waitFor(board::isVerifyDone);
		assertFalse(board.isVerifyOK());
		assertEquals(2, board.verifyErrorByte());
	}
	
	@Test
	public void flashEndStopsWriteAndRead() throws Exception {
		int last = DMSerialCommLib.FLASH_MAX_ADDR - 1;
		write(last, "x", true);
		try {
			board.writeStringToFlash(last, "yz");
			fail("write past the flash end started");
		} catch (DMCompilerException ex) {
			assertEquals("Address Higher than Flash Upper Limit", ex.getExceptionType());
		}
		assertEquals("x", read(last, 1));
		assertEquals(2, read(last, 3).length());
	}
}
