package com.priteria.hitownsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs the board stand-in, stubs/ac3508_device.py, for one test and stops it after. */
final class Board implements AutoCloseable {

	/** What the SDK hands back, as an app's callback gets it. */
	static final class Callback implements PriteriaAC3508Control.PrinterCallback {
		final List<Integer> results = new ArrayList<>();
		byte[] barcode;

		public void onReceiveResult(int result) {
			results.add(result);
		}

		public void onReceiveErro(int error) {
		}

		public void onReceiveLogs(String logs) {
		}

		public void onBarcodeReceiveResult(byte[] result) {
			barcode = result;
		}
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	private final File printer;
	private final File log;
	private final Process process;
	private final OutputStream world;

	Board(File folder) throws Exception {
		printer = new File(folder, "printer.bin");
		log = new File(folder, "board.log");
		process = new ProcessBuilder("python3", "stubs/ac3508_device.py", "--printer", printer.getPath())
				.redirectErrorStream(true).redirectOutput(log).start();
		world = process.getOutputStream();
		awaitLog("serving");
	}

	String log() throws IOException {
		return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
	}

	void awaitLog(String text) throws Exception {
		waitFor(() -> log().contains(text));
		assertTrue(log(), log().contains(text));
	}

	/** Says a line of the world around the board, and waits until the board has acted on it. */
	void say(String line) throws Exception {
		// Limit -1 keeps the trailing empty piece, so a marker at the very end of the log still
		// counts.
		int before = log().split("world: ", -1).length;
		world.write((line + "\n").getBytes(StandardCharsets.UTF_8));
		world.flush();
		waitFor(() -> log().split("world: ", -1).length > before);
		// What the board sent still has to cross the pseudo-terminal.
		Thread.sleep(50);
	}

	/** Checks the printer's data, once it has all come: numbers are bytes, strings GBK text. */
	void assertPrinted(Object... parts) throws Exception {
		byte[] expected = bytes(parts);
		// Waits on length only; extra bytes still fail the exact comparison below.
		waitFor(() -> printer.length() >= expected.length);
		assertArrayEquals(expected, Files.readAllBytes(printer.toPath()));
	}

	static byte[] bytes(Object... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Object part : parts) {
			if (part instanceof Integer) {
				// Only the low 8 bits are written, so pass byte values 0 to 255.
				out.write((Integer) part);
			} else if (part instanceof String) {
				out.writeBytes(((String) part).getBytes(Charset.forName("GBK")));
			} else {
				// Any other part must be a byte array.
				out.writeBytes((byte[]) part);
			}
		}
		return out.toByteArray();
	}

	private static void waitFor(Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		// Gives up silently after 5 s, so callers assert afterwards.
		while (!condition.holds() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
	}

	@Override
	public void close() throws Exception {
		process.destroy();
		process.waitFor(5, TimeUnit.SECONDS);
	}
}
