import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class TitleTest {
	@Test
	public void leftSoftKeyOpensTheMenuFireOrRightSoftKeyStartsAGame() {
		DragonCanvas canvas = Phone.title();

		Phone.press(Phone.SOFT1);
		assertEquals(DragonCanvas.STATE_MENU, canvas.nState);
		Phone.press(Phone.SOFT2);
		assertEquals(DragonCanvas.STATE_TITLE, canvas.nState);

		// Fire also starts a game.
		Phone.press(Phone.fire());
		assertEquals(DragonCanvas.STATE_GAME, canvas.nState);
		// the pause menu's "Salir", one up from its first item, goes back to the title
		Phone.press(Phone.SOFT2, DragonCanvas.KEY_NUM2, Phone.fire());
		assertEquals(DragonCanvas.STATE_TITLE, canvas.nState);

		// The right soft key on the title starts a new game from stage 1.
		Phone.press(Phone.SOFT2);
		assertEquals(DragonCanvas.STATE_GAME, canvas.nState);
		assertEquals(1, Phone.integer("nStage"));
	}
}
