/*
 * Runs a full-screen MIDP shooting game on the Nokia UI canvas. A background thread drives a state
 * machine through splash screens, one-resource-at-a-time loading, title, menus and play, while
 * keyPressed routes input and paint draws whichever state is current. During play each repaint of
 * paintPlaying both advances the simulation (scrolling, enemies, bullets, boss script, collisions,
 * items) and draws the frame, so game speed follows the run loop's 80 ms sleep. Entities live in
 * fixed pools of Unit objects that are reused rather than reallocated, with bUsed marking live
 * slots, and initStage, initBoss and initBonus switch phases by rewriting shared stage fields.
 * High scores are kept in a record store as four-byte big-endian records.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class DragonCanvas extends FullCanvas implements Runnable {
	

	protected static final int CLR_WHITE = 0xFFFFFF;
	protected static final int CLR_BLACK = 0x000000;
	protected static final int COLOR_YELLOW = 0xFFFF00;
	protected static final int COLOR_ORANGE = 0xFFA200;
	protected static final int COLOR_RED = 0xFF0000;
	protected static final int COLOR_BROWN = 0x773300;
	protected static final int COLOR_SKY_BLUE = 0x8CDAFC;
	protected static final int COLOR_WHITE = 0xFFFFFF;
	protected static final int COLOR_BLACK = 0x000000;
	protected static final int COLOR_LIGHT_GRAY = 0xC0C0C0;
	protected static final int COLOR_GRAY = 0x808080;
	protected static final int COLOR_DARK_GRAY = 0x404040;
	protected static final int COLOR_BLUE = 0x0000FF;
	protected static final int COLOR_LIGHT_BLUE = 0x8080FF;
	
	protected int SCREEN_WIDTH;
	protected int SCREEN_HEIGHT;
	protected int nScreenCenterX;
	protected int nScreenCenterY;
	/**
	 * Height of the area above the 15-pixel soft-key bar that drawCommands fills; menus, lists and
	 * the game-over box are bottom-aligned to it.
	 */
	protected final int VIEW_HEIGHT;

	protected Font FONT_LARGE;
	protected Font FONT_MEDIUM;
	protected Font FONT_SMALL;

	/**
	 * Anchor shortcuts built once in the constructor: LT is left-top, CT is horizontally centred
	 * at the top, and CC is centred on both axes, used for sprites drawn around their centre.
	 */
	protected int LT;
	protected int CT;
	protected int CC;
	private Dragon	midlet;
	private	Thread	thread;
	/**
	 * Index of the next resource for loadResource, counting images 0..22 then sounds 23..29; it
	 * reaches 30 when everything has been attempted, and it also drives the loading bar.
	 */
	private int nCurrentIndex;
	protected static final int STATE_PREV		= -1;
	protected static final int STATE_INIT		= 0;
	protected static final int STATE_NOKIA		= 1;
	protected static final int STATE_COM2US		= 2;
	protected static final int STATE_TITLE		= 3;
	protected static final int STATE_MENU		= 4;
	protected static final int STATE_HELP		= 6;
	protected static final int STATE_SETUP		= 7;
	protected static final int STATE_SCORE		= 8;
	protected static final int STATE_ABOUT		= 9;
	
	protected static final int STATE_GAMEOVER	= 10;
	protected static final int STATE_GAME	= 11;	
	protected static final int STATE_PAUSE		= 12;

	/**
	 * Out of sequence with the other states; it is only compared for equality, so its value just
	 * has to differ from theirs.
	 */
	protected static final int STATE_LOAD		= 1000;
	
	protected static final int STATE_DEMO		= 13;
	
	/**
	 * Current screen state plus a two-deep history that setCurrentState pushes and STATE_PREV
	 * pops, letting Help, Score, Settings and About return to whichever of menu or pause opened
	 * them.
	 */
	protected int nState;

	protected int nPreviousState;
	protected int nSecondPreviousState;
	
	protected static final int KEY_OFF	 	= 0;
	protected static final int KEY_PRESSED 	= 1;
	protected static final int KEY_RELEASED	= 2;
	protected static final int KEY_REPEATED	= 3;
	
	protected int nKeyCode;
	protected int nKeyState;
	
	/**
	 * Held movement direction during play, encoded like the keypad digits (2 up, 4 left, 6 right,
	 * 8 down, 0 none); keyPressedPlaying sets it, keyReleased clears it, and paintPlaying moves
	 * the ship 5 pixels per frame while it is set.
	 */
	private int		keyFlag;

	protected long		lStopWatchStartTime;
	
	/**
	 * Height of the drawHeader title area: one large-font line plus the 7-pixel gradient strip
	 * beneath it; score and settings content starts below it.
	 */
	protected final int 		HEADER_HEIGHT;

	/**
	 * Image IDs double as file names, because loadResource reads /image/<id>.png, so reordering
	 * these constants changes which picture each slot receives.
	 */
	protected static final int 	IDB_NOKIA		= 0;
	protected static final int 	IDB_COM2US		= 1;
	protected static final int 	IDB_ABOUT		= 2;
	
	protected static final int 	IDB_ICON		= 3;
	protected static final int 	IDB_TITLE		= 4;

	protected static final int 	IDB_BG			= 5;
	protected static final int 	IDB_UNIT		= 6;
	protected static final int 	IDB_EXPLOSION_B = 7;
	protected static final int 	IDB_EXPLOSION_U = 8;
	
	protected static final int 	IDB_BULIET		= 9;
	protected static final int 	IDB_EBULIET		= 10;
	protected static final int 	IDB_ENEMY		= 11;
	protected static final int 	IDB_BOMB		= 12;
	protected static final int 	IDB_ITEM		= 13;		
	
	protected static final int 	IDB_LIFE_B		= 14;
	protected static final int 	IDB_LIFE_W		= 15;
	protected static final int 	IDB_NUM_B		= 16;
	protected static final int 	IDB_NUM_W		= 17;
	
	protected static final int 	IDB_BOSS_0		= 18;	
	protected static final int 	IDB_BOSS_1		= 19;
	protected static final int 	IDB_BOSS_2		= 20;
	protected static final int 	IDB_BOSS_3		= 21;
	protected static final int 	IDB_BOSS_4		= 22;
	
	protected static final int	IDB_COUNT		= 23;

	/**
	 * Sound IDs index SOUNDS and map to /sound/<id>.ott; loadResource reaches them after the image
	 * block, at overall index IDB_COUNT + id.
	 */
	protected static final int 	IDS_TITLE		= 0;
	protected static final int 	IDS_BULIET		= 1;
	protected static final int 	IDS_BOMB		= 2;
	protected static final int 	IDS_GAMEOVER	= 3;
	protected static final int 	IDS_ITEM		= 4;
	protected static final int 	IDS_SHOT		= 5;
	protected static final int 	IDS_BOSSDIE		= 6;
	protected static final int 	IDS_COUNT		= 7;
	
	/**
	 * Byte length to read for each sound file, indexed by sound ID; readFile allocates exactly
	 * this many bytes before reading.
	 */
	private static int[]			SOUND_SIZES		= {63, 24, 21, 44, 28, 27, 47};

	private Image[]					IMAGES;
	private Sound[]					SOUNDS;
	/**
	 * Last sound started by playSound, so stopSound knows what to stop; -1 after a stop means
	 * nothing is playing.
	 */
	private int						nCurrentSoundIndex;
	
	protected static final byte SETTING_ON = 0;
	protected static final byte SETTING_OFF = 1;

	/**
	 * Toggle per option, SETTING_ON (0) or SETTING_OFF (1): slot 0 gates playSound, slot 1 vibrate
	 * and slot 2 the lights. A new array is all zeros, so every option starts on.
	 */
	protected byte[] byGameSetting;
	
	protected RecordStore	rcData;
	/**
	 * Ranking kept in descending order by saveData; loadData refills it from the record store, and
	 * paintGameOver shows element 0 as the best score.
	 */
	protected int[]			nRankScore;
	
	private	int		nTitleAniSeq;

	private	int		nMenuIndex;
		
	private	int		nHelpIndex;
	protected int		nSettingIndex;
	private	int		nPauseIndex;

	private	int		nDemoFrame;
	
	/**
	 * Vertical offset into the background decoration strip; paintPlaying lowers it by 1 on two
	 * frames of every three (nScrollFrame counts 0, 1, 2) and wraps it from 0 back to 640.
	 */
	private int		nScrollY;
	private int		nScrollFrame;	
	
	private Random	rndRand;
	
		/**
		 * Background decoration positions for stage 1 as {x, y} in a tall strip, each drawn 12x12
		 * around (x, y - nScrollY). Entries from y 640 upward repeat the top entries shifted by
		 * 640, e.g. {43,4} and {43,644}, so the wrap from nScrollY 0 to 640 shows the same picture
		 * and the scroll looks continuous; the other stage tables follow the same rule.
		 */
		private int[][]		PATTERN_1 = { 	{43,4}, {51,4}, {67,4} , {59,12}, {67,12},			
										{61,20}, {11,106}, {18,106}, {26,105}, {8,183},
										{95,227}, {103,227}, {112,226},{96,234}, {104,235},   
										{96,322}, {87,329},{95,330}, {103,330}, {68,457}, 
										{76,458},{23,479}, {14,545}, {22,545}, {30,545},
										{14,552}, {30,551}, {38,551}, {38,557}, {44,557},
										{45,563}, {51,562}, {43,644}, {51,644}, {67,644},
										{59,652}, {67,652}, {61,660}, {11,746}, {18,746},
										{26,745} };
								  
		/**
		 * Stage 2 decorations with the same 640-pixel repeat, e.g. {15,36} reappears as {15,676}.
		 */
		private int[][]		PATTERN_2 = { 	{15,36}, {24,37}, {15,52}, {24,53} , {98,88},
										{107,89}, {14,163}, {23,164}, {15,178} , {15,196},
										{104,236}, {106,280}, {89,302}, {98,301} , {106,327},
										{115,327}, {11,412}, {39,446}, {108,446} , {108,463},
										{110,481}, {50,555}, {59,554}, {59,567} , {15,676},
										{24,677}, {15,692}, {24,693} , {98,728}, {107,729}};
											
		private int[][]		PATTERN_3 = { 	{17,15}, {25,15}, {33,15}, {89,27}, {97,27},
										{105,27}, {27,81}, {35,81}, {43,81} , {18,154},
										{26,154}, {34,154},{42,154},{50,154}, {26,179},
										{34,179}, {87,230}, {95,230}, {103,230}, {40,315},
										{48,315},{56,315}, {5,426}, {75,479}, {83,479},
										{91,479}, {28,564}, {36,564}, {44,564}, {17,655},
										{25,655}, {33,655}, {89,667}, {97,667}, {105,667},
										{27,721}, {35,721}, {43,721} };
										
		private int[][]		PATTERN_4 = { 	{14,38},{23,38}, {31,38}, {14,47}, {23,47},
										{86,88}, {18,214}, {18,230}, {96,355}, {23,471},
										{23,479},{31,479},{14,678}, {23,678}, {31,678},
										{14,687}, {23,687}, {86,728},};									

		/**
		 * Stage 5 decorations, drawn over the black fill that paintPlaying uses for that stage.
		 */
		private int[][]		PATTERN_5 = { 	{7,7}, {64,35}, {118,33}, {110,50}, {19,74},
										{109,100}, {25,113}, {12,148}, {20,156}, {44,206},
										{106,223}, {100,231}, {96,298}, {61,307}, {16,366},
										{103,401}, {113,413}, {19,428} ,{16,531}, {95,546},
										{111,577}, {7,647}, {64,675}, {118,673}, {110,690},
										{19,714}, {109,740}, {25,753} };										

	/**
	 * Pool sizes: enemy, ship-bullet and enemy-bullet slots are allocated once in initializeUnits
	 * and recycled, and the stage settings only scan a prefix of each pool (nStageUnit,
	 * nDragonBullet, nStageBullet). MAX_LIFE caps the ship's life and scales the life bar.
	 */
	private static final int MAX_ENEMY		= 13;
	private static final int MAX_DBULLET	= 18;
	private static final int MAX_EBULLET	= 20;
	private static final int MAX_LIFE		= 50;

	private Unit	unitDragon;
	/**
	 * Ship fire level 1..3, the number of bullets each fire press spawns; power items raise it and
	 * initializeStage resets it to 1.
	 */
	private int		nDragonFire;

	private Unit[]	unitEnemy;
	private Unit[]	unitDBullet;
	private Unit[]	unitEBullet;
	
	/**
	 * Scratch references reused by nearly every loop in keyPressedPlaying and paintPlaying; they
	 * carry no meaning from one loop to the next.
	 */
	private Unit	unit1, unit2;

	/**
	 * Number of ship-bullet slots that movement, collision and drawing scan. initializeStage sets
	 * 5, but each fire press sets it to MAX_DBULLET, so after the first shot all 18 slots are in
	 * play.
	 */
	private int		nDragonBullet;

	/**
	 * Enemy movement patterns; values 0..6 equal the spawn choice nR in paintPlaying, which pairs
	 * each entry point with the path that crosses the screen from it.
	 */
	private static final int PATTERN_TYPE1			= 0;
	private static final int PATTERN_TYPE2			= 1;
	private static final int PATTERN_TYPE3			= 2;
	private static final int PATTERN_TYPE4			= 3;
	private static final int PATTERN_TYPE5 			= 4;
	private static final int PATTERN_TYPE6			= 5;
	private static final int PATTERN_TYPE7			= 6;
	private static final int PATTERN_TYPE8 			= 7;
	/**
	 * Bonus-phase falling stones: STONE1 falls 5 pixels per frame and STONE2 falls 2.
	 */
	private static final int PATTERN_TYPE_STONE1 	= 8;
	private static final int PATTERN_TYPE_STONE2 	= 9;

	/**
	 * Scripted boss paths, chosen per stage in initBoss and played frame by frame from nFrame in
	 * paintPlaying.
	 */
	private static final int PATTERN_TYPE_BOSS1	 	= 10;
	private static final int PATTERN_TYPE_BOSS2 	= 11;
	private static final int PATTERN_TYPE_BOSS3 	= 12;

	/**
	 * For enemy bullets in a boss fight, BULLET1..5 form a fan with x steps 0, -1, -2, +1, +2 and
	 * 3 down per frame; the ship's bullets carry BULLET1..3 but always move straight up.
	 */
	private static final int PATTERN_BULLET1		= 100;
	private static final int PATTERN_BULLET2		= 101;
	private static final int PATTERN_BULLET3		= 102;
	private static final int PATTERN_BULLET4		= 103;
	private static final int PATTERN_BULLET5		= 104;

	/**
	 * Item drift directions in pixels per frame: ITEM1 (+2,+2), ITEM2 (+2,-2), ITEM3 (-2,-2),
	 * ITEM4 (-2,+2).
	 */
	private static final int PATTERN_ITEM1		= 30;
	private static final int PATTERN_ITEM2		= 31;
	private static final int PATTERN_ITEM3		= 32;
	private static final int PATTERN_ITEM4		= 33;
	
	/**
	 * Stage parameters rewritten by initStage, initBoss and initBonus: enemy-bullet slots, enemy
	 * slots, enemy life and attack, life restored by a life item, frames before the phase can end,
	 * and points per kill. nClearCnt counts kills.
	 */
	private int nStage;
	private int nClearCnt;
	private int nStageBullet;
	private int nStageUnit;
	private int nStageLife;
	private int nStageAttack;
	private int nStageItem;
	private int nStageClear;
	private int nStageScore;

	/**
	 * Bomb volley: seven bombs rise from the bottom edge. The gauge must be at least 31 to fire,
	 * which is also the width in pixels of its HUD bar.
	 */
	private static final int BOMB_CNT			= 7;
	private static final int BOMB_GAUGE			= 31;

	private int		nBombGauge;
	/**
	 * True while the bomb volley is on screen; it blocks a second volley until the bombs leave the
	 * top.
	 */
	private boolean bBomb;

	/**
	 * Bomb positions, set when the volley is fired in keyPressedPlaying and moved and drawn in
	 * paintPlaying.
	 */
	private int[]		nBombX;
	private int[] 		nBombY;
	/**
	 * bBonus marks the stone-dodging phase that follows a boss; bOver marks that the ship died
	 * outside it and the ten-frame game-over banner is running.
	 */
	private boolean 	bBonus;
	private boolean 	bOver;
	
	/**
	 * Item kinds carried by enemies; POWER (0) and LIFE (1) also pick the 22-pixel column of the
	 * item sprite sheet, and ITEM_NO means the enemy drops nothing.
	 */
	private static final int ITEM_NO			= 2;
	private static final int ITEM_POWER			= 0;
	private static final int ITEM_LIFE			= 1;

	private Unit	unitItem;
	/**
	 * During a boss fight this aliases unitEnemy[0], so the shared enemy loops (bullet hits, ship
	 * contact) also act on the boss.
	 */
	private Unit	unitBoss;
	
	/**
	 * Phase flag; bBoss and bBonus are never both true, since initBoss and initBonus each clear
	 * the other and initStage clears both.
	 */
	private boolean	bBoss;

	private int 	nScore;
	private String 	strScore;
	/**
	 * Frames since the current phase or the game-over banner began; drives the ten-frame banner
	 * and the nStageClear timeout.
	 */
	private int		nFrame;
	private int		REFRESH_RATE;

	public static final int RUN_STATE_READY			= 0;
	public static final int RUN_STATE_ALIVE			= 1;
	public static final int RUN_STATE_DEAD			= 2;
	public static final int RUN_STATE_CLEAR			= 5;
	public static final int RUN_STATE_ALL_CLEAR		= 6;
	public static final int RUN_STATE_GAMEOVER		= 7;

	/**
	 * Ship animation counter cycling 0..15; paintPlaying picks one of three sprite rows from it.
	 */
	private int		nDragonIndex; 

	/**
	 * Only sets up layout, fonts and empty containers. Images, sounds, units and scores come later
	 * from the run thread (loadResource, loadData, initializeUnits), so nothing that draws game
	 * sprites may run before loading finishes. Scrolling starts at 640, the top of the repeated
	 * decoration segment.
	 */
	public DragonCanvas(Dragon midlet) {
		SCREEN_WIDTH = getWidth();
		SCREEN_HEIGHT = getHeight();
		nScreenCenterX = SCREEN_WIDTH / 2;
		nScreenCenterY = SCREEN_HEIGHT / 2;

		// 15 pixels are kept free at the bottom for the soft-key labels drawn by drawCommands.
		VIEW_HEIGHT = SCREEN_HEIGHT - 15;

		FONT_LARGE = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		FONT_MEDIUM = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		FONT_SMALL = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

		LT = Graphics.LEFT | Graphics.TOP;
		CT = Graphics.HCENTER | Graphics.TOP;
		CC = Graphics.HCENTER | Graphics.VCENTER;

		keyFlag = 0;

		// Title line height plus the 7-pixel gradient that drawHeader draws directly below it.
		HEADER_HEIGHT = FONT_LARGE.getHeight() + 7;

		IMAGES = new Image[IDB_COUNT];
		SOUNDS = new Sound[IDS_COUNT];

		byGameSetting = new byte[4];

		nRankScore = new int[Dragon.RANKING_COUNT];

		unitDragon = null;
		unitEnemy = null;
		unitDBullet = null;
		unitEBullet = null;
		
		unit1 = null;
		unit2 = null;
		unitItem = null;

		REFRESH_RATE = 200;
		nScrollY = 640;
		nScrollFrame = 0;

		rndRand = new Random();
		
		nDragonIndex = 0;
		
		this.midlet = midlet;
	}

	/**
	 * Guarded so that repeated calls start only one run thread; the field is never cleared again,
	 * so the thread is started at most once.
	 */
	protected void startCanvas() {
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		}
	}
	
	/**
	 * Only an active game is switched to the pause menu; other screens are left as they are.
	 */
	protected void pauseCanvas() {
		if (nState == STATE_GAME) {
			setCurrentState(STATE_PAUSE);
		}
	}

	protected void destroyCanvas() {
		midlet.notifyDestroyed();
	}

	/**
	 * Example: TITLE, then MENU, then HELP leaves nState HELP, nPreviousState MENU and
	 * nSecondPreviousState TITLE; STATE_PREV then restores MENU and moves TITLE into
	 * nPreviousState. Entering a state also runs its setup below, such as restarting the title
	 * music or the splash timers.
	 */
	protected void setCurrentState(int nState) {
		if (nState == STATE_PREV) {
			this.nState = nPreviousState;
			nPreviousState = nSecondPreviousState;
		}
		else {
			nSecondPreviousState = nPreviousState;
			nPreviousState = this.nState;
			this.nState = nState;
		}

		// Entering the title stops whatever sound is current before starting the title tune, so
		// two tunes do not overlap.
		if (this.nState == STATE_TITLE) {
			stopSound();
			playSound(IDS_TITLE);
			repaint();

			sleep(100);
		}
		else if (this.nState == STATE_NOKIA) {
			// Restarts loading from the first resource and starts the 3000 ms timer that run()
			// checks before leaving this splash.
			nCurrentIndex = 0;
			resetStopWatch();
		}
		else if (this.nState == STATE_COM2US) {
			resetStopWatch();
		}
		else if (this.nState == STATE_HELP) {
			nHelpIndex = 0;
		}
		else if (this.nState == STATE_PAUSE) {
			// The pause list starts on entry 1 because it hides entry 0 ('Jugar').
			nPauseIndex = 1;
		}
		
		repaint();
	}

	/**
	 * Carries out a menu entry by index: 0 starts a new game, 1..4 open Help, Score, Settings and
	 * About, and 5 quits from the main menu but returns to the title from the pause menu,
	 * abandoning the game.
	 */
	protected void doJob(int option) {
		switch (option) {
		case 0:
			initializeStage();
			setCurrentState(STATE_GAME);
			break;
		case 1:
			setCurrentState(STATE_HELP);
			break;
		case 2:
			setCurrentState(STATE_SCORE);
			break;
		case 3:
			setCurrentState(STATE_SETUP);
			break;
		case 4:
			setCurrentState(STATE_ABOUT);
			break;
		case 5:
			if (nState == STATE_MENU) {
				destroyCanvas();
			}
			else {
				setCurrentState(STATE_TITLE);
				
				break;
			}
		}
	}
	
	/**
	 * Dispatches each key press to the handler of the current state; on the splash screens any key
	 * skips ahead, and during loading keys are ignored.
	 */
	protected void keyPressed(int keyCode) {
		if (nState == STATE_GAME) {
			keyPressedPlaying(keyCode);
		}
		else if (nState == STATE_MENU) {
			keyPressedMenu(keyCode);
		}
		else if (nState == STATE_HELP) {
			keyPressedHelp(keyCode);
		}
		else if (nState == STATE_SCORE) {
			keyPressedScore(keyCode);
		}
		else if (nState == STATE_SETUP) {
			keyPressedSetup(keyCode);
		}
		else if (nState == STATE_ABOUT) {
			keyPressedAbout(keyCode);
		}
		else if (nState == STATE_GAMEOVER) {
			keyPressedGameOver(keyCode);
		}
		else if (nState == STATE_TITLE) {
			keyPressedTitle(keyCode);
		}
		else if (nState == STATE_PAUSE) {
			keyPressedPause(keyCode);
		}
		else if (nState == STATE_NOKIA) {
			setCurrentState(STATE_COM2US);
		}
		else if (nState == STATE_COM2US) {
			setCurrentState(STATE_LOAD);
		}
		else if (nState == STATE_DEMO) {
			keyPressedDemo(keyCode);
		}
	}
	
	/**
	 * During play, auto-repeat is not forwarded, so holding fire does not keep firing and held
	 * movement runs through keyFlag instead; elsewhere repeats act as presses, so held arrows keep
	 * scrolling menus.
	 */
	protected void keyRepeated(int keyCode) {
		if (nState != STATE_GAME) {
			keyPressed(keyCode);
		}
	}
	
	/**
	 * Releasing any key stops ship movement by clearing keyFlag; nKeyState then goes from PRESSED
	 * to RELEASED, and from anything else to OFF.
	 */
	protected void keyReleased(int keyCode) {
		keyFlag = 0;
		
		if (nKeyState == KEY_PRESSED) {
			nKeyState = KEY_RELEASED;
		}
		else {
			nKeyState = KEY_OFF;
		}
	}
	
	/**
	 * Ages the key state by one step: a press becomes REPEATED and a release becomes OFF.
	 */
	protected void keyReset() {
		if (nKeyState == KEY_PRESSED) {
			nKeyState = KEY_REPEATED;
		}
		else if (nKeyState == KEY_RELEASED) {
			nKeyState = KEY_OFF;
		}
	}
	
	/**
	 * The thread waits until the canvas is on screen, then loops over the state machine forever.
	 * Play repaints every 80 ms and the whole simulation runs inside that repaint; most other
	 * states only sleep.
	 */
	public void run() {
		do {
			sleep(100);
		} while (!isShown());

		// Startup enters the second splash state directly, which also starts its 3000 ms timer.
		setCurrentState(STATE_COM2US);

		while (true) {
			if (nState == STATE_GAME) {
				repaint();
				sleep(80);
			}
			else
			if (nState == STATE_NOKIA) {
				// Each pass in both splash states loads one resource without sleeping, so splash
				// time doubles as loading time; after 3000 ms the next screen follows even if
				// loading is unfinished.
				loadResource(nCurrentIndex);

				repaint();

				if (getStopWatchTime() >= 3000) {
					setCurrentState(STATE_COM2US);
				}
			}
			else
			if (nState == STATE_COM2US) {
				loadResource(nCurrentIndex);

				repaint();

				if (getStopWatchTime() >= 3000) {
					setCurrentState(STATE_LOAD);
				}
			}
			else
			if (nState == STATE_LOAD) {
				repaint();

				// loadResource returns true only after all 30 resources have been attempted; only
				// then are scores read and the unit pools allocated, which must happen before the
				// title so that initializeStage has units to reset.
				if (loadResource(nCurrentIndex)) {
					loadData();
					initializeUnits();
					
					setCurrentState(STATE_TITLE);
				}
			}
			else
			if (nState == STATE_TITLE) {
				sleep(200);
			}
			else
			if (nState == STATE_DEMO) {
				repaint();
				sleep(200);
			}
			else {
				sleep(200);
			}
		}
	}
	
	/**
	 * Interrupts are swallowed; a sleep cut short just makes that loop pass shorter.
	 */
	private void sleep(int mills) {
		try {
			Thread.sleep(mills);
		}
		catch(Exception e) {}
	}
	
	/**
	 * Each state draws its own screen and then its soft-key labels; the play screen has no labels
	 * and draws over the full height.
	 */
	protected void paint(Graphics g) {
		if (nState == STATE_GAME) {
			paintPlaying(g);
		}
		else if (nState == STATE_PAUSE) {
			clearScreen(g, COLOR_SKY_BLUE);
			paintPause(g);

			drawCommands(g, "Elegir", "Atras", COLOR_SKY_BLUE);
		}
		else if (nState == STATE_MENU) {
			paintMenu(g);
			drawCommands(g, "Elegir", "Atras", COLOR_SKY_BLUE);
		}
		else if (nState == STATE_GAMEOVER) {
			clearScreen(g, COLOR_SKY_BLUE);

			paintGameOver(g);
			drawCommands(g, "Salir", "Reiniciar", COLOR_SKY_BLUE);
		}
		else if (nState == STATE_HELP) {
			paintHelp(g);
			drawCommands(g, null, "Atras", COLOR_SKY_BLUE);
		}
		else if (nState == STATE_SCORE) {
			paintScore(g);
			drawCommands(g, null, "Atras", COLOR_SKY_BLUE);
		}
		else if (nState == STATE_SETUP) {
			paintSettings(g);
			drawCommands(g, "Cambiar", "Atras", COLOR_SKY_BLUE);
		}
		else if (nState == STATE_TITLE) {
			paintTitle(g);
			drawCommands(g, "Opciones", "Jugar", COLOR_SKY_BLUE);
		}
		else if (nState == STATE_ABOUT) {
			paintAbout(g);
			drawCommands(g, null, "Atras", COLOR_WHITE);
		}
		else if (nState == STATE_NOKIA) {
			clearScreen(g, CLR_BLACK);
			drawImageCenter(g, IMAGES[IDB_NOKIA]);
		}
		else if (nState == STATE_COM2US) {
			clearScreen(g, CLR_WHITE);
			drawImageCenter(g, IMAGES[IDB_COM2US]);
		}
		else if (nState == STATE_LOAD) {
			paintLoading(g);
		}
		else if (nState == STATE_DEMO) {
			paintDemo(g);
			drawCommands(g, null, "Salir", COLOR_SKY_BLUE);
		}
	}
	
	/**
	 * Stopwatch for the splash screens, counting milliseconds since resetStopWatch.
	 */
	protected void resetStopWatch() {
		lStopWatchStartTime = System.currentTimeMillis();
	}
	
	protected long getStopWatchTime() {
		return System.currentTimeMillis() - lStopWatchStartTime;
	}

	/**
	 * Keypad digits 2, 4, 6, 8 and 5 are mapped first so that they work as arrows and fire
	 * regardless of the device's key layout; any other key falls back to the platform's
	 * game-action mapping.
	 */
	private int getKeyDirection(int keyCode) {
		if (keyCode == KEY_NUM5) {
			return Canvas.FIRE;
		}
		else if (keyCode == KEY_NUM2) {
			return Canvas.UP;
		}
		else if (keyCode == KEY_NUM8) {
			return Canvas.DOWN;
		}
		else if (keyCode == KEY_NUM6) {
			return Canvas.RIGHT;
		}
		else if (keyCode == KEY_NUM4) {
			return Canvas.LEFT;
		}
		
		return getGameAction(keyCode);
	}

	/**
	 * Also resets the clip to the whole screen, undoing any clip left by earlier drawing.
	 */
	protected void clearScreen(Graphics g, int nColor) {
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		g.setColor(nColor);
		g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
	}

	/**
	 * Draws one cell of a sprite sheet: the clip is set to the sWidth x sHeight box at (x, y) and
	 * the whole sheet is drawn shifted by (sX, sY), so only that cell shows. Example: enemy type 2
	 * on stage 3 uses sX 30, sY 30 and a 15x15 box. The clip is restored to full screen afterwards
	 * so later drawing is unaffected.
	 */
	private void setClipImage(Graphics g, int x, int y, Image sImg, int sX, int sY, int sWidth, int sHeight, int anchor) {
		g.setClip(x, y, sWidth, sHeight);
		g.drawImage(sImg, x - sX, y - sY, anchor);

		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
	}

	private void drawImageCenter(Graphics g, Image sImg) {
		drawImageCenter(g, sImg, 0, 0);
	}

	/**
	 * An image that failed to load is skipped. The image is centred horizontally through the CT
	 * anchor and vertically by placing its top at (SCREEN_HEIGHT - height) / 2.
	 */
	private void drawImageCenter(Graphics g, Image sImg, int offX, int offY) {
		if (sImg == null) return;

		g.drawImage(sImg, SCREEN_WIDTH / 2 + offX, (SCREEN_HEIGHT - sImg.getHeight()) / 2 + offY, CT);
	}

	/**
	 * Outline effect: the text is drawn four times, one pixel left, right, up and down, in the
	 * outline colour, then once on top in the main colour.
	 */
	private void drawOutlineString(Graphics g, String strString, int x, int y, int nFlag, int nOutlineColor, int nColor) {
		g.setColor(nOutlineColor);
		g.drawString(strString, x - 1, y, nFlag);
		g.drawString(strString, x + 1, y, nFlag);
		g.drawString(strString, x, y - 1, nFlag);
		g.drawString(strString, x, y + 1, nFlag);

		g.setColor(nColor);
		g.drawString(strString, x, y, nFlag);
	}

	/**
	 * Like drawOutlineString but with only the vertical offsets, which thickens the strokes
	 * instead of outlining them.
	 */
	private void drawBoldString(Graphics g, String strString, int x, int y, int nFlag, int nOutlineColor, int nColor) {
		g.setColor(nOutlineColor);
		g.drawString(strString, x, y - 1, nFlag);
		g.drawString(strString, x, y + 1, nFlag);

		g.setColor(nColor);
		g.drawString(strString, x, y, nFlag);
	}

	/**
	 * The text is left-aligned at x 7; the return value is y advanced by a fixed 16 pixels so that
	 * calls can be chained line by line.
	 */
	protected static int drawStringCenter(Graphics g, String strString, int y) {
		g.drawString(strString, 7, y, Graphics.LEFT | Graphics.TOP);

		y += 16;

		return y;
	}

	/**
	 * Splits the text at each '&' and draws the pieces nHeight apart from y. Lines outside
	 * 0..SCREEN_HEIGHT are skipped but still advance y, which lets callers scroll by passing a
	 * smaller or negative start. Example: "A&B" at y 30 with height 16 draws A at 30 and B at 46.
	 */
	protected void 
	drawText(Graphics g, String strText, int x, int y, int nFlag, int nHeight) {
		int pos = 0;
		int i = 0;

		while (true) {
			pos = strText.indexOf("&", i);

			if ((y >= 0) && (y < SCREEN_HEIGHT)) {
				g.drawSubstring(
					strText, 
					i, 
					(pos != -1) ? (pos - i) : (strText.length() - i), 
					x, 
					y, 
					nFlag);
			}

			// When no '&' remains, pos is -1, so the last piece runs to the end of the string and
			// the loop stops after drawing it.
			i = pos + 1;

			y += nHeight;

			if (pos == -1) break;
		}
	}

	/**
	 * Draws up to nSize '&'-separated pieces starting at piece nStart. While j is below nStart, i
	 * is moved just past the next '&' without drawing; after that, pieces are drawn nHeight apart.
	 * Example: the menu text with nStart 1 skips 'Jugar' and begins at 'Controles'.
	 */
	protected void 
	drawSubText(Graphics g, String strText, int nStart, int nSize, int x, int y, int nFlag, int nHeight) {
		int j = 0;
		int i = 0;
		int pos = 0;

		while (true) {
			if (nStart > j) {
				i = strText.indexOf("&", i) + 1;
			}
			else {
				if ((j - nStart) < nSize) {
					pos = strText.indexOf("&", i);

					if ((y >= 0) && (y < SCREEN_HEIGHT)) {
						g.drawSubstring(
							strText, 
							i, 
							(pos != -1) ? (pos - i) : (strText.length() - i), 
							x, 
							y, 
							nFlag);
					}
			
					i = pos + 1;

					y += nHeight;
				}
				else {
					// Enough pieces have been drawn, so pos -1 ends the loop.
					pos = -1;
				}
			}

			j++;

			if (pos == -1) break;
		}
	}

	/**
	 * Builds a bevelled box whose bottom edge is nBottomY: a full-width outline band, two shadow
	 * rectangles (nBgColor offset 2 pixels right and down of nBlackColor), and the nHeaderColor
	 * face inset 3 pixels on top.
	 */
	private void drawFrame(Graphics g, int nBottomY, int nHeight, int nOutlineColor, int nBgColor, int nBlackColor, int nHeaderColor) {
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

		g.setColor(nOutlineColor);
		g.fillRect(
			0, 
			nBottomY - nHeight, 
			SCREEN_WIDTH, 
			nHeight);

		g.setColor(nBgColor);
		g.fillRect(
			4, 
			nBottomY - nHeight + 4,
			SCREEN_WIDTH - 5,
			nHeight - 5);
		
		g.setColor(nBlackColor);
		g.fillRect(
			2, 
			nBottomY - nHeight + 2,
			SCREEN_WIDTH - 5,
			nHeight - 5);

		g.setColor(nHeaderColor);
		g.fillRect(
			3, 
			nBottomY - nHeight + 3,
			SCREEN_WIDTH - 7,
			nHeight - 7);
	}
	
	/**
	 * Draws a framed box with its '&'-separated text in the medium font, starting 7 pixels below
	 * the box top and 10 pixels from the left.
	 */
	private void drawAlert(Graphics g, int nBottomY, int nHeight, String strString, int nOutlineColor, int nBgColor, int nBlackColor, int nHeaderColor, int nTextColor) {
		drawFrame(g, nBottomY, nHeight, nOutlineColor, nBgColor, nBlackColor, nHeaderColor);

		g.setColor(nTextColor);
		g.setFont(FONT_MEDIUM);
		
		drawText(
			g, 
			strString, 
			10, 
			nBottomY - nHeight + 7, 
			LT, 
			FONT_MEDIUM.getHeight());
	}

	/**
	 * Draws a selectable list bottom-aligned to VIEW_HEIGHT that shows pieces nMin..nMax-1 of
	 * strString. The box is one font line per piece plus 7 pixels, and the highlight bar is placed
	 * by nIndex - nMin, so indices stay absolute. Example: the pause menu passes nMin 1, so index
	 * 1 ('Controles') is highlighted in the first row.
	 */
	protected void 
	drawList(Graphics g, String strString, int nIndex, int nMin, int nMax, int nOutlineColor, int nBgColor, int nBlackColor, int nHeaderColor, int nTextColor, int nSelectionColor) {
		int nHeight = (nMax - nMin) * FONT_MEDIUM.getHeight() + 7;
		
		drawFrame(g, VIEW_HEIGHT, nHeight, nOutlineColor, nBgColor, nBlackColor, nHeaderColor);
		
		g.setColor(nSelectionColor);
		g.fillRect(
			3, 
			VIEW_HEIGHT - nHeight + 3 + FONT_MEDIUM.getHeight() * (nIndex - nMin), 
			SCREEN_WIDTH - 7, 
			FONT_MEDIUM.getHeight());

		g.setFont(FONT_MEDIUM);
		g.setColor(nTextColor);
		drawSubText(
			g, 
			strString, 
			nMin, 
			nMax, 
			10, 
			VIEW_HEIGHT - nHeight + 3, 
			LT, 
			FONT_MEDIUM.getHeight());
	}

	/**
	 * Draws the screen title in red above a gradient strip of eleven rectangles. The colour starts
	 * white and loses 0x19 of red and green per step, reaching 0x0505FF; the rectangles are drawn
	 * from the right end toward the left, each later and bluer one covering part of the earlier
	 * ones, so the strip shades from white on the right toward blue on the left.
	 */
	protected void drawHeader(Graphics g, String strString) {
		int		r;
		int		clr = COLOR_WHITE;

		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

		for (int i = 10; i >= 0; i--) {
			r = i * (SCREEN_WIDTH / 10);

			g.setColor(clr);
			clr -= 0x191900;

			g.fillRect(r, 
				FONT_LARGE.getHeight(), 
				(i + 1) * (SCREEN_WIDTH / 10), 
				7);
		}

		g.setColor(COLOR_RED);
		g.setFont(FONT_LARGE);
		g.drawString(strString, SCREEN_WIDTH / 2, 0, CT);
	}

	/**
	 * Fills the soft-key bar below VIEW_HEIGHT and writes the left label bottom-left and the right
	 * label bottom-right; a null label leaves that side empty.
	 */
	private void 
	drawCommands(Graphics g, String strLeft, String strRight, int nColor) {
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		g.setColor(nColor);
		g.fillRect(0, VIEW_HEIGHT, SCREEN_WIDTH, SCREEN_HEIGHT - VIEW_HEIGHT);
		
		g.setColor(CLR_BLACK);
		g.setFont(FONT_MEDIUM);
		
		if (strLeft != null) {
			g.drawString(strLeft, 2, SCREEN_HEIGHT, Graphics.BOTTOM | Graphics.LEFT);
		}
		
		if (strRight != null) {
			g.drawString(strRight, SCREEN_WIDTH - 2, SCREEN_HEIGHT, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	/**
	 * Allocates the ship, every pool, the item and the bomb arrays once after loading; slots are
	 * later reused through initialize() and create() rather than reallocated. The boss has no slot
	 * of its own and borrows unitEnemy[0] in initBoss.
	 */
	private void initializeUnits() {
		unitDragon = new Unit();
		
		unitDBullet = new Unit[MAX_DBULLET];
		for (int i = 0; i < MAX_DBULLET; i++) {
			unitDBullet[i] = new Unit();
		}
		
		unitEnemy = new Unit[MAX_ENEMY];
		for (int i = 0; i < MAX_ENEMY; i++) {
			unitEnemy[i] = new Unit();
		}
		
		unitEBullet = new Unit[MAX_EBULLET];
		for (int i = 0; i < MAX_EBULLET; i++) {
			unitEBullet[i] = new Unit();
		}
		
		unitBoss = null;

		nBombX = new int[BOMB_CNT];
		nBombY = new int[BOMB_CNT];
		
		unitItem = new Unit();
	}

	// Loads one resource per call (images first, then sounds); returns true once all are done.
	private boolean loadResource(int nNow) {
		// A failed load is swallowed and the index still advances, so an unreadable file leaves
		// its slot null instead of stalling the loading screen. Example: index 23 is past the 23
		// images and loads /sound/0.ott.
		try {
			if (nNow < IDB_COUNT) {
				IMAGES[nNow] = Image.createImage("/image/" + nNow +".png");
			}
			else if (nNow < IDB_COUNT + IDS_COUNT) {
				SOUNDS[nNow - IDB_COUNT] = new Sound(readFile("/sound/" + (nNow - IDB_COUNT) + ".ott", SOUND_SIZES[nNow - IDB_COUNT]), Sound.FORMAT_TONE);
			}
			else {
				return true;
			}
		}
		catch (Exception e) {}
		
		nCurrentIndex++;
		return false;
	}

	/**
	 * Finds the resource through the String class's resource lookup; a single read() fills as much
	 * of the nSize buffer as the stream delivers, and any failure returns null.
	 */
	private static byte[] readFile(String sFileName, int nSize) {
		byte[] 	byData = new byte[nSize];
		
		try {
			InputStream	istr = sFileName.getClass().getResourceAsStream(sFileName);
			
			istr.read(byData);
			
			istr.close();
		}
		catch (Exception e) {
			return null;
		}
		
		return byData;
	}

	/**
	 * Plays once when sound is enabled in setting slot 0. Exceptions, including the
	 * NullPointerException from a slot whose load failed, are caught, so sound problems never
	 * interrupt the game.
	 */
	private void playSound(int nIndex) {
		if (byGameSetting[0] == SETTING_ON) {
			try {
				SOUNDS[nIndex].play(1);
				nCurrentSoundIndex = nIndex;
			}
			catch(Exception e) {}
		}
	}
	
	/**
	 * Stops the remembered sound and marks nothing as playing; errors from the sound API are
	 * ignored.
	 */
	private void stopSound() {
		try {
			if (nCurrentSoundIndex != -1) {
				SOUNDS[nCurrentSoundIndex].stop();
				nCurrentSoundIndex = -1;
			}
		}
		catch(Exception e) {}
	}

	/**
	 * Vibration is gated by setting slot 1; the device call takes intensity before duration, the
	 * reverse of this method's parameters.
	 */
	private void vibrate(int nDuration, int nIntensity) {
		if (byGameSetting[1] == SETTING_ON) {
			try {
				DeviceControl.startVibra(nIntensity, nDuration);
			}
			catch(Exception e) {}
		}
	}
	
	/**
	 * Light flashes are gated by setting slot 2, with device errors ignored.
	 */
	public void flashLights(long duration) {
		if (byGameSetting[2] == SETTING_ON) {
			try {
				DeviceControl.flashLights(duration);
			}
			catch(Exception e) {}
		}
	}
	
	/**
	 * Turns the lights fully on (level 100) when slot 2 is on, and off otherwise.
	 */
	private void setBacklight() {
		try {
			DeviceControl.setLights(0, byGameSetting[2] != SETTING_ON ? 0 : 100);
		}
		catch(Exception e) {}
	}

	/**
	 * Shows the loading box with a progress bar whose filled width is nCurrentIndex / 29 of the
	 * bar, clamped to full. Example: on a 128-pixel-wide screen the bar is 98 wide and index 15
	 * fills 15 * 98 / 29 = 50 pixels; index 30 would give 101, clamped to 98.
	 */
	private void paintLoading(Graphics g) {
		int	nWidth = SCREEN_WIDTH - 30;
		int nFilledWidth = nCurrentIndex * nWidth / 29;

		if (nFilledWidth > nWidth) nFilledWidth = nWidth;

		drawAlert(g, SCREEN_HEIGHT, 45, "Cargando...", 
			COLOR_WHITE, COLOR_LIGHT_GRAY, CLR_BLACK, 
			COLOR_WHITE, COLOR_DARK_GRAY);

		g.setColor(COLOR_DARK_GRAY);
		g.fillRect((SCREEN_WIDTH - nWidth) / 2 - 1, SCREEN_HEIGHT - 18, nWidth + 2, 11);

		g.setColor(COLOR_WHITE);
		g.fillRect((SCREEN_WIDTH - nWidth) / 2, SCREEN_HEIGHT - 17, nWidth, 9);

		g.setColor(COLOR_LIGHT_GRAY);
		g.fillRect((SCREEN_WIDTH - nWidth) / 2, SCREEN_HEIGHT - 17, nFilledWidth, 9);
	}
	
	/**
	 * Opens the 'Dragon' record store. If it does not exist, it is created with RANKING_COUNT zero
	 * records (IDs 1..N) and the all-zero ranking is kept; otherwise each record is decoded as a
	 * big-endian int into nRankScore. Returns false when the store cannot be opened or read.
	 */
	private	boolean loadData() {
		nRankScore = new int[Dragon.RANKING_COUNT];

		try {
			rcData = RecordStore.openRecordStore("Dragon", false);
		}
		catch (RecordStoreNotFoundException e) {
			try {
				rcData = RecordStore.openRecordStore("Dragon", true);
				
				byte[] data = new byte[4];
				
				data[0] = 0;
				data[1] = 0;
				data[2] = 0;
				data[3] = 0;
				
				for (int i = 0; i < Dragon.RANKING_COUNT; i++) {
					rcData.addRecord(data, 0, data.length);
				}
				
				closeRms(rcData);
				
				return true;
			}
			catch(RecordStoreException ex) {
				return false;
			}
		}
		catch(RecordStoreException ex) {
			return false;
		}

		try {
			byte[] data = null;
			
			for (int i = 0; i < Dragon.RANKING_COUNT; i++) {
				data = rcData.getRecord(i + 1);
				// Example: bytes 0, 0, 1, 44 give (1 << 8) + 44 = 300.
				nRankScore[i] = (((data[0] & 0xff) << 24) |
									((data[1] & 0xff) << 16) |
									(((data[2] & 0xff) << 8) + (data[3] & 0xff)));
			}
		}
		catch(Exception e) {
			return false;
		}
		
		closeRms(rcData);

		return true;
	}

	/**
	 * Inserts the score into the descending ranking before the first entry it strictly beats,
	 * shifting lower entries down and dropping the last; a tie goes below the existing score.
	 * Example: [500, 300, 100] with 400 becomes [500, 400, 300]. Only when the score enters is the
	 * whole ranking rewritten to records 1..RANKING_COUNT.
	 */
	private boolean saveData(int score) {
		boolean bIn = false;

		byte[] data = null;

		for (int i = 0; i < Dragon.RANKING_COUNT; i++) {
			if (nRankScore[i] < score) {
				for (int j = Dragon.RANKING_COUNT - 1; j > i; j--) {
					nRankScore[j] = nRankScore[j - 1];
				}

				nRankScore[i] = score;
				bIn = true;
				
				break;
			}
		}
		
		// A score that beats no entry leaves both the array and the store untouched.
		if (!bIn) return false;

		RecordStore rcStore;

		try {
			rcStore = RecordStore.openRecordStore("Dragon", false);
		}
		catch(RecordStoreNotFoundException e) {
			return false;
		}
		catch(RecordStoreException e) {
			return false;
		}

		data = new byte[4];

		for (int i = 0; i < Dragon.RANKING_COUNT; i++) {
			// Big-endian split matching loadData's decoding: 300 becomes 0, 0, 1, 44.
			data[0] = (byte) (0xff & (nRankScore[i] >>> 24));
			data[1] = (byte) (0xff & (nRankScore[i] >>> 16));
			data[2] = (byte) (0xff & (nRankScore[i] >>> 8));
			data[3] = (byte) (0xff & (nRankScore[i]));
			
			try {
				rcStore.setRecord(i + 1, data, 0, data.length);
			}
			catch(Exception e) {
				return false;
			}
		}

		closeRms(rcStore);

		return true;
	}

	/**
	 * Closes the store, reporting any failure as false instead of throwing.
	 */
	private boolean closeRms(RecordStore rcData) {
		try {
			rcData.closeRecordStore();
		}
		catch(RecordStoreNotOpenException e) {
			return false;
		}
		catch(RecordStoreException e) {
			return false;
		}
		
		return true;
	}

	/**
	 * The left soft key opens the menu; fire or the right soft key starts a new game at stage 1.
	 */
	protected void keyPressedTitle(int keyCode) {
		if (keyCode == KEY_SOFT1) {
			setCurrentState(STATE_MENU);
		}
		else if ((getGameAction(keyCode) == FIRE) || 
			(keyCode == KEY_SOFT2)) {
			initializeStage();
			setCurrentState(STATE_GAME);
		}
	}

	/**
	 * Clipped to VIEW_HEIGHT so that the title picture cannot cover the soft-key bar drawn next.
	 */
	private void paintTitle(Graphics g) {
		g.setClip(0, 0, SCREEN_WIDTH, VIEW_HEIGHT);
		g.drawImage(IMAGES[IDB_TITLE], SCREEN_WIDTH / 2, 0, CT);
	}

	/**
	 * Up and down wrap around the MENU_ITEMS_COUNT entries; fire or the left soft key runs the
	 * selected entry through doJob, and the right soft key goes back to the title.
	 */
	protected void keyPressedMenu(int keyCode) {
		if (getKeyDirection(keyCode) == Canvas.UP) {
			if (nMenuIndex > 0) {
				nMenuIndex--;
			}
			else {
				nMenuIndex = Dragon.MENU_ITEMS_COUNT - 1;
			}

			repaint();
		}
		else if (getKeyDirection(keyCode) == Canvas.DOWN) {
			if (nMenuIndex < Dragon.MENU_ITEMS_COUNT - 1) {
				nMenuIndex++;
			}
			else {
				nMenuIndex = 0;
			}

			repaint();
		}
		else if (
			(getKeyDirection(keyCode) == Canvas.FIRE) || 
			(keyCode == KEY_SOFT1)) {
			doJob(nMenuIndex);
		}
		else if (keyCode == KEY_SOFT2) {
			setCurrentState(STATE_TITLE);
		}
	}

	/**
	 * The entry order in this '&' list must match the option numbers in doJob: 0 Jugar, 1
	 * Controles, 2 Puntuaciones, 3 Pantalla, 4 Info, 5 Salir.
	 */
	private void paintMenu(Graphics g) {
		clearScreen(g, COLOR_SKY_BLUE);
		drawList(g,
			"Jugar&Controles&Puntuaciones&Pantalla&Info&Salir", 
			nMenuIndex, 
			0, Dragon.MENU_ITEMS_COUNT, 
			COLOR_SKY_BLUE, COLOR_DARK_GRAY, CLR_BLACK, 
			CLR_WHITE, CLR_BLACK, COLOR_LIGHT_BLUE);
	}

	/**
	 * nLine is how many font lines fit in VIEW_HEIGHT minus 20 pixels; scrolling down stops once
	 * the last of Dragon.HELP_LENGTH lines can be shown. Fire or the right soft key returns to the
	 * screen that opened help.
	 */
	protected void keyPressedHelp(int keyCode) {
		int nLine = (VIEW_HEIGHT - 20) / FONT_MEDIUM.getHeight();

		if (getKeyDirection(keyCode) == Canvas.UP && nHelpIndex > 0) {
			nHelpIndex--;
			repaint();
		}
		else if (
			(getKeyDirection(keyCode) == Canvas.DOWN) && 
			(nHelpIndex < Dragon.HELP_LENGTH - nLine)) {
			nHelpIndex++;
			repaint();
		}
		else if ((keyCode == KEY_SOFT2) || 
			(getGameAction(keyCode) == FIRE)) {
			setCurrentState(STATE_PREV);
		}
	}
	
	/**
	 * The text moves up one font line per nHelpIndex step from a start 30 pixels down; the header
	 * is drawn last so it covers lines that scroll beneath it.
	 */
	private void paintHelp(Graphics g) {
		int nY = nHelpIndex * FONT_MEDIUM.getHeight();

		clearScreen(g, COLOR_SKY_BLUE);

		g.setColor(CLR_BLACK);
		g.setFont(FONT_MEDIUM);

		drawText(
			g, 
			"4, 6 : izquierda, derecha&2, 8 : arriba,abajo&5 : disparar&3 : bombas", 
			6, 
			30 - nY, 
			LT, 
			FONT_MEDIUM.getHeight());

		drawHeader(g, "Controles");
	}

	/**
	 * Fire or the right soft key returns to whichever screen opened the ranking.
	 */
	protected void keyPressedScore(int keyCode) {
		if ((keyCode == KEY_SOFT2) || 
			(getGameAction(keyCode) == FIRE)) {
			setCurrentState(STATE_PREV);
		}
	}

	/**
	 * Draws rank numbers right-aligned at x 16 and scores at x 26, one row every nFH + 2 pixels
	 * below the header; rows that would reach VIEW_HEIGHT are left out, so small screens show
	 * fewer entries.
	 */
	protected void paintScore(Graphics g) {
		int nFH = FONT_MEDIUM.getHeight();
		int nHeight = nFH + 2;
		
		clearScreen(g, COLOR_SKY_BLUE);

		g.setColor(CLR_BLACK);
		g.drawLine(20, HEADER_HEIGHT, 20, VIEW_HEIGHT - 2);
		g.drawLine(20, VIEW_HEIGHT - 2, getWidth(), VIEW_HEIGHT - 2);

		for (int i = 0; i < Dragon.RANKING_COUNT; i++) {
			if (HEADER_HEIGHT + (i + 1) * nHeight < VIEW_HEIGHT) {
				g.setFont(FONT_MEDIUM);

				g.drawString(
					String.valueOf(i + 1), 
					16, 
					4 + HEADER_HEIGHT + i * nHeight, 
					Graphics.RIGHT | Graphics.TOP);

				g.drawString(nRankScore[i] + " " + "Puntos", 26, 4 + HEADER_HEIGHT + i * nHeight,  LT);
			}
		}

		drawHeader(g, "Puntuaciones");
	}

	/**
	 * Flips the selected option between 0 and 1: (0 + 1) % 2 = 1 and (1 + 1) % 2 = 0.
	 */
	protected void changeSetting() {
		byGameSetting[nSettingIndex] = (byte) ((byGameSetting[nSettingIndex] + 1) % 2);

		repaint();
	}

	/**
	 * Fire or the left soft key toggles the highlighted option. The movement switch still runs
	 * afterwards, but a fire key's game action is neither UP nor DOWN, so it has no further
	 * effect; movement stops at the first and last option without wrapping.
	 */
	protected void keyPressedSetup(int keyCode) {
		if ((keyCode == KEY_SOFT1) || 
			(getGameAction(keyCode) == FIRE)) {
			changeSetting();
		}

		if (keyCode == KEY_SOFT2) {
			setCurrentState(STATE_PREV);
		}
		else {
			switch (getGameAction(keyCode)) {
			case UP:
				if (nSettingIndex > 0) {
					nSettingIndex--;
					repaint();
				}

				break;
			case DOWN:
				if (nSettingIndex < Dragon.SETTING_ITEMS.length - 1) {
					nSettingIndex++;
					repaint();
				}

				break;
			}
		}
	}
	
	/**
	 * Each option row is two font lines plus 7 pixels: the label on the first line, and below it
	 * the current value from SWITCH_ITEMS by toggle value on a dark box. The highlight is a
	 * light-blue bar over a light-gray shadow offset by 1 pixel.
	 */
	protected void paintSettings(Graphics g) {
		int nHeight = FONT_MEDIUM.getHeight() + FONT_MEDIUM.getHeight() + 7;
		clearScreen(g, COLOR_SKY_BLUE);

		g.setColor(CLR_BLACK);
		g.drawLine(5, HEADER_HEIGHT, 5, HEADER_HEIGHT + nHeight * Dragon.SETTING_ITEMS.length);
		
		g.setColor(COLOR_LIGHT_GRAY);
		g.fillRect(2, HEADER_HEIGHT + 2 + nSettingIndex * nHeight, SCREEN_WIDTH - 3, nHeight - 2);

		g.setColor(COLOR_LIGHT_BLUE);
		g.fillRect(1, HEADER_HEIGHT + 1 + nSettingIndex * nHeight, SCREEN_WIDTH - 3, nHeight - 2);

		for (int i = 0; i < Dragon.SETTING_ITEMS.length; i++) {
			g.setColor(CLR_BLACK);
			g.drawLine(5, HEADER_HEIGHT + nHeight * (i + 1), SCREEN_WIDTH, HEADER_HEIGHT + nHeight * (i + 1));

			g.setFont(FONT_MEDIUM);
			g.drawString(Dragon.SETTING_ITEMS[i], 20, HEADER_HEIGHT + 2 + nHeight * i, LT);

			g.setColor(COLOR_DARK_GRAY);
			g.fillRect(SCREEN_WIDTH / 3 - 4, HEADER_HEIGHT + 3 + FONT_MEDIUM.getHeight() + nHeight * i, 
				SCREEN_WIDTH * 2 / 3, FONT_MEDIUM.getHeight());

			g.setFont(FONT_MEDIUM);
			g.setColor(COLOR_LIGHT_GRAY);
			g.drawString(
				Dragon.SWITCH_ITEMS[byGameSetting[i] % 2], 
				SCREEN_WIDTH * 2 / 3 - 4, 
				HEADER_HEIGHT + 3 + FONT_MEDIUM.getHeight() + nHeight * i, 
				CT);
		}
		
		drawHeader(g, "Pantalla");
	}

	protected void keyPressedAbout(int keyCode) {
		if ((keyCode == KEY_SOFT2) || 
			(getGameAction(keyCode) == FIRE)) {
			setCurrentState(STATE_PREV);
		}
	}
	
	protected void paintAbout(Graphics g) 
	{
		clearScreen(g, COLOR_WHITE);
	
		drawImageCenter(g, IMAGES[IDB_ABOUT]);
		
		drawHeader(g, "Info");
	}

	/**
	 * Same wrapping as the main menu but over entries 1..MENU_ITEMS_COUNT-1, leaving out 'Jugar';
	 * the right soft key resumes the game where it stopped, since play fields are not touched
	 * while paused.
	 */
	protected void keyPressedPause(int keyCode) {
		if (getKeyDirection(keyCode) == Canvas.UP) {
			if (nPauseIndex > 1) {
				nPauseIndex--;
			}
			else {
				nPauseIndex = Dragon.MENU_ITEMS_COUNT - 1;
			}

			repaint();
		}
		else if (getKeyDirection(keyCode) == Canvas.DOWN) {
			if (nPauseIndex < Dragon.MENU_ITEMS_COUNT - 1) {
				nPauseIndex++;
			}
			else {
				nPauseIndex = 1;
			}

			repaint();
		}
		else if (
			(getKeyDirection(keyCode) == Canvas.FIRE) || 
			(keyCode == KEY_SOFT1)) {
			doJob(nPauseIndex);
		}
		else if (keyCode == KEY_SOFT2) {
			setCurrentState(STATE_GAME);
		}
	}

	/**
	 * nMin 1 hides the first entry, so nPauseIndex values stay aligned with doJob's option
	 * numbers.
	 */
	private void paintPause(Graphics g) {
		drawList(g, 
			"Jugar&Controles&Puntuaciones&Pantalla&Info&Salir", 
			nPauseIndex, 
			1, Dragon.MENU_ITEMS_COUNT, 
			COLOR_SKY_BLUE, COLOR_DARK_GRAY, CLR_BLACK, 
			CLR_WHITE, CLR_BLACK, COLOR_LIGHT_BLUE);
	}

	/**
	 * Fire or the left soft key goes to the title; the right soft key starts a fresh game.
	 */
	protected void keyPressedGameOver(int keyCode) {
		if ((keyCode == KEY_SOFT1) || 
			(getGameAction(keyCode) == FIRE)) {
			setCurrentState(STATE_TITLE);
		}
		else if (keyCode == KEY_SOFT2) {
			initializeStage();
			setCurrentState(STATE_GAME);
		}
	}

	/**
	 * saveData runs before this state is entered, so nRankScore[0] already includes the score just
	 * finished. The four lines sit 16 pixels apart inside an 80-pixel box above the soft-key bar.
	 */
	protected void paintGameOver(Graphics g) {
		drawFrame(g, VIEW_HEIGHT, 80, COLOR_SKY_BLUE, COLOR_LIGHT_GRAY, CLR_BLACK, COLOR_YELLOW);

		g.setColor(CLR_BLACK);
		g.setFont(FONT_MEDIUM);
		
		drawText(g, 
			"Puntuación máxima: ", 
			nScreenCenterX, 
			VIEW_HEIGHT - 80 + 7, 
			CT, 
			FONT_MEDIUM.getHeight());
		drawText(g, 
			nRankScore[0] + "", 
			nScreenCenterX, 
			VIEW_HEIGHT - 80 + 7 + 16, 
			CT, 
			FONT_MEDIUM.getHeight());
		drawText(g, 
			"Puntuación Actual: ", 
			nScreenCenterX, 
			VIEW_HEIGHT - 80 + 7 + 32, 
			CT, 
			FONT_MEDIUM.getHeight());
		drawText(g, 
			nScore + "", 
			nScreenCenterX, 
			VIEW_HEIGHT - 80 + 7 + 48, 
			CT, 
			FONT_MEDIUM.getHeight());
	}

	protected void keyPressedDemo(int keyCode) {
		if (keyCode == KEY_SOFT2) {
			setCurrentState(STATE_TITLE);
		}
	}

	/**
	 * Reuses nHelpIndex as its scroll offset.
	 */
	private void paintDemo(Graphics g) {
		int nY = nHelpIndex * FONT_MEDIUM.getHeight();

		clearScreen(g, COLOR_SKY_BLUE);

		g.setColor(CLR_BLACK);
		g.setFont(FONT_MEDIUM);

		drawText(
			g, 
			"Esto es una demo si lo quieres entero compralo chavalote.", 
			6, 
			22 - nY, 
			LT, 
			FONT_MEDIUM.getHeight());
	}

	/**
	 * The right soft key pauses, fire spawns shots at the ship, key 3 fires the bomb volley, and
	 * arrows only record a direction in keyFlag; paintPlaying does the actual movement.
	 */
	protected void keyPressedPlaying(int keyCode) {
		if (keyCode == KEY_SOFT2) {
			setCurrentState(STATE_PAUSE);

			return;
		}
	
		if (getKeyDirection(keyCode) == Canvas.FIRE) {
			Runtime.getRuntime().gc();

			playSound(IDS_BULIET);

			int i = 0;

			// From the first shot onward, the loops in paintPlaying scan all 18 bullet slots.
			nDragonBullet = MAX_DBULLET;

			// Fire level 1 spawns one bullet, level 2 two bullets 3 pixels to each side, and level
			// 3 a centre bullet plus two 5 pixels out. Each later search resumes at the index
			// where the previous one stopped instead of restarting at slot 0, and when the pool is
			// full fewer bullets appear.
			if (nDragonFire == 1) {
				for (i = 0; i < nDragonBullet; i++) {
					unit1 = unitDBullet[i];
					
					if (!unit1.bUsed) {
						unit1.create(unitDragon.nX, unitDragon.nY);
						unit1.nPattern = PATTERN_BULLET1;

						break;
					}
				}
			}
			else if (nDragonFire == 2) {
				for (i = 0; i < nDragonBullet; i++) {
					unit1 = unitDBullet[i];
					
					if (!unit1.bUsed) {
						unit1.create(unitDragon.nX - 3, unitDragon.nY);
						unit1.nPattern = PATTERN_BULLET2;

						break;
					}
				}

				for (; i < nDragonBullet; i++) {
					unit1 = unitDBullet[i];
					
					if (!unit1.bUsed) {
						unit1.create(unitDragon.nX + 3, unitDragon.nY);
						unit1.nPattern = PATTERN_BULLET3;

						break;
					}
				}
			}
			else if (nDragonFire == 3) {
				for (i = 0; i < nDragonBullet; i++) {
					unit1 = unitDBullet[i];
					
					if (!unit1.bUsed) {
						unit1.create(unitDragon.nX, unitDragon.nY);
						unit1.nPattern = PATTERN_BULLET1;

						break;
					}
				}

				for (; i < nDragonBullet; i++) {
					unit1 = unitDBullet[i];
					
					if (!unit1.bUsed) {
						unit1.create(unitDragon.nX - 5, unitDragon.nY);
						unit1.nPattern = PATTERN_BULLET2;

						break;
					}
				}

				for (; i < nDragonBullet; i++) {
					unit1 = unitDBullet[i];						
					
					if (!unit1.bUsed) {
						unit1.create(unitDragon.nX + 5, unitDragon.nY);
						unit1.nPattern = PATTERN_BULLET3;
						
						break;
					}
				}
			}
		}
		else if (keyCode == KEY_NUM3) {
			// Needs a full gauge (31 or more) and no volley already on screen. Example on a
			// 128-pixel-wide screen: bombs start at x 16, 32, ..., 112 along the bottom edge.
			if ((nBombGauge >= BOMB_GAUGE) && !bBomb) {
				playSound(IDS_BOMB);

				bBomb = true;

				for (int i = 0; i < BOMB_CNT; i++) {
					nBombX[i] = SCREEN_WIDTH / (BOMB_CNT + 1) * (i + 1);
					nBombY[i] = SCREEN_HEIGHT;
				}

				// Every enemy bullet is cleared at once.
				for (int i = 0; i < MAX_EBULLET; i++) {
					unitEBullet[i].initialize();
				}

				// Against a boss the volley only takes 30 life; otherwise every active enemy in
				// the stage's slots has bomb() called and its points added.
				if (bBoss) {
					if (unitBoss.bUsed) {
						unitBoss.nLife -= 30;
					}
				}
				else {
					for (int i = 0; i < nStageUnit; i++) {
						unit1 = unitEnemy[i];

						if (unit1.bUsed) {
							unit1.bomb();
						
							nScore += unit1.nScore;
						}
					}
				}
			}
		}
		else {
			// Directions are stored as keypad digits for the movement switch in paintPlaying.
			switch (getKeyDirection(keyCode)) {
			case UP:
				keyFlag = 2;
				
				break;
			case DOWN:
				keyFlag = 8;
				
				break;
			case LEFT:
				keyFlag = 4;
			
				break;
			case RIGHT:
				keyFlag = 6;
			
				break;
			}
		}
	}

	/**
	 * Starts a new game: the ship is reset and placed at the bottom centre with MAX_LIFE life and
	 * attack 10, fire level 1, score 0 and a full bomb gauge so a bomb is available at once; then
	 * stage 1 is set up.
	 */
	private void initializeStage() {
		unitDragon.initialize();
		unitDragon.create(nScreenCenterX, SCREEN_HEIGHT - 20, MAX_LIFE, 10);

		nDragonFire = 1;
		nDragonBullet = 5;
		nScore = 0;
		nBombGauge = BOMB_GAUGE;

		initStage(1);
	}

	/**
	 * Runs one game tick and draws it, in this order: background and scroll, bombs and ship
	 * bullets, boss script or enemy movement and spawning, item drift, hits on enemies, hits on
	 * the ship, item pickup, ship movement and sprite, boss or enemy sprites, bullets, bombs,
	 * item, HUD, then the banner and phase changes. All speeds below are pixels per repaint.
	 */
	protected void paintPlaying(Graphics g) {
		switch (nStage) {
		case 1:
			g.setColor(182, 219, 85);
			g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

			// Each decoration is a 12x12 cell of the background sheet drawn centred on its strip
			// position minus nScrollY; the listed indices take the cell in row 0, the others the
			// cell in row 14. Each stage uses its own sheet column: 0, 13, 27, 40 or 54.
			for (int i = 0; i < PATTERN_1.length; i++) {
				if ((i == 5) || (i == 6) || 
					(i == 11) || (i == 37) || (i == 38)) {
					setClipImage(
						g, 
						PATTERN_1[i][0] - 6, 
						PATTERN_1[i][1] - nScrollY - 6, 
						IMAGES[IDB_BG], 
						0, 
						0, 
						12, 
						12, 
						LT);
				}
				else {
					setClipImage(
						g, 
						PATTERN_1[i][0] - 6, 
						PATTERN_1[i][1] - nScrollY - 6, 
						IMAGES[IDB_BG], 
						0, 
						14, 
						12, 
						12, 
						LT);
				}
			}

			break;
		case 2:
			g.setColor(0xFFFFAB);
			g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

			for (int i = 0; i < PATTERN_2.length; i++) {
				if ((i == 0) || (i == 2) || (i == 4) || (i == 6) || 
					(i == 13) || (i == 15) || (i == 18) || (i == 19) || 
					(i == 22) || (i == 23) || (i == 24) || (i == 26) || 
					(i == 28)) {
					setClipImage(
						g, 
						PATTERN_2[i][0] - 6, 
						PATTERN_2[i][1] - nScrollY - 6, 
						IMAGES[IDB_BG], 
						13, 
						0, 
						12, 
						12, 
						LT);
				}
				else {
					setClipImage(
						g, 
						PATTERN_2[i][0] - 6, 
						PATTERN_2[i][1] - nScrollY - 6, 
						IMAGES[IDB_BG], 
						13, 
						14, 
						12, 
						12, 
						LT);
				}
			}

			break;
		case 3:
			g.setColor(146, 219, 255);
			g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

			for (int i = 0; i < PATTERN_3.length; i++) {
				if ((i == 2) || (i == 5) || (i == 8) || (i == 11) || 
					(i == 18) || (i == 21) || (i == 25) || (i == 28) || 
					(i == 31) || (i == 33) || (i == 36)) {
					setClipImage(
						g, 
						PATTERN_3[i][0] - 6, 
						PATTERN_3[i][1] - nScrollY - 6, 
						IMAGES[IDB_BG], 
						27, 
						0, 
						12, 
						12, 
						LT);
				}
				else {
					setClipImage(
						g, 
						PATTERN_3[i][0] - 6, 
						PATTERN_3[i][1] - nScrollY - 6, 
						IMAGES[IDB_BG], 
						27, 
						14, 
						12, 
						12, 
						LT);
				}
			}

			break;
		case 4:
			g.setColor(109, 182, 171);
			g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

			for (int i = 0; i < PATTERN_4.length; i++) {
				if ((i == 1) || (i == 2) || (i == 3) || 
					(i == 4) || (i == 13) || (i == 14) || 
					(i == 15) || (i == 16)) {
					setClipImage(
						g, 
						PATTERN_4[i][0] - 6, 
						PATTERN_4[i][1] - nScrollY - 6, 
						IMAGES[IDB_BG], 
						40, 
						0, 
						12, 
						12, 
						LT);
				}
				else {
					setClipImage(
						g, 
						PATTERN_4[i][0] - 6, 
						PATTERN_4[i][1] - nScrollY - 6, 
						IMAGES[IDB_BG], 
						40, 
						14, 
						12, 
						12, 
						LT);
				}
			}

			break;
		case 5:
			g.setColor(CLR_BLACK);
			g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

			for (int i = 0; i < PATTERN_5.length; i++) {
				if ((i == 1) || (i == 4) || (i == 5) || 
					(i == 9) || (i == 12) || (i == 16) || 
					(i == 17) || (i == 19) || (i == 20) || 
					(i == 22) || (i == 25) || (i == 26)) {
					setClipImage(
						g, 
						PATTERN_5[i][0] - 6,
						PATTERN_5[i][1] - nScrollY - 6, 
						IMAGES[IDB_BG], 
						54, 
						0, 
						12, 
						12, 
						LT);
				}
				else
				{
					setClipImage(
						g, 
						PATTERN_5[i][0] - 6,
						PATTERN_5[i][1] - nScrollY - 6, 
						IMAGES[IDB_BG], 
						54,
						14,
						12, 
						12, 
						LT);
				}
			}

			break;
		}
		
		// nScrollFrame runs 0, 1, 2, so the strip moves 2 pixels every 3 frames. At 0 it jumps
		// back to 640, and the repeated table entries make that jump invisible.
		if (nScrollFrame < 2) {
			nScrollY--;
		}

		nScrollFrame++;
		
		nScrollFrame %= 3;
		
		if (nScrollY <= 0) {
			nScrollY = 640;
		}

		// Bombs rise 10 pixels per frame; once the first is above the top the volley ends and the
		// gauge empties. On a 208-pixel-tall screen that takes 21 frames.
		if (bBomb) {
			for (int i = 0; i < BOMB_CNT; i++) {
				nBombY[i] -= 10;
			}

			if (nBombY[0] < 0) {
				bBomb = false;
				nBombGauge = 0;
			}
		}

		// Ship bullets move straight up 5 pixels per frame whatever their pattern, and are freed
		// once above the top edge.
		for (int i = 0; i < nDragonBullet; i++)
		{
			unit1 = unitDBullet[i];
			
			if (unit1.bUsed) {
				unit1.nY -= 5;
				
				if (unit1.nY < 0) {
					unit1.initialize();
				}
			}
		}

		// Boss scripts step 2 pixels per frame by nFrame, with short pauses. BOSS1 drops 10 pixels
		// in frames 0..4, then loops frames 5..143: left 20, down 30, pause, up 30, right 20, down
		// 30, pause, up 30, right 20, down 30, pause, up 30, left 20; the moves cancel, so each
		// loop ends where it began. Resetting nFrame to 4 before the increment below restarts the
		// loop at 5 without repeating the drop.
		if (bBoss) {
			if (unitBoss.bUsed) {
				if (unitBoss.nPattern == PATTERN_TYPE_BOSS1) {
					if (unitBoss.nFrame < 5) {
						unitBoss.nY += 2;					

					}
					else if (unitBoss.nFrame < 15) {
						unitBoss.nX -= 2;
					}
					else if (unitBoss.nFrame < 30) {
						unitBoss.nY += 2;					
					}
					else if (unitBoss.nFrame < 33) {
					}
					else if (unitBoss.nFrame < 48) {
						unitBoss.nY -= 2;
					}
					else if (unitBoss.nFrame < 58) {
						unitBoss.nX += 2;
					}
					else if (unitBoss.nFrame < 73) {
						unitBoss.nY += 2;					
					}
					else if (unitBoss.nFrame < 76) {
					}
					else if (unitBoss.nFrame < 91) {
						unitBoss.nY -= 2;					
					}
					else if (unitBoss.nFrame < 101) {
						unitBoss.nX += 2;
					}
					else if (unitBoss.nFrame < 116) {
						unitBoss.nY += 2;					
					}
					else if (unitBoss.nFrame < 119) {
					}
					else if (unitBoss.nFrame < 134) {
						unitBoss.nY -= 2;					
					}
					else if (unitBoss.nFrame < 144) {
						unitBoss.nX -= 2;
					}
					else {
						unitBoss.nFrame = 4;
					}
				}
				else if (unitBoss.nPattern == PATTERN_TYPE_BOSS2) {
					// BOSS2 drops 14 pixels in frames 0..6, then sways left 24, right 24, right 24
					// and left 24, each move preceded by a 3-frame pause; the reset to 6 plus the
					// increment restarts at the pause before the first sway.
					if (unitBoss.nFrame < 7) {
						unitBoss.nY += 2;					
					}
					else if (unitBoss.nFrame < 10) {
					}					
					else if (unitBoss.nFrame < 22) {
						unitBoss.nX -= 2;
					}
					else if (unitBoss.nFrame < 25) {
					}					
					else if (unitBoss.nFrame < 37) {
						unitBoss.nX += 2;
					}
					else if (unitBoss.nFrame < 40) {
					}					
					else if (unitBoss.nFrame < 52) {
						unitBoss.nX += 2;
					}
					else if (unitBoss.nFrame < 55) {
					}					
					else if (unitBoss.nFrame < 67) {
						unitBoss.nX -= 2;
					}
					else {
						unitBoss.nFrame = 6;
					}
				}
				else if (unitBoss.nPattern == PATTERN_TYPE_BOSS3) {
					// BOSS3 has the same 14-pixel drop and four sways as BOSS2, then goes left 24
					// and straight down 40, right 48, up 40 and left 24 with pauses between the
					// last three moves, which brings it back to the loop start at frame 7.
					if (unitBoss.nFrame < 7) {
						unitBoss.nY += 2;					
					}
					else if (unitBoss.nFrame < 10) {
					}					
					else if (unitBoss.nFrame < 22) {
						unitBoss.nX -= 2;
					}
					else if (unitBoss.nFrame < 25) {
					}					
					else if (unitBoss.nFrame < 37) {
						unitBoss.nX += 2;
					}
					else if (unitBoss.nFrame < 40) {
					}					
					else if (unitBoss.nFrame < 52) {
						unitBoss.nX += 2;
					}
					else if (unitBoss.nFrame < 55) {
					}					
					else if (unitBoss.nFrame < 67) {
						unitBoss.nX -= 2;
					}
					else if (unitBoss.nFrame < 70) {
					}					
					else if (unitBoss.nFrame < 82) {
						unitBoss.nX -= 2;
					}
					else if (unitBoss.nFrame < 102) {
						unitBoss.nY += 2;					
					}
					else if (unitBoss.nFrame < 105) {
					}
					else if (unitBoss.nFrame < 129) {
						unitBoss.nX += 2;
					}
					else if (unitBoss.nFrame < 132) {
					}					
					else if (unitBoss.nFrame < 152) {
						unitBoss.nY -= 2;					
					}
					else if (unitBoss.nFrame < 155) {
					}
					else if (unitBoss.nFrame < 167) {
						unitBoss.nX -= 2;
					}
					else {
						unitBoss.nFrame = 6;
					}
				}
				
				unitBoss.nFrame++;
				
				// On about one frame in twenty the boss fires into every free slot among the first
				// nStageBullet. initBoss sets that to 5, so a full volley has patterns
				// BULLET1..BULLET5, a five-way fan.
				if ((Math.abs(rndRand.nextInt()) % 20) == 0) {
					int k = 0;
					for (int i = 0; i < nStageBullet; i++) {
						unit1 = unitEBullet[i];
				
						if (!unit1.bUsed) {
							unit1.create(unitBoss.nX, unitBoss.nY);
							unit1.nPattern = PATTERN_BULLET1 + k;
							
							k++;
						}
					}
				}
			}
			
			// Boss-phase bullets fall 3 pixels per frame, drift by their pattern's x step and are
			// freed below the screen.
			for (int i = 0; i < nStageBullet; i++) {
				unit1 = unitEBullet[i];
				
				if (unit1.bUsed) {
					int nPattern = unitEBullet[i].nPattern;

					if (nPattern == PATTERN_BULLET1) {
						unit1.nY += 3;
					}
					else if (nPattern == PATTERN_BULLET2) {
						unit1.nX -= 1;
						unit1.nY += 3;
					}
					else if (nPattern == PATTERN_BULLET3) {
						unit1.nX -= 2;
						unit1.nY += 3;
					}
					else if (nPattern == PATTERN_BULLET4) {
						unit1.nX += 1;
						unit1.nY += 3;
					}
					else if (nPattern == PATTERN_BULLET5) {
						unit1.nX += 2;
						unit1.nY += 3;
					}
					
					if (unit1.nY > SCREEN_HEIGHT) {
						unit1.initialize();
					}
				}
			}
		}
		else {
			// Normal-phase enemies: each active enemy may fire and skip its move, otherwise it
			// follows its pattern by its own nFrame and is freed once it leaves the screen; each
			// empty slot respawns with a 1-in-10 chance per frame.
			for (int i = 0; i < nStageUnit; i++) {
				unit1 = unitEnemy[i];

				if (unit1.bUsed) {
					// 1 in 20 per frame and never in the bonus phase; the shot goes into the first
					// free enemy-bullet slot, or nowhere when all are busy.
					if (((Math.abs(rndRand.nextInt()) % 20) == 0) && !bBonus) {
						for (int j = 0; j < nStageBullet; j++) {
							unit2 = unitEBullet[j];
							if (!unit2.bUsed) {
								unit2.create(unit1.nX, unit1.nY);
								unit2.nPattern = PATTERN_BULLET1;

								break;
							}
						}

						// A unit that tries to fire does not move this frame
						continue;
					}

					// Example for PATTERN_TYPE1 spawned at (10, 0): it moves down 3 pixels during
					// frames 0..9 (to y 30), right 3 during frames 10..34 (to x 85), then up until
					// it passes the top and the bounds check frees it. Frames skipped for firing
					// do not advance nFrame.
					if (unit1.nPattern == PATTERN_TYPE1) {
						if (unit1.nFrame < 10) {
							unit1.nY += 3;
						}
						else if (unit1.nFrame < 35) {
							unit1.nX += 3;
						}
						else {
							unit1.nY -= 3;
						}
					}
					else if (unit1.nPattern == PATTERN_TYPE2) {
						if (unit1.nFrame < 30) {
							unit1.nX += 3;
						}
						else if (unit1.nFrame < 34) {
							unit1.nY += 3;
						}
						else {
							unit1.nX -= 3;
						}
					}
					else if (unit1.nPattern == PATTERN_TYPE3) {
						if (unit1.nFrame < 30) {
							unit1.nX -= 3;
						}
						else if (unit1.nFrame < 34) {
							unit1.nY += 3;
						}
						else {
							unit1.nX += 3;
						}
					}
					else if (unit1.nPattern == PATTERN_TYPE4) {
						if (unit1.nFrame < 15) {
							unit1.nY -= 3;
						}
						else if (unit1.nFrame < 40) {
							unit1.nX += 3;
						}
						else {
							unit1.nY += 3;
						}
					}
					else if (unit1.nPattern == PATTERN_TYPE5) {
						if (unit1.nFrame < 10) {
							unit1.nY += 3;
						}
						else {
							unit1.nX += 2;
							unit1.nY += 3;
						}
					}
					else if (unit1.nPattern == PATTERN_TYPE6) {
						if (unit1.nFrame < 10) {
							unit1.nY += 3;
						}
						else {
							unit1.nX -= 2;
							unit1.nY += 3;
						}
					}
					else if (unit1.nPattern == PATTERN_TYPE7) {
						// PATTERN_TYPE7 descends for 15 frames (45 pixels), hovers during frames
						// 15..19, then climbs back out at the top.
						if (unit1.nFrame < 15) {
							unit1.nY += 3;
						}
						else if (unit1.nFrame >= 20) {
							unit1.nY -= 3;
						}
					}
					else if (unit1.nPattern == PATTERN_TYPE_STONE1) {
						unit1.nY += 5;
					}
					else if (unit1.nPattern == PATTERN_TYPE_STONE2) {
						unit1.nY += 2;
					}
					
					unit1.nFrame++;

					// Spawns placed on an edge move inward before this check, so they are not
					// freed on their first frame.
					if ((unit1.nY < 0) || (unit1.nY > SCREEN_HEIGHT) || 
						(unit1.nX < 0) || (unit1.nX > SCREEN_WIDTH)) {
						unit1.initialize();
					}
				}
				else if((Math.abs(rndRand.nextInt()) % 10) == 0) {
					// The bonus phase spawns stones at a random x along the top: every third slot
					// (0, 3, 6, 9) gets a slow STONE2 with double life, attack and points, the
					// others a fast STONE1.
					if (bBonus) {
						if (i % 3 == 0) {
							unit1.create(
								Math.abs(rndRand.nextInt()) % (SCREEN_WIDTH), 
								0, 
								2 * nStageLife, 
								2 * nStageAttack);
										
							unit1.nPattern = PATTERN_TYPE_STONE2;
							unit1.nType = 3;
							unit1.nItem = ITEM_NO;
							unit1.nScore = 2 * nStageScore;
						}
						else {
							unit1.create(
								Math.abs(rndRand.nextInt()) % (SCREEN_WIDTH), 
								0, 
								nStageLife, 
								nStageAttack);
										
							unit1.nPattern = PATTERN_TYPE_STONE1;
							unit1.nType = 2;
							unit1.nItem = ITEM_NO;
							unit1.nScore = nStageScore;
						}
					}
					else {
						// nR picks both the entry point and the matching pattern 0..6: top-left,
						// left edge, right edge, bottom-left, top-left again with a diagonal path,
						// top-right, and top centre.
						int nR = Math.abs(rndRand.nextInt()) % 7;

						if (nR == 0) {
							unit1.create(10, 0, nStageLife, nStageAttack);
						}
						else if (nR == 1) {
							unit1.create(0, 10, nStageLife, nStageAttack);
						}
						else if (nR == 2) {
							unit1.create(SCREEN_WIDTH, 10, nStageLife, nStageAttack);
						}
						else if (nR == 3) {
							unit1.create(10, SCREEN_HEIGHT, nStageLife, nStageAttack);
						}
						else if (nR == 4) {
							unit1.create(10, 0, nStageLife, nStageAttack);
						}
						else if (nR == 5) {
							unit1.create(SCREEN_WIDTH - 10, 0, nStageLife, nStageAttack);
						}
						else if (nR == 6) {
							unit1.create(nScreenCenterX, 0, nStageLife, nStageAttack);
						}
					
						unit1.nPattern = nR;
						
						// Sprite type and item come from one random number: nR % 20 of 18 gives a
						// life item and 19 a power item, 1 in 20 each. Because 20 is a multiple of
						// 4, life carriers always have sprite type 2 and power carriers type 3.
						nR = Math.abs(rndRand.nextInt());
						unit1.nType = nR % 4;				
						unit1.nScore = nStageScore;
						
						nR = nR % 20;
						
						if (nR == 18) {
							unit1.nItem = ITEM_LIFE;
						}
						else if (nR == 19) {
							unit1.nItem = ITEM_POWER;
						}
						else {
							unit1.nItem = ITEM_NO;						
						}
					}
				}
			}
			
			// Normal-phase enemy bullets fall straight down 5 pixels per frame and are freed below
			// the screen.
			for (int i = 0; i < nStageBullet; i++) {
				unit1 = unitEBullet[i];
				
				if (unit1.bUsed) {
					unit1.nY += 5;
						
					if (unit1.nY > SCREEN_HEIGHT) {
						unit1.initialize();
					}
				}
			}
		}

		// The single item drifts diagonally. For its first 100 frames, leaving an edge turns it
		// back inward (off the left it heads down-right, off the top down-left, off the right
		// up-left, off the bottom up-right); after that it is freed once it leaves the screen.
		if (unitItem.bUsed) {
			if (unitItem.nPattern == PATTERN_ITEM1) {
				unitItem.nX += 2;
				unitItem.nY += 2;
			}
			else if (unitItem.nPattern == PATTERN_ITEM2) {
				unitItem.nX += 2;
				unitItem.nY -= 2;
			}
			else if (unitItem.nPattern == PATTERN_ITEM3) {
				unitItem.nX -= 2;
				unitItem.nY -= 2;
			}
			else if (unitItem.nPattern == PATTERN_ITEM4) {
				unitItem.nX -= 2;
				unitItem.nY += 2;
			}
			
			if (unitItem.nFrame < 100) {
				if (unitItem.nX < 0) {
					unitItem.nPattern = PATTERN_ITEM1;
				}
				else if (unitItem.nY < 0) {
					unitItem.nPattern = PATTERN_ITEM4;
				}
				else if (unitItem.nX > SCREEN_WIDTH) {
					unitItem.nPattern = PATTERN_ITEM3;
				}
				else if (unitItem.nY > SCREEN_HEIGHT) {
					unitItem.nPattern = PATTERN_ITEM2;
				}
			}
			else if ((unitItem.nX < 0) || 
				(unitItem.nX > SCREEN_WIDTH) || 
				(unitItem.nY < 0) || 
				(unitItem.nY > SCREEN_HEIGHT)) {
				unitItem.initialize();
			}
			
			unitItem.nFrame++;
		}

		// A ship bullet hits an enemy within 5 pixels on both axes. The inner loop does not stop
		// after a hit, so one bullet can damage several overlapping enemies in the same frame; in
		// a boss fight nStageUnit is 1, so this loop is how the boss takes damage.
		for (int i = 0; i < nDragonBullet; i++) {
			unit1 = unitDBullet[i];

			if (unit1.bUsed) {
				for (int j = 0; j < nStageUnit; j++) {
					unit2 = unitEnemy[j];

					if (unit2.bUsed) {
						if (((Math.abs(unit1.nX - unit2.nX)) < 6) && 
							((Math.abs(unit1.nY - unit2.nY)) < 6)) {
							unit2.nLife -= unit1.nAttack;

							unit1.bomb();

							// A kill adds points, drops the enemy's item only when no item is
							// already on screen (there is one item unit), adds 3 to the bomb gauge
							// while it is below 31, and counts toward nClearCnt. From an empty
							// gauge eleven kills refill it, ending at 33.
							if (unit2.nLife <= 0) {
								unit2.bomb();
								
								nScore += unit2.nScore;

								if (unit2.nItem != ITEM_NO) {
									if (!unitItem.bUsed) {
										unitItem.create(unit2.nX, unit2.nY);

										unitItem.nItem = unit2.nItem;
										unitItem.nPattern = PATTERN_ITEM3;
									}
								}

								if (nBombGauge < BOMB_GAUGE) {
									nBombGauge += 3;
								}

								nClearCnt++;
							}
						}
					}
				}
			}
		}
		
		// In the bonus phase touching any stone (within 10 x 11 pixels) destroys the ship
		// outright; outside it, enemy bullets cost their attack and body contact damages both
		// sides on every frame they overlap.
		if (bBonus) {
			for (int i = 0; i < nStageUnit; i++) {
				unit1 = unitEnemy[i];

				if (unit1.bUsed) {
					if (((Math.abs(unit1.nX - unitDragon.nX)) < 11) && 
						((Math.abs(unit1.nY - unitDragon.nY)) < 12)) {
						vibrate(50, 100);
						playSound(IDS_SHOT);

						unitDragon.bomb();

						break;
					}
				}
			}
		}
		else {
			for (int i = 0; i < nStageBullet; i++) {
				unit1 = unitEBullet[i];

				if (unit1.bUsed) {
					if (((Math.abs(unit1.nX - unitDragon.nX)) < 6) && 
						((Math.abs(unit1.nY - unitDragon.nY)) < 7)) {
						vibrate(50, 100);
						playSound(IDS_SHOT);
						
						unitDragon.nLife -= unit1.nAttack;

						unit1.bomb();

						if (unitDragon.nLife <= 0) {
							unitDragon.bomb();
						}
					}
				}
			}
		
			for (int i = 0; i < nStageUnit; i++) {
				unit1 = unitEnemy[i];

				if (unit1.bUsed) {
					if (((Math.abs(unit1.nX - unitDragon.nX)) < 11) && 
						((Math.abs(unit1.nY - unitDragon.nY)) < 12)) {
						vibrate(50, 100);
						playSound(IDS_SHOT);
						
						unitDragon.nLife -= unit1.nAttack;
						unit1.nLife -= unitDragon.nAttack;

						if (unitDragon.nLife <= 0) {
							unitDragon.bomb();
						}
						
						if (unit1.nLife <= 0) {
							unit1.bomb();
						}
					}
				}
			}
		}
		
		// Pickup uses the same 10 x 11 pixel contact box. Power raises the fire level up to 3 and
		// life adds nStageItem capped at MAX_LIFE; either one is worth 200 points when already at
		// its maximum. Example: stage 2 restores 80, so 30 life becomes 110, clamped to 50.
		if (unitItem.bUsed) {
			if (((Math.abs(unitItem.nX - unitDragon.nX)) < 11) && 
				((Math.abs(unitItem.nY - unitDragon.nY)) < 12)) {
				if (unitItem.nItem == ITEM_POWER) {
					playSound(IDS_ITEM);

					if (nDragonFire < 3) {
						nDragonFire++;
					}
					else {
						nScore += 200;
					}
				}
				else if (unitItem.nItem == ITEM_LIFE) {
					if (unitDragon.nLife >= MAX_LIFE) {
						nScore += 200;
					}
					else {
						unitDragon.nLife += nStageItem;

						if (unitDragon.nLife > MAX_LIFE) {
							unitDragon.nLife = MAX_LIFE;
						}
					}
				}
				
				unitItem.initialize();
			}
		}
		
		nFrame++;
	
		// The margin checks keep the ship about 5 pixels inside the screen; it moves 5 pixels per
		// frame while a direction is held.
		if (unitDragon.bUsed) {
			switch (keyFlag) {
			case 2:
				if (unitDragon.nY > 5) {
					unitDragon.nY -= 5;
				}
			
				break;
			case 4:
				if (unitDragon.nX > 5) {
					unitDragon.nX -= 5;
				}
			
				break;
			case 6:
				if (unitDragon.nX < SCREEN_WIDTH - 5) {
					unitDragon.nX += 5;
				}
			
				break;
			case 8:
				if (unitDragon.nY < SCREEN_HEIGHT - 7) {
					unitDragon.nY += 5;
				}
			
				break;
			}

			// nDragonIndex cycles 0..15: values 0..4 use the sprite row at y 62, 5..9 the row at y
			// 32 and 10..15 the row at y 0, giving a 16-frame animation.
			if (nDragonIndex >= 10) {
				setClipImage(
					g, 
					unitDragon.nX - 13, 
					unitDragon.nY - 15, 
					IMAGES[IDB_UNIT], 
					0, 
					0, 
					26, 
					29, 
					LT);
			}
			else if (nDragonIndex >= 5) {
				setClipImage(
					g, 
					unitDragon.nX - 13, 
					unitDragon.nY - 14, 
					IMAGES[IDB_UNIT], 
					0, 
					31 + 1, 
					26, 
					27, 
					LT);
			}
			else if (nDragonIndex >= 0)	{ 
				setClipImage(
					g, 
					unitDragon.nX - 13, 
					unitDragon.nY - 15, 
					IMAGES[IDB_UNIT], 
					0, 
					61 + 1, 
					26, 
					29, 
					LT);
			}
		
			nDragonIndex = (nDragonIndex <= 14) ? nDragonIndex + 1 : 0;
		}
		else if (unitDragon.bExplosion) {
			setClipImage(g, unitDragon.nX - 11, unitDragon.nY - 11, IMAGES[IDB_EXPLOSION_U], unitDragon.nAni * 22, 0, 22, 22, LT);
			unitDragon.nAni++;
				
			if (unitDragon.nAni >= 3) {
				if (!bBonus) {
					unitDragon.initialize();
					bOver = true;
					nFrame = 0;

					return;
				}
				else {
					unitDragon.bUsed = true;

					initStage(nStage + 1);
				}
			}
		}

		if (bBoss) {
			if (unitBoss.bUsed) {
				// Each stage 1..5 has its own boss image, drawn centred on the boss position.
				if (nStage == 1) {
					g.drawImage(IMAGES[IDB_BOSS_0], unitBoss.nX, unitBoss.nY, CC);
				}
				else if (nStage == 2) {
					g.drawImage(IMAGES[IDB_BOSS_1], unitBoss.nX, unitBoss.nY, CC);
				}
				else if (nStage == 3) {
					g.drawImage(IMAGES[IDB_BOSS_2], unitBoss.nX, unitBoss.nY, CC);
				}
				else if (nStage == 4) {
					g.drawImage(IMAGES[IDB_BOSS_3], unitBoss.nX, unitBoss.nY, CC);
				}
				else if (nStage == 5) {
					g.drawImage(IMAGES[IDB_BOSS_4], unitBoss.nX, unitBoss.nY, CC);
				}
			}
			else if (unitBoss.bExplosion) {
				setClipImage(
					g, 
					unitBoss.nX - 5 - 11, 
					unitBoss.nY + 3 - 11, 
					IMAGES[IDB_EXPLOSION_U], 
					(unitBoss.nAni + 1) % 3 * 22, 
					0, 
					22, 
					22, 
					LT);
		
				setClipImage(
					g, 
					unitBoss.nX - 11, 
					unitBoss.nY - 11, 
					IMAGES[IDB_EXPLOSION_U], 
					(unitBoss.nAni + 2) % 3 * 22, 
					0, 
					22, 
					22, 
					LT);
		
				setClipImage(
					g, 
					unitBoss.nX + 6 - 11, 
					unitBoss.nY - 11, 
					IMAGES[IDB_EXPLOSION_U], 
					unitBoss.nAni % 3 * 22, 
					0, 
					22, 
					22, 
					LT);
		
				setClipImage(
					g, 
					unitBoss.nX + 3 - 11, 
					unitBoss.nY - 5 - 11, 
					IMAGES[IDB_EXPLOSION_U], 
					unitBoss.nAni % 3 * 22, 
					0, 
					22, 
					22, 
					LT);

				unitBoss.nAni++;
				
				if (unitBoss.nAni >= 21) {
					playSound(IDS_BOSSDIE);

					initBonus();

					return;
				}
			}
			
			// During a boss fight the ship's bullet explosions use the larger 22-pixel strip.
			for (int i = 0; i < nDragonBullet; i++) {
				unit1 = unitDBullet[i];

				if (unit1.bUsed) {
					g.drawImage(IMAGES[IDB_BULIET], unit1.nX, unit1.nY, CC);
				}
				else if (unit1.bExplosion) {
					setClipImage(g, unit1.nX - 11, unit1.nY - 11, IMAGES[IDB_EXPLOSION_U], unit1.nAni * 22, 0, 22, 22, LT);
					unit1.nAni++;
				
					if (unit1.nAni >= 3) {
						unit1.initialize();
					}
				}
			}
		}
		else {
			for (int i = 0; i < nStageUnit; i++) {
				unit1 = unitEnemy[i];

				if (unit1.bUsed) {
					// Enemy sprite cell: column by nType and row by stage, 15 pixels each.
					setClipImage(g, unit1.nX - 8, unit1.nY - 8, IMAGES[IDB_ENEMY], unit1.nType * 15, (nStage - 1) * 15, 15, 15, LT);
				}
				else if (unit1.bExplosion) {
					setClipImage(g, unit1.nX - 11, unit1.nY - 11, IMAGES[IDB_EXPLOSION_U], unit1.nAni * 22, 0, 22, 22, LT);
					unit1.nAni++;
				
					if (unit1.nAni >= 3) {
						unit1.initialize();
					}
				}
			}

			for (int i = 0; i < nDragonBullet; i++) {
				unit1 = unitDBullet[i];

				if (unit1.bUsed) {
					g.drawImage(IMAGES[IDB_BULIET], unit1.nX, unit1.nY, CC);
				}
				else if (unit1.bExplosion) {
					// Small 15x14 explosion cells for bullets; each explosion lasts three frames
					// before the slot is freed.
					setClipImage(g, unit1.nX - 8, unit1.nY - 7, IMAGES[IDB_EXPLOSION_B], unit1.nAni * 15, 0, 15, 14, LT);
					unit1.nAni++;
				
					if (unit1.nAni >= 3) {
						unit1.initialize();
					}
				}
			}
		}

		for (int i = 0; i < nStageBullet; i++) {
			unit1 = unitEBullet[i];

			if (unit1.bUsed) {
				g.drawImage(IMAGES[IDB_EBULIET], unit1.nX, unit1.nY, CC);
			}
			else if (unit1.bExplosion) {
				setClipImage(g, unit1.nX - 8, unit1.nY - 7, IMAGES[IDB_EXPLOSION_B], unit1.nAni * 15, 0, 15, 14, LT);
				unit1.nAni++;
				
				if (unit1.nAni >= 3) {
					unit1.initialize();
				}
			}
		}

		if (bBomb) {
			for (int i = 0; i < BOMB_CNT; i++) {
				g.drawImage(IMAGES[IDB_BOMB], nBombX[i], nBombY[i], CC);
			}
		}

		if (unitItem.bUsed) {			
			setClipImage(g, unitItem.nX - 11, unitItem.nY - 10, IMAGES[IDB_ITEM], unitItem.nItem * 22, 0, 22, 21, LT);
		}

		// Stage 5 has a black background, so the HUD frames and text switch to the white set.
		if (nStage < 5) {
			g.drawImage(IMAGES[IDB_LIFE_B], 2, 2, 0);
			g.drawImage(IMAGES[IDB_LIFE_B], SCREEN_WIDTH - 35, 2, 0);
			
			g.setColor(CLR_BLACK);
		}
		else {
			g.drawImage(IMAGES[IDB_LIFE_W], 2, 2, 0);
			g.drawImage(IMAGES[IDB_LIFE_W], SCREEN_WIDTH - 35, 2, 0);
			
			g.setColor(CLR_WHITE);
		}

		// The life bar is 31 pixels at MAX_LIFE: 50 life gives 31 and 25 gives 15. The gauge bar's
		// width is the gauge value itself.
		g.fillRect(3, 3, unitDragon.nLife * 31 / MAX_LIFE, 4);
		g.fillRect(SCREEN_WIDTH - 34, 3, nBombGauge, 4);
		
		strScore = String.valueOf(nScore);
		
		// Score digits come from a strip of 6-pixel-wide digit cells, placed 7 pixels apart from x
		// 40. Example: 120 draws the cells at sX 6, 12 and 0 at x 40, 47 and 54.
		for (int i = 0; i < strScore.length(); i++) {
			if (nStage < 5) {
				setClipImage(
					g, 
					40 + i * 7, 
					1, 
					IMAGES[IDB_NUM_B], 
					(strScore.charAt(i) - '0') * 6, 
					0,
					6,
					10, 
					LT);
			}
			else {
				setClipImage(
					g, 
					40 + i * 7, 
					1, 
					IMAGES[IDB_NUM_W], 
					(strScore.charAt(i) - '0') * 6, 
					0, 
					6, 
					10, 
					LT);
			}
		}

		// For the first ten frames of a phase a banner names it; during the game-over banner the
		// sound call repeats on each of those frames.
		if (nFrame < 10) {
			if (bOver) {
				g.setColor(nStage < 5 ? CLR_BLACK : CLR_WHITE);
				g.setFont(FONT_SMALL);
				g.drawString("GAME OVER ", nScreenCenterX, 30, CT);

				playSound(IDS_GAMEOVER);
			}
			else {
				if (bBonus) {
					g.setColor(nStage < 5 ? CLR_BLACK : CLR_WHITE);
					g.setFont(FONT_SMALL);
					g.drawString("BONUS STAGE", nScreenCenterX, 30, CT);
				}
				else if (bBoss) {
					g.setColor(nStage < 5 ? CLR_BLACK : CLR_WHITE);
					g.setFont(FONT_SMALL);
					g.drawString("EL JEFE", nScreenCenterX, 30, CT);
				}
				else {
					if (nStage < 5) {
						g.setColor(CLR_BLACK);
					}
					else {
						g.setColor(CLR_WHITE);
					}

					g.setFont(FONT_SMALL);
					g.drawString("STAGE " + nStage, nScreenCenterX, 30, CT);
				}
			}
		}
		else {
			// After the banner a dead ship saves the score and leaves for the game-over screen.
			// Otherwise, once nFrame passes nStageClear, a bonus phase moves to the next stage and
			// a normal phase calls initBoss on the first frame when none of its enemy slots is
			// active; because empty slots keep respawning, that can take several frames. A boss
			// phase ends only through the boss explosion above.
			if (bOver) {
				saveData(nScore);
				setCurrentState(STATE_GAMEOVER);
			}
			else if (nFrame > nStageClear) {
				if (bBonus) {
					initStage(nStage + 1);
				}
				else {
					if (!bBoss) {
						int i = 0;

						for (i = 0; i < nStageUnit; i++) {
							if (unitEnemy[i].bUsed) {
								break;
							}
						}
	
						if (i == nStageUnit) {
							initBoss();
						}
					}
				}
			}
		}
	}

	/**
	 * Clears every enemy and turns slot 0 into the boss; with nStageUnit 1 all enemy loops handle
	 * only the boss, and nStageBullet 5 matches the five-way volley. Per stage: life 400, 400,
	 * 500, 600, 700, attack 10 rising to 25, points 100 to 500, scripts BOSS1, BOSS2, BOSS3,
	 * BOSS1, BOSS2, all starting at top centre.
	 */
	private void initBoss() {
		bBonus = false;
		bBoss = true;
		
		for (int i = 0; i < MAX_ENEMY; i++) {
			unitEnemy[i].initialize();
		}
		
		unitBoss = unitEnemy[0];
		unitBoss.initialize();

		if (nStage == 1) {
			int nX = SCREEN_WIDTH / 2;
			int nY = 0;
			int nLife = 400;
			int nAttack = 10;
			
			nStageClear = 1;
			nStageBullet = 5;
			nStageUnit = 1;
			nStageScore = 100;
			
			unitBoss.nPattern = PATTERN_TYPE_BOSS1;
			
			unitBoss.create(nX, nY, nLife, nAttack);
			unitBoss.nScore = nStageScore;
		}
		else if (nStage == 2) {
			int nX = SCREEN_WIDTH / 2;
			int nY = 0;
			int nLife = 400;
			int nAttack = 15;
			
			nStageClear = 1;
			nStageBullet = 5;
			nStageUnit = 1;
			nStageScore = 200;
			
			unitBoss.nPattern = PATTERN_TYPE_BOSS2;
			
			unitBoss.create(nX, nY, nLife, nAttack);
			unitBoss.nScore = nStageScore;
		}
		else if (nStage == 3) {
			int nX = SCREEN_WIDTH / 2;
			int nY = 0;
			int nLife = 500;
			int nAttack = 20;
			
			nStageClear = 1;
			nStageBullet = 5;
			nStageUnit = 1;
			nStageScore = 300;
			
			unitBoss.nPattern = PATTERN_TYPE_BOSS3;
			
			unitBoss.create(nX, nY, nLife, nAttack);
			unitBoss.nScore = nStageScore;
		}
		else if (nStage == 4) {
			int nX = SCREEN_WIDTH / 2;
			int nY = 0;
			int nLife = 600;
			int nAttack = 25;
			
			nStageClear = 1;
			nStageBullet = 5;
			nStageUnit = 1;
			nStageScore = 400;
			
			unitBoss.nPattern = PATTERN_TYPE_BOSS1;
			
			unitBoss.create(nX, nY, nLife, nAttack);
			unitBoss.nScore = nStageScore;
		}
		else {
			int nX = SCREEN_WIDTH / 2;
			int nY = 0;
			int nLife = 700;
			int nAttack = 25;
			
			nStageClear = 1;
			nStageBullet = 5;
			nStageUnit = 1;
			nStageScore = 500;
			
			unitBoss.nPattern = PATTERN_TYPE_BOSS2;
			
			unitBoss.create(nX, nY, nLife, nAttack);
			unitBoss.nScore = nStageScore;
		}
		// nFrame restarts so the 'EL JEFE' banner shows for ten frames.
		nClearCnt = 0;
		nFrame = 0;
	}
	
	/**
	 * Sets up the 300-frame stone-dodging phase after a boss: enemies cleared, stones with 20
	 * life, 10 attack and 10 points, and 6, 7, 8, 9 or 10 stone slots for stages 1..5.
	 * nStageBullet keeps the boss value, but enemies never fire during the bonus phase.
	 */
	private void initBonus() {
		bBonus = true;
		bBoss = false;
		
		for (int i = 0; i < MAX_ENEMY; i++) {
			unitEnemy[i].initialize();
		}
		
		if (nStage == 1) {
			nStageClear = 300;
			
			nStageLife = 20;
			nStageAttack = 10;
			nStageUnit = 6;
			nStageScore = 10;
		}
		else if (nStage == 2) {
			nStageClear = 300;
		
			nStageLife = 20;
			nStageAttack = 10;
			nStageUnit = 7;
			nStageScore = 10;
		}
		else if (nStage == 3) {
			nStageClear = 300;

			nStageLife = 20;
			nStageAttack = 10;
			nStageUnit = 8;
			nStageScore = 10;
		}
		else if (nStage == 4) {
			nStageClear = 300;

			nStageLife = 20;
			nStageAttack = 10;
			nStageUnit = 9;
			nStageScore = 10;
		}
		else {
			nStageClear = 300;

			nStageLife = 20;
			nStageAttack = 10;
			nStageUnit = 10;
			nStageScore = 10;
		}

		nFrame = 0;
	}

	/**
	 * Sets the per-stage table, reloads every pool with the stage's life and attack values, and
	 * clears the phase flags, the item and nFrame. Stage 1 example: 4 enemy slots, 5 bullet slots,
	 * 10 life and attack, life items restore 100, the boss becomes possible after 600 frames, 10
	 * points per kill; stage 3 only waits 300 frames.
	 */
	private void initStage(int nStage) {
		// the fifth stage's bonus is the last: the game ends there, its score kept
		if (nStage > 5) {
			saveData(nScore);
			setCurrentState(STATE_GAMEOVER);

			return;
		}

		nDemoFrame = 0;
	
		this.nStage = nStage;

		if (this.nStage == 1) {
			nStageBullet = 5;
			nStageUnit = 4;
			
			nStageLife = 10;
			nStageAttack = 10;
			nStageItem = 100;
			nStageClear = 600;
			nStageScore = 10;
		}
		else if (this.nStage == 2) {
			nStageBullet = 7;
			nStageUnit = 6;
			
			nStageLife = 10;
			nStageAttack = 10;
			nStageItem = 80;
			nStageClear = 600;
			nStageScore = 10;
		}
		else if (this.nStage == 3) {
			nStageBullet = 9;
			nStageUnit = 8;
			
			nStageLife = 20;
			nStageAttack = 15;
			nStageItem = 60;
			nStageClear = 300;
			nStageScore = 20;
		}
		else if (this.nStage == 4) {
			nStageBullet = 11;
			nStageUnit = 10;
			
			nStageLife = 20;
			nStageAttack = 15;
			nStageItem = 60;
			nStageClear = 600;
			nStageScore = 20;
		}
		else {
			nStageBullet = 13;
			nStageUnit = 10;
			
			nStageLife = 30;
			nStageAttack = 20;
			nStageItem = 40;
			nStageClear = 600;
			nStageScore = 20;
		}
		
		nClearCnt = 0;

		// Ship bullets always hit for 10; enemies and their bullets take the stage's life and
		// attack.
		for (int i = 0; i < MAX_DBULLET; i++) {
			unitDBullet[i].initialize();
			unitDBullet[i].nAttack = 10;
		}

		for (int i = 0; i < MAX_ENEMY; i++) {
			unitEnemy[i].initialize();
			unitEnemy[i].nLife = nStageLife;
			unitEnemy[i].nAttack = nStageAttack;
		}

		for (int i = 0; i < MAX_EBULLET; i++) {
			unitEBullet[i].initialize();
			unitEBullet[i].nAttack = nStageAttack;
		}

		bBomb = false;
		bBonus = false;
		bBoss = false;

		unitItem.initialize();

		bOver = false;
		nFrame = 0;
	}
}
