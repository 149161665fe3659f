package pinball.game;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import z.playw.pinball.PMIDlet;

public final class Game extends FullCanvas {
   public static String preferencesId = "savedgame";
   public MessageBox messageBox = null;
   public static byte currentState = 0;
   public static byte currentMenuId = 0;
   public static Image playwImage;
   public static int playwWipeX;
   public static int playwWipeY;
   public static int zedHeight;
   public static Image zedImage;
   public static int zedWipeX;
   public static int zedWipeY;
   public static int playwImageWidth;
   public static int playwImageHeight;
   public static int wipeStep;
   public static long timerStart;
   public static int splashStep = 0;
   public static BitmapFont bigFont;
   public static BitmapFont smallFont;
   public static BitmapFont microFont;
   public static KeyHandler keyHandler = new KeyHandler("0^1^ABC2^DEF3^GHI4^JKL5^MNO6^PQRS7^TUV8^WXYZ9");
   public static Image chromeTopImage;
   public static Image chromeBottomImage;
   public static Image progressBarImage;
   public static Image progressTrackImage;
   public static Image scrollArrowImage;
   public static Image backgroundImage;
   public static String menuMidiFile = "menu.mid";
   public static int menuMidiId;
   public static String ingameMidiFile = "ingame.mid";
   public static int ingameMidiId;
   public static byte footerButtonMask = 0;
   public long splashShownAt;
   public static Image splashImage;
   public static long totalTime = 0L;
   public static int selectedLevelIndex = 0;
   public static final short[][] MENU_ITEMS = new short[][]{
           {7, 8, 9, 10, 11, 12, 13},
           {16, 15},
           {18, 19},
           PMIDlet.extraLayout,
           {20, 21},
           {25, 26},
           {23, 24},
           {37, 11, 18, 39}
   };

   public static String[] localStrings;
   public static int MAX_VISIBLE_LEVELS = 42;
   public short[] menuItems;
   public static int firstVisibleLevel = 0;
   public static int lastVisibleLevel = 0;
   public int selectedIndex = 0;
   public byte[] history = new byte[4];
   public byte[] historyMasks = new byte[4];
   public byte[] historySelection = new byte[4];
   public int historyCounter = -1;
   public static int listTop;
   public static int ITEM_HEIGHT = 37;
   public static int progressValue = 0;
   public static int progressMax = 0;
   public static boolean onLoading = false;
   public static Sprite menuAnim;
   public boolean needScroll;
   public int listMaxPos;
   public int listPos;
   public boolean upPressed;
   public boolean downPressed;
   public int ITEM_HEIGHT_REWARDS;
   public int FREQ_SHOW_REWARDS;
   public static long currentTime = 0L;
   public int currentIndexToEnter = 0;
   public boolean enterModeOn = false;
   public boolean buffedText = false;
   public char[] codeToEnter = new char[]{'2', '4', '3', '2', '8', '4', '6', '4'};
   public static boolean running = false;
   public static boolean gotoNextLevel = false;
   public static long lastPlayTime = 0L;
   public static long lastPlayedSong = 0L;
   public static long pasados_l = 0L;
   public static long tick_l;
   public static int accumulatedTime;
   public static String[] localizedText;
   public static HighscoreEntry[] highscores;

   public Game() {
      this.setFullScreen(true);
   }

   private void setFullScreen(boolean full) {
      super.setFullScreenMode(full);
   }

   public static void advanceLoading() {
      onLoading = true;
      if (onLoading) {
         if (progressValue > progressMax) {
            progressValue = progressMax;
         }

         ((Canvas) PMIDlet.canvas).repaint();
         ((Canvas) PMIDlet.canvas).serviceRepaints();
         progressValue++;
      }
   }

   private static void loadCoreImages() {
      onLoading = true;
      progressMax = 3;
      progressValue = 0;
      advanceLoading();
      playwImage = Assets.getInstance().loadImage("playw.png");
      playwImageWidth = playwImage.getWidth();
      playwImageHeight = playwImage.getHeight();
      playwWipeX = 176 - (playwImageWidth >> 1);
      playwWipeY = 208 - (playwImageHeight >> 1);
      advanceLoading();
      zedImage = Assets.getInstance().loadImage("zed.png");
      zedHeight = zedImage.getHeight();
      zedWipeX = 113;
      zedWipeY = 208 - (zedHeight >> 1);
      advanceLoading();
      onLoading = false;
   }

   private static void releaseImages() {
      playwImage = null;
      zedImage = null;
      System.gc();
   }

   public static void loadAssets(boolean splash) {
      if (bigFont == null) {
         onLoading = true;
         progressMax = 15;
         progressValue = 0;
         advanceLoading();
         String[] resources = new String[]{
                 "murcielagos.ajo", "splash.png",
                 "bola.png", "font.nfont",
                 "lcd1.nfont", "lcd2.nfont",
                 "display.png", "highs_red.png",
                 "highs_green.png", "display_inferior.png",
                 "flechas.png", "fondo.png"
         };
         Assets.getInstance().preload(resources);
         advanceLoading();
         if (splashImage == null && splash) {
            splashImage = Assets.getInstance().loadImage("splash.png");
         }

         Assets.getInstance().release("splash.png");
         advanceLoading();
         if (menuAnim == null) {
            menuAnim = new Sprite(Assets.getInstance().loadBytes("murcielagos.ajo"));
         }

         Assets.getInstance().release("murcielagos.ajo");
         advanceLoading();
         if (Ball.image == null) {
            Ball.image = Assets.getInstance().loadImage("bola.png");
         }

         Assets.getInstance().release("bola.png");
         advanceLoading();
         if (bigFont == null) {
            bigFont = BitmapFont.load(Assets.getInstance().loadBytes("font.nfont"));
         }

         Assets.getInstance().release("font.nfont");
         advanceLoading();
         if (smallFont == null) {
            smallFont = BitmapFont.load(Assets.getInstance().loadBytes("lcd1.nfont"));
         }

         Assets.getInstance().release("lcd1.nfont");
         advanceLoading();
         if (microFont == null) {
            microFont = BitmapFont.load(Assets.getInstance().loadBytes("lcd2.nfont"));
         }

         Assets.getInstance().release("lcd2.nfont");
         advanceLoading();
         if (chromeTopImage == null) {
            chromeTopImage = Assets.getInstance().loadImage("display.png");
         }

         Assets.getInstance().release("display.png");
         advanceLoading();
         if (progressBarImage == null) {
            progressBarImage = Assets.getInstance().loadImage("highs_red.png");
         }

         Assets.getInstance().release("highs_red.png");
         advanceLoading();
         if (progressTrackImage == null) {
            progressTrackImage = Assets.getInstance().loadImage("highs_green.png");
         }

         Assets.getInstance().release("highs_green.png");
         advanceLoading();
         if (chromeBottomImage == null) {
            chromeBottomImage = Assets.getInstance().loadImage("display_inferior.png");
         }

         Assets.getInstance().release("display_inferior.png");
         advanceLoading();
         if (scrollArrowImage == null) {
            scrollArrowImage = Assets.getInstance().loadImage("flechas.png");
         }

         Assets.getInstance().release("flechas.png");
         advanceLoading();
         if (GameScreen.pinballSplitImage == null) {
            GameScreen.pinballSplitImage =
                    Assets.getInstance().loadImage("pinball1.png");
            GameScreen.tmpImage2 =
                    Assets.getInstance().loadImage("pinball2.png");
            GameScreen.tmpImage3 =
                    Assets.getInstance().loadImage("pinball3.png");
            GameScreen.tmpImage4 =
                    Assets.getInstance().loadImage("pinball4.png");
         }

         SoundManager.getInstance();
         menuMidiId = SoundManager.load(menuMidiFile);
         advanceLoading();
         SoundManager.getInstance();
         ingameMidiId = SoundManager.load(ingameMidiFile);
         advanceLoading();
         if (backgroundImage == null) {
            backgroundImage = Assets.getInstance().loadImage("fondo.png");
         }

         Assets.getInstance().release("fondo.png");
         advanceLoading();
         progressValue = progressMax;
         advanceLoading();
         onLoading = false;
         tick_l = System.currentTimeMillis();
      }
   }

   private void collectGarbage() {
      System.gc();
   }

   private static void setLanguage(int lang) {
      PMIDlet.language = lang;
      PMIDlet.saveSettings();
      localStrings = loadLines("lang" + PMIDlet.languageCodes[PMIDlet.language] + ".dat");
      localizedText =
              loadLines("highscores" + PMIDlet.languageCodes[PMIDlet.language] + ".dat");
   }

   private static String replaceAll(String source, String pattern, String replacement) {
      if (source.length() == 0) {
         return source;
      } else {
         int patternLength;
         if ((patternLength = pattern.length()) == 0) {
            return source;
         } else {
            StringBuffer result = new StringBuffer();
            int idx;

            while ((idx = source.indexOf(pattern)) != -1) {
               if (idx != 0) {
                  result.append(source.substring(0, idx - patternLength + pattern.length()) + replacement);
               } else {
                  result.append(replacement);
               }

               source = source.substring(idx + patternLength);
            }

            result.append(source);
            return result.toString();
         }
      }
   }

   private static String[] loadLines(String res) {
      Vector questions = null;

      try {
         byte[] buffer = Assets.getInstance().loadBytes(res);
         questions = new Vector();
         ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
         ByteArrayOutputStream baos = new ByteArrayOutputStream();

         int value;
         while ((value = bais.read()) != -1) {
            if (value != 10) {
               baos.write(value);
            }

            if (value == 10) {
               questions.addElement(new String(baos.toByteArray(), "UTF-8"));
               baos.reset();
            }
         }

         String[] result = new String[questions.size()];

         for (int i = 0; i < questions.size(); i++) {
            result[i] = (String) questions.elementAt(i);
            result[i] = replaceAll(result[i], "^", "\n");
            if (result[i].endsWith("\r")) {
               result[i] = result[i].substring(0, result[i].length() - 1);
            }
         }

         return result;
      } catch (Exception ex) {
         return null;
      }
   }

   private static boolean loadGame() {
      DataInputStream dis;
      if ((dis = PMIDlet.openData(preferencesId)) == null) {
         return false;
      } else {
         try {
            Ball.x = dis.readInt();
            Ball.velocityX = dis.readInt();
            Ball.y = dis.readInt();
            Ball.velocityY = dis.readInt();
            Ball.accelerationX = dis.readInt();
            Ball.accelerationY = dis.readInt();
            GameScreen.currentScore = dis.readInt();
            GameScreen.life = dis.readInt();
            Level.levelId = dis.readInt();
            Level.ballHoles = dis.readInt();
            Level.ballBasePoints = dis.readInt();
            GameScreen.aTimer_t = dis.readInt();
            GameScreen.bTimer = dis.readInt();
            Level.ballHoles = dis.readInt();
            Level.bothHoles = dis.readBoolean();
            Level.levelDataSize = dis.readInt();
            Level.levelData = new byte[Level.levelDataSize];
            dis.read(Level.levelData, 0, Level.levelDataSize);
            Level.levelDataSize = Level.levelData.length;
            Level.savedHits = new int[dis.readInt()];

            int i;
            for (i = 0; i < Level.savedHits.length; i++) {
               Level.savedHits[i] = dis.readInt();
            }

            Level.savedSequence = new int[dis.readInt()];

            for (i = 0; i < Level.savedSequence.length; i++) {
               Level.savedSequence[i] = dis.readInt();
            }

            String trace = "";

            for (i = 0; i < Level.savedSequence.length && Level.savedSequence[i] != -1; i++) {
               trace = trace + " - " + Level.savedSequence[i];
            }

            Level.refresh();
            return true;
         } catch (IOException ex) {
            return false;
         }
      }
   }

   private static void saveGame() {
      DataOutputStream dos = null;

      try {
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         dos = new DataOutputStream(buffer);
         dos.writeInt(Ball.x);
         dos.writeInt(Ball.velocityX);
         dos.writeInt(Ball.y);
         dos.writeInt(Ball.velocityY);
         dos.writeInt(Ball.accelerationX);
         dos.writeInt(Ball.accelerationY);
         dos.writeInt(GameScreen.currentScore);
         dos.writeInt(GameScreen.life);
         dos.writeInt(Level.levelId);
         dos.writeInt(Level.ballHoles);
         dos.writeInt(Level.ballBasePoints);
         dos.writeInt(GameScreen.aTimer_t);
         dos.writeInt(GameScreen.bTimer);
         dos.writeInt(Level.ballHoles);
         dos.writeBoolean(Level.bothHoles);
         dos.writeInt(Level.levelDataSize);
         dos.write(Level.levelData, 0, Level.levelDataSize);
         dos.writeInt(Level.hitCount);

         int i;
         for (i = 0; i < Level.hitCount; i++) {
            dos.writeInt(Level.hits[i]);
         }

         dos.writeInt(Level.sequenceLength);

         for (i = 0; i < Level.sequenceLength; i++) {
            dos.writeInt(Level.sequence[i]);
         }

         String trace = "";

         for (i = 0; i < Level.sequence.length && Level.sequence[i] != -1; i++) {
            trace = trace + " - " + Level.sequence[i];
         }

         byte[] data = buffer.toByteArray();
         PMIDlet.saveData(preferencesId, data);
      } catch (Exception ex) {
      }
   }

   public final void showNotify() {
   }

   public final void hideNotify() {
      stopSong();
      if (currentState == 2 && GameScreen.gameState == 1) {
         GameScreen.restart();
      }

      keyHandler.reset();
   }

   public final void paint(Graphics g) {
      if (!running) {
         g.setColor(-16777216);
         g.fillRect(0, 0, 352, 416);
      } else if (onLoading) {
         g.setClip(0, 0, 352, 416);
         this.paintLoading(g);
      } else if (messageBox != null) {
         messageBox.render(g);
      } else {
         switch (currentState) {
            case 0:
               this.paintTransition(g);
               break;
            case 1:
               if (currentMenuId == 6 && highscores != null) {
                  this.paintHighscores(g);
               } else {
                  this.paintLevelSelect(g);
               }
               break;
            case 2:
               GameScreen.render(g);
               if (this.buffedText) {
                  paintScore(g);
               }

               if (GameScreen.gameState == 1 && !GameScreen.needsLoad) {
                  playSong(ingameMidiId);
               }
               break;
            case 3:
               if (splashImage != null) {
                  g.drawImage(splashImage, 176, 208, 3);
                  bigFont.drawTextBox(
                          g,
                          " - " + localStrings[14] + " - ",
                          -5,
                          277,
                          352,
                          138,
                          3
                  );
               }
               break;
            default:
         }
      }
   }

   private void paintTransition(Graphics g) {
      switch (splashStep) {
         case 1:
            g.setColor(-6369778);
            g.fillRect(0, 0, 352, 416);
            g.drawImage(zedImage, zedWipeX, zedWipeY, 20);
            break;
         case 2:
            g.setColor(0);
            drawSlantedBar(g, zedWipeX + 127 - 24, zedWipeY + zedHeight, 24);
            g.drawLine(zedWipeX - wipeStep, zedWipeY, zedWipeX + 127 + wipeStep, zedWipeY);
            g.drawLine(zedWipeX - wipeStep, zedWipeY + zedHeight, zedWipeX + 127 + wipeStep, zedWipeY + zedHeight);
            g.drawLine(zedWipeX, zedWipeY - wipeStep, zedWipeX, zedWipeY + zedHeight + wipeStep);
            g.drawLine(zedWipeX + 127, zedWipeY - wipeStep, zedWipeX + 127, zedWipeY + zedHeight + wipeStep);
            break;
         case 3:
            g.setClip(0, 0, 352, 416);
            g.setColor(0);
            // blacks out one region around the logo per step
            switch (wipeStep) {
               case 0:
                  g.fillRect(0, zedWipeY + zedHeight, zedWipeX, 416 - (zedWipeY + zedHeight));
                  break;
               case 1:
                  g.fillRect(zedWipeX, 0, 127, zedWipeY);
                  break;
               case 2:
                  g.fillRect(zedWipeX + 127, zedWipeY + zedHeight, 352 - (zedWipeX + 127), 416 - (zedWipeY + zedHeight));
                  break;
               case 3:
                  g.fillRect(zedWipeX + 127, 0, 352 - (zedWipeX + 127), zedWipeY);
                  break;
               case 4:
                  g.fillRect(0, zedWipeY, zedWipeX, zedHeight);
                  break;
               case 5:
                  g.fillRect(zedWipeX, zedWipeY + zedHeight, 127, 416 - (zedWipeY + zedHeight));
                  break;
               case 6:
                  g.fillRect(0, 0, 127, zedWipeY);
                  break;
               case 7:
                  g.fillRect(zedWipeX + 127, zedWipeY, 352 - (zedWipeX + 127), zedHeight);
            }
            break;
         case 4:
            g.setColor(0);
            drawCheckerRect(g, zedWipeX, zedWipeY, zedImage.getWidth(), zedHeight);
            break;
         case 5:
            g.setColor(0);
            g.drawImage(playwImage, playwWipeX, playwWipeY, 20);
            drawCheckerRect(g, playwWipeX, playwWipeY, playwImageWidth, playwImageHeight);
            break;
         case 6:
            g.setColor(0);
            g.drawImage(playwImage, playwWipeX, playwWipeY, 20);
      }
   }

   private static void drawSlantedBar(Graphics g, int x, int y, int steep) {
      for (int i = 0; i < steep; i++) {
         g.drawLine(x + i, y - i, x + steep, y - i);
      }
   }

   private static void drawCheckerRect(Graphics g, int x, int y, int width, int height) {
      int halfHeight = height >> 1;
      for (int i = 0; i < halfHeight; i++) {
         g.drawLine(x, y + (i << 1), x + width, y + (i << 1));
      }

      int halfWidth = width >> 1;
      for (int i = 0; i < halfWidth; i++) {
         g.drawLine(x + (i << 1), y, x + (i << 1), y + height);
      }
   }

   private void updateScroll() {
      if (currentMenuId == 6) {
         if (this.upPressed) {
            this.listPos--;
            if (this.listPos < 0) {
               this.listPos = 0;
            }
         }

         if (this.downPressed) {
            this.listPos++;
            if (this.listPos > this.listMaxPos) {
               this.listPos = this.listMaxPos;
            }
         }
      }
   }

   private void computeScrollLayout() {
      this.ITEM_HEIGHT_REWARDS = progressBarImage.getHeight() + 2;
      int total = highscores.length;
      this.FREQ_SHOW_REWARDS =
              (416 - chromeTopImage.getHeight() - chromeBottomImage.getHeight() - scrollArrowImage.getHeight() * 2 - 8) / this.ITEM_HEIGHT_REWARDS;
      if (this.FREQ_SHOW_REWARDS < total) {
         this.needScroll = true;
      } else {
         this.FREQ_SHOW_REWARDS = total;
         this.needScroll = false;
      }

      this.listMaxPos = (total - this.FREQ_SHOW_REWARDS) * this.ITEM_HEIGHT_REWARDS;
   }

   private void paintHighscores(Graphics g) {
      paintBackground(g);
      paintHeader(g, localStrings[currentMenuId]);
      this.computeScrollLayout();
      int listY =
              chromeTopImage.getHeight() + (416 - chromeTopImage.getHeight() - chromeBottomImage.getHeight() >> 1) - (this.FREQ_SHOW_REWARDS * this.ITEM_HEIGHT_REWARDS >> 1);
      if (!this.needScroll) {
         paintHighscoreRows(g, 0, listY, 352);
      } else {
         g.setClip(0, listY, 352, this.FREQ_SHOW_REWARDS * this.ITEM_HEIGHT_REWARDS);
         paintHighscoreRows(g, 0, listY, 352);
         g.setClip(0, 0, 352, 416);
      }

      int x = 176 - scrollArrowImage.getWidth() / 2;
      int y = listY
              - (scrollArrowImage.getHeight() / 2)
              - 2;
      g.setClip(x, y, scrollArrowImage.getWidth(), scrollArrowImage.getHeight() / 2);
      g.drawImage(scrollArrowImage, x, y, 20);
      int yy = listY + this.FREQ_SHOW_REWARDS * this.ITEM_HEIGHT_REWARDS + 2;
      x = 176 - scrollArrowImage.getWidth() / 2;
      g.setClip(
              x,
              yy,
              scrollArrowImage.getWidth(),
              scrollArrowImage.getHeight() / 2
      );
      g.drawImage(
              scrollArrowImage,
              x,
              yy - scrollArrowImage.getHeight() / 2,
              20
      );
      g.setClip(0, 0, 352, 416);
      paintFooter(g);
      paintButtons(g, footerButtonMask);
   }

   private void paintHighscoreRows(Graphics g, int x, int y, int width) {
      int count = highscores.length;

      for (int row = 0; row < count; row++) {
         int tileX;
         if (highscores[row].highlighted) {
            tileX = 0;

            while (tileX < 352) {
               g.drawImage(progressTrackImage, tileX, y + row * this.ITEM_HEIGHT_REWARDS - this.listPos, 20);
               tileX += progressTrackImage.getWidth();
            }
         } else {
            tileX = 0;

            while (tileX < 352) {
               g.drawImage(progressBarImage, tileX, y + row * this.ITEM_HEIGHT_REWARDS - this.listPos, 20);
               tileX += progressBarImage.getWidth();
            }
         }

         if (highscores[row].position == -1) {
            bigFont.drawTextBox(
                    g,
                    "...",
                    x,
                    y + row * this.ITEM_HEIGHT_REWARDS - this.listPos,
                    width,
                    this.ITEM_HEIGHT_REWARDS,
                    3
            );
         } else {
            bigFont.drawText(
                    g,
                    Integer.toString(highscores[row].position),
                    x + 10,
                    y + row * this.ITEM_HEIGHT_REWARDS + 5 - this.listPos,
                    20
            );
            bigFont.drawText(
                    g,
                    highscores[row].initials,
                    117,
                    y + row * this.ITEM_HEIGHT_REWARDS + 5 - this.listPos,
                    17
            );
            bigFont.drawText(
                    g,
                    "" + highscores[row].score,
                    342,
                    y + row * this.ITEM_HEIGHT_REWARDS + 5 - this.listPos,
                    24
            );
            bigFont.drawTextBox(
                    g,
                    highscores[row].name,
                    x,
                    y
                            + row * this.ITEM_HEIGHT_REWARDS
                            + bigFont.height
                            + bigFont.leading
                            + 5
                            - this.listPos,
                    width,
                    1000,
                    17
            );
         }
      }
   }

   public static void paintBackground(Graphics g) {
      g.setColor(2949937);
      g.fillRect(0, 0, 352, 208);
      if (backgroundImage != null) {
         g.setColor(4556709);
      }

      g.fillRect(0, 208, 352, 208);
      int y =
              chromeTopImage.getHeight()
                      + (416 - chromeTopImage.getHeight() - chromeBottomImage.getHeight()) / 2
                      - backgroundImage.getHeight() / 2;
      int x = 176 - backgroundImage.getWidth() / 2;
      g.drawImage(backgroundImage, x, y, 20);
   }

   public static void paintHeader(Graphics g, String title) {
      g.setClip(0, 0, 352, 416);

      for (int x = 0; x < 352; x += chromeTopImage.getWidth()) {
         g.drawImage(chromeTopImage, x, 0, 20);
      }

      smallFont.drawTextBox(g, title, 0, 0, 352, chromeTopImage.getHeight(), 3);
   }

   private void paintLevelSelect(Graphics g) {
      int labelOffset = scrollArrowImage.getHeight() / 4;
      int y = listTop;
      int center = (ITEM_HEIGHT >> 1) - (bigFont.height >> 1);
      paintBackground(g);
      String title;
      if (this.currentMenuId == 3) {
         title = PMIDlet.languageTitles[PMIDlet.language];
      } else {
         title = localStrings[this.currentMenuId];
      }

      paintHeader(g, title);

      for (int i = firstVisibleLevel; i <= lastVisibleLevel; i++) {
         if (i == this.selectedIndex) {
            this.paintSelectedMenuItem(g, 176, y + center);
         }

         g.setClip(0, 0, 352, 416);
         String text;
         if (this.currentMenuId == 3) {
            text = PMIDlet.languageNames[i];
         } else {
            text = localStrings[this.menuItems[i]];
         }

         bigFont.drawText(g, text, 176, y + center, 17);
         y += ITEM_HEIGHT;
      }

      int x;
      int arrowY;
      if (firstVisibleLevel > 0) {
         x = 176 - scrollArrowImage.getWidth() / 2;
         arrowY =
                 listTop
                         - scrollArrowImage.getHeight() / 2
                         - labelOffset;
         g.setClip(x, arrowY, scrollArrowImage.getWidth(), scrollArrowImage.getHeight() / 2);
         g.drawImage(scrollArrowImage, x, arrowY, 20);
      }

      if (lastVisibleLevel + 1 < this.menuItems.length) {
         arrowY = y + labelOffset;
         x = 176 - scrollArrowImage.getWidth() / 2;
         g.setClip(x, arrowY, scrollArrowImage.getWidth(), scrollArrowImage.getHeight() / 2);
         g.drawImage(scrollArrowImage, x, arrowY - scrollArrowImage.getHeight() / 2, 20);
      }

      g.setClip(0, 0, 352, 416);
      paintFooter(g);
      paintButtons(g, footerButtonMask);
   }

   public static void paintFooter(Graphics g) {
      for (int x = 0; x < 352; x += chromeBottomImage.getWidth()) {
         g.drawImage(chromeBottomImage, x, 416 - chromeBottomImage.getHeight(), 20);
      }
   }

   private void paintSelectedMenuItem(Graphics g, int x, int y) {
      String text;
      if (this.currentMenuId == 3) {
         text = PMIDlet.languageNames[this.selectedIndex];
      } else {
         text = localStrings[this.menuItems[this.selectedIndex]];
      }

      int tw = bigFont.measureWidth(text.toCharArray());
      menuAnim
              .draw(g, 0, currentTime, x - (tw >> 1) - 2, y, true);
      menuAnim
              .draw(g, 1, currentTime, x + (tw >> 1) + 2, y, true);
   }

   public static void paintButtons(Graphics g, int buttonMask) {
      int baseY = 416 - chromeBottomImage.getHeight() / 2 - microFont.height / 2 + 1;
      if ((buttonMask & 1) == 1) {
         microFont.drawTextBox(g, localStrings[33], 2, baseY, 348, 18, 20);
      }

      if ((buttonMask & 2) == 2) {
         microFont.drawTextBox(g, localStrings[34], 2, baseY, 348, 18, 24);
      }

      if ((buttonMask & 4) == 4) {
         microFont.drawTextBox(g, localStrings[35], -2, baseY, 348, 18, 24);
      }

      if ((buttonMask & 8) == 8) {
         microFont.drawTextBox(g, localStrings[36], 2, baseY, 348, 18, 24);
      }
   }

   private static void paintProgressBar(Graphics g, int offsetY) {
      g.setColor(2823249);
      g.fillRect(2, 408 + offsetY, 348, 6);
      g.setColor(-16777216);
      g.fillRect(4, 410 + offsetY, 342, 2);
      g.setColor(7434609);
      g.fillRect(4, 410 + offsetY, progressValue * 344 / progressMax, 2);
   }

   private void paintLoading(Graphics g) {
      int offset = 0;
      if (currentState != 0) {
         g.setColor(9157073);
         g.fillRect(0, 0, 352, 416);
         int y =
                 chromeTopImage.getHeight()
                         + (416 - chromeTopImage.getHeight() - chromeBottomImage.getHeight()) / 2
                         - backgroundImage.getHeight() / 2;
         int x =
                 176
                         - backgroundImage.getWidth() / 2;
         g.drawImage(backgroundImage, x, y, 20);
         paintHeader(g, localStrings[42]);
         paintFooter(g);
         offset = -(chromeBottomImage.getHeight() << 1);
      }

      paintProgressBar(g, offset);
   }

   private static void paintScore(Graphics g) {
      g.drawString("" + GameScreen.currentScore + "  " + GameScreen.life, 10, 376, 0);
   }

   private void tick() {
      totalTime += 40L;
      currentTime += 40L;
      this.handleKeyInput();
      switch (currentState) {
         case 0:
            updateSceneStep();
            break;
         case 1:
            playSong(menuMidiId);
            GameScreen.tickTimers();
            this.updateScroll();
            break;
         case 2:
            GameScreen.tickTimers();
            GameScreen.update();
            playSong(ingameMidiId);
            break;
         case 3:
            if (this.splashShownAt == 0L) {
               this.splashShownAt = System.currentTimeMillis();
            }

            if (System.currentTimeMillis() - this.splashShownAt > 5000L) {
               splashImage = null;
               currentState = 1;
            }
      }
   }

   private static void advanceStep() {
      timerStart = tick_l;
      splashStep++;
   }

   private void updateSceneStep() {
      switch (splashStep) {
         case 0:
            loadCoreImages();
            advanceStep();
            break;
         case 1:
            if (tick_l - timerStart > 1000L) {
               advanceStep();
            }
            break;
         case 2:
            if ((wipeStep += 3) > zedWipeX && wipeStep > zedWipeY) {
               advanceStep();
               wipeStep = 0;
            }
            break;
         case 3:
            if (tick_l - timerStart > 100L && wipeStep < 8) {
               wipeStep++;
               timerStart = tick_l;
            }

            if (wipeStep >= 8 && tick_l - timerStart > 1000L) {
               advanceStep();
            }
            break;
         case 4:
            if (tick_l - timerStart > 100L) {
               advanceStep();
            }
            break;
         case 5:
            if (tick_l - timerStart > 100L) {
               advanceStep();
            }
            break;
         case 6:
            if (tick_l - timerStart > 100L) {
               advanceStep();
            }
            break;
         case 7:
            releaseImages();
            loadAssets(true);
            keyHandler.reset();
            if (PMIDlet.language != -1) {
               setLanguage(PMIDlet.language);
               this.setScreen((byte) 4, (byte) 1);
            } else {
               PMIDlet.language = 0;
               setLanguage(PMIDlet.language);
               this.setScreen((byte) 3, (byte) 1);
            }

            currentState = 3;
      }
   }

   public final void setScreen(byte menuId, byte buttonMask) {
      if ((buttonMask & 4) == 4) {
         this.pushHistory();
      } else {
         this.clearHistory();
      }

      this.selectedIndex = 0;
      firstVisibleLevel = 0;
      this.currentMenuId = menuId;
      this.menuItems = MENU_ITEMS[menuId];
      footerButtonMask = buttonMask;
      this.recomputeVisibleRange();
      if (menuId == 0 && this.splashShownAt == 0L) {
         currentState = 3;
      }
   }

   private void restoreFromHistory() {
      firstVisibleLevel = this.historySelection[this.historyCounter] >> 4;
      this.selectedIndex = this.historySelection[this.historyCounter] & 15;
      this.currentMenuId = this.history[this.historyCounter];
      this.menuItems = MENU_ITEMS[this.history[this.historyCounter]];
      footerButtonMask = this.historyMasks[this.historyCounter];
      this.recomputeVisibleRange();
      this.historyCounter--;
   }

   private void recomputeVisibleRange() {
      this.updateLastVisible();
      int listH = (lastVisibleLevel - firstVisibleLevel + 1) * ITEM_HEIGHT;
      listTop =
              chromeTopImage.getHeight() + (416 - chromeTopImage.getHeight() - chromeBottomImage.getHeight() >> 1) - (listH >> 1);
   }

   private void clearHistory() {
      this.historyCounter = -1;
   }

   private void pushHistory() {
      this.historyCounter++;
      this.history[this.historyCounter] = this.currentMenuId;
      this.historyMasks[this.historyCounter] = footerButtonMask;
      // first visible row in the high nibble, selected row in the low nibble
      this.historySelection[this.historyCounter] = (byte) (firstVisibleLevel << 4);
      this.historySelection[this.historyCounter] = (byte) (this.historySelection[this.historyCounter]
              | this.selectedIndex & 15);
   }

   private void updateLastVisible() {
      lastVisibleLevel =
              firstVisibleLevel + 7 < this.menuItems.length ? firstVisibleLevel + 7 : this.menuItems.length - 1;
   }

   private static void playSong(int id) {
      int delay = 36500;
      if ((long) id != lastPlayedSong) {
         stopSong();
      }

      if (lastPlayedSong == (long) ingameMidiId) {
         delay = 86000;
      }

      if (PMIDlet.soundOn && System.currentTimeMillis() - lastPlayTime > (long) delay) {
         System.out.println("tocamos: " + id);
         SoundManager.getInstance();
         SoundManager.stop2(SoundManager.currentId);
         SoundManager.getInstance().play2(id, false, false);
         lastPlayTime = System.currentTimeMillis();
         lastPlayedSong = (long) id;
      }
   }

   private static void stopSong() {
      SoundManager.getInstance();
      SoundManager.stop2(SoundManager.currentId);
      lastPlayTime = 1500L;
   }

   public final void keyPressed(int keyCode) {
      keyHandler.press(keyCode);
   }

   public final void keyReleased(int keyCode) {
      keyHandler.release(keyCode);
   }

   private void handleKeyInput() {
      if (keyHandler != null) {
         char key = keyHandler.consumeKey();
         switch (keyHandler.kind) {
            case 0:
               this.checkCheatCode(key);
               this.handleScreenKey(key);
               break;
            case 1:
               this.handleKey(key);
               break;
            default:
               return;
         }

         keyHandler.kind = -100;
      }
   }

   public final void handleKey(char key) {
      switch (currentState) {
         case 1:
            this.releaseMenuKey(key);
            break;
         case 2:
            releaseGameKey(key);
         default:
      }
   }

   private void releaseMenuKey(char key) {
      switch (key) {
         case '\u0005':
         case '2':
            this.upPressed = false;
            break;
         case '\u0006':
         case '8':
            this.downPressed = false;
      }
   }

   private static void releaseGameKey(char key) {
      switch (key) {
         case '\u0000':
         case '\u0002':
         case '5':
            Ball.launchPressed = false;
            return;
         case '\u0003':
         case '4':
            Level.leftFlipperPressed = false;
            return;
         case '\u0004':
         case '6':
            Level.rightFlipperPressed = false;
            return;
         default:
      }
   }

   private void handleScreenKey(char key) {
      switch (currentState) {
         case 1:
            this.handleMenuKey(key);
            break;
         case 2:
            this.handleGameKey(key);
            break;
         case 3:
            this.splashShownAt = 5000L;
      }
   }

   private void handleMenuKey(char key) {
      switch (key) {
         case '\u0000':
         case '\u0002':
         case '5':
            if (this.currentMenuId == 6 && highscores != null) {
               highscores = null;
               this.restoreFromHistory();
            } else {
               this.handleCommand(this.menuItems[this.selectedIndex]);
            }
            break;
         case '\u0001':
         case '\t':
            switch (currentState) {
               case 1:
                  if (this.currentMenuId == 6 && highscores != null) {
                     highscores = null;
                  }

                  if (this.historyCounter >= 0) {
                     this.restoreFromHistory();
                  }
               default:
            }
            break;
         case '\u0003':
         case '4':
            break;
         case '\u0004':
         case '6':
            break;
         case '\u0005':
         case '2':
            this.selectedIndex = this.selectedIndex - 1 >= 0 ? this.selectedIndex - 1 : 0;
            if (this.selectedIndex == firstVisibleLevel) {
               firstVisibleLevel = firstVisibleLevel - 1 >= 0 ? firstVisibleLevel - 1 : 0;
               this.updateLastVisible();
            }

            this.upPressed = true;
            break;
         case '\u0006':
         case '8':
            this.selectedIndex = this.selectedIndex + 1 < this.menuItems.length ? this.selectedIndex + 1 : this.menuItems.length - 1;
            if (this.selectedIndex == lastVisibleLevel && this.menuItems.length > lastVisibleLevel + 1) {
               firstVisibleLevel =
                       firstVisibleLevel + 1 < this.menuItems.length - 7 ? firstVisibleLevel + 1 : this.menuItems.length - 7;
               this.updateLastVisible();
            }

            this.downPressed = true;
      }
   }

   private void handleCommand(int command) {
      if (this.currentMenuId == 3) {
         setLanguage(this.selectedIndex);
         if (this.historyCounter < 0) {
            this.setScreen((byte) 4, (byte) 1);
         } else {
            this.restoreFromHistory();
         }
      } else {
         switch (command) {
            case 7:
               if (loadGame()) {
                  keyHandler.reset();
                  this.setScreen((byte) 1, (byte) 5);
                  return;
               }

               stopSong();
               Level.levelDataSize = 0;
               GameScreen.needsLoad = true;
               currentState = 2;
               return;
            case 8:
               this.setScreen((byte) 2, (byte) 5);
               return;
            case 9:
               this.setScreen((byte) 6, (byte) 5);
               return;
            case 10:
               try {
                  int response;
                  if ((response =
                          MessageBox.show(
                                  1,
                                  0,
                                  localStrings[22].toCharArray(),
                                  "TITLE".toCharArray(),
                                  bigFont,
                                  this,
                                  3
                          ))
                          == 1) {
                     openPurchaseUrl();
                     return;
                  }

                  this.setScreen((byte) 0, (byte) 1);
                  return;
               } catch (Exception ex) {
                  break;
               }
            case 11:
               this.setScreen((byte) 5, (byte) 5);
               return;
            case 12:
               MessageBox.show(
                       0,
                       0,
                       (String.valueOf(localStrings[29])
                               + "\nV."
                               + PMIDlet.version
                               + String.valueOf(localStrings[30])).toCharArray(),
                       localStrings[12].toCharArray(),
                       bigFont,
                       this,
                       4
               );
               return;
            case 13:
               reportTime();
               int choice;
               if ((choice = MessageBox.show(
                       1,
                       0,
                       localStrings[41].toCharArray(),
                       localStrings[13].toCharArray(),
                       bigFont,
                       this,
                       3
               ))
                       == 1) {
                  PMIDlet.midlet.quit();
               }
               return;
            case 15:
               if ((choice = MessageBox.show(
                       1,
                       0,
                       localStrings[17].toCharArray(),
                       "TITLE".toCharArray(),
                       bigFont,
                       this,
                       3
               ))
                       == 1) {
                  PMIDlet.deleteData(preferencesId);
                  Level.levelDataSize = 0;
                  GameScreen.needsLoad = true;
                  currentState = 2;
                  saveProgress();
                  stopSong();
               }
               return;
            case 16:
               currentState = 2;
               GameScreen.needsLoad = true;
               stopSong();
               return;
            case 18:
               if (currentState == 2) {
                  this.setScreen((byte) 4, (byte) 1);
               } else {
                  this.setScreen((byte) 4, (byte) 5);
               }

               return;
            case 19:
               this.setScreen((byte) 3, (byte) 5);
               return;
            case 20:
               PMIDlet.soundOn = true;
               if (currentState != 2) {
                  playSong(menuMidiId);
               }

               lastPlayTime = System.currentTimeMillis();
               if (currentState == 2) {
                  return;
               }

               if (this.historyCounter >= 0) {
                  this.restoreFromHistory();
               } else {
                  this.setScreen((byte) 0, (byte) 1);
               }
               return;
            case 21:
               PMIDlet.soundOn = false;
               stopSong();
               if (currentState == 2) {
                  return;
               }

               if (this.historyCounter >= 0) {
                  this.restoreFromHistory();
               } else {
                  this.setScreen((byte) 0, (byte) 1);
               }
               return;
            case 23:
               this.setScreen((byte) 6, (byte) 4);
               // without a list the screen pushed above is taken back
               if (!this.ensureActivated() || !this.sendAndReadRequest((byte) 1)) {
                  this.restoreFromHistory();
               }

               return;
            case 24:
               this.setScreen((byte) 6, (byte) 4);
               // without a list the screen pushed above is taken back
               if (!this.ensureActivated() || !this.sendAndReadRequest((byte) 3)) {
                  this.restoreFromHistory();
               }

               return;
            case 25:
               MessageBox.show(
                       0,
                       0,
                       localStrings[27].toCharArray(),
                       localStrings[25].toCharArray(),
                       bigFont,
                       this,
                       4
               );
               return;
            case 26:
               MessageBox.show(
                       0,
                       0,
                       localStrings[28].toCharArray(),
                       localStrings[26].toCharArray(),
                       bigFont,
                       this,
                       4
               );
               return;
            case 32:
               this.collectGarbage();
               loadAssets(false);
               MessageBox.show(
                       0,
                       0,
                       "CARGA MENU".toCharArray(),
                       "Carga del Splash".toCharArray(),
                       bigFont,
                       this,
                       4
               );
               currentState = 1;
               this.historyCounter = -1;
               this.setScreen((byte) 0, (byte) 1);
               playSong(menuMidiId);
               return;
            case 37:
               currentState = 2;
               return;
            case 39:
               saveGame();
               Level.levelDataSize = 0;
               GameScreen.currentScore = 0;
               break;
            default:
               return;
         }

         this.setScreen((byte) 0, (byte) 1);
      }
   }

   private void handleGameKey(char key) {
      switch (key) {
         case '\u0000':
         case '\u0002':
         case '5':
            Ball.launchPressed = true;
            return;
         case '\u0001':
            GameScreen.restart();
            return;
         case '\u0003':
         case '4':
            if (!GameScreen.gamePaused) {
               Level.leftFlipperPressed = true;
            }

            return;
         case '\u0004':
         case '6':
            if (!GameScreen.gamePaused) {
               Level.rightFlipperPressed = true;
            }

            return;
         case '\u0005':
         case '2':
            String aux = "";

            for (int i = 0; i < Level.sequence.length; i++) {
               if (Level.sequence[i] == -1) {
                  return;
               }

               aux = aux + " - " + Level.sequence[i];
            }

            return;
         case '\u0006':
         case '8':
            return;
         case '0':
            GameScreen.checkCrowd();
            break;
         case '1':
            if (this.enterModeOn) {
               Ball.accelerationY = -600000;
            }

            return;
         case '3':
            if (this.enterModeOn) {
               GameScreen.life++;
            }

            return;
         case '7':
            if (this.enterModeOn) {
               this.buffedText = true;
            }

            return;
         case '9':
            return;
         default:
            break;
      }
   }

   private static int getLevelHash() {
      return Level.levelData[2059] + selectedLevelIndex * 6;
   }

   // typing the full code unlocks the debug keys of the game screen
   private void checkCheatCode(char key) {
      if (!this.enterModeOn) {
         if (key == this.codeToEnter[this.currentIndexToEnter]) {
            this.currentIndexToEnter++;
            if (this.currentIndexToEnter == this.codeToEnter.length) {
               this.enterModeOn = true;
               this.currentIndexToEnter = 0;
            }
         } else {
            this.currentIndexToEnter = key == this.codeToEnter[0] ? 1 : 0;
         }

      }
   }

   public final void runLoop() {
      keyHandler.reset();
      tick_l = System.currentTimeMillis();
      accumulatedTime = 0;
      running = true;

      while (running) {
         gotoNextLevel = false;

         // fixed 40 ms update steps
         for (accumulatedTime = (int) (accumulatedTime + measureFrameDelta()); accumulatedTime >= 40 && running; accumulatedTime -= 40) {
            gotoNextLevel = true;
            this.tick();
         }

         if (gotoNextLevel) {
            ((Canvas) this).repaint();
            ((Canvas) this).serviceRepaints();
         }

         try {
            Thread.sleep(5L);
         } catch (InterruptedException ie) {
            ie.printStackTrace();
         }
      }

      keyHandler.reset();
   }

   public static long measureFrameDelta() {
      long now = System.currentTimeMillis();
      long tickDelta = now - tick_l;
      tick_l = now;
      pasados_l += tickDelta;
      if (tickDelta > 2000L && currentState == 2) {
         GameScreen.restart();
      }

      return tickDelta < 160L ? tickDelta : 160L;
   }

   private static void writeState(byte action, DataOutputStream dos) throws IOException {
      dos.writeByte(action);
      ServerConnection.prepare();
      ServerConnection.writeHeader(dos);
      dos.writeByte(5);
      dos.write(PMIDlet.stringToBytes(PMIDlet.deviceId));
      dos.write(PMIDlet.stringToBytes(PMIDlet.version));
      dos.writeInt(GameScreen.currentScore);
      dos.writeInt(getLevelHash());
   }

   private boolean readState(DataInputStream dis) throws IOException {
      int playerPosition = 0;
      int count;
      if ((count = dis.readByte()) < 0) {
         throw new IOException();
      }

      if (count == 0) {
         highscores = new HighscoreEntry[0];
      }

      if (count != 0) {
         playerPosition = dis.readInt();
         highscores = new HighscoreEntry[count];

         int i;
         for (i = 0; i < highscores.length; i++) {
            highscores[i] = new HighscoreEntry();
            highscores[i].position = dis.readInt();
            highscores[i].name = PMIDlet.readText(dis);
            byte[] initials = new byte[3];
            dis.read(initials);
            highscores[i].initials = new String(initials);
            highscores[i].score = dis.readLong();
            highscores[i].seconds = dis.readInt();
         }

         if (playerPosition > count) {
            highscores[count - 1].position = playerPosition;
         }
      }

      HighscoreEntry[] grown;
      int i;
      if (playerPosition > count) {
         // player is below the list: show a gap row followed by the player's row
         grown = new HighscoreEntry[count + 1];
         highscores[count - 1].position = playerPosition;
         highscores[count - 1].highlighted = true;

         for (i = 0; i < highscores.length; i++) {
            grown[i] = highscores[i];
         }

         highscores = grown;
         grown[grown.length - 1] = new HighscoreEntry();
         grown[grown.length - 1].name = grown[grown.length - 2].name;
         grown[grown.length - 1].score = grown[grown.length - 2].score;
         grown[grown.length - 1].highlighted = grown[grown.length - 2].highlighted;
         grown[grown.length - 1].seconds = grown[grown.length - 2].seconds;
         grown[grown.length - 1].initials = grown[grown.length - 2].initials;
         grown[grown.length - 1].position = grown[grown.length - 2].position;
         grown[grown.length - 2].position = -1;
      } else if (playerPosition > 0) {
         highscores[playerPosition - 1].highlighted = true;
      }

      return true;
   }

   private int askChoice(String text) {
      int response = MessageBox.show(
              1,
              0,
              text.toCharArray(),
              "TITLE".toCharArray(),
              bigFont,
              this,
              3
      );
      return response;
   }

   private void runRequest(String text, Thread worker) throws Exception {
      MessageBox.showRequest(text.toCharArray(), bigFont,
              worker, this);
   }

   private void showError(String text) {
      MessageBox.show(
              0,
              0,
              text.toCharArray(),
              "TITLE".toCharArray(),
              bigFont,
              this,
              3
      );
   }

   private static String promptText(String title, int maxLen, int rows) {
      return MessageBox.input(title, bigFont, PMIDlet.canvas);
   }

   private static void closeConnection(ServerConnection conn) {
      if (conn != null && conn.input != null) {
         try {
            conn.input.close();
         } catch (IOException ioex) {
            ioex.printStackTrace();
         }
      }

      if (conn != null && conn.socket != null) {
         try {
            ((Connection) conn.socket).close();
         } catch (IOException ioex) {
            ioex.printStackTrace();
         }
      }

      System.gc();
   }

   private boolean ensureActivated() {
      if (!PMIDlet.userCode.equals("")) {
         return true;
      } else if (this.askChoice(localizedText[2]) == 2) {
         return false;
      } else {
         ServerConnection conn = null;
         try {
            boolean done = false;

            while (!done) {
               conn = new ServerConnection(3, new ByteArrayOutputStream());
               Thread thread = new Thread(conn);
               thread.start();
               this.runRequest(localizedText[8], thread);
               if (conn.result == 0) {
                  closeConnection(conn);
                  return this.promptActivationCode();
               }

               done = this.handleServerResponse(conn);
               closeConnection(conn);
               if (!PMIDlet.userCode.equals("")) {
                  PMIDlet.saveSettings();
                  return true;
               }
            }
         } catch (Exception ex) {
            this.showError("-1: " + localizedText[7]);
            closeConnection(conn);
            return false;
         }

         closeConnection(conn);
         return false;
      }
   }

   private boolean promptActivationCode() {
      PMIDlet.pendingCode = promptText(localizedText[5], 3, 14);
      if (!PMIDlet.pendingCode.equals("")) {
         return this.submitActivationCode();
      } else {
         return false;
      }
   }

   private boolean submitActivationCode() {
      ServerConnection conn = null;
      try {
         boolean done = false;

         while (!done) {
            conn = new ServerConnection(2, new ByteArrayOutputStream());
            Thread thread = new Thread(conn);
            conn.output.write(PMIDlet.pendingCode.getBytes());
            thread.start();
            this.runRequest(localizedText[6], thread);
            if (conn.result == 0) {
               PMIDlet.userCode = PMIDlet.pendingCode;
               PMIDlet.saveSettings();
               closeConnection(conn);
               return true;
            }

            done = this.handleServerResponse(conn);
            closeConnection(conn);
         }
      } catch (Exception ex) {
         this.showError("-2: " + localizedText[7]);
         closeConnection(conn);
         return false;
      }

      closeConnection(conn);
      return false;
   }

   private boolean sendAndReadRequest(byte action) {
      ServerConnection conn = null;
      try {
         boolean done = false;

         while (!done) {
            conn = new ServerConnection(0, new ByteArrayOutputStream());
            Thread thread = new Thread(conn);
            DataOutputStream dos = new DataOutputStream(conn.output);
            writeState(action, dos);
            thread.start();
            this.runRequest(localizedText[6], thread);
            dos.close();
            if (conn.result == 0) {
               boolean ok = this.readState(new DataInputStream(conn.input));
               closeConnection(conn);
               return ok;
            }

            done = this.handleServerResponse(conn);
            closeConnection(conn);
         }
      } catch (Exception ex) {
         this.showError("-3: " + localizedText[7]);
         closeConnection(conn);
         return false;
      }

      closeConnection(conn);
      return false;
   }

   private boolean handleServerResponse(ServerConnection conn) throws Exception {
      int response;
      switch (conn.result) {
         case 1:
            this.showError(localizedText[9]);
            return true;
         case 2:
            this.showError(localizedText[10]);
            this.promptActivationCode();
            return true;
         case 3:
            PMIDlet.pendingCode = PMIDlet.readText(conn.input).toUpperCase();
            if ((response = this.askChoice(
                    localizedText[11]
                            + " " + PMIDlet.pendingCode
            )) == 2) {
               this.promptActivationCode();
               return true;
            }

            return false;
         case 4:
            PMIDlet.userCode = PMIDlet.readText(conn.input).toUpperCase();
            PMIDlet.saveSettings();
            this.showError(localizedText[13] + " " + PMIDlet.userCode);
            return true;
         case 5:
            this.showError(localizedText[12]);
            PMIDlet.pendingCode = "";
            return true;
         case 6:
            if ((response = this.askChoice(String.valueOf((byte) conn.input.read()) + ": " + localizedText[7] + ". " + localizedText[14])) == 2) {
               return true;
            } else {
               return false;
            }
         default:
            if ((response = this.askChoice(localizedText[7] + ". " + localizedText[14])) == 2) {
               return true;
            } else {
               return false;
            }
      }
   }

   private static void openPurchaseUrl() throws Exception {
      try {
         int cellId = Integer.parseInt(PMIDlet.activationCode.substring(0, 3));
         byte[] secret = hexToBytes(PMIDlet.activationCode.substring(3));
         ByteArrayOutputStream baos;
         DataOutputStream dos = new DataOutputStream(baos = new ByteArrayOutputStream());
         dos.writeShort(cellId);
         dos.write(secret);
         dos.write(122);
         dos.write(1);
         dos.writeInt(1001);
         byte[] raw = baos.toByteArray();
         String encoded = PMIDlet.encodeText(PMIDlet.encodeData(raw), false);
         ((MIDlet) PMIDlet.midlet).platformRequest(PMIDlet.purchaseUrl + "?dat=" + encoded);
         running = false;
         PMIDlet.keepRunning = false;
      } catch (IOException ioe) {
         ioe.printStackTrace();
      }
   }

   private static byte[] hexToBytes(String hex) {
      byte[] result = new byte[hex.length() / 2];

      for (int i = 0; i < result.length; i++) {
         String token = hex.substring(i * 2, i * 2 + 2);
         result[i] = (byte) Integer.parseInt(token, 16);
      }

      return result;
   }

   public static void saveProgress() {
      reportScore();
      reportStats();
      reportTime();
   }

   public final void startFromMenu() {
      if (!PMIDlet.startupCheck) {
         return;
      }
      int response;
      if ((response = MessageBox.show(1, 0, localizedText[0].toCharArray(),
              "TITLE".toCharArray(),
              bigFont, this, 3))
              == 1) {
         this.setScreen((byte) 0, (byte) 1);
         if (this.ensureActivated() && this.sendAndReadRequest((byte) 1)) {
            this.setScreen((byte) 6, (byte) 4);
            currentState = 1;
            return;
         }
      } else {
         this.setScreen((byte) 0, (byte) 1);
      }
   }

   private static void reportScore() {
      ServerConnection.report(0L, getLevelHash(), 0, 0);
   }

   private static void reportStats() {
      ServerConnection.report(0L, 0, 1, 0);
   }

   private static void reportTime() {
      ServerConnection.report(totalTime, 0, 0, 0);
      totalTime = 0L;
   }

   private static class HighscoreEntry {
      public int position;
      public String initials;
      public String name;
      public long score;
      public int seconds;
      public boolean highlighted;
   }
}
