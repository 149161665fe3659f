/*
 * Stand-in for the game's online high-score server (the host named by the JAD property pg_url,
 * path /pg/miext), which is not part of this program. It speaks the protocol the game's
 * app.game.ScoreSubmitter and PinballCanvas use:
 * requests are decrypted and replies encrypted with the game's own PMIDlet routines; names and
 * scores are kept in memory only, so they are gone when it stops. Each request is logged as one
 * line on stdout. Start: java highscore.HighScoreServer [port] (default 8099, 127.0.0.1 only).
 */
package highscore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import z.playw.pinball.PMIDlet;

public final class HighScoreServer implements HttpHandler {

	public static final String PATH = "/pg/miext";
	private static final int ROWS = 10;
	private static final int MAX_NAME = 14;

	/** One stored score; seq is the submission order (earlier first among equal scores). */
	private static final class Entry {
		final String name, tag;
		final long score;
		final int seq;

		Entry(String name, String tag, long score, int seq) {
			this.name = name;
			this.tag = tag;
			this.score = score;
			this.seq = seq;
		}
	}

	private static final Comparator<Entry> ORDER =
			Comparator.comparingLong((Entry e) -> -e.score).thenComparingInt(e -> e.seq);

	private final Map<String, String> owners = new HashMap<>(); // registered name -> zedId
	private final Map<String, String> devices = new HashMap<>(); // zedId -> registered name
	private final List<Entry> scores = new ArrayList<>();

	/** Starts a stand-in with no data on 127.0.0.1:port (0 = a free port); stop() ends it. */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext(PATH, new HighScoreServer());
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
		System.out.println("High-score stand-in on http://127.0.0.1:"
				+ server.getAddress().getPort() + PATH + " (Ctrl+C stops it)");
	}

	public void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if (!"POST".equals(exchange.getRequestMethod()) || !PATH.equals(path)) {
				System.out.println(exchange.getRequestMethod() + " " + path + " -> HTTP 404");
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = exchange.getRequestBody();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) != -1;) {
				body.write(buffer, 0, n);
			}
			byte[] reply = answer(body.toByteArray());
			exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
			exchange.sendResponseHeaders(200, reply.length);
			OutputStream out = exchange.getResponseBody();
			out.write(reply);
			out.close();
		} finally {
			exchange.close();
		}
	}

	/** Answers one request body (5,5,5, int N, N encrypted bytes) and logs one line. */
	synchronized byte[] answer(byte[] body) {
		StringBuilder log = new StringBuilder();
		try {
			DataInputStream frame = new DataInputStream(new ByteArrayInputStream(body));
			if (frame.readByte() != 5 || frame.readByte() != 5 || frame.readByte() != 5) {
				throw new IOException("no 5,5,5 marker");
			}
			int n = frame.readInt();
			if (n < 0 || n > frame.available()) {
				throw new IOException("N " + n + " for " + frame.available() + " bytes");
			}
			byte[] encrypted = new byte[n];
			frame.readFully(encrypted);
			byte[] plain = PMIDlet.decryptData(encrypted);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(plain));
			int length = in.readInt();
			int command = in.readShort();
			in.readByte();
			in.readByte();
			int version = in.readByte();
			String zedId = PMIDlet.readString(in);
			String account = PMIDlet.readString(in);
			log.append("cmd ").append(command).append(" v").append(version).append(" zedId=")
					.append(zedId).append(" account=\"").append(account).append("\" userTag=\"")
					.append(PMIDlet.readString(in)).append("\" time=").append(in.readLong()).append(":");
			// L counts the bytes after the int; what follows them is the cipher's zero padding.
			int start = plain.length - in.available();
			if (4 + length < start || 4 + length > plain.length) {
				throw new IOException("L " + length + " for " + (plain.length - 4) + " bytes");
			}
			byte[] payload = new byte[4 + length - start];
			in.readFully(payload);
			switch (command) {
				case 3:
					return checkDevice(zedId, log);
				case 1:
					return register(zedId, payload, log);
				case 122:
					return submit(zedId, account, payload, log);
				default:
					throw new IOException("unknown command");
			}
		} catch (IOException e) {
			log.append(log.length() == 0 ? "unreadable request:" : "").append(" cannot serve (")
					.append(e.getMessage() != null ? e.getMessage() : e.toString()).append(")");
			return reply(1, new byte[0], log, "try later");
		} finally {
			System.out.println(log);
		}
	}

	private byte[] checkDevice(String zedId, StringBuilder log) {
		String name = devices.get(zedId);
		if (name == null) {
			return reply(0, new byte[0], log, "not registered");
		}
		return reply(4, PMIDlet.encodeString(name), log, "registered as " + name);
	}

	private byte[] register(String zedId, byte[] payload, StringBuilder log) {
		String name = new String(payload, StandardCharsets.ISO_8859_1).toUpperCase(Locale.ROOT);
		log.append(" name \"").append(name).append("\"");
		// A fit name: 3 to 14 letters, digits and spaces, at least one of them a letter.
		if (name.length() < 3 || name.length() > MAX_NAME || !name.matches("[A-Z0-9 ]*[A-Z][A-Z0-9 ]*")) {
			return reply(5, new byte[0], log, "refused");
		}
		if (isFree(name, zedId)) {
			owners.put(name, zedId);
			devices.put(zedId, name);
			return reply(0, new byte[0], log, "registered");
		}
		for (int i = 2; (name + i).length() <= MAX_NAME; i++) {
			if (isFree(name + i, zedId)) {
				return reply(3, PMIDlet.encodeString(name + i), log, "taken, offered " + name + i);
			}
		}
		return reply(2, new byte[0], log, "taken, no free variant fits");
	}

	private boolean isFree(String name, String zedId) {
		String owner = owners.get(name);
		return owner == null || owner.equals(zedId);
	}

	private byte[] submit(String zedId, String account, byte[] payload, StringBuilder log)
			throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
		int format = in.readByte();
		in.readFully(new byte[2 + 8 + 4 + 4 + 4]); // stats: byte, byte, long, int, int, int
		int code = in.readByte();
		log.append(" format ").append(format).append(" partner ").append(PMIDlet.readString(in))
				.append(" version ").append(PMIDlet.readString(in));
		int score = in.readInt();
		String player = devices.containsKey(zedId) ? devices.get(zedId) : account;
		log.append(" player \"").append(player).append("\" score ").append(score)
				.append(" check ").append(in.readInt());
		if ((format != 1 && format != 3) || code != 5 || player.isEmpty()) {
			throw new IOException("format " + format + ", code " + code + ", player \"" + player + "\"");
		}
		String tag = (zedId + "   ").substring(0, 3);
		if (score > 0) {
			scores.add(new Entry(player, tag, score, scores.size()));
		}
		// Format 3 lists every stored score, format 1 each player's best; the player's own entry
		// is their latest score (format 3) or their best (format 1).
		Map<String, Entry> best = new HashMap<>();
		Entry latest = null;
		for (Entry e : scores) {
			if (!best.containsKey(e.name) || ORDER.compare(e, best.get(e.name)) < 0) {
				best.put(e.name, e);
			}
			if (e.name.equals(player)) {
				latest = e;
			}
		}
		List<Entry> view = new ArrayList<>(format == 3 ? scores : best.values());
		view.sort(ORDER);
		Entry mine = format == 3 ? latest : best.get(player);
		int rank = mine == null ? view.size() + 1 : view.indexOf(mine) + 1;
		Entry own = mine != null ? mine : new Entry(player, tag, 0, -1);
		// readHighScores highlights row rank, or turns the last row into "..." and that row when
		// rank is past the list: so the player's own row (score 0 without a stored score) closes
		// the list whenever it is not among the top rows.
		List<Entry> rows = new ArrayList<>(view.subList(0, Math.min(ROWS, view.size())));
		if (rank > rows.size()) {
			if (rows.size() == ROWS) {
				rows.remove(ROWS - 1);
			}
			rows.add(own);
		}
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(data);
		out.writeByte(rows.size());
		out.writeInt(rank);
		for (int i = 0; i < rows.size(); i++) {
			Entry e = rows.get(i);
			out.writeInt(e == own ? rank : i + 1);
			out.write(PMIDlet.encodeString(e.name));
			out.write(e.tag.getBytes(StandardCharsets.ISO_8859_1), 0, 3);
			out.writeLong(e.score);
			out.writeInt(0);
		}
		return reply(0, data.toByteArray(), log, "rank " + rank + ", " + view.size()
				+ " in the list, " + rows.size() + " rows sent, " + (score > 0 ? "stored" : "not stored"));
	}

	/** 5,5,5, int M, M bytes of encryptData(int 1 + data.length, byte status, data). */
	private static byte[] reply(int status, byte[] data, StringBuilder log, String meaning) {
		log.append(" -> ").append(status).append(" (").append(meaning).append(")");
		try {
			ByteArrayOutputStream plain = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(plain);
			out.writeInt(1 + data.length);
			out.writeByte(status);
			out.write(data);
			byte[] encrypted = PMIDlet.encryptData(plain.toByteArray());
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			out = new DataOutputStream(body);
			out.write(new byte[] { 5, 5, 5 });
			out.writeInt(encrypted.length);
			out.write(encrypted);
			return body.toByteArray();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
