/*
 * Tests the rules of play by painting single frames with paintPlaying into an image. It covers the
 * ranking and its record store, item pickups, damage from bullets and collisions, enemy patterns,
 * the end of the bonus stage, banner colours on stage 5 and where a boss explodes. A test that
 * uses the first enemy or the first enemy bullet sets nStageUnit or nStageBullet to 1.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The rules of play, one frame at a time: the game waits on its title screen while each test draws its frames.
 */
public class RulesTest {
	/**
	 * These are the game's codes for Unit.nItem and Unit.nPattern, which the tests write straight
	 * into units; PATTERN_STILL, 7, leaves an enemy where it is.
	 */
	static final int ITEM_POWER = 0;
	static final int ITEM_LIFE = 1;
	static final int ITEM_NO = 2;
	static final int PATTERN_TYPE1 = 0;
	static final int PATTERN_STILL = 7;
	static final int PATTERN_STONE1 = 8;
	static final int PATTERN_ITEM3 = 32;

	static DragonCanvas canvas;
	/**
	 * The canvas is fetched once for the class, and frames paints into this image of the canvas's
	 * size.
	 */
	static Image screen;
	Unit dragon;
	Unit item;
	Unit enemy;

	@BeforeClass
	public static void startAtTheTitle() {
		canvas = Phone.title();
		screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
	}

	@Before
	public void newGameWithoutEnemies() {
		// Each test starts from a stage that is set up anew, and the units are looked up after it.
		Phone.call("initializeStage");
		Phone.set("nStageUnit", 0);
		Phone.set("nStageBullet", 0);
		dragon = (Unit) Phone.get("unitDragon");
		item = (Unit) Phone.get("unitItem");
		enemy = ((Unit[]) Phone.get("unitEnemy"))[0];
	}

	/**
	 * One paintPlaying call moves the game on by one frame, as the assertions after frames(1)
	 * show.
	 */
	void frames(int n) {
		for (int i = 0; i < n; i++) {
			canvas.paintPlaying(screen.getGraphics());
		}
	}

	/**
	 * Returns true when the score entered the ranking and false when it did not.
	 */
	boolean save(int score) {
		return (Boolean) Phone.call("saveData", score);
	}

	@Test
	public void aScoreTakesItsPlaceAmongTheFourBestAndPushesTheLowerDown() throws Exception {
		// 250 goes between 300 and 200 and drops 100, 500 goes on top and drops 200, and a second
		// 300 sits below the first and drops 250. A third 300 is not above the lowest 300, so it
		// is refused.
		System.arraycopy(new int[] {400, 300, 200, 100}, 0, canvas.nRankScore, 0, 4);

		assertTrue(save(250));
		assertArrayEquals(new int[] {400, 300, 250, 200}, canvas.nRankScore);
		assertTrue(save(500));
		assertArrayEquals(new int[] {500, 400, 300, 250}, canvas.nRankScore);
		// a score equal to one ranks below it
		assertTrue(save(300));
		assertArrayEquals(new int[] {500, 400, 300, 300}, canvas.nRankScore);
		assertFalse(save(300));
		assertArrayEquals(new int[] {500, 400, 300, 300}, canvas.nRankScore);

		// Records 1 to 4 hold the ranks in order as four big-endian bytes, so 500 is stored as 0,
		// 0, 1, 244.
		RecordStore store = RecordStore.openRecordStore("Dragon", false);
		for (int i = 0; i < 4; i++) {
			byte[] data = store.getRecord(i + 1);
			assertEquals(canvas.nRankScore[i], ((data[0] & 0xff) << 24) | ((data[1] & 0xff) << 16) | ((data[2] & 0xff) << 8) | (data[3] & 0xff));
		}
		store.closeRecordStore();
	}

	/**
	 * The item is placed on the dragon, and a single frame is expected to collect it.
	 */
	void pickUp(int kind) {
		item.create(dragon.nX, dragon.nY);
		item.nItem = kind;
		item.nPattern = PATTERN_ITEM3;
		frames(1);
		assertFalse(item.bUsed);
	}

	@Test
	public void lifeItemFillsUpToFiftyPowerItemAddsAShotUpToThreeEachThenGives200Points() {
		// A life item takes life 20 up to the cap of 50 with no score, and at full life it gives
		// 200 points instead. A power item raises the shots from 1 to 2, and at 3 it gives 200
		// points.
		dragon.nLife = 20;
		pickUp(ITEM_LIFE);
		assertEquals(50, dragon.nLife);
		assertEquals(0, Phone.integer("nScore"));
		pickUp(ITEM_LIFE);
		assertEquals(50, dragon.nLife);
		assertEquals(200, Phone.integer("nScore"));

		pickUp(ITEM_POWER);
		assertEquals(2, Phone.integer("nDragonFire"));
		Phone.set("nDragonFire", 3);
		pickUp(ITEM_POWER);
		assertEquals(3, Phone.integer("nDragonFire"));
		assertEquals(400, Phone.integer("nScore"));
	}

	@Test
	public void bulletsWearEnemiesDownAndADestroyedOneScoresFillsTheGaugeAndDropsItsItem() {
		Unit bullet = ((Unit[]) Phone.get("unitDBullet"))[0];
		Phone.set("nStageUnit", 1);
		Phone.set("nBombGauge", 0);
		// The first hit takes the enemy's life from 20 to 10 without any score. The second hit
		// destroys it, which gives 10 points, adds 3 to the gauge and drops its power item.
		enemy.create(50, 50, 20, 10);
		enemy.nPattern = PATTERN_STILL;
		enemy.nScore = 10;
		enemy.nItem = ITEM_POWER;

		bullet.create(50, 55);
		frames(1);
		assertTrue(enemy.bUsed);
		assertEquals(10, enemy.nLife);
		assertTrue(bullet.bExplosion);
		assertEquals(0, Phone.integer("nScore"));

		// These frames let the bullet's explosion finish before the bullet is used again.
		frames(3);
		bullet.create(50, 55);
		frames(1);
		assertTrue(enemy.bExplosion);
		assertEquals(10, Phone.integer("nScore"));
		assertEquals(3, Phone.integer("nBombGauge"));
		assertTrue(item.bUsed);
		assertEquals(ITEM_POWER, item.nItem);
	}

	@Test
	public void enemiesAndTheirBulletsHurtTheDragonUntilItExplodesIntoGameOver() {
		Unit enemyBullet = ((Unit[]) Phone.get("unitEBullet"))[0];
		Phone.set("nStageBullet", 1);
		// A bullet 5 pixels above the dragon hits it and takes 10 life. An enemy touching the
		// dragon also costs 10 and explodes without scoring. At life 10 the next hit starts the
		// dragon's explosion, and bOver follows two frames later.
		enemyBullet.create(dragon.nX, dragon.nY - 5);
		frames(1);
		assertEquals(40, dragon.nLife);
		assertTrue(enemyBullet.bExplosion);

		Phone.set("nStageUnit", 1);
		enemy.create(dragon.nX + 10, dragon.nY, 10, 10);
		enemy.nPattern = PATTERN_STILL;
		frames(1);
		assertEquals(30, dragon.nLife);
		assertTrue(enemy.bExplosion);
		assertEquals(0, Phone.integer("nScore"));

		dragon.nLife = 10;
		enemyBullet.create(dragon.nX, dragon.nY - 5);
		frames(1);
		assertTrue(dragon.bExplosion);
		assertFalse(Phone.flag("bOver"));
		frames(2);
		assertTrue(Phone.flag("bOver"));
		assertFalse(dragon.bExplosion);
	}

	@Test
	public void anEnemyFliesItsPatternCountedFromItsCreation() {
		// no enemy fires in a bonus stage, so none stops to fire
		Phone.call("initBonus");
		Phone.set("nStageUnit", 1);
		// nFrame is set before create to show that create resets it to 0. The enemy moves 30 down
		// over 10 frames, then 3 to the right on the 11th.
		enemy.nFrame = 50;
		enemy.create(50, 30, 10, 10);
		enemy.nPattern = PATTERN_TYPE1;
		frames(10);
		assertEquals(50, enemy.nX);
		assertEquals(60, enemy.nY);
		frames(1);
		assertEquals(53, enemy.nX);
		assertEquals(60, enemy.nY);
	}

	@Test
	public void inTheBonusStageAStoneThatHitsTheDragonEndsTheStage() {
		Phone.call("initBonus");
		Phone.set("nStageUnit", 1);
		enemy.create(dragon.nX, dragon.nY, 20, 10);
		enemy.nPattern = PATTERN_STONE1;
		// The loop stops as soon as the stage changes, and at most 10 frames are allowed. The
		// dragon comes back in play at stage 2 with its life at 50.
		for (int i = 0; i < 10 && Phone.integer("nStage") == 1; i++) {
			frames(1);
		}
		assertEquals(2, Phone.integer("nStage"));
		assertTrue(dragon.bUsed);
		assertEquals(50, dragon.nLife);
	}

	static int colourAt(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Alpha is masked off so that the colour can be compared with 0xFFFFFF.
		return rgb[0] & 0xFFFFFF;
	}

	// white in the band where the banners are written, below the score and the gauges
	static boolean bannerInWhite() {
		for (int x = 0; x < screen.getWidth(); x++) {
			// Scans rows 30 to 39 across the full width for any pure white pixel.
			for (int y = 30; y < 40; y++) {
				if (colourAt(screen, x, y) == 0xFFFFFF) return true;
			}
		}
		return false;
	}

	@Test
	public void onTheFifthStagesBlackSkyTheBossBonusAndGameOverBannersAreWhite() {
		Phone.call("initStage", 5);
		Phone.call("initBoss");
		frames(1);
		assertTrue(bannerInWhite());

		Phone.call("initBonus");
		frames(1);
		assertTrue(bannerInWhite());

		// For game over, bOver is set and the dragon is out of play, with no enemy on stage 5.
		Phone.call("initStage", 5);
		Phone.set("nStageUnit", 0);
		Phone.set("bOver", true);
		dragon.initialize();
		frames(1);
		assertTrue(bannerInWhite());
	}

	@Test
	public void aDestroyedBossExplodesWhereItStood() {
		Phone.call("initBoss");
		Unit boss = (Unit) Phone.get("unitBoss");
		Unit bullet = ((Unit[]) Phone.get("unitDBullet"))[0];
		// The boss is placed apart from the dragon, so the pixels at the two positions can be told
		// apart.
		boss.nX = 40;
		boss.nY = 60;
		boss.nLife = 10;
		boss.nItem = ITEM_NO;
		bullet.create(40, 65);
		// past the bullet's own explosion
		frames(4);
		assertTrue(boss.bExplosion);
		// the explosion's placeholder is of one colour
		int explosion = colourAt(((Image[]) Phone.get("IMAGES"))[DragonCanvas.IDB_EXPLOSION_U], 0, 0);
		assertEquals(explosion, colourAt(screen, boss.nX, boss.nY));
		assertNotEquals(explosion, colourAt(screen, dragon.nX, dragon.nY));
	}
}
