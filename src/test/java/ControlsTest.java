import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ControlsTest {
	@Test
	public void controlsScreenScrollsWithinItsTextAndGoesBack() {
		DragonCanvas canvas = Phone.title();

		// The menu's second item is help.
		Phone.press(Phone.SOFT1, DragonCanvas.KEY_NUM8, Phone.fire());
		assertEquals(DragonCanvas.STATE_HELP, canvas.nState);
		// all four lines fit on this screen, so there is nothing to scroll
		Phone.press(DragonCanvas.KEY_NUM8);
		assertEquals(0, Phone.integer("nHelpIndex"));
		Phone.press(DragonCanvas.KEY_NUM2);
		assertEquals(0, Phone.integer("nHelpIndex"));

		// The right soft key returns to the menu that help was opened from.
		Phone.press(Phone.SOFT2);
		assertEquals(DragonCanvas.STATE_MENU, canvas.nState);
	}
}
