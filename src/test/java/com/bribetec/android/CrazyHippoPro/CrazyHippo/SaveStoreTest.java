/*
 * Exercises SaveStore, which keeps numbered slots under a name in the app's files directory. open
 * takes a create flag, append returns the new slot number or 0 on failure, save overwrites a slot,
 * and readSlotBytes and readSlotLength read a slot back. The later tests write "full_2" and
 * "dmg_1" directly, which shows that slot n of a store lives at a path "<name>_<n>".
 */
package com.bribetec.android.CrazyHippoPro.CrazyHippo;

import static org.junit.Assert.*;

import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SaveStoreTest {

	@Before
	public void setUp() {
		AppContext.setContext(RuntimeEnvironment.getApplication());
	}

	@Test
	public void appendSaveAndReadSlots() throws Exception {
		SaveStore store = SaveStore.open("a/b", true);
		assertEquals(0, store.getSlotCount());
		// Only 3 bytes from offset 1 are stored, i.e. {1, 2, 3}; save below overwrites slot 1 with
		// {4, 5}.
		assertEquals(1, store.append(new byte[] {9, 1, 2, 3}, 1, 3));
		assertEquals(2, store.append(new byte[] {7}, 0, 1));
		store.save(1, new byte[] {4, 5}, 0, 2);
		// Reopening without create reads the slot count back from what the first instance wrote.
		SaveStore again = SaveStore.open("a/b", false);
		assertEquals(2, again.getSlotCount());
		assertArrayEquals(new byte[] {4, 5}, again.readSlotBytes(1));
		assertArrayEquals(new byte[] {7}, again.readSlotBytes(2));
		assertEquals(1, again.readSlotLength(2));
	}

	@Test
	public void aSlotThatCannotBeWrittenLeavesTheIndex() throws Exception {
		SaveStore store = SaveStore.open("full", true);
		store.append(new byte[] {1}, 0, 1);
		// A directory in place of slot 2's file makes the write fail, so append returns 0 and the
		// count stays at 1.
		new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "full_2").mkdir();  // no file can be made there
		assertEquals(0, store.append(new byte[] {2}, 0, 1));
		assertEquals(1, SaveStore.open("full", false).getSlotCount());
		assertArrayEquals(new byte[] {1}, store.readSlotBytes(1));
	}

	@Test(expected = StoreMissingException.class)
	public void missingStoreIsNotCreated() throws Exception {
		// Opening a name that doesn't exist without the create flag throws rather than making an
		// empty store.
		SaveStore.open("nothing", false);
	}

	@Test
	public void damagedLengthReadsAsNull() throws Exception {
		SaveStore store = SaveStore.open("dmg", true);
		store.append(new byte[] {1, 2}, 0, 2);
		FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("dmg_1", 0);
		// The slot file is replaced with bytes that don't match what append wrote, and reading it
		// returns null instead of throwing.
		out.write(new byte[] {1, 0x7F, 0, 0, 0, 1, 2});
		out.close();
		assertNull(store.readSlotBytes(1));
	}
}
