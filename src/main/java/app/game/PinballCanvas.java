package app.game;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.pinball.PMIDlet;

final public class PinballCanvas extends FullCanvas {
	private static final int FRAME_MILLIS = 40;
	private static final byte MAX_MENUS = 4;
	private static final int LOGO_WIDTH = 127;
	public static String saveFileName = "savedgame";

	public TextEntryDialog dialog = null;

	// Intro
	public static byte state = 0;
	public static byte menuIndex = 0;
	public static Image logoImage, brandImage;
	public static int logoX, logoY, logoHeight;
	public static int brandX, brandY, brandWidth, brandHeight;
	public static int slideOffset;
	public static long stepStartTime;
	public static int loadingStep = 0;
	private static final byte LOAD_COUNT = 15;
	public static TextRenderer fontMain, fontLcd1, fontLcd2;
	public static KeyMapper keyMapper = new KeyMapper(
			"0^1^ABC2^DEF3^GHI4^JKL5^MNO6^PQRS7^TUV8^WXYZ9");

	// Resources
	public static Image headerImage, footerImage, rowImage, rowHighlightImage,
			arrowImage, backgroundImage;
	public static String menuMidi = "menu.mid";
	public static int menuMidiId;
	public static String ingameMidi = "ingame.mid";
	public static int ingameMidiId;
	public static byte menuFlags = 0;
	public long introStartTime;
	public static Image splashImage;
	public static long totalElapsed = 0;

	public static int cheatIndex = 0;

	// Menus
	public static final short[][] menuLayouts = {
			{7, 8, 9, 10, 11, 12, 13},
			{16, 15},
			{18, 19},
			PMIDlet.languageMenu,
			{20, 21},
			{25, 26},
			{23, 24},
			{37, 11, 18, 39} };
	private static final byte PUSH_FLAG = 4;
	private static final byte MENU_MAIN = 0;
	private static final byte MENU_LANGUAGE = 3;
	private static final byte MENU_SOUND = 4;
	private static final byte MENU_HISCORES = 6;
	public static String[] langStrings;
	public static int langBase = 42;
	private static final byte ITEMS_PER_MENU = 7;
	public short[] menuItems = null;
	public static int firstVisible = 0, lastVisible = 0;
	public int selectedIndex = 0;
	public byte[] stackMenus = new byte[MAX_MENUS];
	public byte[] stackFlags = new byte[MAX_MENUS];
	public byte[] stackPositions = new byte[MAX_MENUS];
	public int menuStackIndex = -1;
	public static int listTop;
	public int rowHeight = 20;
	public static int loadProgress = 0;
	public static int loadMax = 0;
	public static boolean loading = false;
	public static Sprite arrowSprite;
	public boolean scrollable;
	public int maxScroll;
	public int scrollPos;
	public boolean scrollUpHeld, scrollDownHeld;
	public int rowPitch;
	public int visibleRows;
	public static long gameElapsed = 0;
	public int cheatPos = 0;
	public boolean cheatActive = false;
	public boolean showScore = false;
	public char[] cheatCode = {'2', '4', '3', '2', '8', '4', '6', '4'};

	public static boolean running = false;
	public static boolean repaintNeeded = false;

	// Timings
	public static long lastSoundTime = 0L;
	public static long lastSoundId = 0L;
	public static long totalTime = 0L;
	public static long frameTime;
	public static int frameDebt;

	public static String[] netStrings;
	public static HighScore[] highScores;

	public PinballCanvas() {
		setFullScreen(true);
	}

	private void setFullScreen(boolean fullscreen) {
		super.setFullScreenMode(fullscreen);
	}

	public static void tickLoading() {
		loading = true;
		if (loading) {
			if (loadProgress > loadMax) {
				loadProgress = loadMax;
			}
			PMIDlet.canvas.repaint();
			PMIDlet.canvas.serviceRepaints();
			loadProgress++;
		}
	}

	private static void loadIntro() {
		loading = true;
		loadMax = 3;
		loadProgress = 0;
		tickLoading();

		brandImage = ResourceLoader.getInstance().loadImage("playw.png");

		brandWidth = brandImage.getWidth();
		brandHeight = brandImage.getHeight();

		brandX = 120 - (brandWidth >> 1);
		brandY = 160 - (brandHeight >> 1);
		tickLoading();

		logoImage = ResourceLoader.getInstance().loadImage("zed.png");
		logoHeight = logoImage.getHeight();
		logoX = 57;

		logoY = 160 - (logoHeight >> 1);
		tickLoading();

		loading = false;
	}

	private static void unloadIntro() {
		brandImage = null;
		logoImage = null;
		System.gc();

	}

	public static void loadAssets(boolean forceSplash) {
		if (fontMain != null) {
			return;
		}

		loading = true;
		loadMax = LOAD_COUNT;
		loadProgress = 0;

		tickLoading();

		// Read files
		String[] files = {"murcielagos.ajo", "splash.png", "bola.png",
				"font.nfont", "lcd1.nfont", "lcd2.nfont", "display.png",
				"highs_red.png", "highs_green.png", "display_inferior.png",
				"flechas.png", "fondo.png",};

		ResourceLoader.getInstance().preload(files);
		tickLoading();

		if (splashImage == null) {
			if (forceSplash) {
				splashImage = ResourceLoader.getInstance().loadImage("splash.png");
			}
		}
		// Free link to resources
		ResourceLoader.getInstance().release(files[1]);
		tickLoading();

		if (arrowSprite == null) {
			arrowSprite = new Sprite(ResourceLoader.getInstance().loadData("murcielagos.ajo"));
		}
		ResourceLoader.getInstance().release(files[0]);
		tickLoading();

		if (Ball.image == null) {
			Ball.image = ResourceLoader.getInstance().loadImage("bola.png");
		}
		ResourceLoader.getInstance().release(files[2]);
		tickLoading();

		if (fontMain == null) {
			fontMain = TextRenderer.load(ResourceLoader.getInstance().loadData("font.nfont"));
		}
		ResourceLoader.getInstance().release(files[3]);
		tickLoading();
		if (fontLcd1 == null) {
			fontLcd1 = TextRenderer.load(ResourceLoader.getInstance().loadData("lcd1.nfont"));
		}
		ResourceLoader.getInstance().release(files[4]);
		tickLoading();
		if (fontLcd2 == null) {
			fontLcd2 = TextRenderer.load(ResourceLoader.getInstance().loadData("lcd2.nfont"));
		}
		ResourceLoader.getInstance().release(files[5]);
		tickLoading();
		if (headerImage == null) {
			headerImage = ResourceLoader.getInstance().loadImage("display.png");
		}
		ResourceLoader.getInstance().release(files[6]);
		tickLoading();
		if (rowImage == null) {
			rowImage = ResourceLoader.getInstance().loadImage("highs_red.png");
		}
		ResourceLoader.getInstance().release(files[7]);
		tickLoading();
		if (rowHighlightImage == null) {
			rowHighlightImage = ResourceLoader.getInstance().loadImage("highs_green.png");
		}
		ResourceLoader.getInstance().release(files[8]);
		tickLoading();
		if (footerImage == null) {
			footerImage = ResourceLoader.getInstance().loadImage("display_inferior.png");

		}
		ResourceLoader.getInstance().release(files[9]);
		tickLoading();
		if (arrowImage == null) {
			arrowImage = ResourceLoader.getInstance().loadImage("flechas.png");

		}
		ResourceLoader.getInstance().release(files[10]);
		tickLoading();
		// Midi files
		SoundManager sm = SoundManager.getInstance();
		menuMidiId = sm.load(menuMidi);
		tickLoading();
		sm = SoundManager.getInstance();
		ingameMidiId = sm.load(ingameMidi);
		tickLoading();

		if (backgroundImage == null) {
			backgroundImage = ResourceLoader.getInstance().loadImage("fondo.png");
		}
		ResourceLoader.getInstance().release(files[11]);
		tickLoading();
		loadProgress = loadMax;
		tickLoading();
		loading = false;

		frameTime = System.currentTimeMillis();
	}

	private void collectGarbage() {
		System.gc();
	}

	private static void setLanguage(int language) {
		PMIDlet.countryIndex = language;
		PMIDlet.saveUserData();
		langStrings = loadLines("lang" + PMIDlet.languageCodes[PMIDlet.countryIndex]
				+ ".dat");
		netStrings = loadLines("highscores"
				+ PMIDlet.languageCodes[PMIDlet.countryIndex] + ".dat");
	}

	private static String replaceAll(String text, String find, String replace) {
		if (text.length() == 0) {
			return text;
		}

		int findLength = find.length();
		if (findLength == 0) {
			return text;
		}

		StringBuffer result = new StringBuffer();

		int position;
		while ((position = text.indexOf(find)) != -1) {
			if (position != 0) {
				result.append(text.substring(0, position - findLength
						+ find.length()) + replace);
			} else {
				result.append(replace);
			}
			text = text.substring(position + findLength);
		}
		result.append(text);

		String resultTxt = result.toString();
		return resultTxt;
	}

	private static String[] loadLines(String name) {
		String[] lines = null;
		String text = null;

		try {

			byte[] data = ResourceLoader.getInstance().loadData(name);
			int character;
			Vector scores = new Vector();
			ByteArrayInputStream is = new ByteArrayInputStream(data);
			ByteArrayOutputStream out = new ByteArrayOutputStream();

			while ((character = is.read()) != -1) {
				if (character == '\n') {
					// Skip
				} else {
					out.write(character);
				}
				if (character == '\n') {
					text = new String(out.toByteArray(), "UTF-8");
					scores.addElement(text);
					out.reset();
				}
			}

			lines = new String[scores.size()];
			for (int i = 0; i < scores.size(); i++) {
				lines[i] = (String) scores.elementAt(i);
				lines[i] = replaceAll(lines[i], "^", "\n");

				if (lines[i].endsWith("\r")) {
					lines[i] = lines[i].substring(0, lines[i].length() - 1);
				}

			}

		} catch (Exception e) {
		}
		return lines;
	}

	private static boolean loadGame() {
		DataInputStream in = PMIDlet.openRecordStoreInput(saveFileName);
		if (in != null) {
			try {

				Ball.posX = in.readInt();
				Ball.posY = in.readInt();
				Ball.velX = in.readInt();
				Ball.velY = in.readInt();
				Ball.pushX = in.readInt();
				Ball.pushY = in.readInt();
				GameScreen.score = in.readInt();
				GameScreen.ballCount = in.readInt();
				ScriptEngine.targetOffset = in.readInt();
				ScriptEngine.currentOffset = in.readInt();
				ScriptEngine.railSpeed = in.readInt();
				GameScreen.hudRecord = in.readInt();
				GameScreen.lastHudRecord = in.readInt();
				ScriptEngine.currentOffset = in.readInt();
				ScriptEngine.ballCaptured = in.readBoolean();

				ScriptEngine.scriptSize = in.readInt();
				ScriptEngine.script = new byte[ScriptEngine.scriptSize];
				in.read(ScriptEngine.script, 0, ScriptEngine.scriptSize);
				ScriptEngine.scriptSize = ScriptEngine.script.length;
				ScriptEngine.pendingReadyList = new int[
						in.readInt()];
				for (int i = 0; i < ScriptEngine.pendingReadyList.length; i++) {
					ScriptEngine.pendingReadyList[i] = in.readInt();
				}

				ScriptEngine.pendingWaitList = new int[in.readInt()];
				for (int i = 0; i < ScriptEngine.pendingWaitList.length; i++) {
					ScriptEngine.pendingWaitList[i] = in.readInt();
				}
				ScriptEngine.buildIndexTables();

				return true;
			} catch (IOException e1) {
				return false;
			}
		} else {
			return false;
		}
	}

	private static void saveGame() {
		DataOutputStream out = null;
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			out = new DataOutputStream(bout);
			// Save dynamic data

			out.writeInt(Ball.posX);
			out.writeInt(Ball.posY);
			out.writeInt(Ball.velX);
			out.writeInt(Ball.velY);
			out.writeInt(Ball.pushX);
			out.writeInt(Ball.pushY);
			out.writeInt(GameScreen.score);
			out.writeInt(GameScreen.ballCount);
			out.writeInt(ScriptEngine.targetOffset);
			out.writeInt(ScriptEngine.currentOffset);
			out.writeInt(ScriptEngine.railSpeed);
			out.writeInt(GameScreen.hudRecord);
			out.writeInt(GameScreen.lastHudRecord);
			out.writeInt(ScriptEngine.currentOffset);
			out.writeBoolean(ScriptEngine.ballCaptured);

			out.writeInt(ScriptEngine.scriptSize);
			out.write(ScriptEngine.script, 0, ScriptEngine.scriptSize);

			out.writeInt(ScriptEngine.readyCount);
			for (int i = 0; i < ScriptEngine.readyCount; i++) {
				out.writeInt(ScriptEngine.readyList[i]);
			}
			out.writeInt(ScriptEngine.waitCount);
			for (int i = 0; i < ScriptEngine.waitCount; i++) {
				out.writeInt(ScriptEngine.waitList[i]);
			}
			
			byte[] data = bout.toByteArray();
			PMIDlet.saveRecord(saveFileName, data);
		} catch (Exception e) {
		}
	}

	public final void showNotify() {

	}

	public final void hideNotify() {
		// Stop music
		stopMusic();

		if (state == STATE_RUNNING) {
			if (GameScreen.phase == 1) {
				GameScreen.resetLevel();
			}
		}
		// Clear keyMapper
		keyMapper.reset();
	}

	public final void paint(Graphics g) {
		if (!running) {
			g.setColor(0xFF000000);
			g.fillRect(0, 0, WIDTH, HEIGHT);
			return;
		}
		if (loading) {
			g.setClip(0, 0, WIDTH, HEIGHT);
			drawLoadProgress(g);
		} else {
			if (dialog != null) {
				dialog.paint(g);
				return;
			}
			switch (state) {
				case STATE_LOAD : {
					drawLoadingScreen(g);
				}
					break;
				case STATE_MENU : {
					if (menuIndex == MENU_HISCORES) {
						if (highScores != null) {
							drawHighScores(g);
						} else {
							drawListScreen(g);
						}

					} else {
						drawListScreen(g);
					}

				}
					break;
				case STATE_RUNNING : {
					GameScreen.render(g);
					if (showScore) {
						drawScore(g);
					}
					if (GameScreen.phase == 1) {
						if (!GameScreen.loading) {

							playMidi(ingameMidiId);
						}
					}
				}
					break;
				case STATE_INTRO : {
					if (splashImage != null) {
						g.drawImage(splashImage, 120, 160, Graphics.HCENTER
								| Graphics.VCENTER);
						fontMain.drawTextBox(g, " - " + langStrings[14] + " - ",-5,
								213, 240, 106,  Graphics.HCENTER | Graphics.VCENTER);
					}
				}
			}
		}
 	}
	private void drawLoadingScreen(Graphics g) {
		switch (loadingStep) {
			case 1 : {
				// Draw logo
				g.setColor(0xFF9ECE0E);
				g.fillRect(0, 0, PinballCanvas.WIDTH, PinballCanvas.HEIGHT);

				g.drawImage(logoImage, logoX, logoY, Graphics.TOP | Graphics.LEFT);
			}
				break;
			case 2 : {
				// Draw lines crossing at the corners
				g.setColor(0x000000);
				drawTriangle(g, logoX + LOGO_WIDTH - 24, logoY
						+ logoHeight, 24);

				g.drawLine(logoX - slideOffset, logoY, logoX
						+ LOGO_WIDTH + slideOffset, logoY);
				g.drawLine(logoX - slideOffset, logoY + logoHeight, logoX
						+ LOGO_WIDTH + slideOffset, logoY + logoHeight);

				g.drawLine(logoX, logoY - slideOffset, logoX, logoY + logoHeight
						+ slideOffset);
				g.drawLine(logoX + LOGO_WIDTH, logoY - slideOffset, logoX
						+ LOGO_WIDTH, logoY + logoHeight + slideOffset);
			}
				break;
			case 3 : {
				// Black out the areas around the logo one by one
				g.setClip(0, 0, PinballCanvas.WIDTH, PinballCanvas.HEIGHT);
				g.setColor(0x000000);
				switch (slideOffset) {
					case 0 : {
						g.fillRect(0, logoY + logoHeight, logoX, HEIGHT
								- (logoY + logoHeight));
					}
						break;
					case 1 : {
						g.fillRect(logoX, 0, LOGO_WIDTH, logoY);
					}
						break;
					case 2 : {
						g.fillRect(logoX + LOGO_WIDTH, logoY + logoHeight,
								(WIDTH - (logoX + LOGO_WIDTH)), HEIGHT
										- (logoY + logoHeight));
					}
						break;
					case 3 : {
						g.fillRect(logoX + LOGO_WIDTH, 0, (WIDTH
								- (logoX + LOGO_WIDTH)), logoY);
					}
						break;
					case 4 : {
						g.fillRect(0, logoY, logoX, logoHeight);
					}
						break;
					case 5 : {
						g.fillRect(logoX, logoY + logoHeight, LOGO_WIDTH,
								HEIGHT - (logoY + logoHeight));
					}
						break;
					case 6 : {
						g.fillRect(0, 0, LOGO_WIDTH, logoY);

					}
						break;
					case 7 : {
						g.fillRect(logoX + LOGO_WIDTH, logoY, (WIDTH
								- (logoX + LOGO_WIDTH)), logoHeight);
					}
						break;
				}

			}
				break;
			case 4 : {
				// Hide logo behind a grid
				g.setColor(0x000000);
				drawCheckerboard(g, logoX, logoY, logoImage.getWidth(), logoHeight);
			}
				break;
			case 5 : {
				// Reveal brand image
				g.setColor(0x000000);
				g.drawImage(brandImage, brandX, brandY,
						Graphics.TOP | Graphics.LEFT);
				drawCheckerboard(g, brandX, brandY, brandWidth, brandHeight);
			}
				break;
			case 6 : {
				// Finish drawing brand image
				g.setColor(0x000000);
				g.drawImage(brandImage, brandX, brandY,
						Graphics.TOP | Graphics.LEFT);
			}
				break;
		}
	}
	private static void drawTriangle(Graphics g, int x, int y, int size) {
		for (int i = 0; i < size; i++) {
			g.drawLine(x + i, y - i, x + size, y - i);
		}
	}
	private static void drawCheckerboard(Graphics g, int x, int y, int width,
			int height) {
		int halfHeight = (height >> 1);

		for (int i = 0; i < halfHeight; i++) {
			g.drawLine(x, y + (i << 1), x + width, y + (i << 1));
		}
		int halfWidth = (width >> 1);
		for (int i = 0; i < halfWidth; i++) {
			g.drawLine(x + (i << 1), y, x + (i << 1), y + height);
		}
	}

	private void scrollMenu() {
		if (menuIndex != MENU_HISCORES) {
			return;
		}
		if (scrollUpHeld) {
			scrollPos--;
			if (scrollPos < 0) {
				scrollPos = 0;
			}
		}

		if (scrollDownHeld) {
			scrollPos++;
			if (scrollPos > maxScroll) {
				scrollPos = maxScroll;
			}

		}

	}

	private void computeScroll() {
		rowPitch = rowImage.getHeight() + 2;
		int itemCount = highScores.length;
		visibleRows = (HEIGHT - headerImage.getHeight()
				- footerImage.getHeight() - arrowImage.getHeight() * 2 - 8)
				/ rowPitch;
		scrollable = (visibleRows < itemCount);
		if (!scrollable) {
			visibleRows = itemCount;
		}
		maxScroll = (itemCount - visibleRows) * rowPitch;
	}
	private void drawHighScores(Graphics g) {
		drawBackground(g);
		drawTitleBar(g, langStrings[menuIndex]);
		computeScroll();
		int listHeight = visibleRows * rowPitch;
		// Center block within the area enclosed by title and footer bars
		int listTop = headerImage.getHeight()
				+ ((320 - headerImage.getHeight() - footerImage.getHeight()) >> 1);
		listTop = listTop - (listHeight >> 1);
		if (!scrollable) {
			drawHighScoreRows(g, 0, listTop, 240);

		} else {
			// Alternate clip rect
			g.setClip(0, listTop, 240, listHeight);
			drawHighScoreRows(g, 0, listTop, 240);
			// Reset clip rect
			g.setClip(0, 0, 240, 320);
		}

		// Draw UP and DOWN arrows
		int x = 0 + (240 >> 1) - (arrowImage.getWidth() / 2);
		int y = listTop - (arrowImage.getHeight() / 2) - 2;
		g.setClip(x, y, arrowImage.getWidth(), arrowImage.getHeight() / 2);
		g.drawImage(arrowImage, x, y, Graphics.TOP | Graphics.LEFT);

		y = listTop + listHeight + 2;
		x = 0 + 240 / 2 - (arrowImage.getWidth() / 2);
		g.setClip(x, y, arrowImage.getWidth(), arrowImage.getHeight() / 2);
		g.drawImage(arrowImage, x, (y - arrowImage.getHeight() / 2),
				(Graphics.TOP | Graphics.LEFT));

		g.setClip(0, 0, 240, 320);
		drawFooter(g);
		drawButtons(g, menuFlags);
	}
	private void drawHighScoreRows(Graphics g, int x, int y, int width) {
		int itemCount = highScores.length;
		for (int i = 0; i < itemCount; i++) {
			if (highScores[i].highlighted == true) {
				int j = 0;
				while (j < 240) {
					g.drawImage(rowHighlightImage, j, (y + (i * rowPitch) - scrollPos), Graphics.TOP | Graphics.LEFT);
					j += rowHighlightImage.getWidth();
				}
			} else {
				int j = 0;
				while (j < 240) {
					g.drawImage(rowImage, j, (y + (i * rowPitch) - scrollPos), Graphics.TOP | Graphics.LEFT);
					j += rowImage.getWidth();
				}

			}
			if (highScores[i].position == -1) {
				fontMain.drawTextBox(g, "...", x, (y + (i * rowPitch) - scrollPos), width,
						rowPitch, Graphics.HCENTER | Graphics.VCENTER);
			} else {
				fontMain.drawText(g, Integer.toString(highScores[i].position),
						(x + 10), y + (i * rowPitch) + 5 - scrollPos,
						 Graphics.TOP | Graphics.LEFT);
				fontMain.drawText(g, highScores[i].tag, 80, y
						+ (i * rowPitch) + 5 - scrollPos,
						 Graphics.TOP | Graphics.HCENTER);
				fontMain.drawText(g, highScores[i].score + "", 230, (y + (i * rowPitch) + 5 - scrollPos),
						Graphics.TOP | Graphics.RIGHT);
				fontMain.drawTextBox(g, highScores[i].name, (x), y + (i * rowPitch)
						+ fontMain.rowHeight + fontMain.rowGap + 5 - scrollPos, width,
						1000, Graphics.TOP | Graphics.HCENTER);
			}
		}
	}
	public static void drawTitleBar(Graphics g, String title) {
		g.setClip(0, 0, 240, 320);
		int j = 0;
		while (j < 240) {
			g.drawImage(headerImage, j, 0, Graphics.TOP | Graphics.LEFT);
			j += headerImage.getWidth();
		}
		fontLcd1.drawTextBox(g, title, 0, 0, 240, headerImage.getHeight(), 
				Graphics.HCENTER | Graphics.VCENTER);
	}

	private void drawListScreen(Graphics g) {

		// Vertical offset of top of list
		int y = listTop;
		int offset = ((rowHeight >> 1) - (fontMain.rowHeight >> 1));

		drawBackground(g);

		drawTitleBar(g,
				(menuIndex == MENU_LANGUAGE) ? PMIDlet.languageKeys[
						PMIDlet.countryIndex] : langStrings[menuIndex]);

		// Draw list contents
		for (int i = firstVisible; i <= lastVisible; i++) {
			if (i == selectedIndex) {
				drawSelectArrows(g, 0 + (240 >> 1), y + offset);
			}
			g.setClip(0, 0, 240, 320);
			// Handle language menu
			fontMain.drawText(g,
					(menuIndex == MENU_LANGUAGE) ? PMIDlet.languageNames[i]
							: langStrings[this.menuItems[i]], 0 + (240 >> 1),
					y + offset, Graphics.TOP | Graphics.HCENTER);

			y = y + rowHeight;
		}

		int arrowOffset = (arrowImage.getHeight() / 4);
		if (firstVisible > 0) {
			int arrowHalfWidth = arrowImage.getWidth() / 2;
			int arrowHalfHeight = arrowImage.getHeight() / 2;
			int x = 0 + (240 >> 1) - arrowHalfWidth;
			int arrowY = listTop - arrowHalfHeight - arrowOffset;
			g.setClip(x, arrowY, arrowImage.getWidth(), arrowImage.getHeight() / 2);
			g.drawImage(arrowImage, x, arrowY, Graphics.TOP | Graphics.LEFT);
		}
		if (lastVisible + 1 < this.menuItems.length) {
			y = y + arrowOffset;
			int x = 0 + (240 >> 1) - arrowImage.getWidth() / 2;
			g.setClip(x, y, arrowImage.getWidth(), arrowImage.getHeight() / 2);
			g
					.drawImage(arrowImage, x, y
							- (arrowImage.getHeight() / 2),
							(Graphics.TOP | Graphics.LEFT));
		}

		g.setClip(0, 0, 240, 320);
		drawFooter(g);
		drawButtons(g, menuFlags);
	}

	public static void drawFooter(Graphics g) {
		int j = 0;
		while (j < 240) {
			g.drawImage(footerImage, j, 320 - footerImage.getHeight(),
					Graphics.TOP | Graphics.LEFT);
			j = j + footerImage.getWidth();
		}
	}

	public static void drawBackground(Graphics g) {

		g.setColor(0x2D0331);
		g.fillRect(0, 0, 240, 160);

		if (backgroundImage != null) {
			g.setColor(0x4587A5);
		}
		g.fillRect(0, 160, 240, 160);
		int y = (headerImage.getHeight() + (320 - headerImage.getHeight() - footerImage
				.getHeight()) / 2)
				- backgroundImage.getHeight() / 2;
		int x = 0 + (240 >> 1) - backgroundImage.getWidth() / 2;

		g.drawImage(backgroundImage, x, y, Graphics.TOP | Graphics.LEFT);
	}
	private void drawSelectArrows(Graphics g, int x, int y) {
		String title = (menuIndex == PinballCanvas.MENU_LANGUAGE)
				? PMIDlet.languageNames[this.selectedIndex]
				: langStrings[this.menuItems[this.selectedIndex]];
		int halfWidth = (fontMain.measure(title.toCharArray()) >> 1);

		arrowSprite.draw(g, 0, PinballCanvas.gameElapsed, x - halfWidth - 2, y,
				(byte) 0, true);
		arrowSprite.draw(g, 1,  PinballCanvas.gameElapsed, x + halfWidth + 2, y,
				(byte) 0, true);
	}
	public static void drawButtons(Graphics g, int menuButtonFlags) {
		int offset = 320 - footerImage.getHeight() / 2 - fontLcd2.rowHeight / 2 + 1;
		if ((menuButtonFlags & DRAW_LEFT) == DRAW_LEFT) {
			fontLcd2.drawTextBox(g, langStrings[33], 2, offset, WIDTH - 4, 12,
					Graphics.TOP | Graphics.LEFT);
		}
		if ((menuButtonFlags & DRAW_RIGHT) == DRAW_RIGHT) {
			fontLcd2.drawTextBox(g, langStrings[34], 2, offset, WIDTH - 4, 12,
					Graphics.TOP | Graphics.RIGHT);
		}
		if ((menuButtonFlags & DRAW_CENTER) == DRAW_CENTER) {
			fontLcd2.drawTextBox(g, langStrings[35], -2, offset, WIDTH - 4, 12,
					Graphics.TOP | Graphics.RIGHT);
		}
		if ((menuButtonFlags & DRAW_CENTER_LEFT) == DRAW_CENTER_LEFT) {
			fontLcd2.drawTextBox(g, langStrings[36], 2, offset, WIDTH - 4, 12,
					Graphics.TOP | Graphics.RIGHT);
		}

	}
	private static void drawProgressBar(Graphics g, int offset) {
		g.setColor(0x2B1451);
		g.fillRect(2, HEIGHT - 8 + offset, WIDTH - 4, 6);
		g.setColor(0xFF000000);
		g.fillRect(4, HEIGHT - 6 + offset, WIDTH - 10, 2);
		g.setColor(0x717171);
		g.fillRect(4, HEIGHT - 6 + offset, loadProgress * (WIDTH - 8)
				/ loadMax, 2);
	}
	private void drawLoadProgress(Graphics g) {
		int offset = 0;
		if (state != STATE_LOAD) {
			g.setColor(0x8BB9D1);
			g.fillRect(0, 0, WIDTH, HEIGHT);
			int y = (headerImage.getHeight() + (HEIGHT
					- headerImage.getHeight() - footerImage.getHeight()) / 2)
					- backgroundImage.getHeight() / 2;
			int x = 0 + (240 >> 1) - backgroundImage.getWidth() / 2;

			g.drawImage(backgroundImage, x, y, Graphics.TOP | Graphics.LEFT);
			drawTitleBar(g, langStrings[42]);
			drawFooter(g);
			offset = -(footerImage.getHeight() << 1);
		}
		drawProgressBar(g, offset);

	}

	private void updateGame() {
		totalElapsed += FRAME_MILLIS;
		gameElapsed += FRAME_MILLIS;
		processKeys();
		switch (state) {
			case STATE_LOAD : {
				updateLoading();

			}
				break;
			case STATE_MENU : {
				playMidi(menuMidiId);
				GameScreen.tickTimers();
				scrollMenu();
			}
				break;
			case STATE_RUNNING : {
				GameScreen.tickTimers();
				GameScreen.update();
				playMidi(ingameMidiId);
			}
				break;
			case STATE_INTRO : {
				if (introStartTime == 0) {
					introStartTime = System.currentTimeMillis();
				}
				if (System.currentTimeMillis() - introStartTime > 5000) {
					splashImage = null;
					state = STATE_MENU;
				}
			}
				break;
		}
	}
	private static void advanceLoadingStep() {
		stepStartTime = frameTime;
		loadingStep++;
	}

	private void updateLoading() {
		switch (loadingStep) {
			case 0 : {
				loadIntro();
				advanceLoadingStep();
			}
				break;
			case 1 : {
				// Wait for one second
				if (frameTime - stepStartTime > 1000) {
					advanceLoadingStep();
				}
			}
				break;
			case 2 : {
				// Animate lines
				slideOffset += 2;
				if (slideOffset > logoX && (slideOffset > logoY)) {
					advanceLoadingStep();
					slideOffset = 0;
				}
			}
				break;
			case 3 : {
				// Increment slide offset
				if (frameTime - stepStartTime > 100) {
					if (slideOffset < 8) {
						slideOffset++;
						stepStartTime = frameTime;
					}
				}
				// Check if slide is complete
				if (slideOffset >= 8) {
					// Wait an additional second before continuing
					if (frameTime - stepStartTime > 1000) {
						advanceLoadingStep();
					}
				}

			}
				break;
			case 4 : {
				if (frameTime - stepStartTime > 100) {
					advanceLoadingStep();
				}
			}
				break;
			case 5 : {
				if (frameTime - stepStartTime > 100) {
					advanceLoadingStep();
				}
			}
				break;
			case 6 : {
				if (frameTime - stepStartTime > 100) {
					advanceLoadingStep();
				}
			}
				break;
			case 7 : {
				unloadIntro();
				loadAssets(true);
				// Clear keys for later use
				keyMapper.reset();
				if (PMIDlet.countryIndex != -1) {
					// Language already selected, load language strings
					setLanguage(PMIDlet.countryIndex);
					setMenu(MENU_SOUND, (byte) 1);
				} else {
					// No language chosen yet, start with the language menu
					PMIDlet.countryIndex = 0;
					setLanguage(PMIDlet.countryIndex);
					setMenu(MENU_LANGUAGE, (byte) 1);
				}

				state = STATE_INTRO;
			}
		}
	}

	public final void setMenu(byte idx, byte menuFlags) {
		if ((menuFlags & PUSH_FLAG) == PUSH_FLAG) {
			pushMenu();
		} else {
			clearMenuStack();
		}
		this.selectedIndex = 0;
		this.firstVisible = 0;
		menuIndex = idx;

		this.menuItems = menuLayouts[idx];
		this.menuFlags = menuFlags;
		updateMenuBounds();
		if (idx == MENU_MAIN) {
			// Show the intro screen first if it has not been shown yet
			if (introStartTime == 0) {
				state = STATE_INTRO;
			}
		}
	}
	private void popMenu() {
		firstVisible = (stackPositions[menuStackIndex] >> 4);
		selectedIndex = stackPositions[menuStackIndex] & 0x0F;
		menuIndex = stackMenus[menuStackIndex];

		this.menuItems = menuLayouts[stackMenus[menuStackIndex]];
		menuFlags = stackFlags[menuStackIndex];
		updateMenuBounds();

		menuStackIndex--;
	}

	private void updateMenuBounds() {
		computeVisibleRange();
		int listHeight = (this.lastVisible - this.firstVisible + 1)
				* this.rowHeight;
		// Center block within the area enclosed by title and footer bars
		listTop = headerImage.getHeight()
				+ ((HEIGHT - headerImage.getHeight() - footerImage.getHeight()) >> 1);
		listTop = listTop - (listHeight >> 1);
	}

	private void clearMenuStack() {
		this.menuStackIndex = -1;
	}
	private void pushMenu() {
		this.menuStackIndex++;
		stackMenus[this.menuStackIndex] = menuIndex;
		this.stackFlags[this.menuStackIndex] = menuFlags;
		this.stackPositions[this.menuStackIndex] = (byte) (this.firstVisible << 4);
		this.stackPositions[this.menuStackIndex] |= (byte) (this.selectedIndex & 0x0F);
	}

	/**
	 * Update lastVisible from firstVisible
	 */
	private void computeVisibleRange() {
		this.lastVisible = (this.firstVisible + 7 < this.menuItems.length)
				? this.firstVisible + 7
				: this.menuItems.length - 1;
	}

	private static void stopMusic() {
		
		SoundManager sm = SoundManager.getInstance();
		
		sm.stop(SoundManager.currentSound);
		// Allow new sound to play
		lastSoundTime = 1500;
	}
	private static void playMidi(int midi) {
		long msecLastMusic = 36500;

		if(midi != lastSoundId){
		
			stopMusic();
		}
		
		if(lastSoundId == ingameMidiId){
	
			msecLastMusic = 86000;
			
		}
		
		if (PMIDlet.musicOn) {
			if (((System.currentTimeMillis() - lastSoundTime) > msecLastMusic)
					) {
				System.out.println("tocamos: " + midi);
				SoundManager sm = SoundManager.getInstance();
				sm.stop(SoundManager.currentSound);
				
				
				sm = SoundManager.getInstance();
				
				sm.play(midi, false, false);
				lastSoundTime = System.currentTimeMillis();
				lastSoundId = midi;
			}
		}

	}
 	public final void keyPressed(int keyCode) {
		keyMapper.press(keyCode);
	}

	public final void keyReleased(int keyCode) {
		keyMapper.release(keyCode);
	}

	private void processKeys() {
		if (keyMapper == null) {
			return;
		}
		char key = keyMapper.nextKey();
		switch (keyMapper.keyState) {
			case 0 : {
				this.checkCheatCode(key);
				onKeyDown(key);

			}
				break;
			case 1 : {
				onKeyRelease(key);
			}
				break;
			default : {
				return;
			}
		}
		keyMapper.keyState = -100;
	}

	public final void onKeyRelease(char key) {
		switch (state) {
			case STATE_MENU : {
				onMenuKeyUp(key);
			}
				break;
			case STATE_RUNNING : {
				onGameKeyUp(key);
			}
				break;
		}

	}
	private void onMenuKeyUp(char key) {
		switch (key) {
			case DOWN :
			case KEY_NUM8 : {
				this.scrollDownHeld = false;
			}
				break;
			case UP :
			case KEY_NUM2 : {
				this.scrollUpHeld = false;
			}
				break;
		}
	}
	private static void onGameKeyUp(char key) {
		switch (key) {
			case RIGHT :
			case KEY_NUM6 : {
				ScriptEngine.rightFlipperHeld = false;
			}
				break;
			case LEFT :
			case KEY_NUM4 : {
				ScriptEngine.leftFlipperHeld = false;
			}
				break;
			case FIRE :
			case FLIP :
			case KEY_NUM5 : {
				Ball.fireHeld = false;
			}
				break;

		}
	}
	private void onKeyDown(char key) {
		switch (state) {
			case STATE_MENU : {
				onMenuKey(key);
			}
				break;
			case STATE_RUNNING : {
				onGameKey(key);
			}
				break;
			case STATE_INTRO : {
				introStartTime = 5000;
			}
		}
	}

	private void onMenuKey(char key) {
		switch (key) {
			case DOWN :
			case KEY_NUM8 : {

				this.selectedIndex = (this.selectedIndex + 1 < this.menuItems.length)
						? this.selectedIndex + 1
						: this.menuItems.length - 1;

				// If at last visible menu row and total menu items > than last
				// visible
				if (selectedIndex == lastVisible
						&& menuItems.length > lastVisible + 1) {
					// Scroll down by one
					this.firstVisible = (this.firstVisible + 1 < this.menuItems.length
							- ITEMS_PER_MENU)
							? this.firstVisible + 1
							: this.menuItems.length - ITEMS_PER_MENU;
					computeVisibleRange();
				}
				scrollDownHeld = true;

			}
				break;
			case UP :
			case KEY_NUM2 : {
				this.selectedIndex = (this.selectedIndex - 1 >= 0)
						? this.selectedIndex - 1
						: 0;

				if (selectedIndex == firstVisible) {
					// Scroll up by one
					this.firstVisible = (this.firstVisible - 1 >= 0) ? this.firstVisible - 1: 0;
					computeVisibleRange();
				}
				scrollUpHeld = true;
			}
				break;
			case LEFT :
			case KEY_NUM4 : {
			}
				break;
			case RIGHT :
			case KEY_NUM6 : {
			}
				break;
			case FIRE :
			case FLIP :
			case KEY_NUM5 : {
				if (menuIndex == MENU_HISCORES) {
					if (highScores != null) {
						highScores = null;
						popMenu();
						return;
					}
				}
				this.activateMenuItem(this.menuItems[this.selectedIndex]);

			}
				break;
			case BACK :
			case CLEAR : {
				switch (state) {
					case STATE_MENU :
						if (menuIndex == MENU_HISCORES) {
							if (highScores != null) {
								highScores = null;
							}
						}
						if (menuStackIndex >= 0) {
							popMenu();
						}
						break;
				}

			}
				break;
		}
	}

	private void activateMenuItem(int item) {
		// In the language menu the selected row is the language index
		if (menuIndex == MENU_LANGUAGE) {
			setLanguage(selectedIndex);
			if (menuStackIndex < 0) {
				setMenu(MENU_SOUND, (byte) 1);
				return;
			}
			popMenu();
			return;
		}
		switch (item) {
			case 7 :
				// Continue a saved game if there is one
				if (loadGame()) {
					keyMapper.reset();
					setMenu((byte) 1, (byte) 5);
					return;
				}
				stopMusic();
				ScriptEngine.scriptSize = 0;
				GameScreen.loading = true;
				state = STATE_RUNNING;
				return;
			case 8 :
				setMenu((byte) 2, (byte) 5);
				return;
			case 9 :
				setMenu(MENU_HISCORES, (byte) 5);
				return;
			case 10 :
				try {
					if (TextEntryDialog.runDialog(1, 0,
							langStrings[22].toCharArray(), "TITLE".toCharArray(),
							fontMain, this, 3) == 1) {
						openBrowser();
						return;
					}
					setMenu(MENU_MAIN, (byte) 1);
					return;
				} catch (Exception e) {
					break;
				}
			case 11 :
				setMenu((byte) 5, (byte) 5);
				return;
			case 12 :
				TextEntryDialog.runDialog(0, 0, (langStrings[29] + "\nV."
						+ PMIDlet.version + langStrings[30]).toCharArray(),
						langStrings[12].toCharArray(), fontMain, this, 4);
				return;
			case 13 :
				recordPlayTime();
				if (TextEntryDialog.runDialog(1, 0,
						langStrings[41].toCharArray(),
						langStrings[13].toCharArray(), fontMain, this, 3) == 1) {
					PMIDlet.instance.shutdown();
				}
				return;
			case 15 :
				// New game: drop the saved game first
				if (TextEntryDialog.runDialog(1, 0,
						langStrings[17].toCharArray(), "TITLE".toCharArray(),
						fontMain, this, 3) == 1) {
					PMIDlet.clearRecordStore(saveFileName);
					ScriptEngine.scriptSize = 0;
					GameScreen.loading = true;
					state = STATE_RUNNING;
					recordGameStats();
					stopMusic();
				}
				return;
			case 16 :
				state = STATE_RUNNING;
				GameScreen.loading = true;
				stopMusic();
				return;
			case 18 :
				if (state == STATE_RUNNING) {
					setMenu(MENU_SOUND, (byte) 1);
					return;
				}
				setMenu(MENU_SOUND, (byte) 5);
				return;
			case 19 :
				setMenu(MENU_LANGUAGE, (byte) 5);
				return;
			case 20 :
				// Music on
				PMIDlet.musicOn = true;
				if (state != STATE_RUNNING) {
					playMidi(menuMidiId);
				}
				lastSoundTime = System.currentTimeMillis();
				if (state == STATE_RUNNING) {
					return;
				}
				if (menuStackIndex >= 0) {
					popMenu();
					return;
				}
				setMenu(MENU_MAIN, (byte) 1);
				return;
			case 21 :
				// Music off
				PMIDlet.musicOn = false;
				stopMusic();
				if (state == STATE_RUNNING) {
					return;
				}
				if (menuStackIndex >= 0) {
					popMenu();
					return;
				}
				setMenu(MENU_MAIN, (byte) 1);
				return;
			case 23 :
				setMenu(MENU_HISCORES, PUSH_FLAG);
				// Without a list the menu pushed above is taken back
				if (!connectNet() || !sendRequest((byte) 1)) {
					popMenu();
				}
				return;
			case 24 :
				setMenu(MENU_HISCORES, PUSH_FLAG);
				// Without a list the menu pushed above is taken back
				if (!connectNet() || !sendRequest((byte) 3)) {
					popMenu();
				}
				return;
			case 25 :
				TextEntryDialog.runDialog(0, 0, langStrings[27].toCharArray(),
						langStrings[25].toCharArray(), fontMain, this, 4);
				return;
			case 26 :
				TextEntryDialog.runDialog(0, 0, langStrings[28].toCharArray(),
						langStrings[26].toCharArray(), fontMain, this, 4);
				return;
			case 32 :
				collectGarbage();
				loadAssets(false);
				TextEntryDialog.runDialog(0, 0, "CARGA MENU".toCharArray(),
						"Carga del Splash".toCharArray(), fontMain, this, 4);
				state = STATE_MENU;
				menuStackIndex = -1;
				setMenu(MENU_MAIN, (byte) 1);
				playMidi(menuMidiId);
				return;
			case 37 :
				state = STATE_RUNNING;
				return;
			case 39 :
				// Save and leave to the main menu
				saveGame();
				ScriptEngine.scriptSize = 0;
				GameScreen.score = 0;
				break;
			default :
				return;
		}
		setMenu(MENU_MAIN, (byte) 1);
	}

	private void onGameKey(char key) {
		switch (key) {
			case DOWN :
			case KEY_NUM8 : {
			}
				break;
			case UP :
			case KEY_NUM2 : {
			}
				break;
			case LEFT :
			case KEY_NUM4 : {
				if (!GameScreen.tiltLocked) {
					ScriptEngine.leftFlipperHeld = true;
				}
			}
				break;
			case RIGHT :
			case KEY_NUM6 : {
				if (!GameScreen.tiltLocked) {
					ScriptEngine.rightFlipperHeld = true;
				}
			}
				break;
			case FIRE :
			case FLIP :
			case KEY_NUM5 : {
				Ball.fireHeld = true;

			}
				break;
			case BACK : {
				GameScreen.resetLevel();

			}
				break;
			case '0' : {
				GameScreen.checkTilt();
			}
				break;
			case '1' : {
				if (cheatActive) {
					Ball.pushY = -600000;
				}
			}
				break;
			case '7' : {
				if (cheatActive) {
					showScore = true;
				}
			}
				break;
			case '3' : {
				if (cheatActive) {
					GameScreen.ballCount++;
				}
			}
				break;
		}
	}

	/**
	 * Value sent along with the score
	 */
	private static int checkValue() {
		return ScriptEngine.script[2059] + cheatIndex * 6;
	}

	private void checkCheatCode(char keyPressed) {
		if (cheatActive) {
			return;
		}
		if (keyPressed == this.cheatCode[this.cheatPos]) {
			this.cheatPos++;
			if (this.cheatPos == this.cheatCode.length) {
				this.cheatActive = true;
				this.cheatPos = 0;
			}
		} else {
			this.cheatPos = keyPressed == this.cheatCode[0] ? 1 : 0;
		}
	}
	private static void drawScore(Graphics g) {
		g.drawString(GameScreen.score + "" + "  " + "" + GameScreen.ballCount,
				10, 280, 0);
	}

	public final void run() {
		// Clear keyMapper
		keyMapper.reset();
		frameTime = System.currentTimeMillis();
		frameDebt = 0;

		running = true;

		while (running) {
			repaintNeeded = false;
			// Track times
			frameDebt = (int) (frameDebt + elapsedFrameTime());

			// Consume frame debt
			while (frameDebt >= FRAME_MILLIS && running) {
				repaintNeeded = true;
				updateGame();
				frameDebt -= FRAME_MILLIS;
			}
			if (repaintNeeded) {
				repaint();
				serviceRepaints();
			}
			try {
				Thread.sleep(5L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		keyMapper.reset();
	}

	public static long elapsedFrameTime() { 
		
		long currentTime = System.currentTimeMillis();
		long timeDiff = currentTime - frameTime;
		frameTime = currentTime;
		totalTime += timeDiff;
		// Long pause
		if (timeDiff > 2000) {
			if (state == STATE_RUNNING) {
				GameScreen.resetLevel();
			}
		}
		return timeDiff < 160 ? timeDiff : 160;

	}


	private static void writeScoreRequest(byte format,
			DataOutputStream output) throws IOException {

		byte code = (byte) 5 ;
		output.writeByte(format);

		ScoreSubmitter.loadStats();
		ScoreSubmitter.writeStats(output);
		
		
		output.writeByte(code);
		output.write(PMIDlet.encodeString(PMIDlet.partnerCode));
		output.write(PMIDlet.encodeString(PMIDlet.version));

		output.writeInt(GameScreen.score);
		int offset = checkValue();
		output.writeInt(offset);
	}

	private boolean readHighScores(java.io.DataInputStream in)
			throws IOException {
		int rank = 0;
		byte count;
		if ((count = in.readByte()) == 0) {
			highScores = new HighScore[0];
		}

		if (count != 0) {
			// Your position
			rank = in.readInt();
			highScores = new HighScore[count];
			for (int temp = 0; temp < highScores.length; temp++) {
				highScores[temp] = new HighScore();
				highScores[temp].position = in.readInt();
				highScores[temp].name = PMIDlet.readString(in);

				final byte TAG_LENGTH = 3;
				byte[] tag = new byte[TAG_LENGTH];
				in.read(tag);
				highScores[temp].tag = new String(tag);

				highScores[temp].score = in.readLong();
				highScores[temp].flags = in.readInt();
			}

			// No place in the list
			if (rank > count) {
				highScores[count - 1].position = rank;
			}
		}

		if (rank > count) {
			// No place in the list
			// Add an additional score

			HighScore[] temp = new HighScore[count + 1];
			highScores[count - 1].position = rank;
			highScores[count - 1].highlighted = true;

			for (int j = 0; j < highScores.length; j++) {
				temp[j] = highScores[j];

			}
			highScores = temp;
			highScores[highScores.length - 1] = new HighScore();
			highScores[highScores.length - 1].name = highScores[highScores.length - 2].name;
			highScores[highScores.length - 1].score = highScores[highScores.length - 2].score;
			highScores[highScores.length - 1].highlighted = highScores[highScores.length - 2].highlighted;
			highScores[highScores.length - 1].flags = highScores[highScores.length - 2].flags;
			highScores[highScores.length - 1].tag = highScores[highScores.length - 2].tag;
			highScores[highScores.length - 1].position = highScores[highScores.length - 2].position;
			highScores[highScores.length - 2].position = -1;
		} else if (rank > 0) {
			// Rank 0: the player has no place to highlight
			highScores[rank - 1].highlighted = true;

		}
		return true;
	}

	/**
	 * Display a yes/no dialog box and return the answer
	 */

	private int showMessage(String message) {
		return TextEntryDialog.runDialog(1, 0, message.toCharArray(),
				"TITLE".toCharArray(), fontMain, this, 3);

	}

	private void showAlert(String message) {
		TextEntryDialog.runDialog(0, 0, message.toCharArray(),
				"TITLE".toCharArray(), fontMain, this, 3);
	}

	private static String editText(String prompt, int commandLabel, int length) {
		return TextEntryDialog.editText(prompt, fontMain, PMIDlet.canvas);
	}

	private static void closeConnection(ScoreSubmitter s) {
		if (s != null && s.responseData != null) {
			try {
				s.responseData.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (s != null && s.connection != null) {
			try {
				s.connection.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		System.gc();

	}

	private void waitForThread(String message, Thread running)
			throws Exception {
		TextEntryDialog.waitForThread(message.toCharArray(),
				fontMain, running, this);
	}

	private boolean connectNet() {
		if (!PMIDlet.account.equals("")) {
			return true;
		}
		if (this.showMessage(netStrings[2]) == 2) {
			return false;
		}
		ScoreSubmitter s = null;
		try {
			boolean login = false;
			while (login != true) {
				s = new ScoreSubmitter(3, new ByteArrayOutputStream());
				Thread t = new Thread(s);
				t.start();
				this.waitForThread(netStrings[8], t);
				if (s.responseStatus == 0) {
					closeConnection(s);
					return askName();
				}
				login = this.handleNetError(s);
				closeConnection(s);
				if (!PMIDlet.account.equals("")) {
					PMIDlet.saveUserData();
					return true;
				}
			}
		} catch (Exception e) {
			this.showAlert("-1: " + netStrings[7]);
			closeConnection(s);
			return false;
		}
		closeConnection(s);
		return false;
	}

	/**
	 * Ask for the player's name and register it
	 */
	private boolean askName() {
		PMIDlet.pendingName = editText(netStrings[5], 3, 14);
		if (!PMIDlet.pendingName.equals("")) {
			return sendName();
		} else {
			return false;
		}

	}

	private boolean sendName() {
		boolean success = false;
		boolean register = false;
		ScoreSubmitter s = null;

		try {
			while (register != true) {
				s = new ScoreSubmitter(2, new ByteArrayOutputStream());
				Thread t = new Thread(s);
				s.payload.write(
						PMIDlet.pendingName.getBytes());
				t.start();
				this.waitForThread(netStrings[6], t);

				success = s.responseStatus == 0;
				if (success != true) {
					register = this.handleNetError(s);
					closeConnection(s);
				}

				else {
					// Success
					PMIDlet.account = PMIDlet.pendingName;
					PMIDlet.saveUserData();
					closeConnection(s);
					return true;
				}
			}
		} catch (Exception e) {
			this.showAlert("-2: " + netStrings[7]);
			closeConnection(s);
			return false;
		}
		closeConnection(s);
		return false;
	}

	private boolean sendRequest(byte requestType) {
		ScoreSubmitter s = null;
		boolean clear = false;

		try {
			while (clear != true) {
				s = new ScoreSubmitter(0, new ByteArrayOutputStream());
				Thread t = new Thread(s);
				DataOutputStream o = new DataOutputStream(s.payload);

				writeScoreRequest(requestType, o);
				t.start();

				this.waitForThread(netStrings[6], t);
				o.close();
				if (s.responseStatus != 0) {
					clear = this.handleNetError(s);
					closeConnection(s);
				}

				else {
					// Success
					boolean result = readHighScores(new DataInputStream(
							s.responseData));
					closeConnection(s);
					return result;
				}
			}
		} catch (Exception e) {
			this.showAlert("-3: " + netStrings[7]);
			closeConnection(s);
			return false;
		}
		closeConnection(s);
		return false;
	}

	private boolean handleNetError(ScoreSubmitter s) throws Exception {
		switch (s.responseStatus) {
			case 1 :
				this.showAlert(netStrings[9]);
				return true;
			case 2 :
				this.showAlert(netStrings[10]);
				// Ask for the name again
				this.askName();
				return true;
			case 3 :
				PMIDlet.pendingName = PMIDlet.readStringFromStream(s.responseData)
						.toUpperCase();
				int result = this.showMessage(netStrings[11] + " "
						+ PMIDlet.pendingName);
				if (result == 2) {
					// Ask for the name again
					this.askName();
					return true;
				}
				break;
			case 4 :
				PMIDlet.account = PMIDlet.readStringFromStream(s.responseData)
						.toUpperCase();
				PMIDlet.saveUserData();

				this.showAlert(netStrings[13] + " "
						+ PMIDlet.account);
				return true;
			case 5 :
				this.showAlert(netStrings[12]);
				PMIDlet.pendingName = "";
				return true;
			case 6 :
				result = this.showMessage(((byte) s.responseData.read()) + ": "
						+ netStrings[7] + ". "
						+ netStrings[14]);
				if (result == 2) {
					return true;
				}
				break;
			default :
				result = this.showMessage(netStrings[7]
						+ ". " + netStrings[14]);
				if (result == 2) {
					return true;
				}

		}
		return false;
	}

	private static void openBrowser() throws Exception {
		// Extract gateway parameters
		try {
			int partnerId = Integer.parseInt(PMIDlet.zedId
					.substring(0, 3));
			byte[] sessionId = hexToBytes(
					PMIDlet.zedId.substring(3));

			ByteArrayOutputStream arrayStream = new ByteArrayOutputStream();
			DataOutputStream stream = new DataOutputStream(arrayStream);

			stream.writeShort(partnerId);
			stream.write(sessionId);
			stream.write(0x7A);
			stream.write(0x01);
			stream.writeInt(1001);

			byte[] rawData = arrayStream.toByteArray();
			byte[] encryptedData = PMIDlet.encryptData(
					rawData);

			String hex = PMIDlet.toHex(encryptedData, false);

			PMIDlet.instance.platformRequest(PMIDlet.gwUrl
					+ "?dat=" + hex);
			running = false;
			PMIDlet.running = false;
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	private static byte[] hexToBytes(String hex) {
		byte[] data = new byte[hex.length() / 2];
		for (int b = 0; b < data.length; b++) {
			data[b] = (byte) Integer.parseInt(hex.substring(2 * b, 2 * b + 2),
					16);
		}
		return data;
	}

	public static void recordGameStats() {
		recordCheckValue();
		recordGamePlayed();
		recordPlayTime();

	}

	public final void checkStartup() {
		if (!PMIDlet.scoresEnabled) {
			return;
		}
		// Offer to connect and show the scores
		int result = TextEntryDialog.runDialog(1, 0,
				netStrings[0].toCharArray(), "TITLE".toCharArray(),
				fontMain, this, 3);
		if (result != 1) {
			setMenu(MENU_MAIN, (byte) 1);
			return;
		}
		setMenu(MENU_MAIN, (byte) 1);

		if (!connectNet() || !sendRequest((byte) 1)) {
			return;
		}
		setMenu(MENU_HISCORES, PUSH_FLAG);
		state = STATE_MENU;
	}

	private static void recordCheckValue() {
		ScoreSubmitter.recordStats(0L, checkValue(), 0, 0);
	}

	private static void recordGamePlayed() {
		ScoreSubmitter.recordStats(0L, 0, 1, 0);
	}
	private static void recordPlayTime() {
		ScoreSubmitter.recordStats(totalElapsed, 0, 0, 0);
		totalElapsed = 0;
	}

	public static class HighScore {
		public int position;
		public String tag;
		public String name;
		public long score;
		public int flags;
		public boolean highlighted;
	}

	private final static int WIDTH = 240;
	private final static int HEIGHT = 320;

	private final static int STATE_LOAD = 0;
	private final static int STATE_MENU = 1;
	private final static int STATE_RUNNING = 2;
	private final static int STATE_INTRO = 3;

	private final static char FIRE = '\0', BACK = '\u0001', FLIP = '\u0002',
			LEFT = '\u0003', RIGHT = '\u0004', UP = '\u0005', DOWN = '\u0006',
			CLEAR = '\t';
	private final static char KEY_NUM2 = '2', KEY_NUM4 = '4', KEY_NUM5 = '5';
	private final static char KEY_NUM6 = '6', KEY_NUM8 = '8';
	private final static byte DRAW_LEFT = 1, DRAW_RIGHT = 2,
			DRAW_CENTER = 4, DRAW_CENTER_LEFT = 8;

}
