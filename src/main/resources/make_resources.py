#!/usr/bin/env python3
"""Writes the game's resources into this folder: blank one-colour placeholder images, the sprite,
unit, level, layout and sound tables, the menu music placeholder and the text screens.
The files it writes ship beside it; run it again only to change them."""
import os
import random
import struct
import zlib
from collections import deque

HERE = os.path.dirname(os.path.abspath(__file__))


def write(name, data):
    with open(os.path.join(HERE, name), "wb") as f:
        f.write(bytes(data))


def png(name, width, height, rgb):
    """A PNG of one flat colour."""
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    rows = b"".join(b"\0" + bytes(rgb) * width for _ in range(height))
    write(name, b"\x89PNG\r\n\x1a\n"
          + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
          + chunk(b"IDAT", zlib.compress(rows))
          + chunk(b"IEND", b""))


def region(width, height, dx, dy):
    """Six bytes: source x, source y, width, height, draw offset x, draw offset y.
    Every region starts at the sheet's corner: a sheet is one flat colour."""
    return [0, 0, width, height, dx & 0xFF, dy & 0xFF]


# Images: (width, height) large enough for every region cut from them.
png("lz.png", 120, 60, (230, 200, 40))     # logo, first splash
png("or2.png", 48, 32, (60, 160, 230))     # emblem, second splash and LOADING
png("or.png", 150, 80, (120, 90, 60))      # menu picture
png("ar.png", 18, 9, (255, 255, 255))      # left and right arrow, 9x9 each
png("f.png", 16, 24, (70, 70, 90))         # HUD strip tile
png("l.png", 32, 28, (150, 150, 150))      # sprites 0..33: ground and layout objects
png("wp.png", 32, 16, (40, 220, 220))      # sprites 34..44: items, icons, trail, crater
png("u0.png", 20, 22, (255, 240, 60))      # unit type 1, the player
png("u1.png", 20, 22, (230, 40, 40))       # unit type 2
png("u2.png", 20, 22, (240, 130, 20))      # unit type 3
png("u3.png", 20, 22, (200, 40, 220))      # unit type 4

# cc: 45 sprites. 0, 1 and 28 are the ground at detail 3, 4 and 5; the other cells of l.png are
# layout objects (walls stand up from their cell, low objects lie in it).
LOW = set(range(72 - 64, 78 - 64)) | {88 - 64, 89 - 64}
cc = []
for s in range(34):
    if s == 0:
        cc += region(12, 6, 10, 5)
    elif s == 1:
        cc += region(20, 10, 6, 3)
    elif s == 28:
        cc += region(28, 14, 2, 1)
    elif s in LOW:
        cc += region(20, 8, 6, 4)
    elif s == 83 - 64:
        cc += region(12, 16, 10, -6)      # barrel
    else:
        cc += region(24, 28, 4, -14)      # wall
for s in range(34, 39):
    cc += region(12, 10, 10, 3)           # items: energy, boost 1, refill 1, boost 2, refill 2
cc += region(10, 10, 0, 0)                # 39: energy icon
cc += region(14, 14, 0, 0)                # 40: boost panel
cc += region(32, 16, 0, 0)                # 41: trail of a type-4 unit
cc += region(20, 10, 6, 3)                # 42: crater
cc += region(0, 0, 0, 0) * 2              # 43, 44: unused
write("cc.png", cc)

# cu: 4 sheets x 14 frames: 4 directions x 3 walking frames, then two dead frames.
# Sheets 1 and 3 leave frames 0, 3, 6 and 9 unbuilt.
SIZES = [(14, 20), (14, 18), (16, 20), (20, 22)]
cu = []
for sheet, (w, h) in enumerate(SIZES):
    for frame in range(14):
        if sheet in (1, 3) and frame in (0, 3, 6, 9):
            cu += [0] * 6
        elif frame >= 12:
            cu += region(16, 8, 8, 4)
        else:
            cu += region(w, h, 16 - w // 2, 10 - h + (frame % 3))
write("cu.png", cu)

# obg: layouts, cell codes row by row. Codes 72..77, 88 and 89 are low (shots pass), 83 a barrel.
LAYOUTS = [
    [[66, 66, 66, 66]],                          # 0 wall row
    [[67], [67], [67], [67]],                    # 1 wall column
    [[68, 68, 68], [68, 0, 0], [68, 0, 0]],      # 2 corner
    [[83]],                                      # 3 barrel
    [[83, 83]],                                  # 4 two barrels
    [[72, 73, 74], [75, 76, 77]],                # 5 bushes
    [[78, 78], [78, 78]],                        # 6 block
    [[0, 79, 0], [79, 79, 79], [0, 79, 0]],      # 7 cross
    [[84, 85, 88, 85, 84]],                      # 8 fence with a gap for shots
    [[86, 0, 86], [0, 89, 0], [86, 0, 86]],      # 9 posts
    [[80, 80, 80, 80], [0, 83, 0, 0]],           # 10 wall with a barrel
    [[90, 0], [91, 93]],                         # 11 rubble
    [[81, 81, 81, 81, 81, 81]],                  # 12 long wall
    [[82, 82], [82, 82], [82, 82]],              # 13 tower
    [[94]],                                      # 14 statue
    [[69, 70, 71], [95, 0, 96], [97, 0, 69]],    # 15 ruin, open at the bottom
]
table, body = [], []
for cells in LAYOUTS:
    table += [len(body) >> 8, len(body) & 0xFF, len(cells[0]), len(cells)]
    for row in cells:
        body += row
table += [0] * (33 * 4 - len(table))
assert len(table) + len(body) <= 1631
write("obg.png", table + body)


def place_layouts(level, width, height, count):
    """Up to count (layout + 1, x, y) triples that fit, keep a free cell between them, and leave
    every free cell of the board reachable from every other."""
    pick = random.Random(level)
    blocked = [[False] * height for _ in range(width)]
    triples = []
    tries = 0
    while len(triples) < 3 * count and tries < 2000:
        tries += 1
        kind = pick.randrange(len(LAYOUTS))
        if level == 1 and len(triples) == 0:
            kind = 3                           # every board has a barrel from the first level on
        cells = LAYOUTS[kind]
        w, h = len(cells[0]), len(cells)
        x = pick.randrange(1, width - w)
        y = pick.randrange(1, height - h)
        near = [(i, j) for i in range(x - 1, x + w + 1) for j in range(y - 1, y + h + 1)]
        if any(blocked[i][j] for i, j in near):
            continue
        trial = [col[:] for col in blocked]
        for j, row in enumerate(cells):
            for i, code in enumerate(row):
                if code:
                    trial[x + i][y + j] = True
        if connected(trial, width, height):
            blocked = trial
            triples += [kind + 1, x, y]
    return triples


def connected(blocked, width, height):
    free = [(i, j) for i in range(width) for j in range(height) if not blocked[i][j]]
    seen = {free[0]}
    todo = deque([free[0]])
    while todo:
        i, j = todo.popleft()
        for a, b in ((i - 1, j), (i + 1, j), (i, j - 1), (i, j + 1)):
            if 0 <= a < width and 0 <= b < height and not blocked[a][b] and (a, b) not in seen:
                seen.add((a, b))
                todo.append((a, b))
    return len(seen) == len(free)


# ll: 22 levels x 75 bytes; the game plays 20 of them, the last two stay zero.
ll = []
for n in range(1, 21):
    max_x = 14 + (n // 2) * 2
    max_y = max_x - 2 * (n % 3 == 0)
    enemies = [2 + (n + 1) // 2, (n - 1) // 2, max(0, (n - 4) // 3)]
    items = [2 + n // 4, 1, n // 3, 1 if n >= 3 else 0, n // 5]
    assert 1 + sum(enemies) <= 33 and enemies[0] >= 1
    layouts = place_layouts(n, max_x + 1, max_y + 1, min(20, 4 + n))
    row = [max_x, max_y] + enemies + items + [0] * 5 + layouts
    ll += row + [0] * (75 - len(row))
ll += [0] * 150
write("ll.png", ll)

# hd and snd: effects 0..10 are distinct slices of tone data; the other 29 entries are empty.
SLICE = 32
hd, snd = [], []
for effect in range(11):
    hd += [(effect * SLICE) >> 8, (effect * SLICE) & 0xFF, 0, SLICE]
    snd += [(effect * 23 + k * 7) & 0x7F for k in range(SLICE)]
hd += [0] * (160 - len(hd))
assert len(snd) <= 395
write("hd.png", hd)
write("snd.png", snd)

# The menu music: placeholder bytes for the phone's sound device.
write("mm.mmf", b"MMMD" + bytes(12))


def text(name, body):
    write(name + ".png", b"_^" + body.replace("\n", "\r\n").encode("ascii") + b"\0")


text("HELP", """MENU
Left and right, or 4 and 6, or up and down, or 2 and 8, pick an item. Fire, 5 or the left soft key chooses it. The right soft key leaves the game, or goes back from OPTIONS.
On this page 2 and 8 scroll, 5 or the right soft key returns.
GAME
Arrows or 2, 4, 6 and 8 walk; 1, 3, 7 and 9 too. The first press in a new direction turns, the next one walks.
Fire, 5 or the left soft key shoots the way you face. Walls stop a shot; bushes and the gap in a fence let it pass. A shot barrel explodes and takes the walls, items and enemies near it with it, and you too if you stand close.
0 switches between the boosts you own. Boost 1 hits three times, boost 2 seven times and breaks walls; each shot uses some of its charge.
Step on an item to take it: energy, a boost, or a refill of its charge.
* shows the map, smaller on large sectors, then hides it.
# or the right soft key opens the menu: Resume, Sound, Details, Speed, Menu (keeps the game for CONTINUE) and Exit.
Clear every enemy of a sector to reach the next one. Enemies that touch you take your energy, and so does the trail that the slow, heavy ones leave. 
""")
text("CREDITS", """A small game studio.
Design, code, pictures and sounds by its team.
Thanks for playing. 
""")
text("INTRODUCTION", """Twenty sectors of the old mine have been taken over by hostile machines.
You go in alone, with a rifle and what supplies you find on the way.
Clear each sector of every machine, and the next one opens to you.
Good luck. 
""")
