/*
 * Checks cGame's system save record by setting the statics it reads through TestAssets reflection,
 * calling saveSystemData and loadSystemData, and reading the raw bytes from the "CH_SYSTEM"
 * SaveStore. setUp puts in fresh arrays. The first test calls it again between save and load, so
 * the values it checks can only come from the stored bytes. systemData is set to null so that no
 * record held in memory is reused.
 */
package com.bribetec.android.CrazyHippoPro.CrazyHippo;

import static com.bribetec.android.CrazyHippoPro.CrazyHippo.TestAssets.call;
import static com.bribetec.android.CrazyHippoPro.CrazyHippo.TestAssets.get;
import static com.bribetec.android.CrazyHippoPro.CrazyHippo.TestAssets.set;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SaveRecordTest {

	int[] stats;
	int[][] records;
	boolean[] toggles;

	@Before
	public void setUp() throws Exception {
		AppContext.setContext(RuntimeEnvironment.getApplication());
		cGame.playerStats = stats = new int[44];
		set("itemRecords", records = new int[48][3]);
		set("bestScores", new int[48][2]);
		set("controlToggles", toggles = new boolean[2]);
		set("optionDefaults", new int[] {0});
		set("systemData", null);
	}

	@Test
	public void systemRecordRoundTripThroughSaveStore() throws Exception {
		stats[2] = 123456;
		stats[20] = 7;
		stats[43] = 1234;
		stats[8] = 5;
		stats[26] = 3;
		stats[12] = 11;
		records[13] = new int[] {9999, 12, 5};
		toggles[1] = true;
		set("musicEnabled", true);
		call("saveSystemData");
		byte[] saved = SaveStore.open("CH_SYSTEM", false).readSlotBytes(1);
		// The record is 538 bytes and starts with 13; the second test shows that a record starting
		// with 12 is rejected.
		assertEquals(538, saved.length);
		assertEquals(13, saved[0]);
		// stats[2] is stored at bytes 8 to 11: 123456 = 0x0001E240, giving 0, 1, 0xE2, 0x40.
		assertArrayEquals(new byte[] {0, 1, (byte) 0xE2, 0x40}, java.util.Arrays.copyOfRange(saved, 8, 12)); // big-endian
		setUp();
		call("loadSystemData");
		assertEquals(123456, stats[2]);
		assertEquals(7, stats[20]);
		assertEquals(1234, stats[43]);
		assertEquals(5, stats[8]);
		assertEquals(3, stats[26]);
		assertEquals(11, stats[12]);
		assertArrayEquals(new int[] {9999, 12, 5}, records[13]);
		assertEquals(2, stats[14]); // stars of levels 12..23: bits 0 and 2
		assertEquals(2, stats[17]);
		assertFalse(toggles[0]);
		assertTrue(toggles[1]);
		assertEquals(true, get("musicEnabled"));
	}

	@Test
	public void rejectedRecordGivesDefaultsSavedAtOnce() throws Exception {
		// Right length but first byte 12. Byte 8 set to 1 would load as stats[2] = 16777216 if the
		// record were accepted, so the 0 below shows it was rejected.
		byte[] old = new byte[538];
		old[0] = 12;
		old[8] = 1;
		SaveStore.open("CH_SYSTEM", true).append(old, 0, old.length);
		call("loadSystemData");
		assertEquals(0, stats[2]);
		assertEquals(1, stats[8]); // world 0 unlocked
		assertTrue(toggles[0] && toggles[1]);
		// The defaults replace the rejected record in place: one slot, now starting with 13.
		SaveStore store = SaveStore.open("CH_SYSTEM", false);
		assertEquals(1, store.getSlotCount());
		assertEquals(13, store.readSlotBytes(1)[0]);
	}
}
