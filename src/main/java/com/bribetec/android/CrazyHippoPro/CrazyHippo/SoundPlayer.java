package com.bribetec.android.CrazyHippoPro.CrazyHippo;

import android.media.MediaPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Three roles in one class. An instance plays the animations of a data Sprite at a position. The
 * statics play the game's sounds on channels (channel 0 is music, the others effects) and hold the
 * tile layers of the level background. The sound and tile formats are described in the README.
 */
public class SoundPlayer {

	// The animation player: an instance.

	public int x, y;
	public int anim, frame;
	/** Transform bits passed to the sprite's paint calls. */
	public int flags;
	public Sprite spriteData;
	/** How many more times the animation plays: 1 = this time only, -1 (or 0) = forever. */
	private int loops;
	/** Milliseconds spent on the current frame. */
	private int elapsed;
	private boolean finished;

	public SoundPlayer(Sprite spriteData, int x, int y) {
		this.spriteData = spriteData;
		this.x = x;
		this.y = y;
	}

	public void setSpriteData(Sprite spriteData) {
		this.spriteData = spriteData;
	}

	/**
	 * Starts animation anim from its first frame. loops is how many times it plays: 1 plays it
	 * once and then isFinished() turns true on its last frame; -1 repeats it for ever. Without
	 * restart, an animation that is already playing and not finished just goes on.
	 */
	public void setAnimation(int anim, int loops, boolean restart) {
		this.loops = loops;
		if (!restart && anim == this.anim && !finished)
			return;
		this.anim = anim;
		frame = 0;
		elapsed = 0;
		finished = false;
	}

	public void playAnimation(int anim, int loops) {
		setAnimation(anim, loops, false);
	}

	public boolean isFinished() {
		return finished;
	}

	/**
	 * Advances the animation by ms milliseconds, by the frame durations of the sprite data. A
	 * frame duration of 0 holds that frame.
	 */
	public void update(int ms) {
		if (finished || spriteData == null)
			return;
		elapsed += ms;
		int count = spriteData.getFrameCount(anim);
		int duration = spriteData.getFrameDuration(anim, frame);
		while (duration > 0 && elapsed >= duration) {
			elapsed -= duration;
			if (frame + 1 < count) {
				frame++;
			} else if (loops == 1) {
				finished = true;
				elapsed = 0;
				return;
			} else {
				if (loops > 1)
					loops--;
				frame = 0;
			}
			duration = spriteData.getFrameDuration(anim, frame);
		}
	}

	/**
	 * Paints the current frame at x, y with flags on the game's Painter.
	 */
	public void draw() {
		spriteData.paintAnimFrame(cGame.graphics, anim, frame, x, y, flags, 0, 0);
	}

	/**
	 * The index of the sprite-data frame now shown.
	 */
	public int getFrameIndex() {
		return spriteData.getAnimFrame(anim, frame);
	}

	/**
	 * Drops the sprite data. The data itself is shared (cGame.sprites) and stays loaded.
	 */
	public void release() {
		spriteData = null;
	}

	// The sounds on their channels.

	/** The current volume, 0 to the limit; saved with the settings. */
	static int volume = 100;
	/** The volume value that means full loudness, for play() and setVolume(). */
	private static int limit = 100;
	/** The cache file of each loaded sound, by sound id; null when not loaded. */
	private static String[] soundFiles = new String[0];
	private static MediaPlayer[] players = new MediaPlayer[Config.channelCount];
	private static int[] channelVolumes = new int[Config.channelCount];
	private static boolean[] paused = new boolean[Config.channelCount];

	/**
	 * Makes room for sound ids 0..count-1. Sounds already loaded stay loaded.
	 */
	static void reserve(int count) {
		if (count > soundFiles.length) {
			String[] files = new String[count];
			System.arraycopy(soundFiles, 0, files, 0, soundFiles.length);
			soundFiles = files;
		}
	}

	static void setLimit(int max) {
		limit = max;
	}

	static boolean isLoaded(int id) {
		return soundFiles[id] != null;
	}

	/**
	 * Loads sound id from the bytes of a whole audio file (WAV, OGG, MP3, MIDI: whatever
	 * Android's MediaPlayer decodes; it tells them apart by their content, so the pack entry's
	 * type byte in format, and the last two arguments, are not needed). The bytes are written to
	 * the app's cache directory, where MediaPlayer reads them.
	 */
	static void load(byte[] data, int format, int id, boolean unused, int unused2) throws IOException {
		File file = new File(AppContext.getContext().getCacheDir(), "sound" + id);
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
		soundFiles[id] = file.getPath();
	}

	static void unload(int id) {
		new File(soundFiles[id]).delete();
		soundFiles[id] = null;
	}

	/**
	 * Plays sound id on channel, replacing what the channel played. loops 0 repeats it until
	 * stopped; any other value plays it once. vol runs from 0 to the limit and is scaled by the
	 * current volume. The priority is not needed: each channel plays one sound.
	 */
	static void play(int channel, int id, int loops, int vol, int priority) throws IOException {
		stop(channel);
		MediaPlayer player = new MediaPlayer();
		players[channel] = player;
		channelVolumes[channel] = vol;
		FileInputStream in = new FileInputStream(soundFiles[id]);
		try {
			player.setDataSource(in.getFD());
		} finally {
			in.close();
		}
		player.setLooping(loops == 0);
		applyVolume(channel);
		player.prepare();
		player.start();
	}

	static boolean isChannelPlaying(int channel) {
		return players[channel] != null && players[channel].isPlaying();
	}

	static void stop(int channel) {
		if (players[channel] != null) {
			players[channel].release();
			players[channel] = null;
		}
		paused[channel] = false;
	}

	/**
	 * Stops every channel, for example when the app is paused.
	 */
	static void stop() {
		for (int channel = 0; channel < players.length; channel++)
			stop(channel);
	}

	/**
	 * Pauses channel; the channel keeps its sound until it is played over or stopped.
	 */
	static void pauseMusic(int channel) {
		if (isChannelPlaying(channel)) {
			players[channel].pause();
			paused[channel] = true;
		}
	}

	/**
	 * Sets the current volume (0 to the limit) and applies it to the sounds now playing.
	 */
	static void setVolume(int volume) {
		SoundPlayer.volume = volume;
		for (int channel = 0; channel < players.length; channel++) {
			if (players[channel] != null)
				applyVolume(channel);
		}
	}

	private static void applyVolume(int channel) {
		float gain = (float) channelVolumes[channel] * volume / ((float) limit * limit);
		players[channel].setVolume(gain, gain);
	}

	/**
	 * Called once a frame: frees the player of each channel whose sound has ended, so a finished
	 * effect does not hold a decoder until its channel is used again.
	 */
	static void tick() {
		for (int channel = 0; channel < players.length; channel++) {
			if (players[channel] != null && !paused[channel] && !players[channel].isPlaying())
				stop(channel);
		}
	}

	// The tile layers.

	private static final int LAYERS = 4;
	/**
	 * Per layer: [0] width and [1] height in tiles, [2] tile width and [3] tile height in pixels,
	 * [4] view width and [5] view height in pixels, [6] 1 when the map repeats, [13] camera x and
	 * [14] camera y (the map pixel drawn at the view's top left). [7]..[12] are unused.
	 */
	static int[][] layerData = new int[LAYERS][15];
	private static byte[][] layerTiles = new byte[LAYERS][];
	private static byte[][] layerFlags = new byte[LAYERS][];
	private static Sprite[] layerSprites = new Sprite[LAYERS];
	private static int viewWidth, viewHeight, tileWidth, tileHeight;

	/**
	 * Sets the view size and tile size, in pixels, of the layers loaded after this call.
	 */
	static void setViewAndTileSize(int viewWidth, int viewHeight, int tileWidth, int tileHeight) {
		SoundPlayer.viewWidth = viewWidth;
		SoundPlayer.viewHeight = viewHeight;
		SoundPlayer.tileWidth = tileWidth;
		SoundPlayer.tileHeight = tileHeight;
	}

	/**
	 * Loads tile layer layer. header holds the map width and height in tiles, two 16-bit
	 * little-endian values. tiles holds one byte per cell, row by row from the top left: the
	 * frame of tileset to paint there, 255 for an empty cell. flags holds one byte per cell in
	 * the same order: the transform bits for that frame. With wrap the map repeats in both
	 * directions to fill the view. The last three arguments carry nothing this format needs.
	 * The camera starts at 0, 0.
	 */
	static void loadLayer(int layer, byte[] header, byte[] tiles, byte[] flags, Sprite tileset, boolean wrap, int unused, int unused2, int unused3) {
		int[] data = layerData[layer];
		data[0] = header[0] & 0xFF | (header[1] & 0xFF) << 8;
		data[1] = header[2] & 0xFF | (header[3] & 0xFF) << 8;
		data[2] = tileWidth;
		data[3] = tileHeight;
		data[4] = viewWidth;
		data[5] = viewHeight;
		data[6] = wrap ? 1 : 0;
		data[13] = 0;
		data[14] = 0;
		layerTiles[layer] = tiles;
		layerFlags[layer] = flags;
		layerSprites[layer] = tileset;
	}

	/**
	 * Moves the camera of layer to map pixel x, y (both 0 or more).
	 */
	static void setCamera(int layer, int x, int y) {
		layerData[layer][13] = x;
		layerData[layer][14] = y;
	}

	static int layerOffsetY(int layer) {
		return layerData[layer][14];
	}

	/**
	 * Paints the part of layer under its camera into the view, whose top left is at x, y on g;
	 * layer -1 paints every loaded layer, 0 first.
	 */
	static void fillBackground(Painter g, int x, int y, int layer) {
		if (layer == -1) {
			for (int l = 0; l < LAYERS; l++) {
				if (layerTiles[l] != null)
					fillBackground(g, x, y, l);
			}
			return;
		}
		int[] data = layerData[layer];
		int width = data[0], height = data[1], tw = data[2], th = data[3];
		int firstCol = data[13] / tw;
		int firstRow = data[14] / th;
		int lastCol = (data[13] + data[4] - 1) / tw;
		int lastRow = (data[14] + data[5] - 1) / th;
		for (int row = firstRow; row <= lastRow; row++) {
			for (int col = firstCol; col <= lastCol; col++) {
				int r = row, c = col;
				if (data[6] != 0) {
					r = row % height;
					c = col % width;
				} else if (r >= height || c >= width) {
					continue;
				}
				int cell = r * width + c;
				int tile = layerTiles[layer][cell] & 0xFF;
				if (tile == 255)
					continue;
				layerSprites[layer].paintFrame(g, tile, x + col * tw - data[13], y + row * th - data[14], layerFlags[layer][cell], 0, 0);
			}
		}
	}
}
