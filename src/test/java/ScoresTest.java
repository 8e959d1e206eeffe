import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.*;

public class ScoresTest {
	@Test
	public void scoresScreenShowsTheFourBestAsTheStoreHoldsThem() throws Exception {
		DragonCanvas canvas = Phone.start();
		// Written between start and skipSplash, before loading reads the store.
		RecordStore store = RecordStore.openRecordStore("Dragon", true);
		for (int score : new int[] {70000, 300, 20, 0}) {
			// The bytes are big-endian: 70000 is stored as 0, 1, 17, 112.
			byte[] data = {(byte) (score >> 24), (byte) (score >> 16), (byte) (score >> 8), (byte) score};
			store.addRecord(data, 0, 4);
		}
		store.closeRecordStore();
		Phone.skipSplash();

		Phone.press(Phone.SOFT1, DragonCanvas.KEY_NUM8, DragonCanvas.KEY_NUM8, Phone.fire());
		assertEquals(DragonCanvas.STATE_SCORE, canvas.nState);
		assertArrayEquals(new int[] {70000, 300, 20, 0}, canvas.nRankScore);

		Phone.press(Phone.SOFT2);
		assertEquals(DragonCanvas.STATE_MENU, canvas.nState);
	}
}
