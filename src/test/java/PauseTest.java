/*
 * Pauses a game once with the right soft key and once through the MIDlet's pauseApp. It then opens
 * each of the pause menu's four screens in turn and checks that the right soft key brings each
 * back to the pause menu, before resuming and then leaving to the title.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;

public class PauseTest {
	@Test
	public void pauseMenuOpensItsScreensAndComesBack() {
		DragonCanvas canvas = Phone.title();
		Phone.press(Phone.SOFT2, Phone.SOFT2);
		assertEquals(DragonCanvas.STATE_PAUSE, canvas.nState);
		Phone.press(Phone.SOFT2);
		assertEquals(DragonCanvas.STATE_GAME, canvas.nState);

		MIDletBridge.getMIDletAccess().pauseApp();
		assertEquals(DragonCanvas.STATE_PAUSE, canvas.nState);

		int[] screens = {DragonCanvas.STATE_HELP, DragonCanvas.STATE_SCORE, DragonCanvas.STATE_SETUP, DragonCanvas.STATE_ABOUT};
		for (int i = 0; i < screens.length; i++) {
			// i steps down from the first item reach screen i, so the pause menu is back at its
			// first item after each return.
			for (int j = 0; j < i; j++) {
				Phone.press(DragonCanvas.KEY_NUM8);
			}
			Phone.press(Phone.fire());
			assertEquals(screens[i], canvas.nState);
			Phone.press(Phone.SOFT2);
			assertEquals(DragonCanvas.STATE_PAUSE, canvas.nState);
		}

		Phone.press(Phone.SOFT2);
		assertEquals(DragonCanvas.STATE_GAME, canvas.nState);
		// One step up from the first item wraps to Salir.
		Phone.press(Phone.SOFT2, DragonCanvas.KEY_NUM2, Phone.fire());
		assertEquals(DragonCanvas.STATE_TITLE, canvas.nState);
	}
}
