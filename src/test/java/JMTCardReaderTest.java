/*
 * These tests drive JMTCardReader through ConsolePage the way a browser page would. A plain file
 * named by the CARD_READER environment variable plays the reader device, and the captured
 * System.out plays the page. Each test starts from an empty reader file and a deleted library. It
 * then opens the page, appends swipe lines to the file and polls the captured output for the
 * expected call lines for up to five seconds. After each test an opened applet is stopped and
 * destroyed, as a page would on leaving.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/* The applet as the console page joins it; the page's window prints what it receives to System.out. */
public class JMTCardReaderTest {

	private static final String SWIPE = "%B4111111111111111^DOE/JOHN^2512101?;4111111111111111=2512101?";
	/**
	 * CARD_READER must be set, because new File(null) throws NullPointerException and every test
	 * would then fail at construction.
	 */
	private final File reader = new File(System.getenv("CARD_READER"));
	private final File library = new File("MTHIDMCR.DLL"); // in the working folder
	/**
	 * Collects every line printed once setup redirects System.out; reset() lets a test look only
	 * at what arrives after a given point.
	 */
	private final ByteArrayOutputStream page = new ByteArrayOutputStream();
	private JMTCardReader applet;

	@Before
	public void plugInEmptyReader() throws Exception {
		// Autoflush lets each printed line reach the buffer at once, so the polling sees it.
		System.setOut(new PrintStream(page, true));
		library.delete(); // the page downloads it afresh from the build
		// Writing zero bytes creates or truncates the file, so each test starts with a connected
		// reader holding no swipe.
		Files.write(reader.toPath(), new byte[0]);
	}

	@After
	public void leavePage() {
		// The applet stays null when ConsolePage.open threw before returning.
		if (applet != null) {
			applet.stop();
			applet.destroy();
		}
	}

	/* Code base target/, where the build puts the reader library. */
	private void open() throws Exception {
		applet = ConsolePage.open("..");
		awaitPage("SetCRStatus(Reader Connected.)");
	}

	private void swipe(String line) throws Exception {
		Files.writeString(reader.toPath(), line + "\n", StandardOpenOption.APPEND);
	}

	private void awaitPage(String text) throws Exception {
		// The check decodes everything received so far, every 50 ms until the deadline.
		await(() -> page.toString().contains(text));
	}

	private void await(BooleanSupplier condition) throws Exception {
		long deadline = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			// On timeout the message carries the page's whole output, so the failure shows what
			// did arrive.
			assertTrue("timed out; the page received:\n" + page, System.currentTimeMillis() < deadline);
			Thread.sleep(50);
		}
	}

	@Test
	public void startDownloadsAndLoadsTheLibraryThenPolls() throws Exception {
		open();
		assertTrue(page.toString().startsWith("ReportJavaPluginVersion(" + System.getProperty("java.version") + ")"));
		assertTrue(library.exists());
	}

	@Test
	public void startWithNoLibraryAtTheCodeBaseLoadsNothing() throws Exception {
		applet = ConsolePage.open("."); // the working folder: no library there
		assertFalse(library.exists());
	}

	@Test
	public void downloadBrokenMidwayIsFetchedAgainAtTheNextStart() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			new Thread(() -> { // a code base that sends the library's first bytes, then drops the connection
				try (Socket client = server.accept()) {
					BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream()));
					// Reads the request's header lines up to the blank line that ends them before
					// answering.
					while (!request.readLine().isEmpty()) { }
					// The chunk header announces 0x400, or 1024, bytes, but only two follow before
					// the try closes the socket, so the download breaks midway.
					client.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\nMZ".getBytes());
				} catch (IOException e) { }
			}).start();
			applet = ConsolePage.open(new URL("http://localhost:" + server.getLocalPort() + "/"));
		}
		// A broken download must leave no library behind, or the next open would find a partial
		// file.
		assertFalse(library.exists());
		open();
	}

	@Test
	public void connectedReaderIsReported() throws Exception {
		open();
		awaitPage("DeviceReady(READY)");
	}

	@Test
	public void removedReaderIsReported() throws Exception {
		open();
		await(() -> JMTCardReader.connectAttempts >= 5); // the first five polls report the status anyway
		// Clears the startup messages, so only a report caused by the removal can satisfy the
		// wait.
		page.reset();
		reader.delete();
		awaitPage("SetCRStatus(Reader Disconnected.)");
	}

	@Test
	public void swipeIsPublished() throws Exception {
		open();
		swipe(SWIPE);
		awaitPage("SetAllCardData(4111111111111111|JOHN|DOE|12|25|36|26|0|36|26|0|"
				+ "%B4111111111111111^DOE/JOHN^2512101?|;4111111111111111=2512101?||"
				+ "%B4111110000001111^DOE/JOHN^2512101?|;4111110000001111=2512101?||0||0||0|||)");
	}

	@Test
	public void unreadableSwipeReportsAnError() throws Exception {
		open();
		swipe("garbage");
		awaitPage("SetCardReadingError()");
	}

	@Test
	public void commandsAnswerToThePage() throws Exception {
		open();
		assertEquals("0001", applet.SendCmdStr("0001"));
		assertEquals("0002", applet.SendCmdStrWithLength("0002"));
		assertEquals("0003", applet.SendStrCmd("0003"));
		// Each command's answer also reaches the page as SetResults, in call order.
		assertTrue(page.toString().contains("SetResults(0001)\nSetResults(0002)\nSetResults(0003)\n"));
	}

	@Test
	public void trackDecodeStatusIsTheLastSwipes() throws Exception {
		open();
		swipe(";4111111111111111=2512101?");
		awaitPage("SetAllCardData(");
		// A swipe with only track 2 gives status 0 for track 2 and 1 for tracks 1 and 3.
		assertEquals("1", applet.GetTrack1DecodeStatus());
		assertEquals("0", applet.GetTrack2DecodeStatus());
		assertEquals("1", applet.GetTrack3DecodeStatus());
	}

	@Test
	public void swipeWhileStoppedNeverReachesThePage() throws Exception {
		open();
		assertFalse(applet.GetDLLVersion().isEmpty());
		applet.StopMSR();
		swipe(";4000000000000002=2601101?");
		Thread.sleep(1000); // five polls while stopped
		applet.StartMSR();
		swipe(SWIPE);
		awaitPage("SetCardData(" + SWIPE + ")");
		// The swipe made while stopped never appears, even after reading restarts.
		assertFalse(page.toString().contains("4000000000000002"));
	}

	@Test
	public void leavingThePageEndsThePollingAndComingBackResumesIt() throws Exception {
		open();
		applet.stop();
		page.reset();
		reader.delete();
		Thread.sleep(1000); // five polls, if any went on
		// Empty output shows that no poll reported the removed reader after stop().
		assertEquals("", page.toString());
		Files.write(reader.toPath(), new byte[0]); // plugged in again
		applet.start();
		swipe(SWIPE);
		awaitPage("SetCardData(" + SWIPE + ")");
	}
}
