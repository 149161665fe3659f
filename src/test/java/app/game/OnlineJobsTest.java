/*
 * Runs the online menu jobs in one session whose jad points pg_url at a local port. Test a runs
 * before HighScoreServer is started on that port by test b. A Message listener keeps the last
 * emulator message, from which the web page test takes the URL. Tests run in name order and share
 * the account registered on the way, and the web page test ends the MIDlet.
 */
package app.game;

import static app.game.GameDriver.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

import com.sun.net.httpserver.HttpServer;

import highscore.HighScoreServer;
import z.playw.pinball.PMIDlet;

/** The online jobs against the high-score stand-in on a free port; the web page job ends the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineJobsTest {
	static final int[] MAIN = {7, 8, 9, 10, 11, 12, 13};
	static int port;
	static HttpServer server;
	static volatile String requestedUrl;

	@BeforeClass
	public static void startGame() throws Exception {
		// The socket only picks a free port and is closed at once, leaving the port free for
		// HighScoreServer later.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// Each emulator message overwrites the last one; test e reads the URL from it.
		Message.addListener((level, title, message, e) -> requestedUrl = message);
		start(jadFor(port));
		press(FIRE);
		waitForMenu(20, 21);
		select(1);
		waitForMenu(MAIN);
	}

	/** pinball.jad with pg_url pointing at the given port on this machine. */
	static String jadFor(int port) throws Exception {
		File jad = File.createTempFile("pinball", ".jad");
		jad.deleteOnExit();
		String text = new String(Files.readAllBytes(new File("pinball.jad").toPath()), "UTF-8");
		// ".*" stops at the line end, so only the rest of the pg_url line changes; "pg_url: a/b"
		// becomes, for port 4567, "pg_url: localhost:4567".
		Files.write(jad.toPath(), text.replaceAll("pg_url: .*", "pg_url: localhost:" + port).getBytes("UTF-8"));
		return jad.getPath();
	}

	@AfterClass
	public static void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	static String dialogText() {
		TextEntryDialog d = PMIDlet.canvas.dialog;
		return d == null ? "" : new String(d.text);
	}

	static void waitForDialog(int mode, String text) throws InterruptedException {
		// The text is matched as a prefix, because a dialog can add text after the expected
		// string, as with the offered name in test d.
		waitFor("dialog '" + text + "'", () -> PMIDlet.canvas.dialog != null
				&& PMIDlet.canvas.dialog.mode == mode && dialogText().startsWith(text), 15000);
	}

	/** Best players, yes to the registration question: the name entry. */
	static void openNameEntry() throws InterruptedException {
		// Row 0 of the online menu (23, 24) asks the register question. FIRE answers yes, and the
		// name entry shows netStrings[5].
		select(0);
		waitForDialog(1, PinballCanvas.netStrings[2]);
		press(FIRE);
		waitForDialog(3, PinballCanvas.netStrings[5]);
	}

	static void type(String keys) throws InterruptedException {
		for (int i = 0; i < keys.length(); i++) {
			press(keys.charAt(i));
		}
	}

	static PinballCanvas.HighScore highlighted() {
		for (PinballCanvas.HighScore h : PinballCanvas.highScores) {
			if (h.highlighted) {
				return h;
			}
		}
		return null;
	}

	@Test
	public void a_serverDownShowsTheConnectionError() throws Exception {
		// Row 2 of the main menu opens the online menu. Four declined tries must leave
		// menuStackIndex where it was.
		select(2);
		waitForMenu(23, 24);
		int depth = PMIDlet.canvas.menuStackIndex;
		for (int i = 0; i < 4; i++) {
			select(0);
			waitForDialog(1, PinballCanvas.netStrings[2]);
			press(RIGHT_SOFT);
			waitForMenu(23, 24);
		}
		assertEquals("each declined try takes its menu back", depth, PMIDlet.canvas.menuStackIndex);
		select(0);
		waitForDialog(1, PinballCanvas.netStrings[2]);
		press(FIRE);
		// With no server listening, netStrings[7] appears after some leading text, so the index is
		// above 0.
		waitFor("the error", () -> dialogText().indexOf(PinballCanvas.netStrings[7]) > 0, 15000);
		press(RIGHT_SOFT);
		waitForMenu(23, 24);
		assertEquals(depth, PMIDlet.canvas.menuStackIndex);
		// A failed connection stores neither a list nor an account.
		assertNull(PinballCanvas.highScores);
		assertEquals("", PMIDlet.account);
	}

	@Test
	public void b_refusedNameIsReportedAndNothingIsRegistered() throws Exception {
		// From here the server listens on the port set in the jad.
		server = HighScoreServer.start(port);
		openNameEntry();
		type("010");
		press(FIRE);
		// The server refuses this name; the refusal comes as a mode 0 dialog with netStrings[12],
		// and no account is kept.
		waitForDialog(0, PinballCanvas.netStrings[12]);
		press(FIRE);
		waitForMenu(23, 24);
		assertEquals("", PMIDlet.account);
	}

	@Test
	public void c_highScoresRegisterANameThenShowTheList() throws Exception {
		openNameEntry();
		// "22" types one letter, so FIRE only shows the hint and keeps the entry open. Then 666
		// and 22 complete BOB.
		type("22");
		press(FIRE);
		assertTrue("a hint under 3 letters", PMIDlet.canvas.dialog.showHint);
		type("666");
		type("22");
		assertEquals("BOB", PinballCanvas.keyMapper.buffer.toString());
		press(FIRE);
		waitFor("the list", () -> PinballCanvas.highScores != null && PMIDlet.canvas.dialog == null, 15000);
		assertEquals("BOB", PMIDlet.account);
		assertEquals("BOB", highlighted().name);
		assertEquals(1, highlighted().position);
		press(FIRE);
		waitForMenu(23, 24);
		// With an account now stored, row 1 fetches the list without asking for a name.
		select(1);
		waitFor("the list sent at once", () -> PinballCanvas.highScores != null, 15000);
		assertEquals("BOB", highlighted().name);
		press(RIGHT_SOFT);
		waitForMenu(23, 24);
	}

	@Test
	public void d_takenNameOffersAFreeOne() throws Exception {
		// A new zedId and an empty account make this look like another phone. Typing BOB again
		// gets the name refused as taken and BOB2 offered after netStrings[11].
		PMIDlet.zedId = "0331122334455";
		PMIDlet.account = "";
		openNameEntry();
		type("22666");
		type("22");
		press(FIRE);
		waitForDialog(1, PinballCanvas.netStrings[11] + " BOB2");
		press(FIRE);
		waitFor("the list", () -> PinballCanvas.highScores != null && PMIDlet.canvas.dialog == null, 15000);
		assertEquals("BOB2", PMIDlet.account);
		assertEquals("BOB2", highlighted().name);
		press(FIRE);
		waitForMenu(23, 24);
		// Backs out with the right soft key, at most five times, until a menu as long as the main
		// menu shows.
		for (int i = 0; i < 5 && PMIDlet.canvas.menuItems.length != MAIN.length; i++) {
			press(RIGHT_SOFT);
		}
		waitForMenu(MAIN);
	}

	@Test
	public void e_webPageOpensTheGatewayAndEnds() throws Exception {
		// Row 3 asks langStrings[22] first. The URL's dat parameter is a hex string, parsed two
		// digits to a byte, then decrypted, and its leading fields are checked.
		select(3);
		waitForDialog(1, PinballCanvas.langStrings[22]);
		press(FIRE);
		waitFor("the URL", () -> requestedUrl != null, 5000);
		String prefix = "http://localhost:" + port + "/pg/gw?dat=";
		String url = requestedUrl.substring(requestedUrl.indexOf("http://"));
		assertTrue(url, url.startsWith(prefix));
		String hex = url.substring(prefix.length());
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(PMIDlet.decryptData(data)));
		assertEquals(33, in.readShort());
		in.skipBytes(5);
		assertEquals(0x7A, in.read());
		assertEquals(1, in.read());
		assertEquals(1001, in.readInt());
		waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != PMIDlet.instance, 5000);
	}

	@Test
	public void f_anEmptyListOrRankZeroHighlightsNoRow() throws Exception {
		// readHighScores is private. A lone zero byte must give true and an empty list.
		Method read = PinballCanvas.class.getDeclaredMethod("readHighScores", DataInputStream.class);
		read.setAccessible(true);
		assertEquals(true, read.invoke(PMIDlet.canvas, new DataInputStream(new ByteArrayInputStream(new byte[] {0}))));
		assertEquals(0, PinballCanvas.highScores.length);
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(reply);
		// A one-entry reply built from the writes below must parse with BOB as its name and leave
		// no row highlighted.
		out.writeByte(1);
		out.writeInt(0);
		out.writeInt(1);
		out.write(PMIDlet.encodeString("BOB"));
		out.write("044".getBytes());
		out.writeLong(700);
		out.writeInt(0);
		assertEquals(true, read.invoke(PMIDlet.canvas, new DataInputStream(new ByteArrayInputStream(reply.toByteArray()))));
		assertEquals("BOB", PinballCanvas.highScores[0].name);
		assertNull(highlighted());
	}
}
