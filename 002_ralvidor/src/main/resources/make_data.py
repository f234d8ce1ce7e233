#!/usr/bin/env python3
"""Writes every resource the game reads, as placeholder data, into this folder.

Layouts follow /work/shared/data.md (sections 2 and 4); all numbers are little-endian.
Images are one flat opaque colour; sounds are short MIDI files. Run: python3 make_data.py
"""
import os
import struct
import zlib

OUT = os.path.dirname(os.path.abspath(__file__))


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


def pack(fmt, *values):
    return struct.pack("<" + fmt, *values)


# ---------------------------------------------------------------- images (PNG, colour type 2)

def png(name, w, h, rgb):
    def chunk(tag, body):
        return (struct.pack(">I", len(body)) + tag + body
                + struct.pack(">I", zlib.crc32(tag + body) & 0xFFFFFFFF))
    row = b"\0" + bytes(rgb) * w
    write(name, b"\x89PNG\r\n\x1a\n"
          + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
          + chunk(b"IDAT", zlib.compress(row * h))
          + chunk(b"IEND", b""))


def tiles_png(name, size, colours):
    """A row of size x size tiles, one flat colour each (the tileset image)."""
    def chunk(tag, body):
        return (struct.pack(">I", len(body)) + tag + body
                + struct.pack(">I", zlib.crc32(tag + body) & 0xFFFFFFFF))
    row = b"\0" + b"".join(bytes(c) * size for c in colours)
    write(name, b"\x89PNG\r\n\x1a\n"
          + chunk(b"IHDR", struct.pack(">IIBBBBB", size * len(colours), size, 8, 2, 0, 0, 0))
          + chunk(b"IDAT", zlib.compress(row * size))
          + chunk(b"IEND", b""))


# ---------------------------------------------------------------- main.spk (data.md 2.1)

def spk(image, rects, banks):
    """banks: list of (animCount, rectIndex or None for the empty frame 0, offX, offY)."""
    out = pack("H", 1) + pack("H", len(image)) + image.encode("ascii")
    out += pack("HHH", 2, 0, len(rects))            # frameCount 2; frame 1: image 0, rects
    for r in rects:
        out += pack("hhhh", *r)
    out += pack("H", len(banks))
    for count, rect, ox, oy in banks:
        out += pack("H", count)
        frame = pack("HHHhh", 1, 0, 0, 0, 0) if rect is None else pack("HHHhh", 1, 1, rect, ox, oy)
        out += (frame + pack("H", 0)) * count       # 1 frame, script length 0
    return out


# ---------------------------------------------------------------- strtab.bin (data.md 2.2)

def strtab(texts, count):
    data, offsets = b"", []
    for i in range(count):
        offsets.append(len(data))
        data += texts.get(i, "#%d" % i).encode("ascii") + b"\xff"
    out = pack("IIII", 1, count, 245, len(data))
    out += b"".join(pack("H", c) for c in range(245))
    out += b"".join(pack("I", o) for o in offsets)
    return out + data


# ---------------------------------------------------------------- 0.fnt (data.md 2.3)

def font():
    out = pack("HHbbHHHHH", 8, 7, 1, 2, 1, 0, 95, 0, ord("?"))
    out += pack("HH", 0x20, 0x7E)
    for i in range(95):
        out += pack("HHBbb", (i % 16) * 6, (i // 16) * 8, 5, 0, 0)
    return out


# ---------------------------------------------------------------- tiles (data.md 2.4)

def tileset():
    # columns, rows, tileWidth, tileHeight, padding, imageWidth, imageHeight, gridW, gridH;
    # tiles: 0 free, 1 solid, 2 free but marked (code 1: the left anchor may jump below it)
    return pack("HHHHhHHHH", 16, 16, 16, 16, 0, 3, 1, 3, 1) + bytes([0, 2, 1]) + b"\0" + bytes(3)


def tiletable():
    return pack("HHHH", 1, 1, 1, 3) + bytes([0, 1, 2])


def tilemap(layer, rows):
    out = pack("HHHB", layer, len(rows[0]), len(rows), 0)
    return out + b"".join(pack("H", t) for row in rows for t in row)


# ---------------------------------------------------------------- scripts (data.md 2.8)

def script(records, letterbox=0):
    data = b"".join(pack("II", op, len(arg)) + arg for op, arg in records)
    return pack("IIIBBH", 0, len(data), len(records), 0, letterbox, 0) + data


# ---------------------------------------------------------------- objects (data.md 2.5)

# state-byte order of gaps.md "J ObjectDefinition"; a skipped byte sits before "rest"
STATES = ("idle start dashTo jump climbStart climb strike pushAction dash move "
          "hit attack pushState timed rest flee").split()


def trigger(bits=0, cond=0, ms=0, nxt=0, finishes=0, anim=0, hit=0, vspeed=0, health=0):
    return pack("BBIBBBHbB", bits, cond, ms, anim, hit, vspeed, health, nxt, finishes)


def spawn(typ, lx, ly, rx, ry, action=0, a=0, b=0, c=0, d=0, scatter=0):
    return pack("bbbbbbbbbbB", typ, lx, ly, rx, ry, action, a, b, c, d, scatter)


def action(flags1=0x04, flags2=0, slide=0, spawns=(), triggers=(), anims=(0, 0, 0), overlay=-1,
           speed=0, speed_ms=0, height=-1, layer=-1, bounce=0, shake=0, sound=-1):
    out = pack("bbbbhhhbbBhBBbBB", anims[0], anims[1], anims[2], overlay, speed, speed_ms, slide,
               height, layer, bounce, shake, flags1, flags2, sound, len(spawns), len(triggers))
    return out + b"".join(spawns) + b"".join(triggers)


def obj(bank, group, actions, half_w=2048, height_px=32, layer=1, solid=0, mass=0, health=10,
        flags=256, **states):
    s = [states.get(n, -1) for n in STATES]
    s[0:2] = [states.get("idle", 0), states.get("start", 0)]
    out = pack("HHIiiBBHh", bank, group, flags, half_w, height_px << 8, layer, solid, mass, health)
    out += pack("14bb2b", *(s[:14] + [0] + s[14:]))
    return out + pack("H", len(actions)) + b"".join(actions)


# ---------------------------------------------------------------- levels (data.md 2.6)

def ent(typ, x, key=b"\0\0\0\0", y=176, facing=2, start=-1, cmd=0, a=0, b=0, c=0, d=0,
        path=-1, group=0, active=1):
    return pack("IHhhB", 0, 0, x, y, active) + pack("hh4shhhhhhhh", typ, start, key, facing,
                                                     cmd, a, b, c, d, path, group)


def point(x, y, nxt=-1, ms=1000):
    return pack("IHhhB", 0, 1, x, y, 0) + pack("hH", nxt, ms)


def level(ents, version=1, camera=0, start_script=-1, seconds=0, par=16, difficulty=0, title=0):
    out = pack("hhhhBBiHbBBhBB", version, 0, camera, start_script, 0, 0, 0, seconds, 0, 0, 0,
               par, 0, 0)
    out += bytes(8) + pack("BHH", difficulty, title, len(ents))
    return out + b"".join(ents)


def difficulty(lev):
    codes = [-1, 1, 12, 14, 16, 19, 21, 24, 27, 31, 35, 36, 37]   # AssetTable.levelCodes
    return max(i for i, c in enumerate(codes) if c <= lev)


# ---------------------------------------------------------------- sounds

def midi(note):
    track = b""
    for n in (note, note + 4, note + 7):                # three short notes
        track += bytes([0x00, 0x90, n, 0x60, 0x30, 0x80, n, 0x00])
    track += b"\x00\xff\x2f\x00"
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96)
            + b"MTrk" + struct.pack(">I", len(track)) + track)


# ================================================================ content

JERR, RACH, ZOE = b"jerr", b"rach", b"zoe\0"
SHORT_TABLE = [-1, 81, 59, 63, 64, 60, 65, 66, 62, 67, 68, 69, 50, 51, 58, 70, 71, 72, 85, 61,
               73, 54, 55, 56, 75, 76, 77, 78, 79, 80, 86, 57, 87, 88, 89, 84, 90, 91]
TEXTS = {
    5: "Minimal data build. ", 6: "Placeholder art.", 8: "New Game", 9: "Continue",
    11: "About", 12: "Help", 13: "Exit", 14: "Load Game", 15: "Sound: Off", 16: "Sound: On",
    20: "Main Menu", 21: "Paused", 22: "More Games", 23: "No saved game.", 25: "Hurry up!",
    26: "Select Level", 32: "Level", 38: "and", 39: "[5]", 40: "[#]", 41: "[*]",
    42: "minute", 43: "minutes", 44: "second", 45: "seconds", 46: "Loading...",
    49: "LEFT/RIGHT: walk. DOWN: switch hero. FIRE: use. Right soft key: menu.",
    100: "Level start.", 101: "Level title",
    155: "Miss", 156: "Poor", 157: "Good", 158: "Great", 159: "Perfect",
    193: "Back", 194: "Select", 195: "Menu", 196: "Exit",
}
TEXTS.update((SHORT_TABLE[n], "Level %d" % n) for n in range(1, 38))

SMALL = (4, 5, 6, 24, 25, 29, 34, 37, 42, 43, 48, 50)   # banks drawn as an 8x8 box
SOUNDS = ["charswitch", "combat", "gameover", "hurryup", "levelcomplete", "dooropen",
          "elevator", "explosion", "fall", "hackfail", "hacksucc", "pickfail", "picksucc",
          "ventrem", "newlevel", "theme"]


def boot_set():                                          # (A)
    banks = [(40, None, 0, 0)]
    for b in range(1, 64):
        if b in (35, 36):
            banks.append((40, 2, 0, 0))
        elif b == 21:
            banks.append((40, 3, 0, 0))
        elif b in SMALL:
            banks.append((40, 1, 4, 8))
        else:
            banks.append((40, 0, 8, 24))
    write("main.spk", spk("/spk.png", [(0, 0, 16, 24), (0, 0, 8, 8), (0, 0, 64, 16), (0, 0, 4, 6)],
                          banks))
    png("spk.png", 64, 24, (255, 0, 255))
    write("strtab.bin", strtab(TEXTS, 197))
    write("0.fnt", font())
    png("font1.png", 96, 48, (255, 255, 255))
    write("0.bdr", pack("6h", 6, 6, 6, 6, 4, 4))
    png("sound_prompt.png", 140, 41, (0, 128, 255))
    png("lib-intro_ralvidor_logo.png", 64, 32, (255, 200, 0))
    png("lib-intro_bg.png", 96, 96, (0, 0, 96))
    png("dreamworks.png", 64, 64, (0, 96, 192))
    png("para.png", 64, 64, (192, 0, 0))
    png("handson.png", 64, 64, (0, 160, 0))
    write("0.lev", level([], version=-1, camera=-1, start_script=0, par=0))
    write("0.cs", script([(43, bytes([1, 1, 0, 0]))]))   # show menu, finished, no save


def sounds():                                            # (G)
    for i, name in enumerate(SOUNDS):
        write(name + ".mid", midi(60 + i))


def hero():
    up = trigger(bits=0x01, cond=7, nxt=19)              # UP held: jump (action 19)
    stop = trigger(bits=0x01, cond=2, nxt=0)             # nothing held: idle
    land = trigger(bits=0x08, hit=3, nxt=0)              # landed: idle
    ledge = trigger(bits=0x08, hit=5, nxt=0)             # head caught at a ledge's top: idle
    # idle and walking have physics, so a hero who walks off a lift or a ledge falls. Idle zeroes
    # the vertical speed and grabs ledges: a hero hanging at one is caught again each step.
    idle = action(0x19, 0x01, triggers=[trigger(bits=0x01, cond=3, nxt=1), up, ledge])
    # walking with FIRE held: sneak (action 14, rach's takedown from behind, DuelController)
    walk = action(0x18, slide=384, triggers=[stop, up, trigger(bits=0x01, cond=6, nxt=14)])
    sneak = action(0x18, slide=256, anims=(14, 14, 14), triggers=[stop])
    knocked = action(0x1C)
    vent = action(0x1C, triggers=[trigger(bits=0x02, ms=500, nxt=8)])
    back = trigger(bits=0x02, ms=400, nxt=0)              # 400 ms, then idle
    push_up = action(0x0C, anims=(3, 3, 3), triggers=[back])      # rach lifts jerr (3)
    hit = action(0x0C, anims=(20, 20, 20), triggers=[back])       # hit by a shot (20)
    # launch 700 up (about 29 px, over a hero's 24; lands below rach's 800 knock-out speed);
    # LEFT or RIGHT held in the air: drift (action 21)
    jump = action(0x19, speed=-700, triggers=[land, trigger(bits=0x01, cond=3, nxt=21)])
    # drifting forward in the air; grabs a ledge it is pressed against as it falls past the top
    drift = action(0x18, 0x01, slide=384, triggers=[land, ledge])
    # jerr boosted off rach's head (8): 800 up (about 40 px) drifting forward; landing -> idle
    boost = action(0x09, speed=-800, slide=256, anims=(8, 8, 8), triggers=[land])
    acts = ([idle, walk, knocked, push_up] + [idle] * 3 + [vent, boost] + [idle] * 5 + [sneak]
            + [idle] * 4 + [jump, hit, drift])
    return obj(1, 1, acts, half_w=1536, height_px=24, layer=2, solid=1, dashTo=1, jump=19,
               climbStart=0, pushAction=0, dash=2, move=0, hit=20, timed=0)


def levels():                                            # (B) .. (F)
    write("43.cs", script([(21, pack("hBB", 1, 1, 0))]))
    for t, path in enumerate(["aria.png", "office.png", "airport.png", "street.png"]):
        write("%d.ts" % t, tileset())
        tiles_png(path, 16, [(128, 128, 128), (64, 48, 32), (200, 200, 0)])
    write("0.tb", tiletable())
    marked = [0] * 10 + [2] + [0] * 29                    # cell x 10 (px 160-175), row 8
    write("1.map", tilemap(0, [[0] * 40] * 8 + [marked] + [[0] * 40] * 2 + [[1] * 40]))
    # 3.map: 1.map + the boost spot right of the lift. Jerr jumps at cell x 23 (marked in row 8),
    # drifts right against a ledge (row 8, px 400-463) and hangs at its top with his feet at
    # y 151, on the head of rach standing under its edge (px 400-423); the boost off her head
    # needs a marked cell two cells above him (row 7, cell x 24)
    above = [0] * 24 + [2] + [0] * 15
    ledge = [0] * 10 + [2] + [0] * 12 + [2] + [0] + [1] * 4 + [0] * 11
    write("3.map", tilemap(0, [[0] * 40] * 7 + [above, ledge] + [[0] * 40] * 2 + [[1] * 40]))
    write("1.obj", hero())
    heroes = [ent(1, 24, JERR), ent(1, 48, RACH)]
    special = {
        1: dict(ents=heroes, start_script=1),
        2: dict(ents=heroes + [ent(1, 72, ZOE)]),
        3: dict(ents=context_level(), version=3, par=0),
        4: dict(ents=duel_level(), version=4),
        5: dict(ents=heroes, seconds=20),
        6: dict(ents=cutscene_level(), version=6, start_script=6),
    }
    for n in range(1, 38):
        args = special.get(n, dict(ents=heroes))
        write("%d.lev" % n, level(difficulty=difficulty(n), **args))


def context_level():                                     # (C) 3.lev; entity 11 is the path point
    return [ent(1, 24, JERR), ent(1, 40, RACH),
            ent(41, 72, a=3), ent(38, 104, a=3),                 # lever lifts the gate
            ent(40, 136, group=2),                                # vent, shut; its pair is at 400
            ent(20, 168, a=1), ent(12, 280),                      # switch 1: lift button; block
            ent(20, 200, a=2), ent(20, 232, a=4),                 # switch 2: door; 3: turret
            ent(39, 352, a=1, group=4),                           # lift button, off
            ent(28, 360, y=184, a=5, group=4, path=11), point(360, 160),  # lift: top 176 -> 152
            ent(40, 400, start=1, group=2),                       # vent, open
            ent(30, 600, a=2), ent(7, 624, a=4, b=3)]             # exit door; turret firing right


def context_objects():                                   # (C)
    one, two = [action()], [action(), action()]
    hidden = action(layer=5)                                  # an open door or vent is not drawn
    for typ in (20, 39, 41):
        write("%d.obj" % typ, obj(3, 3, two))
    write("38.obj", obj(3, 3, one))
    for typ in (19, 31):                                      # companions of 12 and 30, not drawn
        write("%d.obj" % typ, obj(3, 3, one, layer=5))
    write("12.obj", obj(3, 3, [action(), action(slide=256, triggers=[trigger(bits=0x02, ms=256)])]))
    write("30.obj", obj(3, 5, [action(), hidden]))
    write("40.obj", obj(3, 3, [action(), hidden, action(),
                               action(triggers=[trigger(bits=0x02, ms=300, nxt=1)])]))
    write("28.obj", obj(4, 3, one, half_w=3072, height_px=8))
    fire = action(spawns=[spawn(32, -8, -12, 8, -12, a=1)])
    write("7.obj", obj(3, 3, [action(), fire], timed=1))
    write("32.obj", obj(37, 6, [action(slide=512, triggers=[trigger(bits=0x02, ms=3000,
                                                                      finishes=1)])],
                        half_w=1024, height_px=8))
    spark = action(triggers=[trigger(bits=0x02, ms=300, finishes=1)])
    write("17.obj", obj(37, 3, [spark, spark], half_w=1024, height_px=8))


def duel_level():                                        # (D) 4.lev: a guard looks away
    return [ent(1, 24, JERR), ent(1, 48, RACH), ent(2, 200, facing=2)]   # sneak up: takedown


DUEL_TEXTS = {110: "Guard: Halt! UP hits high, DOWN low. Press when the gauge is in the middle."}
TEXTS.update(DUEL_TEXTS)


def duel_and_dialog():                                   # (D), (E)
    guard = [action(0x0C), action(0x0C, slide=256), action(0x0C)]
    write("2.obj", obj(2, 2, guard, half_w=1536, height_px=24, layer=2, dashTo=1, dash=2,
                       move=0, hit=2))
    # 4.map: 16 rows (256 px), taller than the screen, so the camera can centre on the duel
    # (GameWorld.updateChase waits for that; a shorter map is centred and never gets there)
    write("4.map", tilemap(0, [[0] * 40] * 11 + [[1] * 40] * 5))
    write("13.cs", script([(11, pack("HHhhbBH", 0, 0, -1, 0, 0, 1, 0)),
                           (10, pack("HH", 110, 0)),
                           (9, b"")]))
    write("1.cs", script([(19, pack("BBH", 1, 0, 0)),
                          (11, pack("HHhhbBH", 0, 0, -1, 0, 0, 2, 0)),
                          (10, pack("HH", 100, 0)),
                          (9, b""),
                          (44, pack("HH", 500, 0))], letterbox=1))


def cutscene_level():                                    # (E) 6.lev; entities 3-5 are points
    return [ent(1, 24, JERR), ent(1, 48, RACH),
            ent(2, 420, b"grd1", facing=1, a=2, b=2, active=0),
            point(420, 140, nxt=4), point(240, 140), point(120, 176)]


SCRIPT_TEXTS = {102: "A guard is coming.", 103: "Rach: I am in place.",
                104: "The level starts again. The save is erased."}
TEXTS.update(SCRIPT_TEXTS)


def cutscenes():                                         # (E) 6.cs start script, 7.cs its chain
    def box(anchor, icon=-1, right=0):
        return 11, pack("HHhhbBH", 0, 0, icon, 0, right, anchor, 0)

    def say(text):
        return [(10, pack("HH", text, 0)), (9, b"")]

    def who(op, key, *rest):
        return op, key + pack("H" * len(rest), *rest)

    # taller than the screen; the gap at x 272-303 stops the guard's patrol (EnemyAi probeAt)
    write("6.map", tilemap(0, [[0] * 40] * 11 + [[1] * 17 + [0] * 2 + [1] * 21] + [[1] * 40] * 4))
    write("6.cs", script([(19, pack("BBH", 1, 0, 0)), (26, pack("hBB", 15, 1, 0)),
                          box(1, icon=5)] + say(102) +
                         [(31, bytes(4)), (0, pack("hh", 0, 2)), (24, pack("HHi", 0, 3, 512)),
                          (45, b""), who(33, b"grd1", 1, 0), (23, RACH + pack("i", 512)),
                          (45, b""), (19, pack("BBH", 0, 0, 0)), (1, pack("I", 2000)),
                          (27, pack("hH", 7, 0)), (30, b""), (44, pack("HH", 1000, 0)),
                          who(25, RACH, 0, 5), (46, RACH), who(37, RACH, 0, 7),
                          who(47, RACH, 0, 8), (31, JERR), box(0)] + say(103) +
                         [(32, pack("HBB", 6, 0, 0)), (18, pack("HH", 7, 0))], letterbox=1))
    write("7.cs", script([box(2, icon=5, right=1)] + say(104) +
                         [(7, b""), (21, pack("hBB", 6, 1, 0))]))


if __name__ == "__main__":
    boot_set()
    sounds()
    levels()
    context_objects()
    duel_and_dialog()
    cutscenes()
