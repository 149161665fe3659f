/*
 * Runs the pinball table screen: update advances a state machine (intro slide, live play, frozen
 * play) and render draws the table, the level, the physics objects and a top HUD strip into a
 * 352x416 area. The first update calls initialize, which loads sprites and, for a new game, level
 * data from pdata.dat, then the four table quarter images. World coordinates are 16.16 fixed point
 * and are turned into pixels by toScreenX/toScreenY, which read the shared camera, scroll and
 * state fields. Nudges recorded by checkCrowd shake the camera until updateCamera eases it back.
 */
package pinball.game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.pinball.PMIDlet;

public final class GameScreen {
	
	public static int state = 0; // intro animation (0), gameplay (1), frozen gameplay (2)
	public static int phase = 0; // intro animation phase: 0 = sliding down, 1 = waiting for ball spawn
	public static Physics physics = new Physics();	
	public static Vector sprites = new Vector();	
	public static int lives = 4;
	public static int timeLimit = 9000;

	public static long frameDelay = 60L;
	
	/**
	 * Shown in the HUD as "<score> PTS" when no record is selected; reset to 0 on game over.
	 */
	public static int score = 0;
	public static int scoreCap = 99999;
	/**
	 * Game over in update happens when this reaches 0, and it is then refilled to 4.
	 */
	public static int ballsLeft = 4;
	
	// table background image quarters
	public static Image imageTopLeft, imageTopRight, imageBottomLeft, imageBottomRight;
		
	/**
	 * Intro scroll in 16.16 fixed point; updateIntro adds 0.5 px (32768) per call and toScreenY
	 * subtracts it in state 0.
	 */
	public static int scrollOffset = 0;
	public static boolean needsLoad = true;
	
	/**
	 * Offset of the selected record in Level.data, or -1 for none; the byte at +2 is its type and
	 * decides what drawHud shows.
	 */
	public static int selectedIndex = -1;
	public static int previousIndex = -1;	
	/**
	 * Per-line HUD marquee offsets in 16.16 fixed point, always zero or negative.
	 */
	public static int scrollX, scrollY;	
	public static boolean hasSaveData;
	
	private static final int CAMERA_LEFT = 1000;
	private static final int CAMERA_UP = 1000;

	/**
	 * Camera position in whole world units; rest is (1000, 1000), and nudge shake moves it at most
	 * 50 from rest.
	 */
	public static int cameraX = CAMERA_LEFT;
	public static int cameraY = CAMERA_UP;
	
	// set after too many nudges in a short time; blocks further nudging
	public static boolean suspended = true;
	
	public static boolean debugMode = false;
	
	public static byte bytePivot = 60;
	public static byte byteHigh = (byte)(bytePivot + 9);
	public static byte byteLow = (byte)(bytePivot - (8 * 3) );
	public static byte byteLowAlt = (byte)(bytePivot - (8 * 3) );
	
	public static int cooldown = 0;
	public static int flashTimer = 0;
	
	/**
	 * Background and level are clipped to the area below the HUD image so nothing overdraws the
	 * HUD, which is drawn last with the full clip.
	 */
	public static void render(Graphics graphics)
	{		
		drawBackground(graphics);
		
		graphics.setClip(0, Game.hudImage.getHeight(), 352, 416 - Game.hudImage.getHeight());
		
		Level.drawLevel(graphics);
		Physics.draw(graphics);
		
		graphics.setClip(0, 0, 352, 416);
		
		drawHud(graphics);
		
		// small triangle in the bottom-right corner
		graphics.setColor(0x4587A5);
		
		// barHeight equals b, so row b is b pixels wide at y = 415 - b, giving rows that widen
		// toward the top, each centred near x 349.
		for(int b = 0; b < 7; b++) {
			int barHeight = (b * 7) / 7;
			graphics.fillRect(346 + (7 - barHeight) / 2, 415 - b, barHeight, 1);
		}
	}
	
	/**
	 * Places the four quarters as one picture whose top-left corner is world point (1000, 1000);
	 * the right pieces are shifted by the left widths and the bottom pieces by the top-left
	 * height. 0x14 is Graphics.TOP | Graphics.LEFT.
	 */
	private static void drawBackground(Graphics graphics)
	{	
		graphics.setClip(0, Game.hudImage.getHeight(), 352, 416 - Game.hudImage.getHeight());
		
		graphics.drawImage(imageTopLeft, toScreenX(1000 << 16), toScreenY(1000 << 16), 0x14);
		graphics.drawImage(imageTopRight, toScreenX(1000 << 16) + imageTopLeft.getWidth(), toScreenY(1000 << 16), 0x14);

		graphics.drawImage(imageBottomLeft, toScreenX(1000 << 16), toScreenY(1000 << 16) + imageTopLeft.getHeight(), 0x14);
		graphics.drawImage(imageBottomRight, toScreenX(1000 << 16) + imageBottomLeft.getWidth(), toScreenY(1000 << 16) + imageTopLeft.getHeight(), 0x14);
	}
	
	private static void drawHud(Graphics graphics) {
		// Tiles the HUD image across the full 352-pixel width.
		for(int t = 0; t < 352; t += Game.hudImage.getWidth()) {
			graphics.drawImage(Game.hudImage, t, 0, 0x14);
		}
				
		String text = null;
		String text2 = null;
		String valueText = null;
		
		// text is the main line; text2, if set, switches to the two-line font2 layout; valueText,
		// if set, is drawn at the left and narrows the space for the text.
		if(selectedIndex == -1) {
			text = Game.labels[0];
			text2 = score + " PTS";
			valueText = ((""+ballsLeft));
		} else {		
			// Type 26 shows one label chosen by the base index at +6 plus the value at +16, offset
			// by Game.labelBase.
			if(Level.data[selectedIndex + 2] == 26) {
				byte value = Level.data[selectedIndex + 16];
				
				text = Game.labels[((Level.data[selectedIndex + 6]) + value) + Game.labelBase];
			} else if(Level.data[selectedIndex + 2] == 28) {
				int elementId = Level.data[selectedIndex + 6];
				byte shift = Level.data[selectedIndex + 7];
				Sprite sprite = ((Sprite)(sprites.elementAt(elementId)));
				int frame = sprite.frames[shift] * 10;
				int value = Level.readValue(Level.data, selectedIndex + 10);
		
				int offsetX1  = frame - value;
				((Sprite)(sprites.elementAt(elementId))).draw(graphics, shift, offsetX1, 128, 0, (byte)0, true);
				return;
			} else {
				String textA=null;
				
				// Index -2 shows scoreCap, -1 shows the live score, any other value picks a label
				// past Game.labelBase; the byte at +7 picks the second line the same way.
				switch(Level.data[selectedIndex + 6]) {
					case -2:						
						textA = (""+scoreCap);
						break;
					case -1:								
						textA = (""+score);
						break;
					default:
						textA = (Game.labels[(Level.data[selectedIndex + 6]) + Game.labelBase]);
						break;
				};
				
				text = textA;
				
				String text2A=null;
				
				switch(Level.data[selectedIndex + 7]) {
					case -2:						
						text2A= (""+scoreCap);
						break;
					case -1:
						text2A= (""+score);
						break;
					default:
						text2A= (Game.labels[(Level.data[selectedIndex + 7]) + Game.labelBase]);
						break;
				};
				
				text2 = text2A;
				
				byte flags = Level.data[selectedIndex + 8];
				 
				// Flag 1 reads a position at +9 and shows the byte 4 past it in the left value
				// slot.
				switch(flags) {
					case 1:
						int texture2 = Level.readValue(Level.data, selectedIndex + 9);
						valueText = "" + Level.data[texture2 + 4];
						break;
				};
			}
		}
		
		int textWidth = 0;
		int textHeight = 0;
		
		// Reserves the value width plus 4 px of padding on the left and centres the value
		// vertically in the HUD.
		if(valueText != null) {			
			textWidth = Game.font1.stringWidth(valueText.toCharArray()) + 4;
			textHeight = Game.hudImage.getHeight() / 2 - Game.font1.height / 2;			
		}
		
		int posX;
		int posY;
		int secondPosX = 0;
		int secondPosY = 0;
		int textWidthText;
		int textWidth2 = 0;
		
		// One line is centred on 176 with font1; two lines use font2, centred in the space right
		// of the value, 6 px from the HUD's top and bottom.
		if(text2 == null) {
			textWidthText = Game.font1.stringWidth(text.toCharArray());
			
			posX = 176 - textWidthText / 2;		
			posY = Game.hudImage.getHeight() / 2 - Game.font1.height / 2;
		} else {
			textWidthText = Game.font2.stringWidth(text.toCharArray());										
			textWidth2 = Game.font2.stringWidth(text2.toCharArray());
			
			posX = textWidth + (352 - textWidth) / 2 - textWidthText / 2;
			secondPosX = textWidth + (352 - textWidth) / 2 - textWidth2 / 2;
			posY = 6;
			secondPosY = Game.hudImage.getHeight() - 6 - Game.font2.height;
		}
		
		int otherX1=0;
		int offsetEtc = 0;
		
		// text wider than the free space scrolls left and wraps around
		if(textWidthText > 352 - textWidth) {
			// Moves one pixel left per frame; e.g. with textWidth 0 and text 400 px wide, posX
			// reaches -415 after 415 frames and then restarts at 0.
			posX = textWidth + (scrollX >> 16);
			
			scrollX -= 1 << 16;
			
			if(posX + textWidthText <= textWidth - 15) {
				scrollX = 0;
				posX = textWidth;
			}
			
			// Once the tail is on screen, a second copy follows 15 px behind it so the marquee
			// wraps without a gap.
			if(posX + textWidthText <= 352) {
				otherX1 = posX + textWidthText + 15;
			}
			
		}
		
		if(textWidth2 > 352 - textWidth) {
			secondPosX = textWidth + (scrollY >> 16);			
			scrollY -= 1 << 16;
			
			if(secondPosX + textWidth2 <= textWidth - 15) {
				scrollY = 0;
				secondPosX = textWidth;
			}
			
			if(secondPosX + textWidth2 <= 352) {
				offsetEtc = secondPosX + textWidth2 + 15;
			}
		}

		if(valueText != null) {
			Game.font1.drawString(graphics, valueText, 2, textHeight, 0x14);
		} 
												
		// Clips text to the right of the value so scrolling text slides under it.
		graphics.setClip(textWidth, 0, 352 - textWidth, 416);
		
		if(text2 == null) {
			Game.font1.drawString(graphics, text, posX, posY, 0x14);
			
			if(otherX1 != 0) { 
				Game.font1.drawString(graphics, text, otherX1, posY, 0x14);
			}				
		} else {							
			Game.font2.drawString(graphics, text, posX, posY, 0x14);
			
			Game.font2.drawString(graphics, text2, secondPosX, secondPosY, 0x14);
			
			if(otherX1 != 0) {
				Game.font2.drawString(graphics, text, otherX1, posY, 0x14);
			}
				
			if(offsetEtc != 0) {
				Game.font2.drawString(graphics, text2, offsetEtc, secondPosY, 0x14);
			}				
			
		}
		
		graphics.setClip(0, 0, 352, 416);
	}
	
	/**
	 * Run once on the first update while needsLoad is set; Game.tick is called between stages.
	 */
	private static void initialize() {
		Game.loading = true;		
		Game.loadStep = 9;
		Game.loadProgress = 0;
		
		state = 0;
		
		Game.tick();
		
		// Level data already present means a game is being resumed, so the level and physics
		// resets further down are skipped and the stored data is kept.
		hasSaveData = Level.dataLength != 0;
		
		loadLevel("pdata.dat", hasSaveData);
		
		Game.tick();
		
		// The quarter images are kept across restarts and loaded only once.
		if(imageTopLeft == null) {
			imageTopLeft = Assets.getInstance().loadImage((("pinball1")) + (".png"));
			imageTopRight = Assets.getInstance().loadImage((("pinball2")) + (".png"));
			imageBottomLeft = Assets.getInstance().loadImage((("pinball3")) + (".png"));
			imageBottomRight = Assets.getInstance().loadImage((("pinball4")) + (".png"));			
		}
		
		Game.tick();
		
		for(int l = 0; l < Level.strips.length; l++) {
			Level.strips[l] = Physics.randomStep(800);
		}
		
		if(!hasSaveData) {
			Level.load(false);
		}
		
		if(!hasSaveData) {
			Level.reset();
		}
		
		Game.tick();		
				
		if(!hasSaveData) {
			Physics.reset(); 
		}
		
		Game.tick();
		
		Game.startTime = System.currentTimeMillis();
		Game.frameCount = 40;		

		needsLoad = false;
		
		Game.startTime = System.currentTimeMillis();
		Game.loading = false;							
		Level.levelDone = false;
		Level.paused = false;		
		Level.elapsed = 0L;
		Level.elapsedTicks = 0L;
		suspended = false;
		Game.inputs.reset();
	}

	/**
	 * Called once per frame; the switch picks the intro, live play or frozen play step from state.
	 */
	public static void update() {

		if(needsLoad) {		
			initialize();		
		}
		
		switch(state) {
			case 0:		
		
				updateCamera();
			
				updateIntro();
				Level.tick();
				break;
			case 1:				
												
				updateCamera();
				
				Level.step();
				Level.tick();				
				
				physics.update();

				// The game ends once no balls are left, unless a type-28 record is selected; it
				// clears level data so the next initialize starts fresh, then opens the menu.
				if(ballsLeft == 0 && (selectedIndex == -1 || Level.data[selectedIndex + 2] != 28)) {					
					state = 0;					
					Game.gameState = 1;
					Game.mode = 0;
					Level.dataLength = 0;
					ballsLeft = 4;
					Level.dataLength = 0;
									
					PMIDlet.showScreen(Game.instance);					
					Game.resetGame();
					PMIDlet.menu.open((byte)0, (byte)1);
					PMIDlet.menu.refresh();
					score = 0;
				}
				
				// Also returns cameraY one unit per frame toward rest, on top of the easing in
				// updateCamera.
				if(cameraY > CAMERA_UP) {
					cameraY--;
				} else if(cameraY < CAMERA_UP) {
					cameraY++;
				}
				
				break;
			// Frozen play keeps the camera and level ticking but cancels any nudge and does not
			// run physics; it resumes play once no type-28 record is selected.
			case 2:
				
				updateCamera();
				Level.tick();
				
				Physics.kickY = 0;
				Physics.kickX = 0;
				
				if(selectedIndex == -1 || Level.data[selectedIndex + 2] != 28) {
					state = 1;
				}				
				
				break;
		}
		
	}
			
	public static void restart() {
		Game.setActive(false);
		
		PMIDlet.menu.open((byte)7, (byte)1);
		
		Game.gameState = 1;
		Level.elapsedTicks = 0;
		Level.elapsedTicks = 0;
	}
	
	/**
	 * Format: one byte sprite count, then per sprite a length byte and that many single-byte
	 * characters naming the sprite file; unless resume, a 4-byte length and that many bytes of
	 * level data follow. Failures are only printed.
	 */
	private static void loadLevel(String name, boolean resume) {
		try {
			byte[] chunk = Assets.getInstance().loadBytes(name);
								
			ByteArrayInputStream byteArrayInputStream;
			DataInputStream gameEntire;
			byteArrayInputStream = new ByteArrayInputStream(chunk);
			gameEntire = new DataInputStream(byteArrayInputStream);	
			
			sprites.removeAllElements();
			
			int totalSprites = gameEntire.read();
			Sprite sprite;
			
			for(int s = 0; s < totalSprites; s++) {
				int spriteNameLength = gameEntire.read();				
				
				String spriteName = new String("");
				
				for(int c = 0; c < spriteNameLength; c++) {
					char character = (char)gameEntire.read();			
					
					spriteName = spriteName +  ("") + character;
				}
								
				sprite = new Sprite(Assets.getInstance().loadBytes(spriteName  ));
				sprites.addElement(sprite);
				Game.tick();
				
			}	
			
			// On resume only sprites are reloaded and the level data already in memory is kept.
			if(resume) {
										
				gameEntire.close();
				byteArrayInputStream.close();
				return;
			} else {
				Level.header = null;
				Level.table = null;
				Level.data = null; 
				Level.dataLength = gameEntire.readInt();					
				Level.data = new byte[Level.dataLength];
				gameEntire.read(Level.data, 0, Level.dataLength);
			}
			
			gameEntire.close();
			byteArrayInputStream.close();

		} catch (Exception e) {
			System.out.println("Could not load file!");
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Converts a 16.16 world x to screen pixels relative to cameraX, scaled by 355/174. E.g.
	 * camera at 1010, x = 1000<<16: (-10<<16)>>8 = -2560, *355/174 = -5222, >>8 = -21.
	 */
	public static int toScreenX(int x) {
		int result = ((((((x - (cameraX << 16)) >> 8)))));
		return ( (((result * 355) / 174) >> 8));	
	}
		
	/**
	 * State 0 maps y relative to the camera at a 597/295 scale, minus the intro scroll; states 1
	 * and 2 add a vertical shift that follows the ball; any other state gives 0.
	 */
	public static int toScreenY(int y) {
		switch(state) {
			case 0: {
				int scrollY = (((((( (y - (cameraY << 16)) >> 8))) * 597) / 295) - (scrollOffset >> 8));
				return (scrollY >> 8);				
			}
			case 1:
			case 2: {
				int scrollYBase = 208;
				
				// Puts the ball at screen y 208; e.g. a ball 100 units below cameraY gives 208 -
				// 100*597/295 = 208 - 202 = 6.
				int forceY = (scrollYBase - ( ((((Physics.ballY >> 16)) - cameraY)) * 597) / 295);
				
				if(forceY > Game.hudImage.getHeight()) {
					forceY = Game.hudImage.getHeight();	
				}
			
				// Clamps the shift so the table's top stops at the HUD bottom and its bottom edge
				// at the screen bottom.
				if(forceY < -(imageTopLeft.getHeight() + imageBottomLeft.getHeight()) + 416) {
					forceY = -(imageTopLeft.getHeight() + imageBottomLeft.getHeight()) + 416;				
				}
				
				int scrollY = ((((((y - (cameraY << 16)) >> 8))) * 597) / 295 >> 8);
				
				scrollY += forceY;	
				
				return scrollY;					
			}
		}	
	
		return 0;
	}
	
	/**
	 * Moves every strip value 40 per call, wrapping to 0 past 800; phase 0 slides the table, phase
	 * 1 waits for play to begin.
	 */
	private static void updateIntro() {
				
		for(int l = 0; l < Level.strips.length; l++) {
			Level.strips[l] += 40;
			
			if(Level.strips[l] > 800) {
				Level.strips[l] = 0;
			}
		}
		
		switch(phase) {
			case 0:				
				
				if(scrollOffset == 0) {					
					Level.playSound(30003);
					Level.flushSound();
				}				
				
				// Half a pixel per call; the slide ends when the scroll passes the table height
				// minus the 416-pixel screen.
				scrollOffset += 32768;	
									
				if((scrollOffset >> 16) > imageTopLeft.getHeight() + imageBottomLeft.getHeight() - 416) {
					phase = 1;
				}
				
				break;
			case 1:
				// A resumed game waits until the ball is moving; a new game starts play at once.
				if(hasSaveData) {
					if(Physics.ballMoving) {	
						state = 1;
						phase = 0;
						scrollOffset = 0;
						Level.playSound(30004);
						Level.flushSound();
					}
				} else {
					state = 1;
					phase = 0;
					scrollOffset = 0;
					Level.playSound(30004);
					Level.flushSound();
				}
				break;
		}
		
	}
	
	/**
	 * Only values 0 to 3 start a flash and a 1000 cooldown; any other value does nothing.
	 */
	public static void triggerEffect(int points) {
		switch(points) {
			case 0:				
				startFlash();
				break;
			case 1:
				startFlash();
				break;
			case 2:
				startFlash();
				break;
			case 3:
				startFlash();
				break;
			default:
				return;
		}
		
		setCooldown(1000);	
	}

	/**
	 * Each call removes 40, so a 100 flash ends after 3 calls and a 1000 cooldown after 25.
	 */
	public static void tickTimers() {
		if(cooldown > 0) {
			cooldown -= 40;
		}
		
		if(flashTimer > 0) {
			flashTimer -= 40;
		}
	}

	/**
	 * A running cooldown is never extended or restarted.
	 */
	private static void setCooldown(int cooldown) {
		if(GameScreen.cooldown > 0) {
			return;
		}
		
		GameScreen.cooldown = cooldown;
	}
	
	/**
	 * A running flash is not restarted.
	 */
	private static void startFlash() {
		if(flashTimer > 0) {
			return;
		}
		
		try {
			flashTimer = 100;
		} catch(Exception flashNotFound) {
			flashNotFound.printStackTrace();
		}
	}
	
	/**
	 * 200 ms after a nudge the kick decays by 8.0 on x and 3.0 on y in 16.16 and the nudge ends;
	 * while a nudge lasts the camera shakes within 50 of rest, then eases back 5 units per call,
	 * snapping home within 5.
	 */
	private static void updateCamera() {
		
		if(Physics.lastKick != 0 && (System.currentTimeMillis() - Physics.lastKick) > 200L) {			
			
			long y2=Physics.kickX;
			long y3=Physics.kickY;
			
			// E.g. kickX = 3<<16 minus 8<<16 gives -5<<16; the sign change makes the product below
			// negative, so it becomes 0.
			Physics.kickX -= 1 << 19;
			Physics.kickY -= (1 << 17) + (1 << 16);
			
			// stop instead of overshooting past zero
			if((y2 * Physics.kickX) < 0) {
				Physics.kickX = 0;
			}
			
			if((y3 * Physics.kickY) < 0) {
				Physics.kickY = 0;
			}
			
			Physics.lastKick = 0;
		}
		
		if(Physics.lastKick != 0) {
			cameraY += Physics.randomStep(18);
			
			if(cameraY > CAMERA_UP + 50) {
				cameraY = CAMERA_UP + 50;
			} 
			
			if(cameraY < CAMERA_UP - 50) {
				cameraY = CAMERA_UP - 50;
			}
			

			cameraX += Physics.randomStep(18);
			
			if(cameraX > CAMERA_LEFT + 50) {
				cameraX = CAMERA_LEFT + 50;
			} 
			
			if(cameraX < CAMERA_LEFT - 50) {
				cameraX = CAMERA_LEFT - 50;
			}
		}
				
		// While Level.scrollLocked is set, only the horizontal offset eases back.
		if(!Level.scrollLocked && cameraY != CAMERA_UP) {
			if(cameraY > CAMERA_UP + 5) {
				cameraY-=5;
			} else if(cameraY < CAMERA_UP - 5) {
				cameraY+=5;
			} else {
				cameraY = CAMERA_UP;
			}
		}
		
		if(cameraX != CAMERA_LEFT) {
			if(cameraX > CAMERA_LEFT + 5) {
				cameraX-=5;
			} else if(cameraX < CAMERA_LEFT - 5) {
				cameraX+=5;
			} else {
				cameraX = CAMERA_LEFT;
			}
		}
	}

	
	/**
	 * A nudge: ignored above speed 1160 or while suspended; otherwise it adds a kick, records a
	 * timestamp and suspends nudging once 3 or more fall within 7 seconds.
	 */
	public static void checkCrowd() {
		
		int hitCount = 0;	
		boolean breadcrumbCreated = false;
					
		if((Physics.speed >> 16) > 1160) {
		
			return;
		
		}
		
		if(suspended) {
		
			return;
		
		}
	
		// Multiplication binds before the shift, so these add 3.0 and 2.0 in 16.16.
		Physics.kickX += 3 * 1 << 16;
		Physics.kickY += 2 * 1 << 16;
		Physics.lastKick = System.currentTimeMillis();
		
		long currentTime = System.currentTimeMillis();
		
		// remember this nudge; entries older than 7 s are dropped
		for(int t = 0; t < Physics.hitTimes.length; t++) {
			if(currentTime - Physics.hitTimes[t] > 7000L) {
				Physics.hitTimes[t] = 0;
			}
			
			// Only the first free or expired slot gets the new time; if all are recent, the nudge
			// still kicks but is not recorded.
			if(!breadcrumbCreated && Physics.hitTimes[t] == 0) {
				Physics.hitTimes[t] = currentTime;
				breadcrumbCreated = true;
			}
		}
		
		for(int t = 0; t < Physics.hitTimes.length; t++) {
			if(Physics.hitTimes[t] != 0) {
				hitCount++;	
			}
		}
		
		// Clearing all slots after suspending means the count starts from zero once nudging is
		// allowed again.
		if(hitCount >= 3) {
			Level.playSound(30002);
			Level.flushSound();
			suspended = true;
			
			for(int t = 0; t < Physics.hitTimes.length; t++) {
				Physics.hitTimes[t] = 0;
			}	
		}
		
	}
}
