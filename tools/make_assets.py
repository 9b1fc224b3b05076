#!/usr/bin/env python3
"""Writes the game's data files into src/main/assets (README "Data files" tells the layout).

    python3 tools/make_assets.py

Plain placeholder data in the formats the game reads: packs (startup.md 3.2, plain entries), the
English text table (3.5), Sprite-format sprites and fonts (README "Sprite data format"), WAV
sounds, the GUI layers (3.6) and the cosine table. Deterministic: the same files on every run.
The fonts are DejaVu Sans Bold (Debian package fonts-dejavu-core) turned into Sprite fonts.

To add data: a GUI layer is a function returning its element records, listed in LAYERS; a sprite
is a function returning Sprite bytes, listed in SPRITES; texts go in TEXTS.
"""
import math
import os
import struct
import wave
import io

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
ASSETS = os.path.join(ROOT, "src", "main", "assets")
RES = "480_800"  # resourceDirs[counter2] for a 480x800 screen; the only resolution made here
SCREEN_W, SCREEN_H = 480, 800
TTF = "/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf"


# ---- binary helpers --------------------------------------------------------------------------

def s16(*values):
    return struct.pack("<%dh" % len(values), *values)


def u32(*values):
    return struct.pack("<%dI" % len(values), *values)


def pack(entries):
    """A one-part pack: u16 entry count, u16 part count (1), u16 first entry (0), count+1 u32
    absolute entry offsets, then the entries. An entry is a type byte (0 = stored as is) and its
    payload; None is an empty entry."""
    n = len(entries)
    head = struct.pack("<HHH", n, 1, 0)
    pos = len(head) + 4 * (n + 1)
    offsets, body = [], b""
    for entry in entries:
        offsets.append(pos)
        if entry is not None:
            body += b"\x00" + entry
            pos += 1 + len(entry)
    offsets.append(pos)
    return head + u32(*offsets) + body


def obj_bytes(values):
    """readObject byte[]: header 0x08 (type 0, u16 size)."""
    return struct.pack("<BH", 0x08, len(values)) + bytes(v & 0xFF for v in values)


def obj_shorts(values):
    """readObject short[]: header 0x19 (type 1, u16 size, 16-bit values)."""
    return struct.pack("<BH", 0x19, len(values)) + struct.pack("<%dH" % len(values), *[v & 0xFFFF for v in values])


def obj_ints(values):
    """readObject int[]: header 0x2A (type 2, u16 size, 32-bit values)."""
    return struct.pack("<BH", 0x2A, len(values)) + struct.pack("<%di" % len(values), *values)


def text_table(texts):
    """u32 count, count u32 end offsets, then the UTF-8 bytes."""
    data = [t.encode("utf-8") for t in texts]
    ends, end = [], 0
    for d in data:
        end += len(d)
        ends.append(end)
    return u32(len(data), *ends) + b"".join(data)


def write(name, data):
    path = os.path.join(ASSETS, name)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


# ---- texts (ids as the code and the layers use them) -----------------------------------------

TEXT_COUNT = 150  # the code reads ids up to 149
T_TAP_TO_START, T_TITLE, T_PLAY, T_MODE1, T_MODE2, T_MODE3 = 1, 2, 3, 4, 5, 6
T_SHOP, T_ABOUT, T_MUSIC, T_SOUND, T_HELP, T_NEW, T_TICKETS = 7, 8, 9, 10, 11, 12, 13

TEXTS = {
    T_TAP_TO_START: "TAP TO START",
    T_TITLE: "CRAZY HIPPO",
    T_PLAY: "PLAY",
    T_MODE1: "MODE 1",
    T_MODE2: "MODE 2",
    T_MODE3: "MODE 3",
    T_SHOP: "SHOP",
    T_ABOUT: "ABOUT",
    T_MUSIC: "MUSIC",
    T_SOUND: "SOUND",
    T_HELP: "HELP",
    T_NEW: "NEW",
    T_TICKETS: "TICKETS",
    25: "CRAZY HIPPO\nVERSION %s0",  # About panel: formatted with MIDlet-Version
    94: "LEVEL ",  # followed by the level number
}


def texts():
    return [TEXTS.get(i, "TEXT %d" % i) for i in range(TEXT_COUNT)]


# ---- sprites ---------------------------------------------------------------------------------

def sprite_bytes(modules, frames, anims, width, height, palettes, pixels, font=(0, 0, 0, 0), chars=()):
    """modules: (x, y, w, h); frames: (parts [(module, x, y)], rects [(x, y, w, h)]);
    anims: [(frame, ms, x, y)]; palettes: lists of ARGB; chars: (char, frame) pairs."""
    out = s16(len(modules)) + b"".join(s16(*m) for m in modules)
    out += s16(len(frames))
    for parts, rects in frames:
        out += s16(len(parts)) + b"".join(s16(*p) for p in parts)
        out += s16(len(rects)) + b"".join(s16(*r) for r in rects) + s16(0)
    out += s16(len(anims))
    for steps in anims:
        out += s16(len(steps)) + b"".join(s16(*s) for s in steps)
    out += s16(width, height, len(palettes), len(palettes[0]))
    out += b"".join(u32(*p) for p in palettes) + bytes(pixels)
    out += s16(*font) + s16(len(chars)) + b"".join(struct.pack("<Hh", c, f) for c, f in sorted(chars))
    return out


BLOCK = 64  # solid shapes are tiled from one BLOCK x BLOCK square per colour


def solid_sprite(frames):
    """One solid shape per frame: each frame is a list of (x, y, w, h, argb) rectangles relative
    to the frame origin. Each frame gets an animation of its own (one step, 200 ms) and its
    bounds as collision rect."""
    colours = [0x00000000]
    modules, index = [], {}
    built = []
    for shapes in frames:
        parts = []
        for x, y, w, h, argb in shapes:
            if argb not in colours:
                colours.append(argb)
            c = colours.index(argb)
            for dy in range(0, h, BLOCK):
                for dx in range(0, w, BLOCK):
                    key = (c, min(BLOCK, w - dx), min(BLOCK, h - dy))
                    if key not in index:
                        index[key] = len(modules)
                        modules.append(((c - 1) * BLOCK, 0, key[1], key[2]))
                    parts.append((index[key], x + dx, y + dy))
        x0 = min(s[0] for s in shapes)
        y0 = min(s[1] for s in shapes)
        x1 = max(s[0] + s[2] for s in shapes)
        y1 = max(s[1] + s[3] for s in shapes)
        built.append((parts, [(x0, y0, x1 - x0, y1 - y0)]))
    width = BLOCK * (len(colours) - 1)
    pixels = bytearray(width * BLOCK)
    for row in range(BLOCK):
        for c in range(1, len(colours)):
            pixels[row * width + (c - 1) * BLOCK: row * width + c * BLOCK] = bytes([c]) * BLOCK
    anims = [[(f, 200, 0, 0)] for f in range(len(frames))]
    return sprite_bytes(modules, built, anims, width, BLOCK, [colours], pixels)


def centred(w, h, argb):
    return [(-w // 2, -h // 2, w, h, argb)]


def hue(i, n):
    """An opaque colour of hue i/n, for placeholders that must tell apart."""
    h = 6.0 * i / n
    k = int(h) % 6
    f = h - int(h)
    v, p, q, t = 230, 60, int(230 - 170 * f), int(60 + 170 * f)
    r, g, b = [(v, t, p), (q, v, p), (p, v, t), (p, q, v), (t, p, v), (v, p, q)][k]
    return 0xFF000000 | r << 16 | g << 8 | b


# Sprite ids (entries of pack /7; cGame.sprites[id]).
SPR_SPLASH, SPR_BACKGROUNDS, SPR_BUTTONS, SPR_HIPPO = 0, 1, 2, 4  # SPR_HIPPO: the menu's picture
SPRITE_COUNT = 38

# Frames of SPR_BACKGROUNDS
BG_TITLE, BG_MENU = 0, 1
# Frames of SPR_BUTTONS: a button's normal and pressed looks, a greyed look, and small marks
BTN_BIG, BTN_BIG_PRESSED, BTN_MODE, BTN_MODE_PRESSED, BTN_SMALL, BTN_SMALL_PRESSED = 0, 1, 2, 3, 4, 5
BTN_GREY, MARK_LOCK, MARK_OFF, MARK_BADGE = 6, 7, 8, 9


def sprite_splash():
    return solid_sprite([centred(360, 240, 0xFFE07020)])


def sprite_backgrounds():
    return solid_sprite([
        [(0, 0, SCREEN_W, SCREEN_H, 0xFF1E7C8C)],  # title
        [(0, 0, SCREEN_W, SCREEN_H, 0xFF203060)],  # main menu
    ])


def sprite_buttons():
    # Button frames are centred on their origin: the label is drawn centred on it too.
    return solid_sprite([
        centred(280, 90, 0xFF2E9E3E), centred(280, 90, 0xFF8FE08F),
        centred(130, 80, 0xFF3A5FCD), centred(130, 80, 0xFF9FB4F0),
        centred(140, 70, 0xFFD07A10), centred(140, 70, 0xFFF5C27A),
        centred(140, 70, 0xFF808080),
        centred(30, 30, 0xFF101010),
        centred(120, 12, 0xFFE02020),
        centred(60, 30, 0xFFF0E020),
    ])


def sprite_hippo():
    return solid_sprite([centred(200, 120, 0xFF8E7CC3)])


def sprite_placeholder(i):
    return lambda: solid_sprite([centred(64, 64, hue(i, SPRITE_COUNT))])


SPRITES = {SPR_SPLASH: sprite_splash, SPR_BACKGROUNDS: sprite_backgrounds, SPR_BUTTONS: sprite_buttons,
           SPR_HIPPO: sprite_hippo}


# ---- fonts: DejaVu Sans Bold rasterised into Sprite fonts ------------------------------------

class TrueType:
    """Just enough of a TrueType reader for the outlines of simple and composite glyphs."""

    def __init__(self, path):
        d = self.d = open(path, "rb").read()
        self.tables = {}
        for i in range(self.u16(4)):
            tag, _, off, _ = struct.unpack_from(">4sIII", d, 12 + 16 * i)
            self.tables[tag.decode("latin-1")] = off
        head, hhea = self.tables["head"], self.tables["hhea"]
        self.upem = self.u16(head + 18)
        self.long_loca = self.s16(head + 50) == 1
        self.ascent, self.descent = self.s16(hhea + 4), self.s16(hhea + 6)
        self.metrics = self.u16(hhea + 34)
        cmap = self.tables["cmap"]
        for i in range(self.u16(cmap + 2)):
            platform, encoding, off = struct.unpack_from(">HHI", d, cmap + 4 + 8 * i)
            if platform == 3 and encoding == 1:
                self.sub = cmap + off

    def u16(self, p):
        return struct.unpack_from(">H", self.d, p)[0]

    def s16(self, p):
        return struct.unpack_from(">h", self.d, p)[0]

    def glyph(self, ch):
        sub = self.sub
        segs = self.u16(sub + 6) // 2
        for s in range(segs):
            end = self.u16(sub + 14 + 2 * s)
            if ch <= end:
                start = self.u16(sub + 16 + 2 * segs + 2 * s)
                if ch < start:
                    return 0
                delta = self.u16(sub + 16 + 4 * segs + 2 * s)
                ro_at = sub + 16 + 6 * segs + 2 * s
                ro = self.u16(ro_at)
                if ro == 0:
                    return (ch + delta) & 0xFFFF
                g = self.u16(ro_at + ro + 2 * (ch - start))
                return (g + delta) & 0xFFFF if g else 0
        return 0

    def advance(self, g):
        return self.u16(self.tables["hmtx"] + 4 * min(g, self.metrics - 1))

    def offset(self, g):
        loca = self.tables["loca"]
        if self.long_loca:
            return struct.unpack_from(">II", self.d, loca + 4 * g)
        return self.u16(loca + 2 * g) * 2, self.u16(loca + 2 * g + 2) * 2

    def contours(self, g):
        start, end = self.offset(g)
        if start == end:
            return []
        p = self.tables["glyf"] + start
        count = self.s16(p)
        if count < 0:
            return self.composite(p + 10)
        ends = [self.u16(p + 10 + 2 * i) for i in range(count)]
        p += 12 + 2 * count + self.u16(p + 10 + 2 * count)
        n = ends[-1] + 1
        flags = []
        while len(flags) < n:
            f = self.d[p]
            p += 1
            flags.append(f)
            if f & 8:
                flags += [f] * self.d[p]
                p += 1
        coords = []
        for short, same in ((2, 16), (4, 32)):
            v, vals = 0, []
            for f in flags:
                if f & short:
                    v += self.d[p] if f & same else -self.d[p]
                    p += 1
                elif not f & same:
                    v += self.s16(p)
                    p += 2
                vals.append(v)
            coords.append(vals)
        points = [(coords[0][i], coords[1][i], flags[i] & 1) for i in range(n)]
        out, first = [], 0
        for e in ends:
            out.append(points[first:e + 1])
            first = e + 1
        return out

    def composite(self, p):
        out = []
        while True:
            flags, g = self.u16(p), self.u16(p + 2)
            if flags & 1:
                dx, dy = self.s16(p + 4), self.s16(p + 6)
                p += 8
            else:
                dx, dy = struct.unpack_from(">bb", self.d, p + 4)
                p += 6
            p += 2 if flags & 8 else 4 if flags & 0x40 else 8 if flags & 0x80 else 0
            for c in self.contours(g):
                out.append([(x + dx, y + dy, on) for x, y, on in c])
            if not flags & 0x20:
                return out


def flatten(contour, steps=6):
    """A closed polygon from a TrueType contour (quadratic curves, implied on-curve midpoints)."""
    pts = []
    for i, (x, y, on) in enumerate(contour):
        nx, ny, non = contour[(i + 1) % len(contour)]
        pts.append((x, y, on))
        if not on and not non:
            pts.append(((x + nx) / 2.0, (y + ny) / 2.0, 1))
    first = next(i for i, p in enumerate(pts) if p[2])
    pts = pts[first:] + pts[:first] + [pts[first]]
    poly = [pts[0][:2]]
    i = 1
    while i < len(pts):
        x, y, on = pts[i]
        if on:
            poly.append((x, y))
            i += 1
        else:
            (x0, y0), (x2, y2, _) = poly[-1], pts[i + 1]
            for k in range(1, steps + 1):
                t = k / float(steps)
                a, b, c = (1 - t) ** 2, 2 * t * (1 - t), t * t
                poly.append((a * x0 + b * x + c * x2, a * y0 + b * y + c * y2))
            i += 2
    return poly


SAMPLES = 4  # 4 x 4 samples per pixel
LEVELS = 8   # colours per font palette: 0 clear, 1..7 rising alpha


def rasterise(ttf, ch, size, height, baseline):
    """Coverage levels (0..LEVELS-1) of char ch in a cell of its advance width x height."""
    scale = size / float(ttf.upem)
    g = ttf.glyph(ch)
    width = max(1, int(round(ttf.advance(g) * scale)))
    edges = []
    for contour in ttf.contours(g):
        poly = [(x * scale, baseline - y * scale) for x, y in flatten(contour)]
        edges += [(poly[k], poly[k + 1]) for k in range(len(poly) - 1) if poly[k][1] != poly[k + 1][1]]
    cover = [[0] * width for _ in range(height)]
    for sy in range(height * SAMPLES):
        yc = (sy + 0.5) / SAMPLES
        cross = []
        for (x0, y0), (x1, y1) in edges:
            if (y0 <= yc < y1) or (y1 <= yc < y0):
                cross.append((x0 + (yc - y0) * (x1 - x0) / (y1 - y0), 1 if y1 > y0 else -1))
        cross.sort()
        wind = 0
        for k in range(len(cross) - 1):
            wind += cross[k][1]
            if wind:
                a = max(0, int(math.ceil(cross[k][0] * SAMPLES - 0.5)))
                b = min(width * SAMPLES, int(math.ceil(cross[k + 1][0] * SAMPLES - 0.5)))
                for sx in range(a, b):
                    cover[sy // SAMPLES][sx // SAMPLES] += 1
    full = SAMPLES * SAMPLES
    return width, [[(c * (LEVELS - 1) + full // 2) // full for c in row] for row in cover]


FONT_COLOURS = [0xFFFFFF, 0xFFE040, 0xFF5050, 0x202020]  # palettes 0 white, 1 yellow, 2 red, 3 dark (shadow)
CHARS = range(33, 127)


def font_sprite(size):
    """A Sprite font of the printable ASCII chars at size pixels per em: one frame (one module,
    the char's cell) per char; ' ' has no frame and advances by spaceWidth."""
    ttf = TrueType(TTF)
    scale = size / float(ttf.upem)
    baseline = int(math.ceil(ttf.ascent * scale))
    height = baseline + int(math.ceil(-ttf.descent * scale))
    cells = [(ch,) + rasterise(ttf, ch, size, height, baseline) for ch in CHARS]
    row_width = 512
    modules, x, y = [], 0, 0
    for ch, w, _ in cells:
        if x + w > row_width:
            x, y = 0, y + height
        modules.append((x, y, w, height))
        x += w
    image_h = y + height
    pixels = bytearray(row_width * image_h)
    for (mx, my, w, h), (_, _, cover) in zip(modules, cells):
        for r in range(h):
            pixels[(my + r) * row_width + mx: (my + r) * row_width + mx + w] = bytes(cover[r])
    palettes = [[0] + [(255 * k // (LEVELS - 1)) << 24 | rgb for k in range(1, LEVELS)] for rgb in FONT_COLOURS]
    frames = [([(i, 0, 0)], []) for i in range(len(cells))]
    space = int(round(ttf.advance(ttf.glyph(32)) * scale))
    chars = [(ch, i) for i, (ch, _, _) in enumerate(cells)]
    return sprite_bytes(modules, frames, [], row_width, image_h, palettes, pixels, (height, space, 0, 0), chars), chars


def char_map(chars):
    """The short[] for Sprite.setCells: char, frame, char, frame, ..."""
    return obj_shorts([v for pair in chars for v in pair])


# Font ids of text and button elements (cGame.selectFont): 0 DFF_SMALL, 1 DFF_BIG, 2 DFF_MID (dark),
# 3/4/5 the fonts in pack /5 entries 11/8/9. The DFF files are drawn at 200 %.
F_SMALL, F_BIG, F_MID = 0, 1, 2
DFF_SIZES = {"DFF_SMALL": 11, "DFF_MID": 13, "DFF_BIG": 17}
PACK_FONT_SIZES = {11: 22, 8: 26, 9: 26}       # font entry: pixels per em
PACK_FONT_MAPS = {11: 10, 8: 5, 9: 7}          # font entry: its char map entry


# ---- GUI layers ------------------------------------------------------------------------------

EXTRA = 15  # words after the 5 header words; the setters write up to word 18, shadow is word 19


def record(kind, x, y):
    words = [0] * (5 + EXTRA)
    words[0], words[2], words[3], words[4] = kind, x, y, EXTRA
    return words


def sprite_el(sprite, frame, x, y, visible=1, anim=-1, palette=0):
    """101: a sprite frame (anim -1) or animation at x, y."""
    w = record(101, x, y)
    w[5], w[6], w[7], w[8], w[10] = sprite, frame, anim, palette, visible
    return w


def text_el(text, x, y, width, height, font=F_SMALL, palette=0, halign=1, valign=1, visible=1, shadow=0):
    """102: text id `text` (-1: set by the code) in the box x, y, width, height; align 0/1/2 =
    left/centre/right and top/centre/bottom."""
    w = record(102, x, y)
    w[5], w[6], w[7], w[8], w[9], w[10] = width, height, font, palette, halign, valign
    w[17], w[18], w[19] = text, visible, shadow
    return w


def button_el(frame, pressed, x, y, text, font=F_SMALL, sprite=SPR_BUTTONS, grey=BTN_GREY, visible=1):
    """106: a button centred at x, y (its frames are centred) with a label; `pressed` is the
    look while held (word 8), `grey` the look while disabled (word 13)."""
    w = record(106, x, y)
    w[5], w[6], w[8], w[10], w[11] = sprite, frame, pressed, visible, text
    w[12], w[13], w[14] = -1, grey, font
    return w


def layer_title():
    """Layer 0, the title (stage 5): element 0 the picture, element 1 the blinking text."""
    return [
        sprite_el(SPR_BACKGROUNDS, BG_TITLE, 0, 0),
        text_el(T_TAP_TO_START, 0, 600, SCREEN_W, 80, font=F_BIG, palette=1),
    ]


def layer_main_menu():
    """Layer 4, the main menu (panel 16): elements 5..13 are the buttons handleEvent(4, 4, n)
    answers; 14/15 mark music/sound off, 16 is the ticket count, 18..20 lock modes 1..3."""
    return [
        sprite_el(SPR_BACKGROUNDS, BG_MENU, 0, 0),                       # 0
        text_el(T_TITLE, 0, 50, SCREEN_W, 90, font=F_BIG, palette=1),   # 1
        sprite_el(SPR_HIPPO, 0, 240, 210),                              # 2
        sprite_el(SPR_BUTTONS, MARK_BADGE, 380, 320),                   # 3: hidden by initMenu
        text_el(T_TICKETS, 20, 755, 200, 30, halign=0),                 # 4
        button_el(BTN_BIG, BTN_BIG_PRESSED, 240, 360, T_PLAY, font=F_BIG),  # 5: story
        button_el(BTN_MODE, BTN_MODE_PRESSED, 95, 470, T_MODE1),        # 6
        button_el(BTN_MODE, BTN_MODE_PRESSED, 240, 470, T_MODE2),       # 7
        button_el(BTN_MODE, BTN_MODE_PRESSED, 385, 470, T_MODE3),       # 8
        button_el(BTN_SMALL, BTN_SMALL_PRESSED, 130, 580, T_SHOP),      # 9
        button_el(BTN_SMALL, BTN_SMALL_PRESSED, 240, 680, T_ABOUT),     # 10
        button_el(BTN_SMALL, BTN_SMALL_PRESSED, 85, 680, T_MUSIC),      # 11
        button_el(BTN_SMALL, BTN_SMALL_PRESSED, 395, 680, T_SOUND),     # 12
        button_el(BTN_SMALL, BTN_SMALL_PRESSED, 350, 580, T_HELP),      # 13
        sprite_el(SPR_BUTTONS, MARK_OFF, 85, 680),                      # 14: music off
        sprite_el(SPR_BUTTONS, MARK_OFF, 395, 680),                     # 15: sound off
        text_el(-1, 230, 755, 100, 30, halign=0),                       # 16: tickets (stat 22)
        text_el(T_NEW, 350, 305, 60, 30, palette=2, visible=0),         # 17
        sprite_el(SPR_BUTTONS, MARK_LOCK, 145, 428),                    # 18: mode 1 locked
        sprite_el(SPR_BUTTONS, MARK_LOCK, 290, 428),                    # 19: mode 2 locked
        sprite_el(SPR_BUTTONS, MARK_LOCK, 435, 428),                    # 20: mode 3 locked
    ]


LAYER_COUNT = 20
LAYERS = {0: layer_title, 4: layer_main_menu}


def layer_bytes(elements):
    return b"".join(s16(*w) for w in elements)


# ---- sounds ----------------------------------------------------------------------------------

SOUND_COUNT = 43
SND_MENU_MUSIC = 7  # looped on channel 0 by the title and the menu
RATE = 8000


def wav(notes, volume=0.5):
    """8-bit mono PCM WAV of (frequency Hz, seconds) notes, each faded in and out."""
    samples = bytearray()
    for freq, seconds in notes:
        n = int(RATE * seconds)
        fade = min(n // 2, RATE // 100)
        for i in range(n):
            env = min(1.0, i / float(fade), (n - 1 - i) / float(fade)) if fade else 1.0
            samples.append(128 + int(round(127 * volume * env * math.sin(2 * math.pi * freq * i / RATE))))
    out = io.BytesIO()
    w = wave.open(out, "wb")
    w.setnchannels(1)
    w.setsampwidth(1)
    w.setframerate(RATE)
    w.writeframes(bytes(samples))
    w.close()
    return out.getvalue()


def sound(i):
    if i == SND_MENU_MUSIC:
        return wav([(262, 0.25), (330, 0.25), (392, 0.25), (523, 0.25)], 0.3)
    return wav([(220 * 2 ** (i / 12.0), 0.12)])


# ---- packs -----------------------------------------------------------------------------------

def pack_sounds():
    """/0: entry i = sound id i (step 39 opens it, step 141 loads the sounds)."""
    return pack([sound(i) for i in range(SOUND_COUNT)])


QUARTER_TURN = 64  # cGame.quarterTurn (fullCircle 256)
FIXED_ONE = 256    # 1 << Config.fixedShift


def pack_trig():
    """/1: entry 1 the cosine table, cos(i * 2pi / 256) * 256 for i = 0..64 (step 37); entry 0
    is read and dropped."""
    cosines = [int(round(math.cos(i * 2 * math.pi / (4 * QUARTER_TURN)) * FIXED_ONE)) for i in range(QUARTER_TURN + 1)]
    return pack([obj_bytes([]), obj_ints(cosines)])


def pack_layers():
    """/480_800/2: entry i = GUI layer i (step 40); layers not written yet are empty."""
    return pack([layer_bytes(LAYERS[i]()) if i in LAYERS else None for i in range(LAYER_COUNT)])


def pack_fonts():
    """/480_800/5: fonts 11, 8, 9 and their char maps 10, 5, 7 (step 31)."""
    entries = [None] * 12
    for entry, size in PACK_FONT_SIZES.items():
        data, chars = font_sprite(size)
        entries[entry] = data
        entries[PACK_FONT_MAPS[entry]] = char_map(chars)
    return pack(entries)


def pack_sprites():
    """/480_800/7: entry i = sprite id i (entry 0 the splash, stage 2; the rest by step 140)."""
    return pack([SPRITES.get(i, sprite_placeholder(i))() for i in range(SPRITE_COUNT)])


def main():
    write("0", pack_sounds())
    write("1", pack_trig())
    write(RES + "/2", pack_layers())
    write(RES + "/5", pack_fonts())
    write(RES + "/7", pack_sprites())
    write(RES + "/EN", text_table(texts()))
    for name, size in sorted(DFF_SIZES.items()):
        write(RES + "/" + name, font_sprite(size)[0])


if __name__ == "__main__":
    main()
