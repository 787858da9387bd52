#!/usr/bin/env python3
"""Generates the game's resource files next to this script (src/main/resources).

Placeholder data: enough for the start screen, the sound prompt, the main menu, help, about,
"more games", exit and a new game (map 0, the opening, with the name form, then map 1, the
palace), plus stage 1 (map 2, stage index 1: the player and enemy types 28 and 29 with their
sprite sets, the item table and the drop set 17). Every layout follows the loader that reads it, in src/main/java/GameCanvas.java
(loadImageTables /i, loadImageNames /in, loadSounds + openRecord /str, loadBitmapFont /f,
loadSpriteSet /bin and /a<N>, loadQuests /tabin, loadItems /itbin, loadLevel /s, loadMap /map,
loadMinimap /mm<N>, Image.createImage /last), Actor.load (map actors) and SpriteSet.java (the
/a<N> layout). All numbers are big-endian, as DataInputStream reads them. Images are plain single-colour PNGs (tiles may differ in colour).

Run: python3 make_data.py     (no arguments; rewrites every file it makes)
To extend: add entries to the data tables below (IMAGES, SOUNDS, SPRITE_SETS, LEVELS, MAPS,
MINIMAPS, QUESTS, ITEMS) or a writer function for a new file type built on record_file().
"""
import os
import struct
import zlib

OUT = os.path.dirname(os.path.abspath(__file__))


# ---------------------------------------------------------------- encoding helpers

def u8(v): return struct.pack('>B', v)
def s8(v): return struct.pack('>b', v)
def u16(v): return struct.pack('>H', v)
def s16(v): return struct.pack('>h', v)
def s32(v): return struct.pack('>i', v)
def u32(v): return struct.pack('>I', v)


def utf(s):
    """DataOutputStream.writeUTF (plain UTF-8 is the same for text without NUL or surrogates)."""
    b = s.encode('utf-8')
    return u16(len(b)) + b


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def record_file(records):
    """openRecord layout: u16 N; N x {s32 end; s16 link (-1 = own data)}; the records' data.
    Record i spans [end[i-1], end[i]) counted from the first data byte."""
    table, end = b'', 0
    for r in records:
        end += len(r)
        table += s32(end) + s16(-1)
    return u16(len(records)) + table + b''.join(records)


def png(w, h, colours, tile=None, holes=()):
    """RGB PNG. colours: list of (r, g, b); tile (tw, th) numbered row by row as drawTile does
    gets colours[k % len]; without tile the image is colours[0]. holes: (x, y, w, h) rectangles
    left transparent (the PNG is then RGBA)."""
    tw, th = tile or (w, h)
    cols = max(1, w // tw)
    rows = b''
    for y in range(h):
        row = b'\0'  # filter type 0
        for x in range(w):
            k = (y // th) * cols + min(x // tw, cols - 1)
            row += bytes(colours[k % len(colours)])
            if holes:
                row += b'\0' if any(hx <= x < hx + hw and hy <= y < hy + hh
                                     for hx, hy, hw, hh in holes) else b'\xff'
        rows += row

    def chunk(kind, data):
        return u32(len(data)) + kind + data + u32(zlib.crc32(kind + data) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n'
            + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6 if holes else 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows, 9))
            + chunk(b'IEND', b''))



# ---------------------------------------------------------------- images: /i, /in and the PNGs

GREY = (96, 96, 96)
# Index = image id. The same list is written as /i list 1 (fxImages, ids used by sprite sets),
# /i list 2 (level backgrounds) and /in (UI images, loadImage(k)); /in needs >= 35 names.
# A name is cut at its first '.', the PNG is the file "/" + cut name (no extension).
# (name, width, height, colours, tile[, transparent holes])
IMAGES = [
    ('ui00.png', 1, 1, [GREY], None),                  # 0  loaded by the main menu, never drawn
    ('menutext.png', 56, 98, [(200, 60, 60), (60, 200, 60), (60, 60, 200), (200, 200, 60),
                              (200, 60, 200), (60, 200, 200), (230, 230, 230)], (56, 14)),
                                                       # 1  main-menu labels, tile k = item k
    ('musictile.png', 56, 14, [(0, 220, 0), (220, 0, 0)], (28, 14)),  # 2  music on / off
    ('greyout.png', 56, 14, [(70, 70, 70)], None),     # 3  "continue" without a save
    ('ui04.png', 1, 1, [GREY], None),                  # 4  scene-1 logo (unreachable)
    ('gameover.png', 120, 40, [(120, 0, 0)], None),    # 5  game over (scene 34)
] + [('face%d.png' % k, 64, 80, [GREY], None) for k in range(6, 15)] + [  # 6-14 portraits
    ('ui15.png', 1, 1, [GREY], None),                  # 15
    ('icons.png', 180, 198, [GREY], (18, 18)),         # 16 item icons 18x18, tiles 99/100 used
    ('ui17.png', 1, 1, [GREY], None),                  # 17
    ('minimap.png', 120, 12, [GREY], None),            # 18 minimap cells 12x12
    ('ui19.png', 1, 1, [GREY], None),                  # 19
    ('digits.png', 60, 7, [(255, 255, 255)], None),    # 20 digits 6x7
] + [('skill%d.png' % k, 18, 18, [GREY], None) for k in range(21, 25)] + [  # 21-24 cooldown icons
    ('ui25.png', 1, 1, [GREY], None),                  # 25
    ('stagebg.png', 240, 320, [(20, 20, 40)], None),   # 26 stage select background
] + [('stage%d.png' % k, 40, 24, [GREY], None) for k in range(27, 32)] + [  # 27-31 stage icons
    ('ui32.png', 1, 1, [GREY], None),                  # 32
    ('stagecur.png', 8, 24, [GREY], None),             # 33 stage cursor
    ('star.png', 16, 16, [(255, 220, 0)], None),       # 34
    ('hero.png', 24, 48, [(255, 160, 0)], None),       # 35 player sprite (future /a5)
    ('bg0.png', 240, 160, [(40, 60, 120)], None),      # 36 level backgrounds 0..2
    ('bg1.png', 240, 64, [(40, 100, 60)], None),       # 37
    ('bg2.png', 240, 96, [(90, 70, 40)], None),        # 38
    ('bar.png', 120, 14, [(230, 200, 0)], None),       # 39 transition bar (set 11 only)
    ('logo.png', 160, 80, [(200, 40, 40)], None),      # 40 logo (set 19 anim 0)
    ('prompt.png', 200, 60, [(0, 160, 0), (160, 0, 0)], (100, 60)),
                                                       # 41 sound prompt: left yes / right no
    ('menubg.png', 240, 320, [(20, 50, 30)], None),    # 42 main-menu background (set 43)
    ('panel.png', 240, 320, [(30, 40, 110)], None),    # 43 panel boxes (set 15 slot 0)
    ('cursor.png', 120, 20, [(200, 120, 0)], None),    # 44 cursors, selected row (set 15 slot 1)
    ('hudtop.png', 160, 40, [(60, 60, 60)], None),     # 45 HUD top bar (set 16 anim 0, at 0,0)
    ('hudbottom.png', 240, 24, [(60, 60, 60)], None, [(46, 6, 18, 18), (72, 6, 18, 18)]),
                                                       # 46 HUD bottom bar (set 16 anim 1, at 0,296),
                                                       #    drawn over the '*'/'#' slots at 46/72,302
    ('bossbar.png', 240, 8, [(120, 0, 0)], None),      # 47 boss bar (set 16 anim 2, at 0,50)
    ('mmframe.png', 40, 40, [(0, 0, 80)], None),       # 48 minimap frame (set 16 anim 3, right edge)
    ('slash.png', 40, 8, [(255, 255, 255)], None),     # 49 player's weapon swing (sets 5-10 slot 1)
    ('enemya.png', 28, 48, [(200, 40, 40)], None),     # 50 enemy type 28 (set 28)
    ('enemyb.png', 28, 48, [(150, 60, 200)], None),    # 51 enemy type 29 (set 29)
    ('claw.png', 30, 8, [(255, 120, 0)], None),        # 52 enemy attack swing (sets 28, 29 slot 1)
    ('drop.png', 36, 12, [(255, 230, 0), (230, 230, 230), (0, 220, 120)], (12, 12)),
                                                       # 53 item drop (set 17)
    ('npc.png', 24, 48, [(0, 180, 220)], None),        # 54 palace NPCs (set 20)
    ('story.png', 64, 64, [(200, 200, 255)], None),    # 55 story-page picture (set 21, op 24 only:
                                                       #    the pages release its images)
    ('portal.png', 32, 64, [(160, 0, 255)], None),     # 56 stage exit portal (set 22)
    ('arrow.png', 12, 12, [(255, 255, 255)], None),    # 57 key-prompt arrow (set 18, op 25)
]
LAST = (120, 40, [(80, 80, 160)])                      # /last: exit / more-games image
# /i per-map table: row = map id, column k = k-th background (index into list 2); 25 rows
# cover map ids 0..24, 3 columns (backgrounds 0, 1, 2 are drawn).
LEVEL_BACKGROUNDS = [[36, 37, 38]] * 25


def name_list(count_fmt):
    return count_fmt(len(IMAGES)) + b''.join(utf(i[0]) for i in IMAGES)


def write_images():
    # loadImageTables: s16 n1, n1 UTF; s16 n2, n2 UTF; s16 rows; s8 cols; rows x cols u8
    cols = len(LEVEL_BACKGROUNDS[0])
    write('i', name_list(s16) + name_list(s16) + s16(len(LEVEL_BACKGROUNDS)) + s8(cols)
          + b''.join(bytes(row) for row in LEVEL_BACKGROUNDS))
    # loadImageNames: u16 n, n UTF
    write('in', name_list(u16))
    for name, w, h, colours, tile, *holes in IMAGES:
        write(name.split('.')[0], png(w, h, colours, tile, *holes))
    write('last', png(*LAST))


# ---------------------------------------------------------------- /str sound bank

def midi(notes, ticks=96):
    """Standard MIDI File, format 0, one track, default tempo; notes = [(key, length), ...]."""
    track = b''
    for key, length in notes:
        track += b'\x00\x90' + bytes([key, 0x50]) + vlq(length) + b'\x80' + bytes([key, 0x40])
    track += b'\x00\xff\x2f\x00'
    return (b'MThd' + u32(6) + u16(0) + u16(1) + u16(ticks)
            + b'MTrk' + u32(len(track)) + track)


def vlq(v):
    out = [v & 0x7f]
    v >>= 7
    while v:
        out.insert(0, (v & 0x7f) | 0x80)
        v >>= 7
    return bytes(out)


MIDI, WAV = 0, 1  # type byte = index into GameCanvas.mimeTypes
# Record index = sound id: 0 main-menu music (looped), 1 player hit, 4 sound-prompt jingle;
# others only via script op 45. loadSounds realizes every record at start-up.
SOUNDS = [
    (MIDI, midi([(60, 96), (64, 96), (67, 96), (72, 192)])),  # 0
    (MIDI, midi([(48, 24)])),                                 # 1
    (MIDI, midi([(62, 96), (65, 96)])),                       # 2
    (MIDI, midi([(55, 96), (59, 96)])),                       # 3
    (MIDI, midi([(72, 48), (76, 48), (79, 96)])),             # 4
]


def write_sounds():
    # record = media bytes followed by one type byte (loadSound: recordSize(i) - 1 media bytes)
    write('str', record_file([data + u8(kind) for kind, data in SOUNDS]))


# ---------------------------------------------------------------- /f bitmap font

# (chars, size, glyph bytes): glyph n = size rows x 2 bytes at n*size*2. No glyphs: every
# character falls back to the system font; size still sets baseline (soft-key label height).
FONT = ('', 14, b'')


def write_font():
    chars, size, bits = FONT
    write('f', utf(chars) + s8(size) + s32(len(bits)) + bits)


# ---------------------------------------------------------------- /bin and /a<N> sprite sets

SET_COUNT = 44  # /bin: spriteSets length, must exceed every set id used (43 = main menu)


def part(slot, sx, sy, w, h, dx, dy):
    return (slot, sx, sy, w, h, dx, dy)


def frame(*parts, body=(0, 0, 0, 0), attack=(0, 0, 0, 0)):
    return (parts, body, attack)


def anim(frame_no=0, ticks=1, action=(0, 0, 0, 0, 0), steps=None):
    """action = mask, vx, vy, vz, accel (UI sets: bytes 1, 2 = box width, height, unsigned)."""
    return (action, steps or [(frame_no, ticks)])


def sprite_set(flags, image_ids, frames, anims):
    """SpriteSet.load layout (see SpriteSet.java)."""
    out = u8(flags) + u8(len(image_ids)) + b''.join(u16(i) for i in image_ids)
    out += u8(len(frames))
    for parts, body, attack in frames:
        out += u8(len(parts))
        for p in parts:
            out += u8(p[0]) + b''.join(s16(v) for v in p[1:])
        out += b''.join(s16(v) for v in body + attack)
    out += u8(len(anims))
    for action, steps in anims:
        assert all(-128 <= v <= 255 for v in action), action  # one byte each
        out += bytes(v & 0xff for v in action) + u8(len(steps))
        for f, t in steps:
            out += u8(f) + u8(t)
    return out


def ui_set():
    """Set 15, used by every Panel: anims 0..28, action bytes 1, 2 = box width, height (<= 255).
    Boxes are drawn with their top-left corner at the panel position; anim 21 (help page
    background) is drawn centred on the screen. Anim 1, a choice list's selected row (anim 0 the
    others), comes from the cursor image."""
    boxes = {0: (120, 20), 2: (220, 220), 3: (220, 220), 5: (220, 220),
             7: (160, 80), 8: (200, 80), 11: (220, 200), 18: (220, 200),
             10: (220, 250), 12: (220, 250), 28: (220, 250), 19: (200, 70),
             13: (200, 140), 14: (200, 140), 15: (200, 140), 16: (200, 140), 17: (200, 140),
             20: (200, 140)}
    cursors = {1: (120, 20), 4: (10, 10), 6: (18, 18), 25: (10, 10), 26: (10, 10)}
    frames, anims = [frame()], []  # frame 0 draws nothing
    for a in range(29):
        if a in boxes:
            w, h = boxes[a]
            frames.append(frame(part(0, 0, 0, w, h, 0, 0)))
        elif a in cursors:
            w, h = cursors[a]
            frames.append(frame(part(1, 0, 0, w, h, 0, 0)))
        elif a == 21:
            w, h = 0, 0
            frames.append(frame(part(0, 0, 0, 232, 280, -116, -140)))
        else:
            anims.append(anim(0))
            continue
        anims.append(anim(len(frames) - 1, action=(0, w, h, 0, 0)))
    return sprite_set(0, [43, 44], frames, anims)


def invisible_set(count):
    """Flags 1 (no images, not drawn), one empty frame, count animations of that frame."""
    return sprite_set(1, [], [frame()], [anim(0)] * count)


def player_set():
    """Sets 5..10, the player (map actor type 5; equipItem swaps to 6..10 for weapon ids
    1, 5, 3/4, 8, 7, so those sets are copies). Image slot 0 = hero 35 (24x48, feet on the actor
    point), slot 1 = the swing 49 (equipItem releases imageIds[1] when it swaps sets).
    Flags 8: enemies' attack boxes can hit it. Animation = PLAYER_STATES column 0 of the state:
    0 idle (state 0), 1 walk (mask 1, vx 4; resources.md 3.12), 2 vertical walk (mask 2, vy 2),
    3/4/5/6 combo attacks (states 11/12/13/14, frame 1 has the attack box), 7 state 18,
    8/9 hurt (15/16), 10 knocked up (3 and 5: mask 4|8, vz -6, accel 2 - updatePlayer waits for
    the landing), 11 falling (4, keeps the velocity), 12 lying (7, zeroes vz and accel),
    13 getting up (6), 14 dying (8, frame 4), skills: 15 jump (21), 16 dash (20), 17 skill (19),
    19 skill (17) - all with the wide attack frame 3; 18 unused."""
    body = (-12, -48, 12, 0)
    hero = part(0, 0, 0, 24, 48, -12, -48)
    frames = [frame(hero, body=body),                                         # 0 stand
              frame(hero, part(1, 0, 0, 40, 8, 10, -32), body=body,
                    attack=(0, -44, 52, -4)),                                 # 1 swing ahead
              frame(hero, body=body),                                         # 2 hurt / down
              frame(hero, part(1, 0, 0, 40, 8, 10, -32), part(1, 0, 0, 40, 8, -50, -24),
                    body=body, attack=(-52, -48, 52, 0)),                     # 3 wide swing
              frame(hero)]                                                    # 4 dead: no body box
    anims = [anim(0)] * 20
    anims[1] = anim(0, action=(1, 4, 0, 0, 0))
    anims[2] = anim(0, action=(2, 0, 2, 0, 0))
    anims[3] = anim(steps=[(0, 1), (1, 3), (0, 2)])
    anims[4] = anim(steps=[(0, 1), (1, 3), (0, 2)])
    anims[5] = anim(steps=[(0, 2), (1, 4), (0, 3)])
    anims[6] = anim(steps=[(0, 2), (1, 4), (0, 3)])
    anims[7] = anim(2, 6)
    anims[8] = anim(2, 6)
    anims[9] = anim(2, 8)
    anims[10] = anim(2, 4, action=(12, 0, 0, -6, 2))
    anims[11] = anim(2, 2)
    anims[12] = anim(2, 10, action=(12, 0, 0, 0, 0))
    anims[13] = anim(0, 4)
    anims[14] = anim(4, 20)
    anims[15] = anim(3, 40)
    anims[16] = anim(steps=[(0, 2), (3, 8)])
    anims[17] = anim(steps=[(0, 2), (3, 4), (0, 2), (3, 4)])
    anims[19] = anim(3, 10)
    return sprite_set(8, [35, 49], frames, anims)


def enemy_set(image):
    """Enemy sets (types 27-40; Actor.onLoad gives them ENEMY_STATES). Flags 4|8: enemy side,
    can be hit. Slot 0 = body image (28x48), slot 1 = the swing 52. Animation = ENEMY_STATES
    column 0 of the state: 0 idle (0), 1 walk (1; mask 1, vx 3 - a zero vx means the enemy
    never moves, updateAI), 2 vertical (2; vy 2 = the return leap), 3/4/6/5 attacks
    (states 11/12/13/14, frame 1 has the attack box), 7/8 hurt (15/16), 9 knocked up
    (3, 17, 18: mask 4|8, vz -6, accel 2), 10 falling (4, 19: no mask, keeps the fall; vz 0 lets
    state 4 go on to 7 at once), 11 launched (5: vz -10, accel 2), 12 getting up (6),
    13 lying (7: zeroes vz and accel, else the leftover fall speed would end every later attack
    state at once, updateState case 11-14), 14 dying (8; on its end the actor is removed),
    15 states 9/10."""
    body = (-14, -48, 14, 0)
    me = part(0, 0, 0, 28, 48, -14, -48)
    frames = [frame(me, body=body),
              frame(me, part(1, 0, 0, 30, 8, 10, -30), body=body, attack=(0, -40, 40, -10)),
              frame(me, body=body)]
    swing = [(0, 6), (1, 3), (0, 4)]
    anims = [anim(0)] * 16
    anims[1] = anim(0, action=(1, 3, 0, 0, 0))
    anims[2] = anim(0, action=(2, 0, 2, 0, 0))
    anims[3] = anim(steps=swing)
    anims[4] = anim(steps=swing)
    anims[5] = anim(steps=[(0, 8), (1, 4), (0, 4)])
    anims[6] = anim(steps=swing)
    anims[7] = anim(2, 5)
    anims[8] = anim(2, 8)
    anims[9] = anim(2, 4, action=(12, 0, 0, -6, 2))
    anims[10] = anim(2, 2)
    anims[11] = anim(2, 4, action=(12, 0, 0, -10, 2))
    anims[12] = anim(0, 6)
    anims[13] = anim(2, 12, action=(12, 0, 0, 0, 0))
    anims[14] = anim(2, 16)
    anims[15] = anim(0, 2)
    return sprite_set(4 | 8, [image, 52], frames, anims)


def drop_set():
    """Set 17, item drops (spawnDrop: anim = the item's slot 0..8; the code sets the shared
    set's flags to 0 on every drop). Image 53: yellow = gold (slot 8), grey = equipment and
    materials, green = pills (slot 7); 12x12 on the ground point. No boxes (pickup uses the
    actor's own +-10 box)."""
    frames = [frame(part(0, 12 * k, 0, 12, 12, -6, -12)) for k in range(3)]
    anims = [anim(1)] * 7 + [anim(2), anim(0)]
    return sprite_set(0, [53], frames, anims)


def hud_set():
    """Set 16: anim 0 top bar at (0, 0), 1 bottom bar at (0, 296), 2 boss bar at (0, 50),
    3 minimap frame drawn at (240, 0) (so it extends to the left)."""
    frames = [frame(part(0, 0, 0, 160, 40, 0, 0)),
              frame(part(1, 0, 0, 240, 24, 0, 0)),
              frame(part(2, 0, 0, 240, 8, 0, 0)),
              frame(part(3, 0, 0, 40, 40, -40, 0))]
    return sprite_set(0, [45, 46, 47, 48], frames, [anim(k) for k in range(4)])


def digits_set():
    """Set 3: combo counter (comboSprite, anim 5; frames 5/6 drawn, digit strip =
    fxImages[imageIds[state]], state up to 5) and damage digits (frames 3/4). Seven empty
    frames, anim k shows frame k; six image slots, all the digit strip 20 (10 glyphs of 6x7)."""
    return sprite_set(0, [20] * 6, [frame()] * 7, [anim(k) for k in range(7)])


SPRITE_SETS = {
    # 11: transition bar, drawn at (120, 260); the code covers its right part with a black
    # rectangle at y 274, 14 high, so the bar is image 39 at x 60..180, y 274. Its images must
    # be shared with no other set (released after every transition).
    11: sprite_set(0, [39], [frame(part(0, 0, 0, 120, 14, -60, 14))], [anim(0)]),
    # 19: scene 102, drawn at (120, 160). anim 0 logo (finite, 40 ticks ~ 2 s) -> the code
    # starts anim 1 = sound prompt, waiting for a key (FIRE/left soft: music on, right soft: off);
    # then anim 2 (finite, 10 ticks) ends in the main menu.
    19: sprite_set(0, [40, 41],
                   [frame(part(0, 0, 0, 160, 80, -80, -40)),
                    frame(part(1, 0, 0, 200, 60, -100, -30))],
                   [anim(0, 40), anim(1, 1), anim(1, 10)]),
    15: ui_set(),
    # 43: main-menu background, drawn at (0, 0)
    43: sprite_set(0, [42], [frame(part(0, 0, 0, 240, 320, 0, 0))], [anim(0)]),
    # level sets (new game, loadLevelStep steps 16-24)
    0: invisible_set(1),    # script holder (map actor type 0)
    5: player_set(),        # player (map actor type 5; playerSpriteSet = 5 on a new game)
    6: player_set(),        # player with weapon 1 (equipItem)
    7: player_set(),        # weapon 5
    8: player_set(),        # weapons 3, 4
    9: player_set(),        # weapon 8
    10: player_set(),       # weapon 7
    28: enemy_set(50),      # enemy type 28 (stage 1), drops DROP_TABLE_28
    29: enemy_set(51),      # enemy type 29 (stage 1), drops DROP_TABLE_29
    16: hud_set(),          # HUD + minimap frame (loadMinimap, step 24)
    3: digits_set(),        # combo / damage digits (step 24)
    2: invisible_set(7),    # hit effect, preloaded at step 24
    13: invisible_set(1),   # level-up effect, preloaded at step 24
    17: drop_set(),         # item drop (anim = item slot), preloaded at step 24
    # script actors: plain sets with flags 0 (not solid, not hittable, not counted as enemies
    # by op 54), one frame drawn on the actor point
    20: sprite_set(0, [54], [frame(part(0, 0, 0, 24, 48, -12, -48))], [anim(0)]),  # NPCs
    21: sprite_set(0, [55], [frame(part(0, 0, 0, 64, 64, -32, -32))], [anim(0)]),  # op 24 picture
    22: sprite_set(0, [56], [frame(part(0, 0, 0, 32, 64, -16, -64)), frame()],
                   [anim(0), anim(1)]),  # portal: anim 0 shown, anim 1 (loaded) draws nothing
    # 18: op 25 arrow (showCursorPrompt applies action 0..11 by the prompted key)
    18: sprite_set(0, [57], [frame(part(0, 0, 0, 12, 12, -6, -12))], [anim(0)] * 12),
}


def write_sprite_sets():
    write('bin', s16(SET_COUNT))
    for n, data in SPRITE_SETS.items():
        assert n < SET_COUNT
        write('a%d' % n, data)


# ---------------------------------------------------------------- /s levels, /map maps, /mm<N> minimaps

# /s record = map id. Layer: (type, cols, rows, tileW, tileH); tiles are never read (all 0).
# Layer 0 sets the world size (cols*tileW x rows*tileH; 240 % tileW is used); layers 0..2 pair
# with the map's 3 backgrounds (/i row), so their tileW must be > 0; type of the last layer
# 1 = iso hit boxes. 2x4 tiles of 120x80 = a 240x320 world; the player walks in the band
# mapPixelH-76 < y < mapPixelH, 0 < x < mapPixelW.
LEVEL = [(0, 2, 4, 120, 80), (0, 1, 1, 120, 80), (0, 1, 1, 120, 80)]
# Stage 1 (map 2 = stageMapIds[1]): 4x4 tiles of 120x80 = a 480x320 world, the same walk band.
STAGE1_LEVEL = [(0, 4, 4, 120, 80), (0, 1, 1, 120, 80), (0, 1, 1, 120, 80)]
# Palace (map 1): 6x4 tiles = 720x320, so its NPCs stand apart along the walk band.
PALACE_LEVEL = [(0, 6, 4, 120, 80), (0, 1, 1, 120, 80), (0, 1, 1, 120, 80)]
# Stage 2 (map 7 = stageMapIds[2]): 480x320 like stage 1. Maps 3-6 are unused fillers (records
# are indexed by map id).
LEVELS = [LEVEL, PALACE_LEVEL, STAGE1_LEVEL, LEVEL, LEVEL, LEVEL, LEVEL, STAGE1_LEVEL]


def write_levels():
    # loadLevel: u8 layerCount; per layer s8 type, s16 cols, s16 rows, s8 tileW, s8 tileH,
    # rows x cols s16 tile
    write('s', record_file([
        u8(len(layers)) + b''.join(s8(t) + s16(c) + s16(r) + s8(tw) + s8(th) + s16(0) * (c * r)
                                   for t, c, r, tw, th in layers)
        for layers in LEVELS]))


PLAYER, SCRIPT_HOLDER = 5, 0  # actor types = sprite set ids (type 5 -> playerSpriteSet)
# Enemy types (= their sprite set ids). Actor.onLoad: ANIM_TABLE_B, drop table DROP_TABLE_<type>
# (5 item ids picked 60/10/4/4/1 %, 21 % nothing; gold amount between entries 6 and 7),
# level = params[0] (hp 150 x (2 level + 1), attack 17 x level; a level must be >= 1, calcExp
# divides by it).
WOLF = 28    # DROP_TABLE_28: 66 狼牙, 67 灵石, 68 羽毛, 101 小还丹, 0 木剑
BANDIT = 29  # DROP_TABLE_29: 63 铜钱 (gold), 64 蛛丝, 65 玄铁, 65 玄铁, 0 木剑


def actor(kind, x=0, y=0, anim_no=0, flags=0, layer=10, box=(0, 0, 0, 0), params=()):
    """Actor.load: s16 unused; u8 type; u8 startAnim; s32 flags; s8 layer; s8 param bytes;
    s16 x, y; s16 box[4] (relative to x, y); params x s16."""
    return (s16(0) + u8(kind) + u8(anim_no) + s32(flags) + s8(layer) + s8(2 * len(params))
            + s16(x) + s16(y) + b''.join(s16(v) for v in box) + b''.join(s16(v) for v in params))


def op(code, *args):
    """Script row: s8 op; s8 n; n x s16."""
    return s8(code) + s8(len(args)) + b''.join(s16(v) for v in args)


def map_record(actors, scripts=(), cell=(0, 0), preload=(), strings=()):
    """loadMap record. Header: u8 n1 (0, no textData); u8 n2 (2: minimap col, row of the map);
    s16 nPre, nPre x s16 set ids preloaded at step 24; n2 x s16; s16 nStr, nStr x u16 index,
    nStr x UTF (TEXTS[index], index < 408); s16 nAct, the actors (spawnId = position).
    Triggers: s8 0 (none). Scripts: s8 n; per script s16 id (= owner's spawnId), s16 rows,
    the rows; the last row of a script is never run, so a -1 row ends each one."""
    out = u8(0) + u8(len(cell)) + s16(len(preload)) + b''.join(s16(v) for v in preload)
    out += b''.join(s16(v) for v in cell)
    out += s16(len(strings)) + b''.join(u16(i) for i, _ in strings)
    out += b''.join(utf(t) for _, t in strings)
    out += s16(len(actors)) + b''.join(actors)
    out += s8(0)
    out += s8(len(scripts))
    for sid, rows in scripts:
        rows = list(rows) + [op(-1)]
        out += s16(sid) + s16(len(rows)) + b''.join(rows)
    return out


START = dict(x=120, y=290, box=(-10, -10, 10, 10))  # inside the walk band (244, 320)
NPC = 20       # palace NPC type (= set 20): no per-type update, so its script starts when the
               # player walks into its box (runSequence) and again after leaving and re-entering
PORTAL = 22    # stage exit (set 22), loaded hidden (flag 8: not updated) with anim 1 (draws nothing)
NPC_BOX = (-24, -50, 24, 30)   # around the NPC point: the whole band height, 48 px wide
NAME = '\u4ed9\u5c06 \u8fc7\u5929'  # GameCanvas.gameTitle: wrapText puts the entered name in its place
BOSS = 256     # actor flag: added to bosses (boss HP bar, boss-dead test)
HIDDEN = 8     # actor flag: hidden (update returns at once; still drawn)


def script(rows):
    """Rows with labels: ('L', name) marks the next row; a str argument is a jump to that label
    (ops 3/4 go to target + 1, so the stored value is the label's row - 1); 'END' is the
    appended -1 row (reaching it ends the script: popSequence, looping = false)."""
    labels, n = {}, 0
    for r in rows:
        if r[0] == 'L':
            labels[r[1]] = n
        else:
            n += 1
    labels['END'] = n
    return [op(r[0], *[labels[a] - 1 if isinstance(a, str) else a for a in r[1:]])
            for r in rows if r[0] != 'L']


def say(speaker, text, face, image=1):
    """op 11: speaker TEXTS index (-1 none; a speaker equal to NAME shows the entered name),
    text TEXTS index ('^' breaks lines, 3 lines a page, FIRE turns pages), portrait =
    NPC_IMAGE_IDS index (images 6..14), image 1 = show it."""
    return (11, speaker, text, face, image)


def if_not(var, value, label):
    """op 3: TASK_STATES[var] == value (compare 4, constant) goes on, else jump to label."""
    return (3, var, 4, 0, value, label)


def set_var(var, value):
    return (2, var, 0, 0, value)  # op 2: TASK_STATES[var] = value (operation 0, constant)


NONE10 = (-1,) * 10
NONE40 = (-1,) * 40
# TASK_STATES used by the palace scripts
V_CHOICE, V_YESNO, V_BOARD_INIT, V_ONE, V_QUEST, V_TURNIN, V_GO, V_CLEAR = 30, 31, 40, 41, 42, 43, 50, 60
QUEST_GROUP = 1  # bounty NPC's group (quest "group" byte), op 17 / op 27 argument

PALACE_TEXTS = [
    (300, '\u957f\u8001'),
    (301, '\u5343\u5e74\u4e4b\u524d\uff0c\u5996\u9b54\u4e71\u4e16'),
    (302, '\u4ed9\u5bab\u4f17\u4ed9\u5c06\u5176\u5c01\u5370'),
    (303, '\u5982\u4eca\u5c01\u5370\u677e\u52a8\uff0c\u5996\u9b54\u91cd\u73b0'),
    (304, NAME + '\uff0c\u4f60\u7ec8\u4e8e\u6765\u4e86\u3002^\u4ed9\u5bab\u9700\u8981\u4f60\u7684\u529b\u91cf\u3002'),
    (305, '\u6309\u786e\u5b9a\u952e\u51fa\u62db'),
    (306, '\u5f88\u597d\uff0c' + NAME + '\u3002\u53bb\u627e\u5176\u4ed6\u4eba\u8c08\u8c08\u5427\u3002'),
    (310, '\u9053\u7ae5'),
    (311, NAME + '\uff0c\u4f60\u60f3\u95ee\u4ec0\u4e48\uff1f'),
    (312, '\u4ed9\u5bab'), (313, '\u5996\u9b54'), (314, '\u6ca1\u4ec0\u4e48'),
    (315, '\u8fd9\u91cc\u662f\u4ed9\u5bab\uff0c\u4f17\u4ed9\u5c45\u6240\u3002'),
    (316, '\u5996\u9b54\u76d8\u8e1e\u5728\u754c\u5b9a\u5c71\u3002'),
    (317, '\u90a3\u5c31\u7b97\u4e86\u3002'),
    (318, '\u597d\uff01\u7948\u4f60\u6b66\u8fd0\u660c\u9686\uff01'),
    (319, '\u5b64\u5355\u7684\u8def\u4e0a\u8981\u5c0f\u5fc3\u3002'),
    (320, '\u4f60\u613f\u610f\u8ba8\u4f10\u5996\u9b54\u5417\uff1f'),
    (330, '\u6355\u5934'),
    (331, '\u754c\u5b9a\u5c71\u7684\u9b54\u72fc\u4f24\u4eba\uff0c\u8bf7\u9664\u6389\u5b83\u4eec\u3002'),
    (332, '\u94c1\u5320\u9700\u8981\u7384\u94c1\u548c\u7075\u77f3\u3002'),
    (333, '\u6b64\u4e8b\u5371\u9669\uff0c\u975e\u9ad8\u624b\u4e0d\u80fd\u80dc\u4efb\u3002'),
    (334, '\u5e72\u5f97\u597d\uff01\u8fd9\u662f\u8d4f\u91d1\u3002'),
    (340, '\u5546\u4eba'),
    (341, '\u5ba2\u5b98\uff0c\u4e70\u70b9\u4ec0\u4e48\uff1f\u5356\u4e5f\u884c\u3002'),
    (350, '\u94c1\u5320'),
    (351, '\u62ff\u7384\u94c1\u548c\u7075\u77f3\u6765\uff0c\u6211\u66ff\u4f60\u5f3a\u5316\u5175\u5668\u3002'),
    (360, '\u5b88\u95e8\u4eba'),
    (361, NAME + '\uff0c\u8981\u51fa\u53d1\u5417\uff1f'),
]

LOCK, UNLOCK = (32, 0, 0), (33, 0)  # op 32/33 on the player (actor 0): locked, so it stands still
# while the panels are open (0 = not hidden); every branch unlocks before the script ends.
PALACE_NPCS = [  # (spawnId, x, script rows)
    # 1 elder: story pages (op 24: picture actor type 21, 3 texts, unload 1 = LEFT_SOFT ends
    # them and closes, picture at page -1 = never), a fade (op 48 - op 24 sets paused, which
    # stops the world drawing; the fade clears it), dialogue with the name, a FIRE prompt
    # (op 25: text, position 0, key bit 4 = FIRE; the player is unlocked to act on it),
    # closing dialogue.
    (1, 220, [LOCK,
              (24, 21, 301, 302, 303) + (-1,) * 7 + (-1, 1, -1),
              (48,),
              say(300, 304, 0),
              UNLOCK, (25, 305, 0, 4), LOCK,
              say(300, 306, 0),
              UNLOCK]),
    # 2 acolyte: choice list (op 15: 3 labels, 3 empty, result var; RIGHT_SOFT picks the last)
    # answered by three texts, then yes/no (op 13: var; FIRE/LEFT_SOFT = 1, RIGHT_SOFT = 0).
    (2, 340, [LOCK, say(310, 311, 1),
              (15, 312, 313, 314, -1, -1, -1, V_CHOICE),
              if_not(V_CHOICE, 0, 'c1'), say(310, 315, 1), (4, 'ask'),
              ('L', 'c1'), if_not(V_CHOICE, 1, 'c2'), say(310, 316, 1), (4, 'ask'),
              ('L', 'c2'), say(310, 317, 1),
              ('L', 'ask'), say(310, 320, 1),
              (13, V_YESNO),
              if_not(V_YESNO, 1, 'no'), say(310, 318, 1), (4, 'done'),
              ('L', 'no'), say(310, 319, 1),
              ('L', 'done'), UNLOCK]),
    # 3 constable: the first visit enables quests 0..2 (op 30: quest id from var, flag var == 1);
    # every visit: turn-in check (op 27: group, result var, 1 = show the completion panel,
    # portrait 2, no title/texts) then the board (op 17: group, portrait 2, caption, one intro
    # text per quest of the group, paged 1).
    (3, 460, [LOCK, if_not(V_BOARD_INIT, 0, 'board'),
              set_var(V_BOARD_INIT, 1), set_var(V_ONE, 1),
              set_var(V_QUEST, 0), (30, V_QUEST, V_QUEST, V_ONE),
              set_var(V_QUEST, 1), (30, V_QUEST, V_QUEST, V_ONE),
              set_var(V_QUEST, 2), (30, V_QUEST, V_QUEST, V_ONE),
              ('L', 'board'),
              (27, QUEST_GROUP, V_TURNIN, 1, 2, -1) + NONE10,
              (17, QUEST_GROUP, 2, 330, 331, 332, 333) + (-1,) * 7 + (1,),
              UNLOCK]),
    # 4 merchant: greeting, buy (op 20: 0 = buy, list kind 0 = every priced item, 40 unused
    # slots), then sell (op 20: 1 = the player's own items).
    (4, 580, [LOCK, say(340, 341, 3),
              (20, 0, 0) + NONE40,
              (20, 1, 0) + NONE40,
              UNLOCK]),
    # 5 smith: greeting, weapon upgrade (op 23; materials 65 x1 + 67 x4).
    (5, 660, [LOCK, say(350, 351, 4), (23,), UNLOCK]),
    # 6 gatekeeper (left of the start): yes/no, then unlock stage 1 (op 22 1 - nothing else
    # sets stageUnlocked[1] on a new game) and the stage select (op 21, scene 21).
    (6, 40, [LOCK, say(360, 361, 5),
             (13, V_GO),
             UNLOCK,
             if_not(V_GO, 1, 'END'),
             (22, 1),
             (21,)]),
]


def npc(x):
    return actor(NPC, x=x, y=290, box=NPC_BOX)


def stage_record(enemies, boss, next_stage):
    """A stage: player (0), enemies (1..), the boss (flag 256), the hidden portal and a script
    holder (type 0). The holder turns the minimap on (op 58 1 1), polls op 54 (all enemies
    dead -> var) every 5 ticks, then shows the portal (op 33) with its anim 0 (op 34) and hides
    itself (op 32), which ends its looping. The portal's script (on proximity) shows the
    result panel (op 12, RIGHT_SOFT closes it), unlocks next_stage (op 22) and goes back to the
    palace (op 50: _, _, stage 0, map 1, x, y, 0)."""
    actors = [actor(PLAYER, x=40, y=290, box=(-10, -10, 10, 10))]
    actors += [actor(t, x=x, y=y, params=(lvl,)) for t, x, y, lvl in enemies]
    t, x, y, lvl = boss
    actors.append(actor(t, x=x, y=y, flags=BOSS, params=(lvl,)))
    portal = len(actors)
    actors.append(actor(PORTAL, x=440, y=290, anim_no=1, flags=HIDDEN, box=(-20, -50, 20, 30)))
    holder = len(actors)
    actors.append(actor(SCRIPT_HOLDER))
    scripts = [
        (holder, script([(58, 1, 1),
                         ('L', 'poll'), (0, 5), (54, V_CLEAR), if_not(V_CLEAR, 1, 'poll'),
                         (33, portal), (34, portal, 0), (32, holder, 0)])),
        (portal, script([(12,), (22, next_stage), (50, 0, 0, 0, 1, 120, 290, 0)])),
    ]
    return map_record(actors, scripts=scripts)


MAPS = [
    # 0 opening: the player and a script holder (spawnId 1) whose script waits 10 ticks, opens
    # the name form (op 14, waits for OK) and enters map 1 (op 50: _, _, stage 0, map 1,
    # x, y, face 0).
    map_record([actor(PLAYER, **START), actor(SCRIPT_HOLDER)],
               scripts=[(1, [op(0, 10), op(14), op(50, 0, 0, 0, 1, 120, 290, 0)])]),
    # 1 palace: the player (0) and the NPCs (spawnIds 1..6, see PALACE_NPCS)
    map_record([actor(PLAYER, **START)] + [npc(x) for _, x, _ in sorted(PALACE_NPCS)],
               scripts=[(sid, script(rows)) for sid, _, rows in sorted(PALACE_NPCS)],
               strings=PALACE_TEXTS),
    # 2 stage 1 (stageMapIds[1], stageIndex 1 -> /mm1, minimap cell 0,0): four enemies (params =
    # level) and a boss; the portal unlocks stage 2.
    stage_record([(WOLF, 170, 290, 1), (BANDIT, 260, 280, 1), (WOLF, 350, 300, 2),
                  (BANDIT, 300, 260, 2)], (BANDIT, 400, 290, 3), 2),
] + [map_record([actor(PLAYER, **START)])] * 4 + [  # 3-6 unused fillers
    # 7 stage 2 (stageMapIds[2], stageIndex 2 -> /mm2): the same structure, stronger. Its portal
    # unlocks stage 2 again (stage 3 = map 15 does not exist).
    stage_record([(WOLF, 200, 290, 2), (BANDIT, 300, 270, 2), (WOLF, 360, 300, 3)],
                 (WOLF, 420, 290, 4), 2),
]


def write_maps():
    write('map', record_file(MAPS))


# /mm<stageIndex>: (cols, rows); every cell is minimap tile 1 (value = cell + 1 into image 18)
# and a target candidate. Map cells (map_record cell) must be inside the grid.
# (cols, rows, target cells (row, col) or None = every cell). Entering a stage from stage select
# clears the target and loadMinimap picks one of the candidates at random; a flag-256 actor
# (boss) is removed on load (flag 68) unless its map's cell is the target, so the stages offer
# only their map's cell (0, 0).
MINIMAPS = {0: (3, 3, None), 1: (3, 3, [(0, 0)]), 2: (3, 3, [(0, 0)])}  # 1, 2: stages 1, 2


def write_minimaps():
    # loadMinimap: s8; s8 size code (1 = u8 cells); s16; s16; s16 cols; s16 rows;
    # rows x cols cells; then a second layer s8, s8, 4 x s16, rows x cols u8 (non-zero =
    # candidate target cell), read only while no target is chosen.
    for cp, (cols, rows, targets) in MINIMAPS.items():
        head = s8(0) + s8(1) + s16(0) + s16(0)
        marks = b''.join(u8(1 if targets is None or (r, c) in targets else 0)
                         for r in range(rows) for c in range(cols))
        write('mm%d' % cp, head + s16(cols) + s16(rows) + u8(1) * (cols * rows)
              + s8(0) + s8(0) + s16(0) * 4 + marks)


# ---------------------------------------------------------------- /tabin quests, /itbin items

# Quest: (name, info, requiredLevel, goalType, targetCount, targetType, rewardGold, required [(item, n)] x<=3,
# rewards [(item, n)] x<=3, group, repeatable). At most 127 (byte loop counter).
QUESTS = [
    # 0 kill quest (goalType 0): 3 kills of enemy type 28 (targetType = the counted type), 200 gold,
    # reward 2 x 101; re-offered (repeatable 1)
    ('\u9664\u72fc', '\u51fb\u8d253\u53ea\u9b54\u72fc', 1, 0, 3, WOLF, 200, [], [(101, 2)],
     QUEST_GROUP, 1),
    # 1 collect quest (goalType 1): bring 1 x 65 and 1 x 67 (taken on turn-in), 300 gold, 1 x 103
    ('\u5bfb\u6750', '\u5e26\u56de\u7384\u94c1\u548c\u7075\u77f3', 1, 1, 0, 0, 300,
     [(65, 1), (67, 1)], [(103, 1), (1, 1)], QUEST_GROUP, 0),
    # 2 needs level 5 (requiredLevel): accepting at a lower level shows 等级不足
    ('\u9664\u9b54', '\u51fb\u8d255\u4e2a\u76d7\u532a', 5, 0, 5, BANDIT, 500, [], [(2, 1)],
     QUEST_GROUP, 0),
]


def write_quests():
    out = u8(0) + u16(len(QUESTS))  # u8 header length (0), u16 count
    for name, info, required_level, goal_type, target_count, target_type, gold, need, give, group, repeatable in QUESTS:
        out += utf(name) + utf(info) + s16(required_level) + s8(goal_type) + s8(target_count) + s16(target_type) + s16(gold)
        for pairs in (need, give):
            pairs = list(pairs) + [(-1, 0)] * (3 - len(pairs))
            out += b''.join(s16(i + 1) + s8(n) for i, n in pairs)  # id stored +1, 0 = empty
        out += s8(group) + s8(repeatable)
    write('tabin', out)


# Item: (name, description, icon, slot, required level, attack, defense, stamina, magic, crit,
# luck, price). id = index; at most 127 (byte loop counter in loadItems). Slots: 0 weapon (its
# attack is added to every hit; equipItem picks the player's set by id: 1 -> 6, 5 -> 7,
# 3/4 -> 8, 8 -> 9, 7 -> 10, others 5), 1-5 wearables (recalcStats: defense -> totalDefense, the hit
# damage shown as 防御; stamina -> max HP x20; magic -> max MP x10; crit/luck in 1/1000),
# 6 materials/other, 7 pills (attack = HP restored, defense = MP restored; equipItem puts an
# attack != 0 pill on '*', others on '#'), 8 gold drop (amount from the enemy's drop table).
# price 0 = not sold in shops. Icon = tile of image 16 (99 and 100 are reserved).
# A new game gives ids 0, 15, 24, 33, 42, 51 (equipped) and 2 x 101, 2 x 102.
# Enemy drop tables (Actor FRAMES_GROUP_*) use 0, 60-74, 78, 79, 101-106.
WEAPONS = ['木剑', '铁剑', '青铜剑', '钢刀', '长枪', '寒铁剑', '紫电剑', '雷鸣刀', '火云枪',
           '玄铁重剑', '青龙刀', '白虎枪', '朱雀剑', '玄武锤', '轩辕剑']                  # 0-14
WEARABLES = [  # (slot, first id, names, per-tier stats (defense, stamina, magic, crit, luck))
    (1, 15, ['布衣', '皮甲', '锁子甲', '鳞甲', '玄铁甲', '云锦袍', '紫金甲', '龙鳞甲', '天蚕衣'],
     (3, 2, 0, 0, 0)),
    (2, 24, ['布帽', '皮帽', '铁盔', '青铜盔', '银盔', '紫金冠', '凤翅盔', '龙纹冠', '天罡冠'],
     (2, 0, 2, 0, 0)),
    (3, 33, ['草鞋', '布靴', '皮靴', '铁靴', '云履', '追风靴', '踏雪靴', '登云靴', '神行靴'],
     (1, 0, 0, 0, 5)),
    (4, 42, ['布护腕', '皮护腕', '铁护腕', '铜护腕', '银护腕', '金护腕', '玄铁护腕', '龙鳞护腕',
             '天罡护腕'], (2, 0, 0, 5, 0)),
    (5, 51, ['木坠', '玉佩', '银锁', '金锁', '护身符', '平安符', '夜明珠', '龙珠', '舍利子'],
     (0, 2, 2, 2, 2)),
]
MATERIALS = {  # id: (name, description, slot)
    60: ('兽皮', '野兽的皮', 6), 61: ('兽骨', '野兽的骨头', 6), 62: ('妖丹', '妖怪的内丹', 6),
    63: ('铜钱', '金钱', 8), 64: ('蛛丝', '坚韧的蛛丝', 6),
    65: ('玄铁', '锻造武器的材料', 6), 66: ('狼牙', '锋利的狼牙', 6),
    67: ('灵石', '强化武器的材料', 6), 68: ('羽毛', '鸟的羽毛', 6), 69: ('蛇鳞', '蛇的鳞片', 6),
    70: ('鬼火', '幽冥之火', 6), 71: ('骷髅', '白骨', 6), 72: ('草药', '普通的草药', 6),
    73: ('毒囊', '剧毒', 6), 74: ('虎皮', '老虎的皮', 6), 78: ('熊胆', '珍贵药材', 6),
    79: ('龙鳞', '传说之物', 6),
}
PILLS = {  # id: (name, description, hp, mp, price)
    101: ('小还丹', '恢复300生命', 300, 0, 50), 102: ('小灵丹', '恢复50魔法', 0, 50, 50),
    103: ('大还丹', '恢复800生命', 800, 0, 150), 104: ('大灵丹', '恢复150魔法', 0, 150, 150),
    105: ('九转金丹', '恢复2000生命', 2000, 0, 0), 106: ('玉露', '恢复400魔法', 0, 400, 0),
}
WEAPON_PRICES = {1: 500, 2: 1200, 3: 2500, 4: 2500}
WEARABLE_PRICES = {1: 300, 2: 800}  # by tier


def make_items():
    items = [None] * 107
    for i, name in enumerate(WEAPONS):
        items[i] = (name, '攻击+%d' % (20 + 12 * i), i, 0, 1 + 3 * i, 20 + 12 * i, 0, 0, 0,
                    i, 0, WEAPON_PRICES.get(i, 0))
    for slot, first, names, (d, st, mg, cr, lk) in WEARABLES:
        for t, name in enumerate(names):
            k = t + 1
            items[first + t] = (name, '', first + t, slot, 1 + 3 * t, 0, d * k, st * k, mg * k,
                                cr * k, lk * k, WEARABLE_PRICES.get(t, 0))
    for i, (name, desc, slot) in MATERIALS.items():
        items[i] = (name, desc, i, slot, 0, 0, 0, 0, 0, 0, 0, 0)
    for i, (name, desc, hp, mp, price) in PILLS.items():
        items[i] = (name, desc, i - 12, 7, 0, hp, mp, 0, 0, 0, 0, price)
    for i in range(len(items)):  # the rest: quest items for later scripts
        if items[i] is None:
            items[i] = ('信物%d' % i, '任务物品', min(i, 98), 6, 0, 0, 0, 0, 0, 0, 0, 0)
    return items


ITEMS = make_items()


def write_items():
    out = u8(0) + u16(len(ITEMS))  # u8 header length (0), u16 count
    for name, desc, icon, slot, lvl, *stats, price in ITEMS:
        out += utf(name) + utf(desc) + s8(icon) + s8(slot) + s8(lvl)
        out += b''.join(s16(v) for v in stats) + u16(price)
    write('itbin', out)


if __name__ == '__main__':
    write_images()
    write_sounds()
    write_font()
    write_sprite_sets()
    write_levels()
    write_maps()
    write_minimaps()
    write_quests()
    write_items()
