/*
 * Checks two calls that need no board: readFile on a small temporary file, and init when no port
 * exists at the device path.
 */
package com.priteria.hitownsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The jobs that need no board. */
@RunWith(RobolectricTestRunner.class)
public class PriteriaAC3508ControlTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void readFileJoinsTheDigitsBeforeTheNewline() throws Exception {
		File file = folder.newFile("number");
		Files.write(file.toPath(), "12\n".getBytes(StandardCharsets.US_ASCII));
		// The trailing newline is dropped from the result.
		assertEquals("12", PriteriaAC3508Control.getInstance().readFile(file.getPath()));
	}

	@Test
	public void initFailsWithoutAPort() {
		// The failure case holds only while no device node exists at this path.
		assertFalse(new File("/dev/ttyHSL1").exists());
		Board.Callback callback = new Board.Callback();
		PriteriaAC3508Control.getInstance().init(callback);
		// The first result the callback gets is the open failure.
		assertEquals(Integer.valueOf(PriteriaAC3508Control.RESULT_OPEN_FAIL), callback.results.get(0));
	}
}
