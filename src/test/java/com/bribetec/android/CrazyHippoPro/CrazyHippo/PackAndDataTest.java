package com.bribetec.android.CrazyHippoPro.CrazyHippo;

import static com.bribetec.android.CrazyHippoPro.CrazyHippo.TestAssets.call;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PackAndDataTest {

	// "hippo hippo hippo hop!" in LZMA-alone form (python3 lzma FORMAT_ALONE, dict 4096), its
	// size field (bytes 5..12) patched from -1 to 22.
	static final byte[] LZMA = {93, 0, 16, 0, 0, 22, 0, 0, 0, 0, 0, 0, 0, 0, 52, 26, 74, 121, -3, 94, 11, 59, -8,
			-125, -92, -122, 89, 127, -1, -3, 79, -112, 0};

	static final byte[][] ENTRIES = {
			{0, 'A', 'B'}, // raw
			{}, // empty: no type byte
			cat(new byte[] {(byte) 127}, LZMA), // type 127: compressed, mode 0
			{0, 0x22, 2, 4, 3, 2, 1, -1, -1, -1, -1}, // int[] of 32-bit LE
			{0, 0x25, 2, 0x11, 2, 0x34, 0x12, -1, -1, 0x01, 1, -2}, // short[][]: 16-bit, then signed bytes
			{0, 0x08, 3, 0, 'x', 'y', 'z'}, // byte[] with a 16-bit size
			{0, 0x06, 1, 0x26, 1, 0x12, 1, -2, -1}}; // int[][][] holding int[][] holding 16-bit int[]

	static byte[] cat(byte[] a, byte[] b) {
		byte[] r = new byte[a.length + b.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	// One part: u16 total, u16 part count 1, u16 first entry 0, (n+1) u32 absolute offsets, data.
	static byte[] pack(byte[][] entries) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int n = entries.length;
		int offset = 6 + 4 * (n + 1);
		out.write(n);
		out.write(0);
		out.write(1);
		out.write(0);
		out.write(0);
		out.write(0);
		for (int i = 0; i <= n; i++) {
			for (int b = 0; b < 4; b++) {
				out.write(offset >> (8 * b));
			}
			offset += i < n ? entries[i].length : 0;
		}
		for (byte[] e : entries) {
			out.write(e, 0, e.length);
		}
		return out.toByteArray();
	}

	// Plain text table: u32 count, count u32 end offsets, UTF-8 bytes.
	static final byte[] TEXTS = {3, 0, 0, 0, 2, 0, 0, 0, 2, 0, 0, 0, 5, 0, 0, 0, 'H', 'i', (byte) 0xC3, (byte) 0x9C, 'b'};

	@Before
	public void setUp() throws Exception {
		call("closeStream");
		TestAssets.set("packName", null);
		TestAssets.serve(new String[] {"t/pk", "t/EN"}, new byte[][] {pack(ENTRIES), TEXTS});
	}

	@Test
	public void packHeaderOffsetsRawAndEmptyEntries() throws Exception {
		call("openPack", "/t/pk");
		assertArrayEquals(new byte[] {'A', 'B'}, (byte[]) call("loadCompressedData", 0));
		assertEquals(0, call("openPackEntry", 1));
		assertEquals(6, call("openPackEntry", 5)); // forward skip over entries 2..4
		assertArrayEquals(new byte[] {'A', 'B'}, (byte[]) call("loadCompressedData", 0)); // backward: reopen and skip
	}

	@Test
	public void lzmaEntryExpandsToItsSize() throws Exception {
		call("openPack", "/t/pk");
		assertEquals("hippo hippo hippo hop!", new String((byte[]) call("loadCompressedData", 2)));
		assertArrayEquals(new int[] {0x01020304, -1}, (int[]) call("readObject", 3)); // position kept after it
	}

	@Test
	public void readObjectArrays() throws Exception {
		call("openPack", "/t/pk");
		assertArrayEquals(new int[] {0x01020304, -1}, (int[]) call("readObject", 3));
		short[][] shorts = (short[][]) call("readObject", 4);
		assertArrayEquals(new short[] {0x1234, -1}, shorts[0]);
		assertArrayEquals(new short[] {-2}, shorts[1]);
		assertArrayEquals(new byte[] {'x', 'y', 'z'}, (byte[]) call("readObject", 5));
		assertArrayEquals(new int[] {-2}, ((int[][][]) call("readObject", 6))[0][0]);
	}

	@Test
	public void textTable() throws Exception {
		call("loadTextTable", "/t/EN", 0);
		assertEquals("Hi", cGame.getString(0));
		assertNull(cGame.getString(1)); // zero length
		assertEquals("\u00DCb", cGame.getString(2));
	}

	@Test
	public void numberFormatting() throws Exception {
		assertEquals("1,234,567", call("formatNumber", 1234567, 0));
		assertEquals("1.000", call("formatNumber", 1000, 1));
		assertEquals("5000", call("formatNumber", 5000, 2));
		assertEquals("50 000", call("formatNumber", 50000, 2));
		assertEquals("999", call("formatNumber", 999, 0));
		assertEquals("Lv 3/9 %", call("formatString", "Lv %s0/%s1 %", new String[] {"3", "9"}));
	}

	@Test
	public void keyMapLookup() throws Exception {
		cGame.initKeyMaps();
		assertEquals((byte) 6, call("keyIndex", 48)); // the first map
		assertEquals((byte) 5, call("keyIndex", Config.fireKey)); // the second map
		assertEquals((byte) 0, call("keyIndex", 1000)); // neither
	}
}
