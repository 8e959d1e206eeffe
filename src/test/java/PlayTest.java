import org.junit.Test;

import static org.junit.Assert.*;

public class PlayTest {
	// An enemy that stays in play: PATTERN_TYPE8 moves it nowhere.
	static void standStill(Unit enemy) {
		enemy.create(30, 60, 10, 10);
		// 7 is the still pattern, PATTERN_STILL in RulesTest.
		enemy.nPattern = 7;
		enemy.nScore = 10;
	}

	@Test
	public void dragonMovesFiresBombsAndPlaysAStageItsBossAndBonusStage() {
		DragonCanvas canvas = Phone.title();
		Phone.press(Phone.SOFT2);
		assertEquals(DragonCanvas.STATE_GAME, canvas.nState);
		assertEquals(1, Phone.integer("nStage"));
		Unit dragon = (Unit) Phone.get("unitDragon");
		Unit[] bullets = (Unit[]) Phone.get("unitDBullet");
		Unit[] enemies = (Unit[]) Phone.get("unitEnemy");
		Unit[] enemyBullets = (Unit[]) Phone.get("unitEBullet");
		// a dragon that the enemies cannot bring down while the test plays
		Phone.serially(() -> dragon.nLife = 100000);

		int x = dragon.nX;
		Phone.hold(DragonCanvas.KEY_NUM4);
		assertTrue(dragon.nX < x);
		x = dragon.nX;
		Phone.hold(DragonCanvas.KEY_NUM6);
		assertTrue(dragon.nX > x);
		int y = dragon.nY;
		Phone.hold(DragonCanvas.KEY_NUM2);
		assertTrue(dragon.nY < y);
		y = dragon.nY;
		Phone.hold(DragonCanvas.KEY_NUM8);
		assertTrue(dragon.nY > y);

		for (int n = 1; n <= 3; n++) {
			final int power = n;
			Phone.serially(() -> {
				// At power n one shot puts n bullets in flight, so the earlier bullets are cleared
				// first.
				Phone.set("nDragonFire", power);
				for (Unit bullet : bullets) {
					bullet.initialize();
				}
			});
			Phone.press(DragonCanvas.KEY_NUM5);
			assertEquals(n, Phone.inFlight(bullets));
		}

		// the enemies come and fire; one that stands still and one bullet are the bomb's sure targets
		Phone.waitFor(() -> Phone.inFlight(enemies) > 0 && Phone.inFlight(enemyBullets) > 0);
		int[] score = new int[1];
		Phone.serially(() -> {
			standStill(enemies[0]);
			enemyBullets[4].create(150, 10);
			for (Unit bullet : bullets) {
				bullet.initialize();
			}
			score[0] = Phone.integer("nScore");
		});
		// Key 3 sets off the bomb. It destroys the still enemy for at least its 10 points and
		// clears the bullet.
		Phone.press(DragonCanvas.KEY_NUM3);
		assertTrue(Phone.flag("bBomb"));
		assertTrue(Phone.integer("nScore") >= score[0] + 10);
		assertFalse(enemyBullets[4].bUsed);
		Phone.waitFor(() -> !Phone.flag("bBomb"));
		assertEquals(0, Phone.integer("nBombGauge"));
		// With the gauge at 0, a second bomb does not go off.
		Phone.press(DragonCanvas.KEY_NUM3);
		assertFalse(Phone.flag("bBomb"));

		// the stage has run its time: the boss comes once no enemy is in play
		Phone.serially(() -> {
			Phone.set("nFrame", 600);
			standStill(enemies[0]);
		});
		// The boss does not come while the still enemy is in play.
		Phone.sleep(300);
		assertFalse(Phone.flag("bBoss"));
		// Enemies are cleared again on each try, because new ones may still come in.
		Phone.waitFor(() -> {
			Phone.serially(() -> {
				for (Unit enemy : enemies) {
					enemy.initialize();
				}
			});
			Phone.sleep(100);
			return Phone.flag("bBoss");
		});
		Unit boss = (Unit) Phone.get("unitBoss");
		assertTrue(boss.bUsed);
		assertEquals(400, boss.nLife);

		Phone.serially(() -> {
			// With 10 life, one bullet just below the boss destroys it, for at least 100 points.
			boss.nLife = 10;
			bullets[0].create(boss.nX, boss.nY + 5);
			score[0] = Phone.integer("nScore");
		});
		Phone.waitFor(() -> Phone.flag("bBonus"));
		assertFalse(Phone.flag("bBoss"));
		assertTrue(Phone.integer("nScore") >= score[0] + 100);

		// the bonus stage runs its time, then the next stage comes
		Phone.serially(() -> Phone.set("nFrame", 300));
		Phone.waitFor(() -> Phone.integer("nStage") == 2);
		assertFalse(Phone.flag("bBonus"));

		// the fifth stage's bonus is the last: when it has run its time the game is over, its score kept
		Phone.serially(() -> {
			Phone.set("nStage", 5);
			Phone.call("initBonus");
			Phone.set("nFrame", 300);
		});
		Phone.waitFor(() -> canvas.nState == DragonCanvas.STATE_GAMEOVER);
		assertEquals(5, Phone.integer("nStage"));
		assertEquals(Phone.integer("nScore"), canvas.nRankScore[0]);
	}
}
