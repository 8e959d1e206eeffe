/*
 * Plays two games to their end by putting an enemy bullet on a dragon that has one hit of life
 * left. It checks that each final score enters the canvas's ranking, that a new game starts with
 * score 0 and life 50, and that the ranking is still there after leaving Dragon and starting it
 * again from the launcher's list.
 */
import org.junit.Test;
import org.microemu.MIDletEntry;
import org.microemu.app.launcher.Launcher;

import static org.junit.Assert.*;

public class GameOverTest {
	// A bullet of the enemies' right above the dragon, that takes its last life.
	static void die(int score) {
		Unit dragon = (Unit) Phone.get("unitDragon");
		Unit[] enemyBullets = (Unit[]) Phone.get("unitEBullet");
		Phone.serially(() -> {
			Phone.set("nScore", score);
			// Life 10 is exactly one enemy bullet's damage, as RulesTest shows a bullet taking the
			// dragon from 50 to 40.
			dragon.nLife = 10;
			enemyBullets[4].create(dragon.nX, dragon.nY - 5);
		});
		// bOver is set before the state changes, so the dragon is already out of play when it is
		// checked.
		Phone.waitFor(() -> Phone.flag("bOver"));
		assertFalse(dragon.bUsed);
		Phone.waitFor(() -> Phone.canvas.nState == DragonCanvas.STATE_GAMEOVER);
	}

	@Test
	public void gameOverScreenKeepsARankingScoreForTheNextStart() {
		DragonCanvas canvas = Phone.title();
		// Puts Dragon in the launcher's list so that it can be started again there once Salir has
		// ended it.
		Launcher.addMIDletEntry(new MIDletEntry("Dragon", Dragon.class));
		Phone.press(Phone.SOFT2);

		die(120);
		assertEquals(120, canvas.nRankScore[0]);
		assertEquals(120, Phone.integer("nScore"));

		Phone.press(Phone.SOFT2);
		assertEquals(DragonCanvas.STATE_GAME, canvas.nState);
		assertEquals(0, Phone.integer("nScore"));
		assertEquals(50, ((Unit) Phone.get("unitDragon")).nLife);

		die(70);
		assertArrayEquals(new int[] {120, 70, 0, 0}, canvas.nRankScore);
		Phone.press(Phone.SOFT1);
		assertEquals(DragonCanvas.STATE_TITLE, canvas.nState);

		// "Salir", then Dragon started again from the phone's list
		Phone.press(Phone.SOFT1, DragonCanvas.KEY_NUM2);
		Phone.display().keyPressed(Phone.fire());
		// The first fire chooses Salir and ends the MIDlet, so the test waits for the launcher's
		// List before the second fire starts Dragon again.
		Phone.waitFor(() -> Phone.display().getCurrent() instanceof javax.microedition.lcdui.List);
		Phone.display().keyPressed(Phone.fire());
		Phone.shown();
		DragonCanvas restarted = Phone.skipSplash();
		// A new canvas reads the ranking back, so 120 and 70 were stored outside the canvas that
		// scored them.
		assertArrayEquals(new int[] {120, 70, 0, 0}, restarted.nRankScore);
	}
}
