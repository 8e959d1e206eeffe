/*
 * Switches the setup screen's sound setting from An to Aus and back, reached as the fourth item of
 * the menu. It checks that the title tune's index, nCurrentSoundIndex, is -1 while the sound is
 * off and IDS_TITLE once it is on again.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SettingsTest {
	@Test
	public void tonSwitchesBetweenAnAndAusAndTheSoundWithIt() {
		DragonCanvas canvas = Phone.title();
		assertEquals(0, Phone.integer("nCurrentSoundIndex"));

		Phone.press(Phone.SOFT1, DragonCanvas.KEY_NUM8, DragonCanvas.KEY_NUM8, DragonCanvas.KEY_NUM8, Phone.fire());
		assertEquals(DragonCanvas.STATE_SETUP, canvas.nState);
		assertEquals("An", Dragon.SWITCH_ITEMS[canvas.byGameSetting[0]]);
		Phone.press(Phone.SOFT1);
		assertEquals("Aus", Dragon.SWITCH_ITEMS[canvas.byGameSetting[0]]);

		// the title's tune stays silent
		Phone.press(Phone.SOFT2, Phone.SOFT2);
		assertEquals(DragonCanvas.STATE_TITLE, canvas.nState);
		assertEquals(-1, Phone.integer("nCurrentSoundIndex"));

		// The menu still points at setup, so fire alone opens it, and there fire switches the
		// setting just as the left soft key did.
		Phone.press(Phone.SOFT1, Phone.fire());
		assertEquals(DragonCanvas.STATE_SETUP, canvas.nState);
		Phone.press(Phone.fire());
		assertEquals("An", Dragon.SWITCH_ITEMS[canvas.byGameSetting[0]]);
		Phone.press(Phone.SOFT2, Phone.SOFT2);
		assertEquals(DragonCanvas.IDS_TITLE, Phone.integer("nCurrentSoundIndex"));
	}
}
