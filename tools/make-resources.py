#!/usr/bin/env python3
"""Writes the game's binary resources under src/main/resources/res/<id>, in the
byte formats their loaders read (SpriteSet, ScriptPlayer, ImageCache): the menu
flow script, placeholder sprite sets (plain rectangles sized for the layout),
silent music and the (empty) palette table. Run from the project root."""
import os, struct, zlib

OUT = 'src/main/resources/res'

def s8(v): return struct.pack('>b', v)
def u8(v): return struct.pack('>B', v & 0xFF)
def s16(v): return struct.pack('>h', v)
def s32(v): return struct.pack('>I', v & 0xFFFFFFFF)

def write(rid, data):
    with open(os.path.join(OUT, str(rid)), 'wb') as f:
        f.write(data)

# ---- placeholder sprite sets: 16-bit coordinates, one filled rectangle a frame ----
def sprite(w, h, frames=1, ms=100, centered=True, colour=None, cyclic=True, cell=None, cells=None):
    ox, oy = (w // 2, h // 2) if centered else (0, 0)
    cw, ch = cell or (w, h)
    b = u8(1) + u8(frames) + u8(1 if cyclic else 0) + u8(0)
    b += s16(ox) + s16(oy) + s16(w) + s16(h) + u8(0)
    b += u8(0xFF) * frames + u8(ms if frames > 1 else 0) * frames + u8(0)
    for f in range(frames):
        b += s16(0) + s16(0)
        marks = cells or [(i, -ox, -oy, cw, ch) for i in range(10)]
        b += u8(len(marks)) + b''.join(u8(i) + s16(x) + s16(y) + s16(mw) + s16(mh) for i, x, y, mw, mh in marks)
        c = colour if colour is not None else 0xFF000000 | ((0x406080 + f * 0x081008) & 0xFFFFFF)
        b += s16(1) + u8(2) + s32(c) + s16(-ox) + s16(-oy) + s16(w) + s16(h)
    return b

IDS = [65570, 65578, 65583, 65584, 65586, 65589, 65591, 65595, 65596, 65597, 65599, 65600, 65602, 65603,
       65604, 65606, 65608, 65609, 65617, 65624, 65625, 65626, 65631, 65633, 65635, 65639, 65642, 65648,
       65650, 65651, 65658, 65659, 65661, 65663, 65666, 65667, 65669, 65672, 65673, 65674, 65679, 65683,
       65685, 65686, 65694, 65698, 65703, 65714, 65717, 65722, 65725, 65730, 65731, 65733, 65734, 65738,
       65744, 65747, 65748, 65749, 65751, 65753, 65754, 65755, 65761, 65763, 65764, 65765, 65769, 65772,
       65774, 65776, 65777, 65787, 65794, 65796, 65801, 65802, 65803, 65804, 65805, 65806, 65807, 65808,
       65809, 65810, 65811, 65812, 65813, 65815, 0x1009C, 0x10024, 0x10071, 0x10050, 0x100CC, 0x10086, 0x100C3]
SIZES = {
    65631: dict(w=16, h=16, centered=False, colour=0xFF5C9A3C),   # ground tile
    65777: dict(w=16, h=16, frames=86, centered=False, colour=0xFF808080),  # road pieces
    65763: dict(w=16, h=16, centered=False, colour=0xFFC8A060),   # plot
    65599: dict(w=16, h=16, centered=False, colour=0x60FFFFFF),
    65747: dict(w=16, h=16, centered=False, colour=0x8000FF00),
    65764: dict(w=16, h=16, centered=False, colour=0x80FF0000),
    65774: dict(w=16, h=16, colour=0xA0FFFF00),                   # map cursor
    65669: dict(w=200, h=200),
    # the mission card: 4 px border (mark 4), text from y 30 (mark 3), button above y 130 (mark 2)
    65673: dict(w=120, h=140, centered=False, cells=[(0, 0, 0, 120, 140), (1, 0, 0, 120, 140), (2, 0, 0, 120, 130),
                                                    (3, 0, 30, 120, 10), (4, 0, 0, 4, 4)]), 65635: dict(w=120, h=100), 65666: dict(w=160, h=100),
    65583: dict(w=40, h=20), 65663: dict(w=40, h=20), 65730: dict(w=40, h=20), 65626: dict(w=40, h=20),
    65761: dict(w=80, h=20), 65596: dict(w=60, h=20),
    65642: dict(w=8, h=6, frames=2), 65603: dict(w=16, h=16, frames=2),  # a slider: HudLayout reads its second frame
}

def glyphs():
    """a glyph sheet: 30 frames (digits 0-9, then signs), each with its cell"""
    return sprite(6, 9, frames=30, centered=False, cell=(6, 9), colour=0xFF202020)

def main():
    os.makedirs(OUT, exist_ok=True)
    for rid in IDS:
        write(rid, sprite(**SIZES.get(rid, dict(w=16, h=16))))
    for rid in (65697, 65660, 65779):
        write(rid, glyphs())
    write(65542, sprite(120, 40, frames=20, colour=0xFF3070C0))   # splash, 2 s
    write(65543, sprite(160, 60, frames=10, colour=0xFFE0A020))   # title
    # the items (footprints as TileData's table), their icons, the buff icons
    foot = [(1,2),(1,2),(2,1),(2,2),(2,2),(2,2),(2,3),(3,2),(3,3),(3,3),(3,3),(3,4),(4,3),(4,4),(4,4),(4,4),(4,4),
            (2,2),(2,2),(2,2),(2,3),(3,2),(3,3),(3,3),(3,3),(4,3),(4,4),
            (1,1),(1,1),(1,1),(2,1),(2,2),(2,2),(2,2),(3,3),(4,4),(4,4),(4,2),(1,1)]
    for i, (fw, fh) in enumerate(foot):
        write(0x10300 + i, sprite(fw * 16, fh * 16, centered=False, colour=0xFF000000 | (0x9050A0 + i * 0x030507)))
        write(0x10330 + i, sprite(32, 32, colour=0xFF000000 | (0x9050A0 + i * 0x030507)))
    for k in range(14):
        write(0x10360 + k, sprite(12, 12, colour=0xFFFFD000 if k < 10 else 0xFFE04040))
    write(0xB0000, b'')
    # silent music: a MIDI file with one empty track
    track = b'\x00\xff\x51\x03\x07\xa1\x20\x83\x60\xff\x2f\x00'
    midi = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track
    for rid in (65537, 65538, 65539, 65540):
        write(rid, midi)
    write(0x10000, flow())
    # the community client's sprite sheet (GameApp crops its icons from it): blank
    with open(os.path.join(OUT, 'p.png'), 'wb') as f:
        f.write(png(120, 110))

def png(w, h, rgb=(0xE0, 0xE0, 0xE0)):
    raw = b''.join(b'\0' + bytes(rgb) * w for _ in range(h))
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xFFFFFFFF)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))

# ---- the flow script (ScriptPlayer.load / buildPage) ----
# nodes: pages 0-7, links 8-28, branches 29-36
MENUS, GAME, PREFS, SPLASH, NONE = 0, 2, 3, 4, -1
PAGES = 8
JUMPS = {1: 24, 3: 6, 4: 0, 5: 0, 6: 15, 13: 15, 15: 0, 16: 6, 21: 24, 22: 15, 23: 0, 25: 24,
         27: 15, 28: 27, 29: 1, 30: 3, 31: 23, 32: 4, 33: 5, 34: 26, 35: 34, 41: 7}
J_MENU, J_TITLE, J_GAME, J_NEW, J_OPTIONS, J_ABOUT, J_EXIT, J_PAUSE_OPTIONS, J_QUIT = 4, 1, 27, 28, 29, 30, 31, 33, 34

def noimg(n=1): return (s32(-1) + s8(0)) * n

def page(items, title=-1, softkeys=((0, 0xFF), (5, 0xFF)), layout=0, align=0, style=2):
    b = u8(len(items)) + u8(layout) + u8(align) + u8(style) + s32(title) + noimg() + u8(3)
    for sk, jump in softkeys:
        b += s8(sk) + u8(jump)
    for it in items:
        kind = it[0]
        if kind == 0:      # item: label, target jump code
            b += u8(0) + s32(it[1]) + noimg(3) + u8(it[2])
        elif kind == 1:    # choice: label, option labels, target
            b += u8(1) + s32(it[1]) + noimg(4) + u8(len(it[2])) + b''.join(s32(t) for t in it[2])
            b += noimg(len(it[2])) + u8(it[3])
        elif kind == 4:    # label
            b += u8(4) + s32(it[1]) + noimg()
    return b

def link(*codes): return u8(len(codes)) + b''.join(u8(c) for c in codes)

def flow():
    nodes = [None] * 37
    types = [NONE] * 37
    # 0 main menu: entry 0 is Preferences' label, 6-9 the community entries, 11 hidden
    nodes[0] = page([(0, 0, J_GAME), (0, 0, 0xFF), (0, 4, J_NEW), (0, 0, 0xFF), (0, 0, 0xFF), (0, 5, J_OPTIONS),
                     (0, 0, 14), (0, 0, 48), (0, 6, 41), (0, 0, 49), (0, 7, J_ABOUT), (0, 0, 0xFF)],
                    title=1, softkeys=((0, 0xFF), (12, J_EXIT)))
    types[0] = MENUS
    # options: the sound, four entries the code hides, and the operator's order (node 34)
    nodes[1] = page([(1, 8, (9, 10), 17)] + [(0, 0, 0xFF)] * 4 + [(0, 140, 35)], title=20)
    types[1] = MENUS
    # node 2 is not painted (ScriptPlayer.paint): nothing jumps there; the help page is node 7
    nodes[2] = page([])
    nodes[7] = page([(4, 26), (4, 27), (4, 28), (4, 29)], title=25, softkeys=((-1, 0xFF), (5, 0xFF)), layout=1)
    types[7] = MENUS
    nodes[3] = page([(4, 31), (4, 32), (4, 33)], title=30, softkeys=((-1, 0xFF), (5, 0xFF)), layout=1)
    types[3] = MENUS
    nodes[4] = page([(0, 12, 21), (0, 13, 25)], title=11, softkeys=((0, 0xFF), (-1, 0xFF)))
    nodes[5] = page([(4, 20), (1, 8, (9, 10), 7)], title=5)
    types[5] = GAME
    nodes[6] = page([(0, 14, 13), (0, 5, J_PAUSE_OPTIONS), (0, 15, 5), (0, 16, J_QUIT)], title=23,
                    softkeys=((0, 0xFF), (-1, 0xFF)))
    types[6] = GAME
    for n in range(8, 29):
        nodes[n] = link(J_MENU)
    nodes[8] = link(32)                 # splash, then the sound question
    types[8] = SPLASH
    nodes[24] = link(J_MENU)            # title
    types[24] = SPLASH
    for n in (12, 13, 14, 17, 18):
        types[n] = PREFS
    nodes[15] = link()                  # the city
    types[15] = GAME
    nodes[23] = link()                  # exit
    nodes[25] = link(J_GAME)            # notice before the city
    types[25] = GAME
    types[26] = GAME                    # quit without saving? yes 15 (menu), no 16 (pause)
    types[27] = MENUS                   # new city? yes 22 (wipe, city), no 23 (menu)
    types[28] = GAME
    for n in range(29, 37):
        nodes[n] = u8(J_MENU) + u8(J_MENU)
    count = 50
    jt = [JUMPS.get(c, -1) for c in range(count)]
    header = u8(count) + u8(0) + b''.join(s16(t) for t in jt) + u8(5) + u8(PAGES) + u8(29 - PAGES) + u8(8)
    header += b''.join(s8(t) for t in types)
    start = len(header) + 2 * 37 + 1
    offsets, body = [], b''
    for nd in nodes:
        offsets.append(start + len(body))
        body += nd
    return header + b''.join(s16(o) for o in offsets) + u8(8) + body

if __name__ == '__main__':
    main()
