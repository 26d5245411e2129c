#!/usr/bin/env python3
"""Writes the game's resource files into src/main/resources.

Run from anywhere: python3 tools/make_data.py
Writes: c (colours), f (fonts), ldf (language header), EN.<SECTION>.lng (texts),
d (game data: 13 sections + level block), NNN.png (placeholder sprite sheets, one
flat colour each, or one colour per frame cell), hgsplash.png, splash00.png, s40.amr.
Python 3 standard library only.
"""
import os, re, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# ---------------------------------------------------------------- texts
SECTIONS = ['MAIN', 'CAMPAIGN_ECT', 'CAMPAIGN_FS', 'TUTORIAL']   # GameMidlet.sectionNames
MAIN, ECT, FS, TUT = range(4)
texts = [dict() for _ in SECTIONS]          # section -> {index: text}

def T(sec, text):
    """Adds a text to a section, returns its u24 id (section << 16 | index)."""
    i = max(texts[sec], default=-1) + 1
    texts[sec][i] = text
    return sec << 16 | i

# MAIN 0..275: ids used as literals by the code and the menu table (GameMidlet.scriptTable).
FIXED = {
    10: 'All rights reserved', 275: 'RTS game for Nokia phones',
    46: 'Confirm', 47: 'Cancel', 48: 'Open the build menu', 49: 'Put the selection in a group',
    50: 'Open the game menu', 51: 'Show the map', 52: 'Give an order', 53: 'Pause, show objectives',
    54: 'Select', 55: 'Move down', 56: 'Move left', 57: 'Move right', 58: 'Move up',
    59: 'Deploy a unit or toggle attack move', 60: 'Select a group',
    61: 'The game data could not be loaded.', 62: 'Buildings built', 63: 'Enemy buildings destroyed',
    64: 'Buildings lost', 65: 'Sell', 66: 'Sell this building for 75% of its cost. Left soft key: confirm.',
    68: 'Groups', 69: 'Put the selection in a hotkey group.', 70: 'minute', 71: 'minutes',
    72: 'Resources gathered', 73: 'Resources spent', 74: 'Pack up', 75: 'Turn this building back into a unit.',
    76: 'Requires:', 77: 'Repair', 78: 'Repair this building. Uses gold.', 79: 'second', 80: 'seconds',
    81: 'Mission results', 82: 'Time played', 83: 'Units trained', 84: 'Enemy units destroyed', 85: 'Units lost',
    86: 'Centre key', 87: 'Down', 88: 'Left', 89: 'Right', 90: 'Up', 101: '#', 102: '*',
    103: 'Left soft key', 104: 'Right soft key', 105: 'Unit limit reached.', 106: 'Enable sound?',
    107: 'Back', 108: 'Campaign', 111: 'Continue', 112: 'Save and quit', 113: 'Help', 114: 'How to play',
    115: 'Build gold mines on gold veins, train troopers at your headquarters and destroy the enemy '
         'fortress. Buildings only work near a headquarters or an outpost.',
    116: 'Enemy units', 117: 'Player units', 118: 'Controls', 119: 'Move the cursor with the arrow keys.',
    120: 'Hints', 121: 'Keep enough supply for new units. Towers guard your base. Trucks deploy into outposts.',
    122: 'Enemy story', 123: 'About the enemy side.', 124: 'Player story', 125: 'About the player side.',
    126: 'Enemy upgrades', 127: 'Player upgrades', 128: 'Enemy buildings', 129: 'Player buildings',
    130: 'About', 131: 'Credits', 132: 'New game', 133: 'No', 135: 'OK', 137: 'Options', 138: 'Loading...',
    139: 'Exit', 140: 'Resume', 141: 'This deletes your saved game. Continue?', 142: 'Tutorial', 143: 'Sound',
    145: 'Sound off', 146: 'Sound on', 147: 'Play', 148: 'Single mission', 151: 'Yes',
    172: 'Mission failed.', 209: 'Mission complete!', 210: 'Made by the game team',
    211: 'Game paused', 212: 'To continue press', 213: 'Enemy encyclopedia', 214: 'Player encyclopedia',
    237: 'Already researched'}
FIXED.update({91 + k: str(k) for k in range(10)})                      # key names '0'..'9'
for label, ids in [('Player unit', [33, 37, 41, 31, 35, 39, 27, 43, 29]),   # encyclopedia entries:
                   ('Enemy unit', [19, 23, 25, 11, 15, 21, 17, 13]),        # name id, name id + 1 = text
                   ('Player building', [266, 256, 264, 262, 268, 260, 258]),
                   ('Enemy building', [252, 254, 250, 248, 244, 246, 242]),
                   ('Shared upgrade', [215, 221]), ('Player upgrade', [231, 227, 235, 217, 223]),
                   ('Enemy upgrade', [229, 225, 233, 238, 219])]:
    for n, i in enumerate(ids):
        FIXED[i], FIXED[i + 1] = '%s %d' % (label, n + 1), 'About %s %d.' % (label.lower(), n + 1)
for i in range(276):
    texts[MAIN][i] = FIXED.get(i, 'Text %d' % i)

# ---------------------------------------------------------------- sprites and images
# Images, file /NNN.png with NNN = index: a colour 0xRRGGBBAA, or a list of colours used per frame cell.
IMAGES = []
def image(colour):
    IMAGES.append(colour)
    return len(IMAGES) - 1
UI, DIGITS, RED, ICONS, CURSOR, MARK, LOGO, RUN, FOG, TILES, PUNIT, EUNIT, PBLD, EBLD, VEIN, TRAP, FX, RUBBLE, PIC = [
    image(c) for c in (0x34485cff, 0xf0f0f0ff, 0xe04040ff,
                       [0xd0b040ff, 0x60c0e0ff, 0xe08060ff, 0x80e080ff, 0xc080e0ff, 0xe0e060ff, 0xe0a0a0ff],
                       0xffffff60, 0xffd040ff, 0x5070a0ff, 0x80c080ff, 0x00000080, [0x3c8c3cff, 0x7a6450ff],
                       0x3060e0ff, 0xe03030ff, 0x70a0f050, 0xf0804050, 0xe8c830ff, 0x909090ff, 0xfff080ff,
                       0x505050ff, 0x6080a0ff)]   # buildings (PBLD, EBLD) let the placement tint show through
# two-state sprites, frame 0 / frame 1: check box grey / tick green, objective done green / open red,
# attack move on / off and deploy can / cannot (one sheet, same frame size): green / red
ON_OFF = [0x40c040ff, 0xe04040ff]
CHECK, GOAL, TOGGLE = image([0x808080ff, 0x40e040ff]), image(ON_OFF), image(ON_OFF)
# (GOAL has its own sheet: its frames are smaller, and png() splits a sheet by its first sprite's grid)

NFR = 116                               # markUsedTiles draws on frames 111 and 115
FRAMES = [(PIC, 1, 1, 64, 48, 0, 0)] * NFR   # unused slots and encyclopedia pictures (60-95, 111, 115)
def spr(i, img, cols, rows, w, h, dx=0, dy=0):
    FRAMES[i] = (img, cols, rows, w, h, dx, dy)
    return i
spr(0, MARK, 2, 2, 4, 4, -2, -2)        # selection corners (cornerFrame, never set, stays 0)
spr(2, DIGITS, 12, 1, 5, 7)             # digits 0-9, 10 = '/' (status bar, costs; animFrames[6], dimColor)
spr(3, CURSOR, 4, 1, 16, 16, -8, -8)    # map cursor: 0 plain, 1 own, 2 move, 3 attack
spr(4, ICONS, 8, 7, 24, 24)             # icon sheet (bgFrame); 36-39, 50-52 are command icons
spr(5, UI, 1, 1, 50, 7)                 # building health bar (cornerTiles)
spr(6, UI, 1, 1, 32, 5)                 # unit health bar (dirDy)
spr(7, MARK, 2, 2, 4, 4, -2, -2)        # selection corners (cursorFrame)
spr(8, UI, 3, 3, 8, 8)                  # nine-slice: messages, pause, loading, groups (bgIndex)
spr(9, MARK, 4, 1, 8, 8)                # resource icons, frame = resource (keyRightSoft)
spr(11, GOAL, 2, 1, 10, 10)             # objective done / open (keyStart)
spr(12, RED, 12, 1, 5, 7)               # digits for missing amounts (iconSize, animFrames[7])
spr(13, DIGITS, 12, 1, 5, 7)            # order count badge digits (badgeSprite)
spr(14, MARK, 1, 1, 8, 8)               # "no power" marker (blockedSprite)
spr(15, TOGGLE, 2, 1, 24, 24)           # deploy icon: can / cannot (keyMenu)
spr(16, MARK, 1, 1, 8, 8)               # repairing marker (alertSprite)
spr(17, FX, 4, 1, 16, 16, -8, -8)       # "unit ready" puff, sequence 0 (keyLeft)
spr(18, TOGGLE, 2, 1, 24, 24)           # attack move on / off (checkSprite)
spr(19, FOG, 12, 1, 16, 16)             # fog edge shapes 0-11 (fillSprite)
for i in (20, 21, 22):
    spr(i, UI, 1, 1, 16, 20)            # menu backdrop bottom bar: left, middle, right
spr(23, LOGO, 1, 1, 32, 16)             # menu backdrop top strip
spr(24, LOGO, 1, 1, 96, 40)             # menu logo
spr(25, CHECK, 2, 1, 7, 7)              # check box: box, tick
spr(26, MARK, 2, 2, 4, 4, -2, -2)       # menu selection corners
spr(27, RUN, 3, 1, 16, 16)              # backdrop runner A (3 frames)
spr(28, UI, 2, 1, 8, 14)                # menu header ends
spr(29, RUN, 2, 1, 16, 20)              # backdrop runner B (2 frames)
spr(30, MARK, 5, 1, 12, 12)             # 0 left soft key, 2 right soft key, 3 down, 4 up arrow
for i in (33, 34, 35):
    spr(i, UI, 1, 1, 8, 12)             # status bar: fill, left end, spacer (animFrames[3..1])
spr(36, UI, 1, 1, 16, 12)               # status bar right end (animFrames[0])
spr(37, MARK, 1, 1, 7, 13)              # stock gauge (animFrames[8])
spr(38, UI, 3, 3, 8, 8)                 # nine-slice: command list panel (panelHeight2)
spr(39, UI, 3, 3, 8, 8)                 # nine-slice: detail panel (detailPanelX)
SP_TILES = spr(40, TILES, 2, 1, 16, 16)     # tile sheet: tile size 16 x 16
SP_TROOPER, SP_TRUCK = spr(41, PUNIT, 2, 4, 16, 16), spr(42, PUNIT, 2, 4, 16, 16)  # 2 frames x 4 facings
SP_RAIDER, SP_WAGON = spr(43, EUNIT, 2, 4, 16, 16), spr(44, EUNIT, 2, 4, 16, 16)
SP_HQ, SP_MINE, SP_TOWER, SP_OUTPOST = (spr(45, PBLD, 1, 1, 32, 32), spr(46, PBLD, 1, 1, 32, 32),
                                        spr(47, PBLD, 4, 1, 16, 16), spr(48, PBLD, 1, 1, 32, 32))
SP_FORT, SP_PIT, SP_SPIKE, SP_CAMP = (spr(49, EBLD, 1, 1, 32, 32), spr(50, EBLD, 1, 1, 32, 32),
                                      spr(51, EBLD, 4, 1, 16, 16), spr(52, EBLD, 1, 1, 32, 32))
SP_VEIN, SP_TRAP = spr(53, VEIN, 1, 1, 32, 32), spr(54, TRAP, 1, 1, 16, 16)
SP_BULLET, SP_BOOM = spr(55, FX, 1, 1, 4, 4, -2, -2), spr(56, FX, 3, 1, 16, 16, -8, -8)
SP_RUIN, SP_CORPSE = spr(57, RUBBLE, 1, 1, 32, 32), spr(58, RUBBLE, 1, 1, 12, 12, -6, -6)

SEQS = [[0, 1, 2, 3], [0], [0, 1], [0, 1, 2]]     # sequence 0 = "unit ready" puff (sprite 17)
Q_PUFF, Q_ONE, Q_WALK, Q_BOOM = range(4)
# effect kinds: launch sprite, seq, flight sprite, seq, impact sprite, seq, speed, beam, -, frames/facing, sound
EFFECTS = [[-1, Q_ONE, SP_BULLET, Q_ONE, SP_BOOM, Q_BOOM, 4, 0, 0, 0, -1],   # 0 bullet (projectile)
           [-1, Q_ONE, -1, Q_ONE, SP_BOOM, Q_BOOM, 0, 1, 0, 0, -1]]          # 1 beam (instant hit)
FX_BULLET, FX_BEAM = 0, 1

# ---------------------------------------------------------------- game tables
GOLD, SUPPLY = 0, 1
# name, npcTable {0 display (2 = used/capacity), 1 -, 2 gather ticks, 3 gather amount, 4 -, 5 base capacity}
RESOURCES = [(T(MAIN, 'Gold'), [0, 0, 40, 10, 0, 1000]), (T(MAIN, 'Supply'), [2, 0, 0, 0, 0, 2])]

HQ, MINE, TOWER, OUTPOST, FORT, PIT, SPIKE, CAMP = range(8)       # building types
TROOPER, TRUCK, RAIDER, WAGON = range(4)                           # unit types
VEIN_Z, TRAP_Z = range(2)                                          # zone types
UPG_P, UPG_E, UPG_SHAFT = range(3)                                 # upgrades
PATHS4 = [(4, -4), (4, 0), (-4, 0), (0, -8)]                       # shot origin per facing 0-3

# buildingSprites bytes: 0 side, 1 regen, 2 repairable, 4/5 damage, 6 fire delay, 8 range, 9 sight, 12 max count,
# 13 body sprite, 14 under sprite, 15/16/17 sequences (normal, death, effect), 18 death sprite, 19 ruin, 20 overlay,
# 21/22 draw offset, 23/24 footprint px, 25 icon, 26 power radius, 27 weapon class, 28 armour class,
# 29 unit it packs up into, 30/31 sounds, 32 turns to target, 33 frames per facing, 34 shot effect kind
def building(name, desc, side, hp, body, icon, cost, yields=(0, 0), w=32, radius=0, maxn=-1, repair=0,
             gathers=(), targets=(), upgrades=(), units=(), needs=(), undeploy=-1, gun=None):
    b = [0] * 35
    b[0], b[1], b[2], b[9], b[12], b[13], b[14] = side, 1, repair, 4, maxn, body, -1
    b[15], b[16], b[17], b[18], b[19], b[20] = Q_ONE, Q_BOOM, Q_BOOM, SP_BOOM, SP_RUIN, -1
    b[23] = b[24] = w
    b[25], b[26], b[29], b[30], b[31], b[34] = icon, radius, undeploy, -1, -1, -1
    if gun:                               # (damage min, max, delay, range, effect kind)
        b[4], b[5], b[6], b[8], b[34] = gun
        b[32], b[33] = 1, 1               # turn to the target; 1 body frame per facing
    return dict(name=T(MAIN, name), desc=T(MAIN, desc), hp=hp, b=b, paths=PATHS4 if gun else None,
                yields=list(yields), cost=[cost, 0], targets=list(targets), gathers=list(gathers),
                upgrades=list(upgrades), units=list(units), needs=list(needs), reqs=[])

BUILDINGS = [
    building('Headquarters', 'Trains troopers and trucks, researches upgrades. Powers nearby buildings.',
             0, 400, SP_HQ, 0, 1000, (500, 6), radius=5, maxn=1, repair=1, upgrades=[UPG_P], units=[TROOPER, TRUCK]),
    building('Gold mine', 'Build it on a gold vein. Mines gold.', 0, 200, SP_MINE, 1, 200, (500, 0),
             gathers=[GOLD], upgrades=[UPG_SHAFT], needs=[HQ]),
    building('Guard tower', 'Shoots enemy units in range. Needs power.', 0, 150, SP_TOWER, 2, 150, w=16,
             repair=1, targets=[0, 1], needs=[HQ], gun=(4, 8, 15, 3, FX_BEAM)),
    building('Outpost', 'Powers buildings nearby. Can be packed up into a truck.', 0, 200, SP_OUTPOST, 3, 300,
             (0, 2), radius=3, undeploy=TRUCK, needs=[HQ]),
    building('Fortress', 'Enemy headquarters. Trains raiders and wagons.', 1, 400, SP_FORT, 4, 1000, (500, 6),
             radius=5, maxn=1, repair=1, upgrades=[UPG_E], units=[RAIDER, WAGON]),
    building('Dig site', 'Enemy gold mine, built on a gold vein.', 1, 200, SP_PIT, 5, 200, (500, 0),
             gathers=[GOLD], needs=[FORT]),
    building('Spike tower', 'Enemy tower that shoots units in range.', 1, 150, SP_SPIKE, 6, 150, w=16,
             repair=1, targets=[0, 1], needs=[FORT], gun=(4, 8, 15, 3, FX_BULLET)),
    building('Camp', 'Enemy outpost. Can be packed up into a wagon.', 1, 200, SP_CAMP, 7, 300, (0, 2),
             radius=3, undeploy=WAGON, needs=[FORT])]

# actorTable bytes: 0 class, 1 side, 2 regen, 5/6 damage, 7 reload, 9 range, 10 sight, 11 speed, 12 facings,
# 13 frames per facing, 14 build time, 15 max count, 16 body sprite, 17 shadow, 18/19/20 sequences (walk, idle,
# death), 21 death sprite, 22 corpse, 23/24 offset, 25/26 size px, 27 icon, 28 weapon class, 29 armour class,
# 30 building it deploys into, 31/32 sounds, 33 shot effect kind
def unit(name, desc, side, cls, hp, body, icon, cost, supply, dmg, rng, deploy=-1):
    a = [0] * 34
    a[0], a[1], a[5], a[6], a[7], a[9], a[10], a[11], a[12], a[13] = cls, side, dmg[0], dmg[1], 12, rng, 4, 1, 4, 2
    a[14], a[15], a[16], a[17], a[18], a[19], a[20], a[21], a[22] = (
        60, -1, body, -1, Q_WALK, Q_ONE, Q_BOOM, SP_BOOM, SP_CORPSE)
    a[25] = a[26] = 16
    a[27], a[30], a[31], a[32], a[33] = icon, deploy, -1, -1, FX_BULLET
    return dict(name=T(MAIN, name), desc=T(MAIN, desc), hp=hp, a=a, paths=PATHS4, moves=[0],
                supply=[0, supply], cost=[cost, 0], targets=[0, 1], needs=[], reqs=[])

UNITS = [unit('Trooper', 'Basic soldier with a rifle.', 0, 0, 60, SP_TROOPER, 8, 50, 1, (3, 6), 2),
         unit('Truck', 'Deploys into an outpost: select it alone, press the left soft key.', 0, 1, 100,
              SP_TRUCK, 9, 150, 2, (1, 2), 1, deploy=OUTPOST),
         unit('Raider', 'Enemy soldier.', 1, 0, 60, SP_RAIDER, 10, 50, 1, (3, 6), 2),
         unit('Wagon', 'Enemy vehicle that deploys into a camp.', 1, 1, 100, SP_WAGON, 11, 150, 2, (1, 2), 1,
              deploy=CAMP)]

# zones: 13 bytes {0 sprite, 1 under sprite, 2/3 offset, 4/5 size px, 6/7 sequences, 8 icon, 9 move class,
# 10 death sprite, 11 resource shown, 12 sound}, deposit amount, start energy, damage, targetable, price
# (the vein is an under sprite, drawn before the sorted sprites, so the mine built on it stays on top)
ZONES = [dict(name=T(MAIN, 'Gold vein'), desc=T(MAIN, 'Build a gold mine here to gather gold.'),
              e=[-1, SP_VEIN, 0, 0, 32, 32, Q_ONE, Q_BOOM, 12, 0, -1, GOLD, -1], amount=1500, energy=1,
              damage=0, target=False, price=None, allowed=[MINE, PIT]),
         dict(name=T(MAIN, 'Spike trap'), desc=T(MAIN, 'Hurts the first enemy soldier that steps on it.'),
              e=[SP_TRAP, -1, 0, 0, 16, 16, Q_ONE, Q_BOOM, 13, 0, SP_BOOM, GOLD, -1], amount=0, energy=20,
              damage=30, target=True, price=[75, 0], allowed=[])]

# upgrades: cellFlags {0 side, 1 -, 2 time, 3 player-wide, 4 kept when the building dies, 5 icon};
# effect {kind 2 = units of a type, unit type, column 2 = damage, amount} or {kind 0 = resource, resource,
# column 0 = amount gathered, amount}; a per-building upgrade (3 = 0) works only for the building that researched it
UPGRADES = [dict(name=T(MAIN, 'Sharp shooting'), desc=T(MAIN, 'Troopers deal 3 more damage.'),
                 flags=[0, 0, 120, 1, 1, 14], reqs=[], cost=[100, 0], effects=[[2, TROOPER, 2, 3]]),
            dict(name=T(MAIN, 'Raider blades'), desc=T(MAIN, 'Raiders deal 3 more damage.'),
                 flags=[1, 0, 120, 1, 1, 15], reqs=[], cost=[100, 0], effects=[[2, RAIDER, 2, 3]]),
            dict(name=T(MAIN, 'Deep shafts'), desc=T(MAIN, 'This gold mine digs 5 more gold each time.'),
                 flags=[0, 0, 100, 0, 0, 16], reqs=[], cost=[150, 0], effects=[[0, GOLD, 0, 5]])]

# damage tables, one row per armour class (all types use class 0): name, % per unit weapon class
# (Unit.fireAtTarget reads doorNames[armour][weapon]), % per building weapon class (Unit2.fire: doorData)
ARMOUR = [(T(MAIN, 'Normal armour'), [100], [100])]

GRASS, ROCK = range(2)
# tiles: movement class, building types allowed, zone types allowed, minimap colour
TILESET = [(0, [HQ, TOWER, OUTPOST, FORT, SPIKE, CAMP], [TRAP_Z], 0x3c8c3c), (1, [], [], 0x7a6450)]

TABS = [(142, [0], True), (148, [1], True), (T(MAIN, 'Border campaign'), [2, 3], False)]

# ---------------------------------------------------------------- levels (16 x 16 tiles)
MAP_A = ['................'] * 6 + ['.......##.......', '......####......', '......####......',
                                   '.......##.......'] + ['................'] * 6
MAP_B = ['................'] * 4 + ['.........#......'] * 3 + ['....#...........'] * 3 + \
        ['.......#........'] * 2 + ['................'] * 4

def level(title, sec, goal, hint, terrain, tutorial=False, gold=600, enemy_gold=300, raiders=2):
    b = [(HQ, 1, 1, 0), (TOWER, 4, 1, 0), (FORT, 13, 13, 1), (PIT, 13, 10, 1), (SPIKE, 11, 12, 1)]
    if not tutorial:
        b.append((MINE, 1, 5, 0))
    u = [(TROOPER, 4, 3, 0), (TROOPER, 5, 3, 0), (TRUCK, 4, 4, 0)] + [(RAIDER, 11, 14, 1), (RAIDER, 11, 10, 1)][:raiders]
    z = [(VEIN_Z, 1, 5, -1), (VEIN_Z, 6, 2, -1), (VEIN_Z, 13, 10, -1), (VEIN_Z, 9, 13, -1)]
    win = dict(builds=[(MINE, 1, 1)]) if tutorial else dict(lost=(FORT, 1, 1))  # (type, count 1, count 2)
    scripts = [[0x07, 2, 2, 0x12, 0x01] + u24(T(sec, hint)) + [0xff, 0xff],   # view on the headquarters, hide
                                                                        # own rule, then the message
               [0x13, 0, 1, 0x13, 1, 1, 0x12],                          # objectives 0 and 1 done: victory
               [0x13, 1, 2, 0x12]]                                      # objective 1 failed: defeat
    return dict(title=T(MAIN, title), terrain=[[GRASS if c == '.' else ROCK for c in r] for r in terrain],
                buildings=b, units=u, zones=z, gold=gold,
                goals=[T(sec, goal), T(sec, 'Keep your headquarters standing.')],
                rules=[dict(delay=10, script=0), dict(delay=0, script=1, **win),
                       dict(delay=0, script=2, lost=(HQ, 0, 1))], scripts=scripts,
                # computer player: owner, attack thresholds, wander; stock; unit / building / upgrade wishes
                ai=dict(head=[1, 10, 20 if not tutorial else 100, 1], gold=enemy_gold,
                        units=[[RAIDER, 1, 10, 4 if not tutorial else 1, 6 if not tutorial else 2]],
                        builds=[[PIT, 0, 0, 0, 2], [SPIKE, 0, 0, 0, 2]], upgrades=[[UPG_E, 1, 1]]))

def u24(v):
    return [v >> 16 & 255, v >> 8 & 255, v & 255]

LEVELS = [
    level('Tutorial: First steps', TUT, 'Build a gold mine on the free gold vein.',
          'Welcome! Press the left soft key for the build menu and put a gold mine on the gold vein '
          'below your headquarters.', MAP_A, tutorial=True, gold=800, enemy_gold=0, raiders=1),
    level('Single mission: Hill fight', FS, 'Destroy the enemy fortress.',
          'Train troopers at your headquarters and destroy the enemy fortress.', MAP_B),
    level('Border war 1: The lake', ECT, 'Destroy the enemy fortress.',
          'The enemy camps beyond the lake. Mine gold, then attack.', MAP_A, gold=500),
    level('Border war 2: The pass', ECT, 'Destroy the enemy fortress.',
          'Guard towers shoot at raiders. Build some before you attack.', MAP_B, gold=500, enemy_gold=600)]

# ---------------------------------------------------------------- binary writer
class W(bytearray):
    def s8(self, *v): self.extend(struct.pack('>%db' % len(v), *v)); return self
    def u8(self, *v): self.extend(struct.pack('>%dB' % len(v), *v)); return self
    def s16(self, *v): self.extend(struct.pack('>%dh' % len(v), *v)); return self
    def u16(self, *v): self.extend(struct.pack('>%dH' % len(v), *v)); return self
    def u24(self, v): self.extend(u24(v)); return self
    def lst(self, v): return self.u8(len(v)).s8(*v)            # u8 n + n bytes
    def sec(self, body): self.s16(len(body)).extend(body); return self   # s16 length + bytes

def section_data():
    npc = len(RESOURCES)
    s = [W() for _ in range(13)]                                           # s[i] = section i + 1
    s[0].u8(len(IMAGES)).s16(*range(len(IMAGES))).u8(0, 0)                 # header: image ids, empty map grid
    s[1].s16(len(FRAMES))
    for f in FRAMES: s[1].s16(*f)
    s[2].s16(len(SEQS))
    for q in SEQS: s[2].lst(q)
    s[3].s16(len(EFFECTS))
    for e in EFFECTS: s[3].s8(*e)
    s[4].s16(1).s8(SP_TILES).s16(len(TILESET))                            # one tileset
    for cls, blds, zones, rgb in TILESET: s[4].s8(cls).lst([]).lst(blds).lst(zones).u24(rgb)
    s[5].s16(npc)
    for name, tab in RESOURCES: s[5].u24(name).s16(*tab).u8(0)
    s[6].s16(len(UPGRADES))
    for u in UPGRADES:
        s[6].u24(u['name']).u24(u['desc']).s8(*u['flags']).lst(u['reqs']).s16(*u['cost']).u8(len(u['effects']))
        for e in u['effects']: s[6].s16(*e)
    s[7].s16(len(BUILDINGS))
    for b in BUILDINGS:
        s[7].s16(0).u24(b['name']).u24(b['desc']).s16(b['hp']).s8(*b['b'])
        if b['b'][34] != -1: s[7].s8(len(b['paths'])).s8(*sum(b['paths'], ()))
        s[7].s16(*b['yields']).s16(*b['cost'])
        for k in ('targets', 'gathers', 'upgrades', 'units', 'needs', 'reqs'): s[7].lst(b[k])
    s[8].s16(len(ZONES))
    for z in ZONES:
        s[8].s16(0).u24(z['name']).u24(z['desc']).s8(*z['e']).s16(z['amount'], z['energy'], z['damage'])
        s[8].u8(z['target'], z['price'] is not None)
        if z['price']: s[8].s16(*z['price'])
        s[8].lst(z['allowed'])
    s[9].s16(len(ARMOUR))                                                  # loadArmour: damage tables
    for name, unit_pc, bld_pc in ARMOUR: s[9].u24(name).lst(unit_pc).lst(bld_pc)
    s[11].s16(len(TABS))                                                   # s[10] empty: skipSection skips it
    for title, lv, unlocked in TABS: s[11].u24(title).lst(lv).u8(unlocked)
    s[11].s16(len(LEVELS))
    for L in LEVELS: s[11].u24(L['title'])
    s[12].s16(len(UNITS))
    for u in UNITS:
        s[12].s16(0).u24(u['name']).u24(u['desc']).s16(u['hp']).s8(*u['a'])
        if u['a'][33] != -1: s[12].s8(len(u['paths'])).s8(*sum(u['paths'], ()))
        s[12].lst(u['moves']).s16(*u['supply']).s16(*u['cost'])
        s[12].lst(u['targets']).lst([]).lst(u['needs']).lst(u['reqs'])   # defence list unused
    return s

def level_data(L):
    w = W().s8(0).s16(16, 16).s8(2)                        # tileset 0, 16 x 16, two layers
    w.s8(1, -128, -128)                                    # layer 0, run-length: 256 empty cells
    w.s8(0)                                                # layer 1, one byte per cell
    for row in L['terrain']: w.s8(*row)
    for objs in (L['buildings'], L['units'], L['zones']):  # {type, x, y, owner}
        w.s8(len(objs))
        for o in objs: w.s8(*o)
    w.s8(0, 0, 0).u8(0, 0, 0, 0).s8(1)                     # active side 0, skipped bytes, one computer player
    w.u8(1, GOLD).u16(L['gold'])                           # player stock
    w.lst(range(len(UNITS))).lst(range(len(BUILDINGS))).lst([TRAP_Z]).lst(range(len(UPGRADES)))
    w.u8(len(L['goals']))
    for g in L['goals']: w.s8(0).u24(g)
    w.u8(len(L['rules']))
    for r in L['rules']:
        w.s16(r['delay']).s8(r['script']).u8(0, 0)         # no area, no units-lost condition
        if 'lost' in r: w.u8(1).s8(*r['lost'])             # buildings lost: {type, owner, threshold}
        else: w.u8(0)
        w.u8(0, 0)                                         # no stock or unit conditions
        w.u8(len(r.get('builds', [])))                     # buildings built/active {type, built, active}
        for t, n1, n2 in r.get('builds', []): w.u8(t).s16(n1, n2)
        w.u8(0)                                            # no upgrade condition
    w.u8(len(L['scripts']))
    for s in L['scripts']: w.s16(len(s)).u8(*s)
    a = L['ai']
    w.u8(1).s16(0).s8(*a['head']).u8(1, GOLD).u16(a['gold']).u8(0)
    for k, n in (('units', 5), ('builds', 5), ('upgrades', 3)):
        w.u8(len(a[k]))
        for x in a[k]: w.s8(*x)
    return w

# ---------------------------------------------------------------- small files
def png(w, h, colours, cols=1, rows=1):
    """RGBA PNG; colours: one 0xRRGGBBAA or a list used per frame cell (cell w/cols x h/rows)."""
    colours = colours if isinstance(colours, list) else [colours]
    cw, ch = max(1, w // cols), max(1, h // rows)
    raw = b''
    for y in range(h):
        row = [colours[((y // ch) * cols + x // cw) % len(colours)] for x in range(w)]
        raw += b'\0' + b''.join(struct.pack('>I', c) for c in row)
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0)) +
            chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))

def image_sizes():
    """Per image: the largest cols*w and rows*h among the frames using it, and the first frame's grid."""
    size = {}
    for img, cols, rows, w, h, _, _ in FRAMES:
        w0, h0, grid = size.get(img, (0, 0, (cols, rows)))
        size[img] = (max(w0, cols * w), max(h0, rows * h), grid)
    return size

def lng(strings):
    """Little-endian text section: u16 total length, then D = {0 (8-bit), u16 N, N+1 offsets, bytes}."""
    body = [s.encode('ascii') for s in strings]
    offs, pos = [], 3 + 2 * (len(body) + 1)
    for b in body + [b'']:
        offs.append(pos); pos += len(b)
    d = bytes([0]) + struct.pack('<H', len(body)) + struct.pack('<%dH' % len(offs), *offs) + b''.join(body)
    assert len(d) + 2 < 65536
    return struct.pack('<H', len(d) + 2) + d

def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)

def main():
    os.makedirs(OUT, exist_ok=True)
    for n in os.listdir(OUT):                               # drop images of an older run
        if re.fullmatch(r'\d{3}\.png', n): os.remove(os.path.join(OUT, n))
    colours = [0xf0f0e0, 0, 0, 0x203048, 0x404040, 0x102030, 0x203850, 0x90b0d0, 0xffffff]
    write('c', struct.pack('>i%di' % len(colours), len(colours), *colours))
    write('f', struct.pack('>4h', 3, 4 | 16, 4, 4 | 32 | 64))   # proportional: small, medium, large bold
    write('ldf', bytes([0, 1, 2]) + b'EN')                      # mode 1: default language "EN"
    for i, sec in enumerate(SECTIONS):
        write('EN.%s.lng' % sec, lng([texts[i][k] for k in range(len(texts[i]))]))
    d = W()
    for s in section_data(): d.sec(s)
    d.u16(len(LEVELS))
    for L in LEVELS: d.sec(level_data(L))
    write('d', bytes(d))
    for img, (w, h, grid) in image_sizes().items():
        write('%03d.png' % img, png(w, h, IMAGES[img], *grid))
    write('hgsplash.png', png(128, 128, 0x203048ff))
    write('splash00.png', png(128, 128, 0x305070ff))
    write('s40.amr', b'#!AMR\n' + bytes([0x3c]) + bytes(31))

if __name__ == '__main__':
    main()
