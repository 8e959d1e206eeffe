/*
 * Starts the MIDlet anew and follows it through the splash, STATE_COM2US, which a key skips in
 * under three seconds, and loading to the title. It checks that the canvas fills the device's full
 * height and that every image and sound loaded, with nCurrentIndex ending at 30. It also checks
 * for a record store of four records, each holding four zero bytes.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.device.DeviceFactory;

import static org.junit.Assert.*;

public class StartTest {
	@Test
	public void splashThenLoadingThenTitleWithFourZeroScoresStored() throws Exception {
		DragonCanvas canvas = Phone.start();
		assertEquals("the game takes the whole screen", DeviceFactory.getDevice().getDeviceDisplay().getFullHeight(), canvas.SCREEN_HEIGHT);
		Phone.waitFor(() -> canvas.nState == DragonCanvas.STATE_COM2US);
		// This time is taken when the splash appears, so the test can show that the key cut the
		// splash short.
		long shown = System.currentTimeMillis();

		Phone.press(Canvas.KEY_NUM0);
		assertNotEquals(DragonCanvas.STATE_COM2US, canvas.nState);
		Phone.waitFor(() -> canvas.nState == DragonCanvas.STATE_TITLE);
		assertTrue("the key skipped the splash", System.currentTimeMillis() - shown < 3000);
		assertEquals(DragonCanvas.STATE_LOAD, canvas.nPreviousState);
		assertEquals(30, Phone.integer("nCurrentIndex"));
		for (Object loaded : (Object[]) Phone.get("IMAGES")) {
			assertNotNull(loaded);
		}
		for (Object loaded : (Object[]) Phone.get("SOUNDS")) {
			assertNotNull(loaded);
		}

		RecordStore store = RecordStore.openRecordStore("Dragon", false);
		assertEquals(4, store.getNumRecords());
		for (int i = 1; i <= 4; i++) {
			assertArrayEquals(new byte[4], store.getRecord(i));
		}
		store.closeRecordStore();
	}
}
