/*
 * Walks the title's menu with the up and down keys, checking that the index wraps between 0 and 5.
 * It also checks that the right soft key returns to the title and that firing on the last item
 * ends the Dragon MIDlet.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

public class MenuTest {
	@Test
	public void upAndDownWrapOverSixItemsRightSoftKeyGoesBackSalirEndsTheMidlet() {
		DragonCanvas canvas = Phone.title();
		Dragon dragon = (Dragon) MIDletBridge.getCurrentMIDlet();

		Phone.press(Phone.SOFT1);
		assertEquals(0, Phone.integer("nMenuIndex"));
		Phone.press(DragonCanvas.KEY_NUM2);
		assertEquals(5, Phone.integer("nMenuIndex"));
		Phone.press(DragonCanvas.KEY_NUM8);
		assertEquals(0, Phone.integer("nMenuIndex"));
		Phone.press(DragonCanvas.KEY_NUM8);
		assertEquals(1, Phone.integer("nMenuIndex"));

		Phone.press(Phone.SOFT2);
		assertEquals(DragonCanvas.STATE_TITLE, canvas.nState);

		// The menu keeps its index of 1 from before, so two steps up go from 1 to 0 to 5.
		Phone.press(Phone.SOFT1, DragonCanvas.KEY_NUM2, DragonCanvas.KEY_NUM2);
		assertEquals(5, Phone.integer("nMenuIndex"));
		Phone.display().keyPressed(Phone.fire());
		// The MIDlet ends asynchronously, so the test waits for another MIDlet to become current.
		Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != dragon);
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Dragon);
	}
}
