/*
 * Opens the info screen from the title's menu, two steps up and wrapping past the first item, and
 * returns to the menu with the right soft key.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class InfoTest {
	@Test
	public void infoScreenAndBack() {
		DragonCanvas canvas = Phone.title();

		Phone.press(Phone.SOFT1, DragonCanvas.KEY_NUM2, DragonCanvas.KEY_NUM2, Phone.fire());
		assertEquals(DragonCanvas.STATE_ABOUT, canvas.nState);

		Phone.press(Phone.SOFT2);
		assertEquals(DragonCanvas.STATE_MENU, canvas.nState);
	}
}
