import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * Stand-in for the DM Board, a device on a serial port that these machines lack.
 * It answers the frames DMSerialCommLib sends on one end of a pty pair, and keeps its
 * flash in a file, so that what one run writes a later run reads.
 * Run as: java stubs/DMBoard.java PTY FLASHFILE [VERSION]
 */
public class DMBoard {
	
	private static final int FLASH_SIZE = 31488;
	
	public static void main(String[] args) throws IOException {
		int version = args.length > 2 ? Integer.parseInt(args[2]) : 1;
		File flashFile = new File(args[1]);
		if (!flashFile.exists()) {
			try (FileOutputStream out = new FileOutputStream(flashFile)) {
				out.write(erasedFlash());
			}
		}
		try (RandomAccessFile flash = new RandomAccessFile(flashFile, "rw");
				InputStream in = new FileInputStream(args[0]);
				OutputStream out = new FileOutputStream(args[0])) {
			System.out.println("DM Board ready on " + args[0]);
			int first = in.read();
			int second = in.read();
			while (second >= 0) {
				String command = "" + (char) first + (char) second;
				if (command.equals("id")) {
					readFrame(in, 1);
					out.write(("DM_ICS_" + (char) version).getBytes("ISO-8859-1"));
				} else if (command.equals("rd")) {
					int[] frame = readFrame(in, 3);
					int addr = frame[0] * 256 + frame[1];
					int data = 0xFF;
					if (addr < FLASH_SIZE) {
						flash.seek(addr);
						data = flash.read();
					}
					out.write(data);
				} else if (command.equals("wr") || command.equals("rw")) {
					int[] frame = readFrame(in, 4);
					int addr = frame[0] * 256 + frame[1];
					if (addr < FLASH_SIZE) {
						flash.seek(addr);
						// flash programming can only clear bits, the overwrite sets the byte
						int data = command.equals("wr") ? flash.read() & frame[2] : frame[2];
						flash.seek(addr);
						flash.write(data);
					}
				} else if (command.equals("da")) {
					readFrame(in, 1);
					flash.seek(0);
					flash.write(erasedFlash());
				} else {
					// not a command: look for one starting at the next byte
					first = second;
					second = in.read();
					continue;
				}
				out.flush();
				first = in.read();
				second = in.read();
			}
		}
	}
	
	/**
	 * Get the content of an erased flash
	 * @return FLASH_SIZE bytes of 0xFF
	 */
	private static byte[] erasedFlash() {
		byte[] erased = new byte[FLASH_SIZE];
		Arrays.fill(erased, (byte) 0xFF);
		return erased;
	}
	
	/**
	 * Read the rest of a frame, by its length
	 * @param in the board's end of the serial line
	 * @param length number of bytes left in the frame, the ending newline included
	 * @return the frame bytes, from 0 to 255
	 * @throws IOException
	 */
	private static int[] readFrame(InputStream in, int length) throws IOException {
		int[] frame = new int[length];
		for (int idx=0; idx<length; idx++)
			frame[idx] = in.read();
		return frame;
	}
}
