#!/usr/bin/env python3
"""Writes the game's data files into src/main/assets (README "Data files" tells the layout).

    python3 tools/make_assets.py

Plain placeholder data in the formats the game reads (README "Data files"): packs (plain entries),
the English text table, Sprite-format sprites and fonts (README "Sprite data format"), WAV
sounds, the GUI layers and the cosine table. Deterministic: the same files on every run.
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
RES = "480_800"  # resourceDirs[resolutionIndex] for a 480x800 screen; the only resolution made here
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

TEXT_COUNT = 264  # the code reads ids up to 263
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
    return [TEXTS.get(i, "TEXT %d" % i) for i in range(max(TEXT_COUNT, max(TEXTS) + 1))]


# ---- sprites ---------------------------------------------------------------------------------

def sprite_bytes(modules, frames, anims, width, height, palettes, pixels, font=(0, 0, 0, 0), chars=()):
    """modules: (x, y, w, h); frames: (parts [(module, x, y)], rects [(x, y, w, h)]);
    anims: [(frame, ms, x, y)]; palettes: lists of ARGB; chars: (char, frame) pairs."""
    out = s16(len(modules)) + b"".join(s16(*m) for m in modules)
    out += s16(len(frames))
    for parts, rects, *points in frames:  # points: the frame's marker points, (x, y) pairs
        out += s16(len(parts)) + b"".join(s16(*p) for p in parts)
        out += s16(len(rects)) + b"".join(s16(*r) for r in rects)
        out += s16(len(points[0]) if points else 0) + b"".join(s16(*p) for p in (points[0] if points else []))
    out += s16(len(anims))
    for steps in anims:
        out += s16(len(steps)) + b"".join(s16(*s) for s in steps)
    out += s16(width, height, len(palettes), len(palettes[0]))
    out += b"".join(u32(*p) for p in palettes) + bytes(pixels)
    out += s16(*font) + s16(len(chars)) + b"".join(struct.pack("<Hh", c, f) for c, f in sorted(chars))
    return out


BLOCK = 64  # solid shapes are tiled from one BLOCK x BLOCK square per colour


def tile_shapes(shapes, colours, modules, index):
    """The module placements that tile a frame's (x, y, w, h, argb) rectangles from BLOCK squares,
    adding new colours and modules to the sprite's lists."""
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
    return parts


def solid_sprite(frames):
    """One solid shape per frame: each frame is a list of (x, y, w, h, argb) rectangles relative
    to the frame origin. Each frame gets an animation of its own (one step, 200 ms) and its
    bounds as collision rect."""
    colours = [0x00000000]
    modules, index = [], {}
    built = []
    for shapes in frames:
        parts = tile_shapes(shapes, colours, modules, index)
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
BG_TITLE, BG_MENU = 4, 5  # frames 0..3: the world pictures (world select, element 1's frame = world)
# Frames of SPR_BUTTONS: a button's normal and pressed looks, a greyed look, and small marks
BTN_BIG, BTN_BIG_PRESSED, BTN_MODE, BTN_MODE_PRESSED, BTN_SMALL, BTN_SMALL_PRESSED = 0, 1, 2, 3, 4, 5
BTN_GREY, MARK_LOCK, MARK_OFF, MARK_BADGE = 6, 7, 8, 9


def sprite_splash():
    return solid_sprite([centred(360, 240, 0xFFE07020)])


def sprite_backgrounds():
    return solid_sprite([centred(320, 220, c) for c in WORLD_COLOURS] + [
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
    ] + [PANEL_FRAMES[f] for f in range(10, len(PANEL_FRAMES) + 10)])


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
    """The short[] for Sprite.setCharMap: char, frame, char, frame, ..."""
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


# ---- the panels the main menu reaches: layers 1, 5, 6, 8, 9, 14, 15, 16 ----------------------
# Element indices are the ones handleEvent(layer, event, arg) and its helpers name; the comment on
# each element says what the code does with it. Indices the code never names are blank fillers.
# Texts 200..263 are these layers' labels; cGame's shop and help tables name 232..263.

WORLD_COLOURS = [0xFF3FA34D, 0xFFD9A227, 0xFF3F7FD0, 0xFFB04070]  # worlds 0..3 (sprite 1 frames 0..3)

# Frames 10.. of SPR_BUTTONS. 17 and 19 are the shop rows' backgrounds (setShopPage writes 17, or
# 19 on the coin page); the item icons are pageIcons / helpIcons / helpAnimations (anim i = frame i).
ICON_BOOSTER, ICON_SHIELD, ICON_SPECIAL, ICON_CHEST, ICON_HELPER = 10, 11, 12, 13, 14
ICON_TRICK1, ICON_TRICK2, ROW_BG, ICON_TRICK3, ROW_BG_COINS, ICON_TRICK4, ICON_COINS = 15, 16, 17, 18, 19, 20, 21
BTN_LEVEL, BTN_LEVEL_PRESSED, BTN_BOSS, BTN_BOSS_PRESSED, MARK_OWNED, MARK_WORLD_LOCK = 22, 23, 24, 25, 26, 27
BTN_TAB, BTN_TAB_PRESSED, BTN_TAB_ON, BTN_GO, BTN_GO_PRESSED, ICON_INFO = 28, 29, 30, 31, 32, 33
PANEL_FRAMES = {
    ICON_BOOSTER: centred(100, 100, 0xFFE04040), ICON_SHIELD: centred(100, 100, 0xFF40B0E0),
    ICON_SPECIAL: centred(100, 100, 0xFFB060E0), ICON_CHEST: centred(100, 100, 0xFF9A6A30),
    ICON_HELPER: centred(100, 100, 0xFF40C080), ICON_TRICK1: centred(100, 100, 0xFFE0A0C0),
    ICON_TRICK2: centred(100, 100, 0xFFA0E0C0), ROW_BG: centred(460, 125, 0xFF6A4A30),
    ICON_TRICK3: centred(100, 100, 0xFFC0C0F0), ROW_BG_COINS: centred(460, 125, 0xFF4A6A30),
    ICON_TRICK4: centred(100, 100, 0xFFF0F0A0), ICON_COINS: centred(100, 100, 0xFFF0D020),
    BTN_LEVEL: centred(96, 96, 0xFF3A5FCD), BTN_LEVEL_PRESSED: centred(96, 96, 0xFF9FB4F0),
    BTN_BOSS: centred(96, 96, 0xFFC03030), BTN_BOSS_PRESSED: centred(96, 96, 0xFFF09090),
    MARK_OWNED: centred(50, 50, 0xFF20C020), MARK_WORLD_LOCK: centred(150, 150, 0xFF202020),
    BTN_TAB: centred(112, 60, 0xFFD07A10), BTN_TAB_PRESSED: centred(112, 60, 0xFFF5C27A),
    BTN_TAB_ON: centred(112, 60, 0xFF5A3A10), BTN_GO: centred(140, 70, 0xFF2E9E3E),
    BTN_GO_PRESSED: centred(140, 70, 0xFF8FE08F), ICON_INFO: centred(100, 100, 0xFF8080A0),
}

(T_BACK, T_OK, T_CANCEL, T_PREV, T_NEXT, T_ENTER, T_WORLDS, T_YOUR_STARS, T_LEVELS, T_START, T_BUY,
 T_ITEMS, T_TRICKS, T_COINS, T_PLAY_TAB, T_HAVE, T_HELP_TITLE, T_ABOUT_TITLE, T_SOUND_PROMPT,
 T_COINS_LABEL) = range(200, 220)
T_LEVEL_1 = 220  # 220..231: "1".."12"
T_SHOP_NAMES = 232  # 232..244: the shop items' names (page 0: 5, page 1: 4, page 2: 4)
T_SHOP_NOTES = 245  # 245..249: the second line of a shop row (pageNotes)
T_HELP_TEXTS = 250  # 250..263: the catalogue's descriptions
TEXTS.update({
    T_BACK: "BACK", T_OK: "OK", T_CANCEL: "CANCEL", T_PREV: "PREV", T_NEXT: "NEXT", T_ENTER: "ENTER",
    T_WORLDS: "CHOOSE A WORLD", T_YOUR_STARS: "YOUR STARS:", T_LEVELS: "CHOOSE A LEVEL",
    T_START: "START", T_BUY: "BUY", T_ITEMS: "ITEMS", T_TRICKS: "TRICKS", T_COINS: "COINS",
    T_PLAY_TAB: "PLAY", T_HAVE: "YOU HAVE:", T_HELP_TITLE: "HELP", T_ABOUT_TITLE: "ABOUT",
    T_SOUND_PROMPT: "SOUND ON?\nLEFT KEY: YES\nRIGHT KEY: NO", T_COINS_LABEL: "COINS:",
    # the codes' own texts (showStatusText, the next-world prompt)
    91: "BUY IT? PRICE IN COINS: ",
    92: "BUY THIS COIN PACK? PRICE: ",
    94: "ON TO THE NEXT WORLD! LEVEL ",
    95: "THE NEXT WORLD IS LOCKED. BACK TO THE MENU?",
    107: "THIS WORLD IS IN THE FULL GAME ONLY.",
    120: "THE BOSS RESTS FOR 3 HOURS AFTER A TRY. VISIT THE SHOP?",
    121: "THE BOSS IS RESTING (3 HOURS). SKIP TO THE LEVEL AFTER IT?",
    122: "THE LAST BOSS IS RESTING (3 HOURS). GO ON TO THE NEXT WORLD?",
    148: "NOT ENOUGH COINS. BUY A COIN PACK?",
    149: "NOT ENOUGH COINS FOR THIS TRICK. BUY A COIN PACK?",
})
TEXTS.update({T_LEVEL_1 + i: str(i + 1) for i in range(12)})
TEXTS.update({T_SHOP_NAMES + i: n for i, n in enumerate([
    "BOOSTER", "SHIELD", "SPECIAL", "TREASURE CHEST", "HELPER",
    "TRICK 1", "TRICK 2", "TRICK 3", "TRICK 4",
    "500 COINS", "1200 COINS", "3000 COINS", "8000 COINS"])})
TEXTS.update({T_SHOP_NOTES + i: n for i, n in enumerate([
    "FOR ONE LEVEL", "YOURS FOR GOOD", "COIN PACK", "OPENS AT ONCE", "KEPT UNTIL USED"])})
TEXTS.update({T_HELP_TEXTS + i: t for i, t in enumerate([
    "BOOSTER: DOUBLE AWARDS IN YOUR NEXT LEVEL.",
    "SHIELD: GUARDS YOU IN YOUR NEXT LEVEL.",
    "SPECIAL: A SPECIAL ITEM TO KEEP.",
    "TREASURE CHEST: OPENS AT ONCE WITH A PRIZE.",
    "HELPER: STAYS WITH YOU UNTIL USED.",
    "TRICK 1: THE HIPPO LEARNS A NEW JUMP, FOR GOOD.",
    "TRICK 2: THE HIPPO LEARNS A NEW JUMP, FOR GOOD.",
    "TRICK 3: THE HIPPO LEARNS A NEW JUMP, FOR GOOD.",
    "TRICK 4: THE HIPPO LEARNS A NEW JUMP, FOR GOOD.",
    "CATCH THE FALLING COINS: 10 EACH, 2 IF THEY LAND FIRST.",
    "COIN PACKS ARE ON THE SHOP'S COINS PAGE.",
    "HOP OVER THE CREATURES OF EACH WORLD.",
    "FINISH A LEVEL TO OPEN THE NEXT. STARS FOR EACH GOAL.",
    "BOSS LEVELS 6 AND 12 REST 3 HOURS AFTER A TRY."])})


def filler():
    """A blank element (type 0) for an index the code never names."""
    return record(0, 0, 0)


def box_el(x, y, w, h, argb, visible=None):
    """103: a solid box (words 7..10 alpha, red, green, blue); with `visible` given, 104: a box
    shown while word 14 is set (or drawn forced)."""
    el = record(103 if visible is None else 104, x, y)
    el[5], el[6] = w, h
    el[7], el[8], el[9], el[10] = argb >> 24 & 255, argb >> 16 & 255, argb >> 8 & 255, argb & 255
    if visible is not None:
        el[14] = visible
    return el


def clip_el(x, y, w, h):
    """107: sets the clip for the elements after it."""
    el = record(107, x, y)
    el[5], el[6] = w, h
    return el


def wrapped(el):
    """A text element whose text wraps in its box (word 12 layout 2)."""
    el[12] = 2
    return el


def small_button(x, y, text, visible=1):
    return button_el(BTN_SMALL, BTN_SMALL_PRESSED, x, y, text, visible=visible)


def tab_button(x, y, text):
    # disabled (word 13) is the open tab's look: setShopPage / setHelpPage disable the open tab
    return button_el(BTN_TAB, BTN_TAB_PRESSED, x, y, text, grey=BTN_TAB_ON)


def layer_sound_prompt():
    """Layer 1, stage 3's "enable sound?" prompt (keys only; the boot list skips the stage)."""
    return [box_el(0, 0, SCREEN_W, SCREEN_H, 0xFF203060),
            wrapped(text_el(T_SOUND_PROMPT, 40, 250, 400, 300, font=F_BIG))]


def layer_world_select():
    """Layer 5 (panel 14): 2/3 previous/next world, 5 back, 7 enter; 1 shows the world's picture
    (its frame = the world), 6 the lock and 8 the stars needed while the world is locked, 12 the
    player's stars. 4 (a free unlock of the world) is not placed: worlds open with stars or a
    purchase."""
    return [
        box_el(0, 0, SCREEN_W, SCREEN_H, 0xFF1C3A2A),                          # 0
        sprite_el(SPR_BACKGROUNDS, 0, 240, 320),                                # 1: world picture
        small_button(85, 560, T_PREV),                                          # 2
        small_button(395, 560, T_NEXT),                                         # 3
        filler(),                                                               # 4
        small_button(240, 720, T_BACK),                                         # 5
        sprite_el(SPR_BUTTONS, MARK_WORLD_LOCK, 240, 320, visible=0),           # 6: lock
        button_el(BTN_MODE, BTN_MODE_PRESSED, 240, 560, T_ENTER),               # 7
        text_el(-1, 165, 290, 150, 60, font=F_BIG, palette=1, visible=0),       # 8: stars needed
        text_el(T_WORLDS, 0, 60, SCREEN_W, 80, font=F_BIG, palette=1),          # 9
        filler(),                                                               # 10
        text_el(T_YOUR_STARS, 20, 630, 280, 40, halign=2),                      # 11
        text_el(-1, 310, 630, 150, 40, palette=1, halign=0),                    # 12: stars (stat 17)
    ]


# Level select grid: cell i at column i % 4, row i / 4 (gridColumns, cellWidth, cellHeight).
GRID_COLUMNS, CELL_W, CELL_H, GRID_X, GRID_Y = 4, 110, 140, 75, 230


def layer_level_select():
    """Layer 6 (panel 13): 3..14 levels 1..12 (6 and 12 the boss levels), 15 back. paintLevelSelect
    draws 16..18 (the stars of goals 0..2) and 19 (a closed level) at each cell of the grid."""
    els = [box_el(0, 0, SCREEN_W, SCREEN_H, 0xFF2E2248),                       # 0
           text_el(T_LEVELS, 0, 60, SCREEN_W, 80, font=F_BIG, palette=1),      # 1
           filler()]                                                           # 2
    for i in range(12):                                                        # 3..14
        boss = i % 6 == 5
        els.append(button_el(BTN_BOSS if boss else BTN_LEVEL, BTN_BOSS_PRESSED if boss else BTN_LEVEL_PRESSED,
                             GRID_X + i % GRID_COLUMNS * CELL_W, GRID_Y + i // GRID_COLUMNS * CELL_H,
                             T_LEVEL_1 + i, font=F_BIG))
    els.append(small_button(240, 720, T_BACK))                                 # 15
    for star in range(3):                                                      # 16..18
        els.append(box_el(GRID_X - 31 + 22 * star, GRID_Y + 54, 18, 18, 0xFFF0E020, visible=0))
    els.append(box_el(GRID_X - 48, GRID_Y - 48, 96, 96, 0xB0000000, visible=0))  # 19
    return els


# Shop rows: row r's top is SHOP_Y + r * SHOP_ROW; four rows show, row 4 starts at the screen's
# bottom edge (page 0, five items, scrolls it up by scrollRanges; pages 1 and 2 have four).
SHOP_Y, SHOP_ROW = 260, 135


def layer_shop():
    """Layer 8 (panel 5): 1..3 the tabs, 4 back, 73 START (shown when a level is chosen); rows
    0..6: 10+r background, 17+r the item's button (its icon), 24+r name, 31+r note, 38+r price,
    45+r/52+r "you have" and the count (pageOwnedStats); 59 the held helper (stat 23), 60..63 owned
    tricks; 71 coins; 72 tickets (hidden by the code). 9 clips the rows, 64 ends the clip."""
    els = [box_el(0, 0, SCREEN_W, SCREEN_H, 0xFF3A2418),                       # 0
           tab_button(100, 110, T_ITEMS), tab_button(240, 110, T_TRICKS),       # 1, 2
           tab_button(380, 110, T_COINS),                                       # 3
           small_button(80, 42, T_BACK),                                        # 4
           text_el(T_SHOP, 160, 12, 160, 60, font=F_BIG, palette=1),            # 5
           filler(),                                                            # 6
           text_el(T_COINS_LABEL, 20, 165, 200, 40, halign=2),                  # 7
           filler(),                                                            # 8
           clip_el(0, SHOP_Y, SCREEN_W, SCREEN_H - SHOP_Y)]                     # 9
    tops = [SHOP_Y + r * SHOP_ROW for r in range(7)]
    els += [sprite_el(SPR_BUTTONS, ROW_BG, 240, t + SHOP_ROW // 2) for t in tops]                       # 10..16
    els += [button_el(ICON_BOOSTER, ICON_BOOSTER, 70, t + SHOP_ROW // 2, T_BUY) for t in tops]              # 17..23
    els += [text_el(-1, 135, t + 10, 250, 36, halign=0) for t in tops]                                   # 24..30
    els += [text_el(-1, 135, t + 48, 250, 34, palette=1, halign=0) for t in tops]                        # 31..37
    els += [text_el(-1, 380, t + 10, 90, 36, palette=1, halign=2) for t in tops]                         # 38..44
    els += [text_el(T_HAVE, 135, t + 88, 150, 34, halign=0) for t in tops]                               # 45..51
    els += [text_el(-1, 290, t + 88, 80, 34, palette=1, halign=0) for t in tops]                         # 52..58
    els.append(sprite_el(SPR_BUTTONS, MARK_BADGE, 420, SHOP_HELD_Y, visible=0))                         # 59
    els += [sprite_el(SPR_BUTTONS, MARK_OWNED, 420, t + 95, visible=0) for t in tops[:4]]               # 60..63
    els += [clip_el(0, 0, SCREEN_W, SCREEN_H), filler(), filler()]                                      # 64..66
    els += [filler() for _ in range(67, 71)]                                                            # 67..70
    els.append(text_el(-1, 230, 165, 200, 40, palette=1, halign=0))                                     # 71: coins
    els.append(text_el(-1, 0, 0, 10, 10, visible=0))                                                    # 72: tickets
    els.append(button_el(BTN_GO, BTN_GO_PRESSED, 400, 42, T_START, visible=0))                          # 73
    return els


SHOP_HELD_Y = SHOP_Y + 4 * SHOP_ROW + 95  # heldHelperYs: element 59 marks row 4, the helper


def dialog_layer(text_first):
    """A box over the dimmed screen with its text and OK / CANCEL (layer 9: 4 the text, 1 OK
    alone; layer 16: 1 the text)."""
    text = wrapped(text_el(-1, 60, 270, 360, 190))
    els = [box_el(40, 250, 400, 310, 0xFF34406C),
           text if text_first else small_button(240, 500, T_OK, visible=0),
           small_button(135, 500, T_OK), small_button(345, 500, T_CANCEL)]
    return els if text_first else els + [text]


def layer_dialog():
    """Layer 9 (panel 4), the confirm / notice dialog: 2 OK, 3 cancel, 1 OK alone (showOkButtonAlone
    shows it instead of 2 and 3), 4 the text (showStatusText)."""
    return dialog_layer(False)


def layer_next_world():
    """Layer 16 (panel 2), the next-world prompt: 1 the text (by nextStage), 2 OK, 3 cancel."""
    return dialog_layer(True)


def layer_help():
    """Layer 14 (panel 0), the item catalogue: 8..11 the four pages, 7/12 previous/next entry,
    6 close; 1 the entry's icon (helpIcons), 3 its picture (sprite helpSprites, animation
    helpAnimations), 4 its text (helpTexts)."""
    return [
        box_el(0, 0, SCREEN_W, SCREEN_H, 0xFF1C4048),                   # 0
        sprite_el(SPR_BUTTONS, ICON_INFO, 120, 280),                    # 1
        text_el(T_HELP_TITLE, 0, 10, SCREEN_W, 60, font=F_BIG, palette=1),  # 2
        sprite_el(SPR_BUTTONS, ICON_INFO, 360, 280),                    # 3
        wrapped(text_el(-1, 40, 370, 400, 180)),                        # 4
        filler(),                                                       # 5
        small_button(240, 720, T_BACK),                                 # 6
        small_button(85, 600, T_PREV),                                  # 7
        tab_button(62, 150, T_ITEMS), tab_button(181, 150, T_TRICKS),   # 8, 9
        tab_button(300, 150, T_COINS), tab_button(419, 150, T_PLAY_TAB),  # 10, 11
        small_button(395, 600, T_NEXT),                                 # 12
    ]


def layer_about():
    """Layer 15 (panel 15): 1 close, 2 text 25 with the app's version."""
    return [box_el(0, 0, SCREEN_W, SCREEN_H, 0xFF282838),
            small_button(240, 720, T_BACK),
            wrapped(text_el(-1, 40, 200, 400, 300, font=F_BIG)),
            text_el(T_ABOUT_TITLE, 0, 60, SCREEN_W, 80, font=F_BIG, palette=1)]


LAYERS.update({1: layer_sound_prompt, 5: layer_world_select, 6: layer_level_select, 8: layer_shop,
               9: layer_dialog, 14: layer_help, 15: layer_about, 16: layer_next_world})


def layer_bytes(elements):
    return b"".join(s16(*w) for w in elements)


# ---- in play: sprites 3, 5..37; layers 2, 3, 7, 10..13, 17..19; world packs ------------------
# The level's sprites, the HUD and the in-game panels, and one pack per world column (cGame
# fileNames). Sprite ids, frames and animations are the ones FontSet and cGame name; element indices
# are the ones handleEvent and its helpers name. Texts 150..199 are these layers' and tables' texts.

def sheet(frames, anims=None, ms=200, markers=()):
    """A Sprite of solid shapes, as solid_sprite, where a frame may be empty ([]) and anims are
    lists of (frame, ms) steps (default: animation i shows frame i for ms). Every shape-bearing
    frame gets its bounds as collision rects 0 and 1, and `markers` as its marker points."""
    colours = [0x00000000]
    modules, index, built = [], {}, []
    for shapes in frames:
        parts = tile_shapes(shapes, colours, modules, index)
        rects = []
        if shapes:
            x0, y0 = min(s[0] for s in shapes), min(s[1] for s in shapes)
            x1, y1 = max(s[0] + s[2] for s in shapes), max(s[1] + s[3] for s in shapes)
            rects = [(x0, y0, x1 - x0, y1 - y0)] * 2
        built.append((parts, rects, list(markers)))
    width = BLOCK * max(1, len(colours) - 1)
    pixels = bytearray(width * BLOCK)
    for row in range(BLOCK):
        for c in range(1, len(colours)):
            pixels[row * width + (c - 1) * BLOCK: row * width + c * BLOCK] = bytes([c]) * BLOCK
    if anims is None:
        anims = [[(f, ms)] for f in range(len(frames))]
    steps = [[(f, t, 0, 0) for f, t in a] for a in anims]
    return sprite_bytes(modules, built, steps, width, BLOCK, [colours], pixels)


def feet(w, h, argb):
    """A shape standing on the frame origin (the floor line), centred on it."""
    return [(-w // 2, -h, w, h, argb)]


def dim(argb, k=0.55):
    r, g, b = argb >> 16 & 255, argb >> 8 & 255, argb & 255
    return 0xFF000000 | int(r * k) << 16 | int(g * k) << 8 | int(b * k)


def alpha(argb, a):
    return a << 24 | argb & 0xFFFFFF


# Creature types 0..11 (FontSet data[10]): sprite id, colour, size, speed (px a frame), bounces.
CREATURE_SPRITES = [17, 18, 19, 20, 21, 22, 24, 25, 37, 5, 6, 7]
CREATURE_COLOURS = [hue(i, 12) for i in range(12)]
CREATURE_SIZES = [(60, 46), (76, 40), (50, 60), (60, 50), (64, 52), (54, 40), (96, 70), (60, 56),
                  (72, 62), (58, 50), (66, 54), (50, 50)]
CREATURE_SPEEDS = [2, 4, 2, 2, 2, 2, 1, 2, 2, 3, 2, 3]
HIPPO_COLOUR = 0xFF8E7CC3
MODE_COLOURS = [0xFFE04848, 0xFF4878E0, 0xFF48C060, 0xFFF0D030, 0xFF40D0D0, 0xFFD048C8]  # modes 0..5
ACTOR_COLOURS = {35: 0xFF7A4A2A, 32: 0xFF30A050, 31: 0xFF3060B0, 28: 0xFF6080A0, 30: 0xFF70C0E0,
                 29: 0xFFB07030}  # the main actor (kind 48): idle, then events 1..5
PICKUP_SPRITE, DROP_SPRITE = 8, 26
SPR_GOALS, SPR_RESULT, SPR_HUD, SPR_TUTORIAL, SPR_TIPS, SPR_CHEST, SPR_WHEEL = 3, 11, 12, 13, 14, 9, 10
SPR_PLAYER, SPR_PLAYER2, SPR_PLAYER_FX, SPR_FOOTER = 16, 36, 33, 34


def sprite_creature(t):
    w, h = CREATURE_SIZES[t]
    # One frame; each of the 24 animations shows it for two 300 ms steps (a knock-out flight
    # lasts 600 ms). Its marker points are where a whole type 6 bursts into three (spawnBurst).
    return lambda: sheet([feet(w, h, CREATURE_COLOURS[t])], [[(0, 300), (0, 300)]] * 24,
                         markers=[(-w // 3, -h // 2), (0, -h), (w // 3, -h // 2)])


def sprite_player(colour):
    # The hippo stands on the floor line; 40 animations (setBodyState picks up to 38).
    return lambda: sheet([feet(80, 70, colour)], [[(0, 250), (0, 250)]] * 40)


def sprite_player_fx():
    """Sheet 33: the player's effects (effectSprite 0 floor dust, 1 landing, 2 pick-up, 3 area hit;
    modeSprite 5..9 the mode auras; frontSprite 23), creatures knocked out in modes 0 and 3 (anims
    10..22, FontSet.setAnimState state 4) and the height marks on the floor line (frames 65..69)."""
    frames = [[] for _ in range(70)]
    frames[0] = feet(110, 14, 0xC0FFFFFF)
    frames[1] = centred(90, 30, 0xE0FFF080)
    frames[2] = centred(60, 60, 0xC080FFFF)
    frames[3] = [(-110, -150, 220, 160, 0x60FFE040)]
    for m, colour in enumerate(MODE_COLOURS):
        frames[4 + m] = [(-60, -100, 120, 120, alpha(colour, 0x70))]
    ko_types = {10: 0, 11: 4, 12: 3, 13: 2, 14: 7, 15: 8, 16: 8, 17: 8, 18: 9, 19: 10, 20: 10, 21: 6, 22: 6}
    for anim, t in ko_types.items():
        w, h = CREATURE_SIZES[t]
        frames[anim] = feet(w, h // 2, dim(CREATURE_COLOURS[t]))
    frames[23] = centred(70, 70, 0xFFFFD700)
    for band in range(5):  # frame 69 high above the floor (small) .. 65 close to it (wide)
        frames[65 + band] = centred(90 - 14 * band, 10, 0x80000000)
    anims = [[(0, 300)], [(1, 300)], [(2, 300)], [(3, 300)], [(1, 200)]]
    anims += [[(4 + m, 200)] for m in (3, 3, 1, 5, 4)]  # auras: 5, 6 mode 3; 7 mode 1; 8 mode 5; 9 mode 4
    anims += [[(a, 300), (a, 300)] for a in range(10, 23)] + [[(23, 400)]]
    return sheet(frames, anims)


def sprite_effects():
    """Sheet 30: the main actor's freeze event (anims 0, 1), a frozen creature's ice (2), a pulse
    (3) and the full-screen freeze (bossSprite 4 in, 5 held, 6 out, drawn at 0, 0)."""
    actor = feet(120, 110, ACTOR_COLOURS[30])
    frames = [actor, actor, feet(80, 66, 0x9090E0FF), centred(90, 90, 0x90FFFFFF),
              [(0, 0, SCREEN_W, SCREEN_H, 0x4080C0FF)], [(0, 0, SCREEN_W, SCREEN_H, 0x3080C0FF)],
              [(0, 0, SCREEN_W, SCREEN_H, 0x20FFFFFF)]]
    anims = [[(f, 300)] for f in range(7)]
    anims[4] = [(4, 400)]
    anims[6] = [(6, 400)]
    return sheet(frames, anims)


def sprite_actor(sid):
    """The main actor (kind 48) in one of its sheets (FontSet.spriteIdsByType); 24 animations.
    Sheet 28 is also the rain's drops (kind 11 in state 2, animation 0)."""
    body = feet(120, 110, ACTOR_COLOURS[sid])
    if sid == 28:
        return sheet([feet(16, 24, 0xFF4060FF), body], [[(0, 300)]] + [[(1, 300)]] * 23)
    return sheet([body] * 6, [[(a % 6, 300)] for a in range(24)])


def sprite_front(colour):
    """Sheets 23 and 27: the front effects of creature types 8 and 10 (12 animations)."""
    return lambda: sheet([centred(40, 40, colour)], [[(0, 300), (0, 300)]] * 12)


def sprite_pickup():
    """Sprite 8: the pick-up (kind 46) by variant 0..6 (the mode it gives): waiting animations
    9..16, leaving 17..24 (FontSet.setPickupState)."""
    colours = MODE_COLOURS + [0xFFFFFFFF]
    frames = [centred(44, 44, c) for c in colours] + [centred(24, 24, c) for c in colours]
    wait = {9: 0, 11: 1, 13: 2, 15: 3, 16: 4, 14: 5, 10: 6}
    leave = {17: 0, 19: 1, 21: 2, 23: 3, 24: 4, 22: 5, 18: 6}
    anims = [[(0, 200)] for _ in range(25)]
    for a, v in wait.items():
        anims[a] = [(v, 200)]
    for a, v in leave.items():
        anims[a] = [(7 + v, 300), (7 + v, 300)]
    return sheet(frames, anims)


def sprite_drop():
    """Sprite 26: the coin drops (kind 11): animations 9 (settled, then paid) and 10 (flying)."""
    coin = centred(22, 22, 0xFFFFD23C)
    return sheet([coin], [[(0, 300), (0, 300)]] * 12)


def sprite_footer():
    """Sprite 34: character 2's floor strip, frame = floor touches (0..3)."""
    return sheet([[(0, 0, SCREEN_W, 40, c)] for c in (0xFF40A040, 0xFFC0C040, 0xFFD08030, 0xFFD03030)])


GOAL_COLOURS = CREATURE_COLOURS + [0xFFFFFFFF, ACTOR_COLOURS[35], 0xFF60C0FF, 0xFFFF9020, 0xFFFFE040]


def sprite_goals():
    """Sprite 3: goal icons, frame = goal type (0..11 creatures, 12 pick-up, 13 boss, 14 time, 15
    combo, 16 score)."""
    return sheet([centred(40, 40, c) for c in GOAL_COLOURS])


# Sprite 12, the HUD's and panels' pieces.
(HUD_COIN, HUD_TIMER, HUD_ENERGY_BG, HUD_ENERGY, HUD_MODE_BG, HUD_MODE) = range(6)
HUD_MODE_ICON = 6  # 6..11, by mode (cGame modeIconFrames)
(HUD_PAUSE, HUD_PAUSE_ON, HUD_GOALS, HUD_GOALS_ON, HUD_SHARE, HUD_SHARE_ON, HUD_BOOST0, HUD_BOOST1) = range(12, 20)
(HUD_COMBO, HUD_READY, HUD_GO, HUD_ACHIEVED, HUD_BANNER_BG) = range(21, 26)
(HUD_STAR_SLOT, HUD_STAR, HUD_PAUSE_BG, HUD_DISABLED, HUD_SCREEN_BG) = range(27, 32)
ANIM_GO, ANIM_COMBO, ANIM_ACHIEVED = 0, 1, 2


def sprite_hud():
    frames = [[] for _ in range(32)]
    frames[HUD_COIN] = centred(28, 28, 0xFFFFD23C)
    frames[HUD_TIMER] = centred(28, 28, 0xFFB0E0FF)
    frames[HUD_ENERGY_BG] = [(0, 0, 204, 24, 0xFF202020)]
    frames[HUD_ENERGY] = [(0, 0, 200, 20, 0xFF30D050)]
    frames[HUD_MODE_BG] = [(0, 0, 24, 104, 0xFF202020)]
    frames[HUD_MODE] = [(0, 0, 20, 100, 0xFFFF9020)]
    for m, colour in enumerate(MODE_COLOURS):
        frames[HUD_MODE_ICON + m] = centred(36, 36, colour)
    frames[HUD_PAUSE], frames[HUD_PAUSE_ON] = centred(64, 56, 0xFF506080), centred(64, 56, 0xFFA0B0D0)
    frames[HUD_GOALS], frames[HUD_GOALS_ON] = centred(100, 44, 0xFF208080), centred(100, 44, 0xFF80D0D0)
    frames[HUD_SHARE], frames[HUD_SHARE_ON] = centred(100, 44, 0xFF7040A0), centred(100, 44, 0xFFB090E0)
    frames[HUD_BOOST0], frames[HUD_BOOST1] = centred(28, 28, 0xFFE04040), centred(28, 28, 0xFF40B0E0)
    frames[HUD_COMBO] = centred(140, 8, 0xFFFF9020)
    frames[HUD_READY], frames[HUD_GO] = centred(260, 90, 0xFFF0D030), centred(260, 90, 0xFF30C050)
    frames[HUD_ACHIEVED] = centred(240, 60, 0xFFFFD700)
    frames[HUD_BANNER_BG] = [(0, 0, 400, 150, 0xC0202840)]
    frames[HUD_STAR_SLOT], frames[HUD_STAR] = centred(28, 28, 0xFF606060), centred(28, 28, 0xFFFFD700)
    frames[HUD_PAUSE_BG] = [(0, 0, 360, 600, 0xE0203048)]
    frames[HUD_DISABLED] = centred(280, 90, 0xB0202020)
    frames[HUD_SCREEN_BG] = [(0, 0, SCREEN_W, SCREEN_H, 0xFF283850)]
    anims = [[(f, 200)] for f in range(32)]
    anims[ANIM_GO] = [(HUD_READY, 700), (HUD_GO, 600)]
    anims[ANIM_COMBO] = [(HUD_COMBO, 700)]
    anims[ANIM_ACHIEVED] = [(HUD_ACHIEVED, 1200)]
    return sheet(frames, anims)


# Sprite 11, the result panels: backgrounds, stars, banners (anims 14..17), the character icons
# (frames 144..146, layer 11 element 2) and the hippo's pedestal (frame 148, paintResultPedestal).
RES_BG, RES_BG_BOSS, RES_BG_MODE, RES_STAR_SLOT, RES_STAR, RES_RING, RES_ALL_STARS = range(7)
RES_WON, RES_LOST, RES_BOSS, RES_MODE, RES_FLASH = range(7, 12)
ANIM_STAR, ANIM_RING, ANIM_ALL_STARS, ANIM_FLASH = 1, 2, 3, 11
ANIM_WON, ANIM_LOST, ANIM_BOSS_BANNER, ANIM_MODE_BANNER = 14, 15, 16, 17


def sprite_result():
    frames = [[] for _ in range(149)]
    frames[RES_BG] = [(0, 0, SCREEN_W, SCREEN_H, 0xFF1B3A6B)]
    frames[RES_BG_BOSS] = [(0, 0, SCREEN_W, SCREEN_H, 0xFF5A1E1E)]
    frames[RES_BG_MODE] = [(0, 0, SCREEN_W, SCREEN_H, 0xFF1E5A3A)]
    frames[RES_STAR_SLOT], frames[RES_STAR] = centred(64, 64, 0xFF505060), centred(64, 64, 0xFFFFD700)
    frames[RES_RING] = centred(88, 88, 0x80FFFFFF)
    frames[RES_ALL_STARS] = centred(320, 50, 0xFFFFD700)
    frames[RES_WON], frames[RES_LOST] = centred(380, 90, 0xFF30B050), centred(380, 90, 0xFFD03030)
    frames[RES_BOSS], frames[RES_MODE] = centred(380, 90, 0xFFE08020), centred(380, 90, 0xFF20A0A0)
    frames[RES_FLASH] = centred(480, 100, 0x60FFFFFF)
    for c in range(3):
        frames[144 + c] = centred(80, 80, MODE_COLOURS[c])
    frames[148] = [(-92, 0, 184, 30, 0xFF8A5A2A)]
    anims = [[(f, 200)] for f in range(18)]
    anims[ANIM_STAR], anims[ANIM_RING] = [(RES_STAR, 400)], [(RES_RING, 400), (12, 100)]  # 12: empty
    anims[ANIM_ALL_STARS], anims[ANIM_FLASH] = [(RES_ALL_STARS, 800)], [(RES_FLASH, 500)]
    anims[ANIM_WON], anims[ANIM_LOST] = [(RES_WON, 600)], [(RES_LOST, 600)]
    anims[ANIM_BOSS_BANNER], anims[ANIM_MODE_BANNER] = [(RES_BOSS, 600)], [(RES_MODE, 600)]
    return sheet(frames, anims)


def sprite_tutorial():
    """Sprite 13, the tutorial's (layer 7) animations: 2 and 4 open, 3 and 5 close (element 0), 10
    and 11 the hint shows and goes (element 2), 12 and 13 the boss level's note opens and closes
    (element 5)."""
    frames = [centred(400, 260, 0xF0304060), centred(200, 130, 0xA0304060), centred(30, 30, 0xFFFFFFFF),
              centred(20, 20, 0x80FFFFFF)]
    anims = [[(0, 300)] for _ in range(14)]
    for a in (3, 5, 13):
        anims[a] = [(1, 200)]
    anims[10], anims[11] = [(2, 400), (3, 200), (2, 400)], [(3, 200)]
    return sheet(frames, anims)


TIP_FRAMES = 14  # sprite 14: tip pictures 0..12 (layer 3 element 5), 13 the tilt hint (layer 7)


def sprite_tips():
    # By tip (texts 150..162): the hippo, a creature, combo, energy, the floor, a bubble, the main
    # actor, a coin, a star, a boss creature, the timer, the chest, pause; then the tilt hint.
    colours = [HIPPO_COLOUR, CREATURE_COLOURS[0], 0xFFFF9020, 0xFF30D050, 0xFF6D4C2F, MODE_COLOURS[3],
               ACTOR_COLOURS[35], 0xFFFFD23C, 0xFFFFD700, CREATURE_COLOURS[3], 0xFFB0E0FF, 0xFF8A5A2A,
               0xFF506080, HIPPO_COLOUR]
    return sheet([centred(120, 90, c) for c in colours])


CHEST_PRIZES = {44: 0xFFE04040, 45: 0xFF40B0E0, 50: 0xFFB060E0, 51: 0xFF40C080,
                81: 0xFFFFE070, 82: 0xFFFFD23C, 83: 0xFFF0B020, 84: 0xFFE09000}


def sprite_chest():
    """Sprite 9, the reward chest (layer 17): animation 0 closed, 1 opening, 2 open; frames 44..51
    and 81..84 the prizes."""
    frames = [[] for _ in range(85)]
    frames[0], frames[1], frames[2] = centred(180, 130, 0xFF8A5A2A), centred(180, 150, 0xFFB07A3A), centred(180, 160, 0xFFFFD700)
    for f, c in CHEST_PRIZES.items():
        frames[f] = centred(90, 90, c)
    for f in (46, 47, 48, 49):
        frames[f] = frames[81]
    anims = [[(0, 300)], [(1, 400), (2, 300)], [(2, 300)]]
    return sheet(frames, anims)


# Sprite 10, the bonus roulette (layer 19): prize k (0..7) sits at WHEEL[k]; frames 13..20 ring it
# (element 0), 1..8 mark the won one, 21..28 are the prizes; animations 1 (start), 2 (stopped) and
# 3 (spinning) of the spinner (element 9).
WHEEL = [(90, 330), (190, 330), (290, 330), (390, 330), (390, 450), (290, 450), (190, 450), (90, 450)]
WHEEL_COLOURS = [MODE_COLOURS[3], 0xFFFFFFFF, ACTOR_COLOURS[31], MODE_COLOURS[2], MODE_COLOURS[0],
                 ACTOR_COLOURS[29], MODE_COLOURS[1], MODE_COLOURS[5]]


def sprite_wheel():
    frames = [[] for _ in range(29)]
    frames[0] = centred(60, 60, 0xFF606070)
    for k, (x, y) in enumerate(WHEEL):
        frames[1 + k] = centred(96, 96, 0xFFFFD700)
        frames[13 + k] = [(x - 240 - 48, y - 390 - 48, 96, 96, 0xFFFFFFFF)]
        frames[21 + k] = centred(64, 64, WHEEL_COLOURS[k])
    frames[9] = centred(60, 60, 0xFFFF9020)
    anims = [[(0, 200)], [(9, 200)], [(0, 200)], [(9, 100), (0, 100)]] + [[(f, 200)] for f in range(4, 29)]
    return sheet(frames, anims)


SPRITES.update({SPR_GOALS: sprite_goals, SPR_RESULT: sprite_result, SPR_HUD: sprite_hud,
                SPR_TUTORIAL: sprite_tutorial, SPR_TIPS: sprite_tips, SPR_CHEST: sprite_chest,
                SPR_WHEEL: sprite_wheel, SPR_PLAYER: sprite_player(HIPPO_COLOUR),
                SPR_PLAYER2: sprite_player(0xFF6A5A9A), SPR_PLAYER_FX: sprite_player_fx,
                SPR_FOOTER: sprite_footer, 30: sprite_effects, 23: sprite_front(0xFFC0C0C0),
                27: sprite_front(0xFFFF6030), PICKUP_SPRITE: sprite_pickup, DROP_SPRITE: sprite_drop})
SPRITES.update({t_sprite: sprite_creature(t) for t, t_sprite in enumerate(CREATURE_SPRITES)})
SPRITES.update({sid: (lambda s: lambda: sprite_actor(s))(sid) for sid in (35, 32, 31, 28, 29)})

# Texts: the code's own (FontSet 27..29, chest 105/106, tutorial 110..119, roulette 126..133) and
# the ids these tables and layers name (150..199).
T_TIPS, T_MODE_NAMES, T_PRIZES = 150, 163, 166  # cGame tipTextIds, prizeTextIds
(T_GET_READY, T_TAP_TO_PLAY, T_SCORE, T_COMBO, T_GOAL, T_GOALS, T_PAUSED, T_TAP_CONTINUE, T_TILT_HINT,
 T_BONUS, T_MENU, T_RETRY, T_NEXT_LEVEL, T_RESUME, T_RESTART, T_SPIN, T_SHARE, T_PAUSE_MARK, T_BEST,
 T_TRY_AGAIN, T_BOSS_DONE, T_TICKETS_LEFT) = range(178, 200)
TEXTS.update({
    27: "COMBO", 28: "PTS", 29: "COINS",
    105: "TAP THE CHEST", 106: "YOU GOT ",
    110: "CATCH A BUBBLE FOR A POWER", 111: "JUMP ON THE BIG ONE",
    112: "BOSS: STOMP THE LIME ONES", 113: "BOSS: STOMP THE GREEN ONES", 114: "BOSS: STOMP THE SKY BLUE ONES",
    115: "BOSS: LAST UNTIL TIME IS UP", 116: "BOSS: STOMP THE BLUE ONES", 117: "BOSS: STOMP THE VIOLET ONES",
    118: "BOSS: STOMP THE PINK ONES", 119: "BOSS: STOMP THE CYAN ONES",
    126: "SUPER JUMP", 127: "SPIN AGAIN", 128: "SWIPE", 129: "QUICK HOPS", 130: "STOMP ALL",
    131: "PATROL", 132: "HIGH JUMP", 133: "TILT BACKWARDS",
    150: "TILT TO STEER", 151: "LAND ON CREATURES", 152: "CHAIN HITS FOR COMBOS", 153: "BIG COMBOS FILL ENERGY",
    154: "THE FLOOR COSTS ENERGY", 155: "BUBBLES GIVE POWERS", 156: "WAKE THE BIG ONE",
    157: "COINS BUY ITEMS", 158: "STARS OPEN WORLDS", 159: "BEAT THE BOSS LEVELS", 160: "WATCH THE TIMER",
    161: "CHESTS HOLD PRIZES", 162: "TAP II TO PAUSE",
    163: "MODE 1: ENDLESS", 164: "MODE 2: STAGES", 165: "MODE 3: THREE FALLS",
    166: "A BOOSTER", 167: "A SHIELD", 168: "COINS", 169: "COINS", 170: "COINS", 171: "COINS",
    172: "A SPECIAL ITEM", 173: "10 TICKETS", 174: "50 COINS", 175: "100 COINS", 176: "200 COINS",
    177: "500 COINS",
    T_GET_READY: "GET READY", T_TAP_TO_PLAY: "TAP TO PLAY", T_SCORE: "SCORE", T_COMBO: "COMBO",
    T_GOAL: "GOAL", T_GOALS: "GOALS", T_PAUSED: "PAUSED", T_TAP_CONTINUE: "TAP TO CONTINUE",
    T_TILT_HINT: "TILT TO STEER, LAND ON THEM", T_BONUS: "BONUS", T_MENU: "MENU", T_RETRY: "RETRY",
    T_NEXT_LEVEL: "NEXT", T_RESUME: "RESUME", T_RESTART: "RESTART", T_SPIN: "SPIN", T_SHARE: "SHARE",
    T_PAUSE_MARK: "II", T_BEST: "BEST", T_TRY_AGAIN: "TRY AGAIN!", T_BOSS_DONE: "BOSS LEVEL DONE",
    T_TICKETS_LEFT: "TICKETS",
})


def anim_el(sprite, anim, x, y, once=True, visible=1):
    """101 playing animation anim; once: stops on its last frame and sets word 9 (frame -2)."""
    return sprite_el(sprite, -2 if once else 0, x, y, visible=visible, anim=anim)


def layer_hud():
    """Layer 2, the HUD (panel 11; cGame.enterLevelScreen and handleEvent(2, ...))."""
    return [
        text_el(-1, 44, 8, 120, 34, halign=0),                                   # 0: coins
        sprite_el(SPR_HUD, HUD_COIN, 24, 25),                                    # 1
        text_el(-1, 160, 24, 160, 34, font=F_BIG, palette=1),                   # 2: score
        text_el(T_SCORE, 160, 2, 160, 24),                                       # 3
        sprite_el(SPR_HUD, HUD_TIMER, 352, 79, visible=0),                       # 4: timer shown
        sprite_el(SPR_HUD, HUD_MODE_BG, 446, 108, visible=0),                    # 5: mode on
        sprite_el(SPR_HUD, HUD_ENERGY_BG, 20, 66),                               # 6
        sprite_el(SPR_HUD, HUD_MODE_ICON, 458, 236, visible=0),                  # 7: mode icon
        clip_el(448, 110, 20, 100),                                              # 8: mode time left
        sprite_el(SPR_HUD, HUD_MODE, 448, 110, visible=0),                       # 9
        clip_el(22, 68, 200, 20),                                                # 10: energy (stat 1)
        sprite_el(SPR_HUD, HUD_ENERGY, 22, 68),                                  # 11
        clip_el(0, 0, SCREEN_W, SCREEN_H),                                       # 12
        filler(),                                                                 # 13
        button_el(HUD_PAUSE, HUD_PAUSE_ON, 444, 36, T_PAUSE_MARK, sprite=SPR_HUD, grey=-1),  # 14: pause
        text_el(-1, 140, 150, 200, 40, font=F_BIG, palette=1, visible=0),       # 15: combo count
        anim_el(SPR_HUD, ANIM_COMBO, 240, 194, visible=0),                       # 16
        anim_el(SPR_HUD, ANIM_GO, 240, 400),                                     # 17: start
        anim_el(SPR_HUD, ANIM_ACHIEVED, 240, 300, visible=0),                    # 18: star reached
        sprite_el(SPR_HUD, HUD_BOOST0, 250, 79, visible=0),                      # 19: boosters
        sprite_el(SPR_HUD, HUD_BOOST1, 286, 79, visible=0),                      # 20
        filler(), filler(), filler(),                                               # 21..23
        button_el(HUD_GOALS, HUD_GOALS_ON, 60, 122, T_GOALS, sprite=SPR_HUD, grey=-1),  # 24: goals
        button_el(HUD_SHARE, HUD_SHARE_ON, 60, 172, T_SHARE, sprite=SPR_HUD, grey=-1, visible=0),  # 25
        text_el(-1, 370, 64, 70, 30, halign=0, visible=0),                       # 26: timer
        box_el(0, 0, SCREEN_W, SCREEN_H, 0x00FFFFFF),                            # 27: the white fade
    ]


def layer_loading():
    """Layer 3, the loading stage (4): element 4 blinks once loaded, 5 and 6 are the tip."""
    return [
        box_el(0, 0, SCREEN_W, SCREEN_H, 0xFF182838),                            # 0
        text_el(T_GET_READY, 0, 120, SCREEN_W, 60, font=F_BIG, palette=1),      # 1
        filler(), filler(),                                                        # 2, 3
        text_el(T_TAP_TO_PLAY, 0, 640, SCREEN_W, 60, font=F_BIG, visible=0),    # 4
        sprite_el(SPR_TIPS, 0, 240, 360),                                        # 5: tip picture
        wrapped(text_el(-1, 20, 440, SCREEN_W - 40, 80, font=F_MID)),            # 6: tip text
    ]


def layer_tutorial():
    """Layer 7, the tutorial (panel 9; initTutorialScreen, phase = stat 26)."""
    return [
        anim_el(SPR_TUTORIAL, 2, 240, 380, visible=0),                           # 0: phases 0..2
        sprite_el(SPR_TIPS, 13, 240, 330, visible=0),                            # 1: picture
        anim_el(SPR_TUTORIAL, 10, 340, 330, visible=0),                          # 2
        text_el(T_TAP_CONTINUE, 40, 470, 400, 30, visible=0),                    # 3
        text_el(T_TILT_HINT, 40, 410, 400, 40, palette=1, visible=0),           # 4
        anim_el(SPR_TUTORIAL, 12, 240, 380, visible=0),                          # 5: phase 3
        text_el(T_TAP_CONTINUE, 40, 470, 400, 30, visible=0),                    # 6
        text_el(-1, 40, 360, 400, 40, palette=1, visible=0),                     # 7: 112 + difficulty
    ]


def layer_result():
    """Layer 10, a story level's result (panel 6; initLevelEndScreen, updateLevelEndScreen)."""
    stars = [(150, 580), (240, 560), (330, 580)]
    return [
        sprite_el(SPR_RESULT, RES_BG, 0, 0),                                     # 0
        sprite_el(SPR_RESULT, RES_STAR_SLOT, *stars[0]),                         # 1..3
        sprite_el(SPR_RESULT, RES_STAR_SLOT, *stars[1]),
        sprite_el(SPR_RESULT, RES_STAR_SLOT, *stars[2]),
        anim_el(SPR_RESULT, ANIM_STAR, *stars[0], visible=0),                    # 4: finished
        anim_el(SPR_RESULT, ANIM_STAR, *stars[1], visible=0),                    # 5: combo goal
        anim_el(SPR_RESULT, ANIM_STAR, *stars[2], visible=0),                    # 6: score goal
        anim_el(SPR_RESULT, ANIM_RING, *stars[0], visible=0),                    # 7..9
        anim_el(SPR_RESULT, ANIM_RING, 240, 490, visible=0),
        anim_el(SPR_RESULT, ANIM_RING, 240, 440, visible=0),
        small_button(90, 730, T_MENU),                                           # 10
        small_button(240, 730, T_RETRY),                                         # 11
        small_button(390, 730, T_NEXT_LEVEL),                                    # 12
        text_el(-1, 150, 425, 180, 30, palette=1),                               # 13: score
        text_el(-1, 150, 475, 180, 30, palette=1),                               # 14: best combo
        text_el(-1, 330, 425, 140, 30),                                          # 15: score goal
        text_el(-1, 330, 475, 140, 30),                                          # 16: combo goal
        anim_el(SPR_RESULT, ANIM_ALL_STARS, 240, 640, visible=0),                # 17: three stars
        anim_el(SPR_RESULT, ANIM_WON, 240, 170, visible=0),                      # 18: banner
        small_button(240, 650, T_SHOP, visible=0),                               # 19: shop (lost)
        text_el(T_TRY_AGAIN, 0, 218, SCREEN_W, 36, font=F_BIG, palette=2, visible=0),  # 20
        sprite_el(SPR_HUD, HUD_BOOST0, 240, 300, visible=0),                     # 21 (lost)
        text_el(T_SCORE, 10, 425, 140, 30, halign=0),                            # 22
        text_el(T_COMBO, 10, 475, 140, 30, halign=0),                            # 23
        text_el(T_GOAL, 330, 390, 140, 30),                                      # 24
    ]


def layer_mode_result():
    """Layer 11, a character mode's result (panel 7)."""
    return [
        sprite_el(SPR_RESULT, RES_BG_MODE, 0, 0),                                # 0
        filler(),                                                                 # 1
        sprite_el(SPR_RESULT, 144, 240, 570),                                    # 2: character
        text_el(T_SCORE, 10, 425, 140, 30, halign=0),                            # 3
        text_el(T_COMBO, 10, 475, 140, 30, halign=0),                            # 4
        text_el(T_BEST, 330, 390, 140, 30),                                      # 5
        filler(),                                                                 # 6
        small_button(90, 730, T_MENU),                                           # 7
        small_button(240, 650, T_SHARE, visible=0),                              # 8
        small_button(390, 730, T_RETRY),                                         # 9: uses a ticket
        text_el(-1, 150, 425, 180, 30, palette=1),                               # 10: score
        filler(),                                                                 # 11
        text_el(-1, 150, 475, 180, 30, palette=1),                               # 12: best combo
        filler(),                                                                 # 13
        text_el(-1, 330, 425, 140, 30),                                          # 14: record score
        filler(),                                                                 # 15
        text_el(-1, 330, 475, 140, 30),                                          # 16: record combo
        filler(),                                                                 # 17
        anim_el(SPR_RESULT, ANIM_FLASH, 240, 170),                               # 18
        anim_el(SPR_RESULT, ANIM_MODE_BANNER, 240, 170, visible=0),              # 19: banner
        sprite_el(SPR_HUD, HUD_COIN, 300, 730, visible=0),                       # 20
        text_el(-1, 320, 760, 100, 30, visible=0),                               # 21: tickets
        sprite_el(SPR_HUD, HUD_COIN, 300, 730, visible=0),                       # 22
    ]


def layer_goals():
    """Layer 12, the goals banner (panel 12): slides in from the left (panelOffsets[12][0])."""
    return [
        sprite_el(SPR_HUD, HUD_BANNER_BG, 40, 200),                              # 0
        text_el(T_GOALS, 40, 204, 400, 30, palette=1),                           # 1
        text_el(-1, 120, 240, 200, 40, halign=0),                                # 2: goal 1
        text_el(-1, 120, 295, 200, 40, halign=0),                                # 3: goal 2
        sprite_el(SPR_GOALS, 0, 90, 260),                                        # 4: goal icons
        sprite_el(SPR_GOALS, 0, 90, 315),                                        # 5
        sprite_el(SPR_HUD, HUD_STAR_SLOT, 340, 270),                             # 6..11: the stars
        sprite_el(SPR_HUD, HUD_STAR, 340, 270, visible=0),
        sprite_el(SPR_HUD, HUD_STAR_SLOT, 375, 270),
        sprite_el(SPR_HUD, HUD_STAR, 375, 270, visible=0),
        sprite_el(SPR_HUD, HUD_STAR_SLOT, 410, 270),
        sprite_el(SPR_HUD, HUD_STAR, 410, 270, visible=0),
    ]


def layer_pause():
    """Layer 13, the pause panel (panel 1)."""
    return [
        sprite_el(SPR_HUD, HUD_PAUSE_BG, 60, 110),                               # 0
        button_el(BTN_BIG, BTN_BIG_PRESSED, 240, 230, T_RESUME, font=F_BIG),    # 1
        button_el(BTN_BIG, BTN_BIG_PRESSED, 240, 340, T_RESTART, font=F_BIG),   # 2
        small_button(160, 450, T_MUSIC),                                         # 3
        small_button(320, 450, T_SOUND),                                         # 4
        small_button(240, 550, T_MENU),                                          # 5: quit
        sprite_el(SPR_BUTTONS, MARK_OFF, 320, 450),                              # 6: sound off
        sprite_el(SPR_BUTTONS, MARK_OFF, 160, 450),                              # 7: music off
        small_button(240, 640, T_HELP),                                          # 8
        sprite_el(SPR_HUD, HUD_DISABLED, 240, 340, visible=0),                   # 9: no restart
        text_el(T_PAUSED, 60, 130, 360, 50, font=F_BIG, palette=1),             # 10
    ]


def layer_chest():
    """Layer 17, the reward chest (panel 3)."""
    return [
        sprite_el(SPR_HUD, HUD_SCREEN_BG, 0, 0),                                 # 0: off over the HUD
        text_el(-1, 20, 180, SCREEN_W - 40, 50, font=F_MID, palette=1),          # 1
        filler(),                                                                 # 2
        sprite_el(SPR_CHEST, 0, 240, 470, anim=0),                               # 3: the chest
        sprite_el(SPR_CHEST, 44, 240, 300, visible=0),                           # 4: the prize
        text_el(T_TAP_CONTINUE, 0, 620, SCREEN_W, 40, visible=0),               # 5
    ]


def layer_boss_result():
    """Layer 18, a boss level's result (panel 8)."""
    return [
        sprite_el(SPR_RESULT, RES_BG_BOSS, 0, 0),                                # 0
        text_el(T_SCORE, 10, 425, 140, 30, halign=0),                            # 1
        text_el(T_COMBO, 10, 475, 140, 30, halign=0),                            # 2
        filler(), filler(), filler(), filler(),                                      # 3..6
        small_button(90, 730, T_MENU),                                           # 7
        small_button(390, 730, T_NEXT_LEVEL),                                    # 8
        text_el(-1, 150, 425, 180, 30, palette=1),                               # 9: score
        text_el(-1, 150, 475, 180, 30, palette=1),                               # 10: best combo
        filler(),                                                                 # 11
        anim_el(SPR_RESULT, ANIM_BOSS_BANNER, 240, 170, visible=0),              # 12: banner
        small_button(240, 730, T_SHOP, visible=0),                               # 13
        text_el(T_BOSS_DONE, 0, 550, SCREEN_W, 40, palette=1, visible=0),       # 14
        sprite_el(SPR_RESULT, RES_STAR, 240, 620, visible=0),                    # 15
    ]


def layer_roulette():
    """Layer 19, the bonus roulette (panel 10): character 1 (mode 2) spins it at the start."""
    return ([
        sprite_el(SPR_WHEEL, 13, 240, 390),                                      # 0: ring
    ] + [sprite_el(SPR_WHEEL, 1 + k, x, y, visible=0) for k, (x, y) in enumerate(WHEEL)] + [  # 1..8
        anim_el(SPR_WHEEL, 0, 240, 580, once=False),                             # 9: spinner
    ] + [sprite_el(SPR_WHEEL, 21 + k, x, y) for k, (x, y) in enumerate(WHEEL)] + [  # 10..17
        button_el(BTN_BIG, BTN_BIG_PRESSED, 240, 660, T_SPIN, font=F_BIG),      # 18
        text_el(-1, 0, 200, SCREEN_W, 50, font=F_BIG, palette=1, visible=0),    # 19: prize
        text_el(T_TAP_CONTINUE, 0, 740, SCREEN_W, 40, visible=0),               # 20
        text_el(T_BONUS, 0, 130, SCREEN_W, 50, font=F_BIG),                      # 21
    ])


LAYERS.update({2: layer_hud, 3: layer_loading, 7: layer_tutorial, 10: layer_result, 11: layer_mode_result,
               12: layer_goals, 13: layer_pause, 17: layer_chest, 18: layer_boss_result, 19: layer_roulette})


# World packs (cGame fileNames "/8".."/12": worlds 0..3, column 4 the character modes): entries
# 0..2 the tile layer (README "Tile layer data"), 3..5 the tile sets (story and character 0,
# character 1, character 2: requestSlots), 6 the level objects (spriteIds; cGame.parseScript).
WORLD_FILES = ["8", "9", "10", "11", "12"]
SKIES = [(0xFF70B8F0, 0xFF8CC8F4, 0xFFA8D8F8, 0xFF4CAF50, 0xFF6D4C2F),   # world 0: meadow
         (0xFFF0C070, 0xFFF4D090, 0xFFF8E0B0, 0xFFD0A040, 0xFFA07030),   # 1: desert
         (0xFF90A8C8, 0xFFB0C4DC, 0xFFD0E0F0, 0xFFF0F8FF, 0xFF8090A0),   # 2: snow
         (0xFF182040, 0xFF283060, 0xFF384080, 0xFF406040, 0xFF303030),   # 3: night
         (0xFF506070, 0xFF607080, 0xFF708090, 0xFF808080, 0xFF505050),   # modes (character 0)
         (0xFF505070, 0xFF606080, 0xFF707090, 0xFF8080A0, 0xFF505060),   # character 1
         (0xFF705050, 0xFF806060, 0xFF907070, 0xFFA08080, 0xFF605050)]   # character 2
MAP_W, MAP_H, TILE = 15, 25, 32
FLOOR_Y = SCREEN_H - 80  # FontSet bottomMargin[0]


def tileset(colours):
    """Frames 0..2 sky (top to bottom), 3 the floor's row (sky above the floor line, ground below),
    4 ground; 32 x 32, origin top left."""
    top, mid, low, grass, soil = colours
    cut = FLOOR_Y % TILE
    return sheet([[(0, 0, TILE, TILE, top)], [(0, 0, TILE, TILE, mid)], [(0, 0, TILE, TILE, low)],
                  [(0, 0, TILE, cut, low), (0, cut, TILE, TILE - cut, grass)], [(0, 0, TILE, TILE, soil)]])


def tile_rows():
    floor_row = FLOOR_Y // TILE
    rows = []
    for r in range(MAP_H):
        rows.append(0 if r < 8 else 1 if r < 16 else 2 if r < floor_row else 3 if r == floor_row else 4)
    return bytes(t for t in rows for _ in range(MAP_W))


def level_record(*words):
    words = list(words)
    words[4] = len(words) - 5
    return s16(*words)


def level_objects():
    """The player (kind 44), a template per creature type (45, spawned by FontSet.spawn), the
    pick-up template (46) and the main actor (48: its resting points in words 11..22)."""
    out = level_record(44, 0, SCREEN_W // 2, FLOOR_Y, 0, SPR_PLAYER, 0, 32, 1, 2, 1)
    for t in range(12):
        out += level_record(45, 1 + t, 0, FLOOR_Y, 0, CREATURE_SPRITES[t], 0, 1, 1, 1, t, CREATURE_SPEEDS[t], 1, 0, 0)
    out += level_record(46, 20, 0, 0, 0, PICKUP_SPRITE, 9, 1, 3, 1, 0, 0, 0, 0, 0)
    out += level_record(48, 30, 380, 330, 0, 35, 5, 1, 0, 1, 0, 380, 330, 60, 420, 100, 600, 240, 200,
                        240, 150, 240, 100)
    return out


def pack_world(column):
    header = struct.pack("<HH", MAP_W, MAP_H)
    sets = [tileset(SKIES[column])] + [tileset(SKIES[5]), tileset(SKIES[6])]
    return pack([header, tile_rows(), bytes(MAP_W * MAP_H)] + sets + [level_objects()])


MUSIC = {w: [(262 * 2 ** (n / 12.0), 0.2) for n in notes] for w, notes in
         enumerate([(0, 4, 7, 12), (2, 5, 9, 5), (4, 7, 11, 7), (0, 3, 7, 3), (5, 9, 12, 9)])}  # sounds 0..4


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
    if i in MUSIC:  # the worlds' music (cGame soundIds)
        return wav(MUSIC[i], 0.3)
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
    """/480_800/2: entry i = GUI layer i (step 40)."""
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
    for column, name in enumerate(WORLD_FILES):
        write(RES + "/" + name, pack_world(column))
    for name, size in sorted(DFF_SIZES.items()):
        write(RES + "/" + name, font_sprite(size)[0])


if __name__ == "__main__":
    main()
