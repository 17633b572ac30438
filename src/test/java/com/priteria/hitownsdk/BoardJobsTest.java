/*
 * Tests drive the control against a board process started fresh in a temporary folder, then check
 * what the board recorded in its printer file, what the callback got, or what a call returned.
 * Replies are scripted with board.say before the call that reads them, and a reply is used up once
 * read, as the second isBusy shows. Every expected print starts with the 1B 40 that init sends.
 * shut closes control before stopping the board, so close's power-off commands still reach it.
 */
package com.priteria.hitownsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The jobs that talk to the board, each against a fresh stand-in on /dev/ttyHSL1. */
@RunWith(RobolectricTestRunner.class)
public class BoardJobsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final PriteriaAC3508Control control = PriteriaAC3508Control.getInstance();
	private final Board.Callback callback = new Board.Callback();
	private Board board;

	@Before
	public void open() throws Exception {
		// The constructor returns only once the board logs serving, so the port exists when init
		// opens it.
		board = new Board(folder.getRoot());
		control.init(callback);
	}

	@After
	public void shut() throws Exception {
		control.close();
		board.close();
	}

	@Test
	public void initOpensTheBoard() throws Exception {
		// init reports exactly one result, the open success.
		assertEquals(Arrays.asList(PriteriaAC3508Control.RESULT_OPEN_SUCCESS), callback.results);
		board.awaitLog("printer power on done");
	}

	@Test
	public void printsText() throws Exception {
		control.setTextSize(2);
		control.setTextDistance(1, 8);
		control.setTextChroma(0x20);
		control.alignCenter();
		control.printText("打印 AC3508");
		// The alignment is spent; a size below 2 and no character spacing send nothing.
		control.setTextSize(1);
		control.setTextDistance(0, 5);
		control.setTextChroma(0x32);
		control.printText("ok");
		control.large();
		control.writeLine("line");
		control.write_en("en");
		control.end1();
		control.end4();
		control.end8();
		control.init_printer();
		// The first 1B 40 comes from init, and each printText begins with its own 1B 40, then
		// alignment 1B 61, chroma 1B 73 2B, size 1B 58, character spacing 1B 20 and line spacing
		// 1B 31 before the GBK text; end4 is expected as 1B 64 06.
		board.assertPrinted(0x1B, 0x40,
				0x1B, 0x40, 0x1B, 0x61, 0x01, 0x1B, 0x73, 0x2B, 0x20, 0x1B, 0x58, 0x02, 0x02, 0x1B, 0x20, 0x01,
				0x1B, 0x31, 0x08, "打印 AC3508",
				0x1B, 0x40, 0x1B, 0x73, 0x2B, 0x32, 0x1B, 0x31, 0x05, "ok",
				0x1B, 0x58, 0x02, "line", 0x0A, "en", 0x1B, 0x64, 0x01, 0x1B, 0x64, 0x06, 0x1B, 0x64, 0x08, 0x1B, 0x40);
	}

	@Test
	public void printsEan13() throws Exception {
		control.printCodeENA13("6901234567892");
		// 1B 4D 02 comes before the 1D 6B 43 barcode command, whose length byte 13 matches the
		// digits.
		board.assertPrinted(0x1B, 0x40, 0x1B, 0x4D, 0x02, 0x1D, 0x6B, 0x43, 13, "6901234567892");
	}

	@Test
	public void printsBitmapsInBands() throws Exception {
		// The ninth row is past the last full band of 8 and is not printed.
		Bitmap band8 = white(3, 9, 0, 0, 2, 7, 1, 8);
		// In 24-dot mode 21, column 0 holds (0,0) and (0,23) as 80 00 01, and column 1 holds (1,8)
		// as 00 80 00.
		Bitmap band24 = white(2, 24, 0, 0, 0, 23, 1, 8);
		control.printBitmap(band8);
		control.printBitmap24(band24);
		// print sends the text on both sides of the bitmap data, as the expected bytes show.
		control.print("ab", band8);
		// In 8-dot mode 01 with width 03 00, the columns give 80, 00 and 01, since (1,8) is
		// dropped and (2,7) is the low bit.
		byte[] printed8 = Board.bytes(0x1B, 0x40, 0x1B, 0x73, 0x2B, 0x32, 0x1B, 0x31, 0x00,
				0x00, 0x1B, 0x2A, 0x01, 0x03, 0x00, 0x80, 0x00, 0x01, 0x0A);
		board.assertPrinted(0x1B, 0x40, printed8,
				0x1B, 0x40, 0x1B, 0x73, 0x2B, 0x32, 0x1B, 0x31, 0x00,
				0x00, 0x1B, 0x2A, 0x21, 0x02, 0x00, 0x80, 0x00, 0x01, 0x00, 0x80, 0x00, 0x0A,
				"ab", printed8, "ab");
	}

	@Test
	public void cachesBitmapsAndPrintsOne() throws Exception {
		control.setBitmapCache(white(8, 16, 0, 0, 1, 8));
		control.printCacheBitmap(1);
		// A height that is not a multiple of 8 keeps its whole bands, one byte a column.
		control.setBitmapCache(white(8, 12, 2, 0));
		// Column by column: both bands of column 0, then both of column 1.
		byte[] data = new byte[16];
		// (0,0) is column 0's first band, data[0]; (1,8) is column 1's second band, data[3].
		data[0] = (byte) 0x80;
		data[3] = (byte) 0x80;
		byte[] cut = new byte[8];
		// Twelve rows keep one band, so eight columns give eight bytes and the dot at x 2 sets
		// cut[2].
		cut[2] = (byte) 0x80;
		board.assertPrinted(0x1B, 0x40, 0x1C, 0x71, 0x01, 0x01, 0x00, 0x02, 0x00, data,
				0x1B, 0x40, 0x1B, 0x73, 0x2B, 0x32, 0x1C, 0x70, 0x01, 0x30, 0x1C, 0x26,
				0x1C, 0x71, 0x01, 0x01, 0x00, 0x01, 0x00, cut);
	}

	@Test
	public void scansBarcodes() throws Exception {
		board.say("barcode 6901234567892");
		control.scanBarcode();
		assertEquals("6901234567892", new String(callback.barcode, StandardCharsets.US_ASCII));
		// 300 characters, a reply far longer than a short code.
		String longCode = "0123456789".repeat(30);
		board.say("barcode " + longCode);
		control.scanBarcode();
		assertEquals(longCode, new String(callback.barcode, StandardCharsets.US_ASCII));
		board.say("barcode");
		control.scanBarcode();
		// A bare barcode reply gives an empty array, not null.
		assertEquals(0, callback.barcode.length);
	}

	@Test
	public void scansNothingWhileTheScannerIsOff() throws Exception {
		board.say("barcode 123");
		control.CloseBarcodeDevicePower();
		control.scanBarcode();
		// The scripted 123 is kept while the scanner is off and delivered once it is back on.
		assertEquals(0, callback.barcode.length);
		control.OpenBarcodeDevicePower();
		control.scanBarcode();
		assertEquals("123", new String(callback.barcode, StandardCharsets.US_ASCII));
	}

	@Test
	public void readsTheBatteryLevel() throws Exception {
		board.say("level 57 1");
		assertEquals(57, control.getDeviceLevel());
		board.say("level 57 0");
		// A second field of 0 adds 1000 to the level.
		assertEquals(1057, control.getDeviceLevel());
		// A stray byte ahead of the reply moves its header.
		board.say("busy");
		assertEquals(-2, control.getDeviceLevel());
	}

	@Test
	public void switchesPhoneCharging() throws Exception {
		assertTrue(control.DeviceChargePhone_On());
		assertTrue(control.DeviceChargePhone_Off());
		board.awaitLog("usb charging off done");
	}

	@Test
	public void switchesBaudRate() throws Exception {
		assertTrue(control.changeBaudRate(false));
		assertTrue(control.changeBaudRate(true));
		board.awaitLog("baud rate slow");
		assertTrue(board.log().contains("baud rate fast"));
		// With no reply scripted, isBusy gives -1.
		assertEquals(-1, control.isBusy());
	}

	@Test
	public void tellsWhetherThePrinterIsBusy() throws Exception {
		board.say("ready");
		assertEquals(0, control.isBusy());
		board.say("busy");
		assertEquals(1, control.isBusy());
		// The busy reply was used up, so a second ask gives -1.
		assertEquals(-1, control.isBusy());
	}

	@Test
	public void checksThePrintKey() throws Exception {
		board.say("key");
		assertTrue(control.checkPrinterkeys());
		board.say("ready");
		// A ready reply is not a key press.
		assertFalse(control.checkPrinterkeys());
	}

	@Test
	public void closePowersOffAndReleasesThePort() throws Exception {
		String log = board.log();
		// The pseudo-terminal path is taken from the board's first log line, after the arrow and
		// up to the newline.
		String pts = log.substring(log.indexOf("-> ") + 3, log.indexOf('\n')).trim();
		assertTrue(holds(pts));
		control.close();
		board.awaitLog("scanner line 1 off");
		assertTrue(board.log().contains("printer power off"));
		assertTrue(board.log().contains("scanner line 2 off"));
		// After close the port is no longer among this process's open descriptors.
		assertFalse(holds(pts));
	}

	/** A white bitmap with black dots at the given x, y pairs. */
	private static Bitmap white(int width, int height, int... dots) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		for (int i = 0; i < dots.length; i += 2) {
			// dots holds x, y pairs, so its length must be even.
			bitmap.setPixel(dots[i], dots[i + 1], Color.BLACK);
		}
		return bitmap;
	}

	/** Whether this process has the pseudo-terminal open. */
	private static boolean holds(String pts) throws Exception {
		try (Stream<Path> fds = Files.list(new File("/proc/self/fd").toPath())) {
			return fds.anyMatch(fd -> {
				try {
					// Each entry in /proc/self/fd links to the opened file; an entry whose link
					// cannot be read counts as no match.
					return Files.readSymbolicLink(fd).toString().equals(pts);
				} catch (Exception e) {
					return false;
				}
			});
		}
	}
}
