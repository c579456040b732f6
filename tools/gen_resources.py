#!/usr/bin/env python3
"""Writes the plainest working data files for GameScreen into src/main/resources/.

Python 3, standard library only.  Run from anywhere:

    python3 tools/gen_resources.py [output-folder]

All content is placeholder content made here (coloured shapes, short plain texts,
a tiny script).  Layouts follow the readers in GameScreen.java, named beside each
writer.
"""
import math
import os
import struct
import sys
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else
                      os.path.join(HERE, '..', 'src', 'main', 'resources'))

u8 = lambda v: struct.pack('>B', v & 0xFF)
s8 = lambda v: struct.pack('>b', v)
u16 = lambda v: struct.pack('>H', v & 0xFFFF)
s16 = lambda v: struct.pack('>h', v)
i32 = lambda v: struct.pack('>I', v & 0xFFFFFFFF)
u16le = lambda v: struct.pack('<H', v & 0xFFFF)


# ---------------------------------------------------------------- containers
def pack(entries):
    """Pack (openResourcePack, readPackEntry): 3 ignored bytes, int32 table size T = 4*(E+1),
    then E more int32 offsets; offsets count from file byte 3."""
    out = bytearray(b'\0\0\0')
    off = 4 * (len(entries) + 1)
    out += i32(off)
    for e in entries:
        off += len(e)
        out += i32(off)
    for e in entries:
        out += e
    return bytes(out)


def short_array(values):          # readArray(type 2, size 2): u16 n, n x s16
    return u16(len(values)) + b''.join(s16(v) for v in values)


def byte_array(values):           # readArray(type 1, size 1): u16 n, n x u8
    return u16(len(values)) + bytes(v & 0xFF for v in values)


def short_array_2d(rows):         # readArray2D: u16 rows, rows x readArray
    return u16(len(rows)) + b''.join(short_array(r) for r in rows)


# ---------------------------------------------------------------- PNG images
class Pic:
    """RGBA picture with a few drawing helpers; colours are 0xRRGGBB or 0xAARRGGBB."""

    def __init__(self, w, h, bg=0x00000000):
        self.w, self.h = w, h
        self.px = [[self._argb(bg)] * w for _ in range(h)]

    @staticmethod
    def _argb(c):
        return c if c > 0xFFFFFF else c | 0xFF000000

    def fill(self, x, y, w, h, c):
        c = self._argb(c)
        for yy in range(max(0, y), min(self.h, y + h)):
            row = self.px[yy]
            for xx in range(max(0, x), min(self.w, x + w)):
                row[xx] = c
        return self

    def frame(self, x, y, w, h, c, t=1):
        self.fill(x, y, w, t, c); self.fill(x, y + h - t, w, t, c)
        self.fill(x, y, t, h, c); self.fill(x + w - t, y, t, h, c)
        return self

    def disc(self, cx, cy, r, c):
        c = self._argb(c)
        for yy in range(max(0, cy - r), min(self.h, cy + r + 1)):
            for xx in range(max(0, cx - r), min(self.w, cx + r + 1)):
                if (xx - cx) ** 2 + (yy - cy) ** 2 <= r * r:
                    self.px[yy][xx] = c
        return self

    def pattern(self, x, y, rows, c, scale=1):
        """Draws a bitmap given as strings ('#' = set) at x,y, each dot scale x scale."""
        for j, line in enumerate(rows):
            for i, ch in enumerate(line):
                if ch == '#':
                    self.fill(x + i * scale, y + j * scale, scale, scale, c)
        return self

    def png(self):
        raw = bytearray()
        for row in self.px:
            raw.append(0)                      # filter: none
            for p in row:
                raw += bytes(((p >> 16) & 255, (p >> 8) & 255, p & 255, (p >> 24) & 255))

        def chunk(tag, data):
            return (struct.pack('>I', len(data)) + tag + data +
                    struct.pack('>I', zlib.crc32(tag + data) & 0xFFFFFFFF))
        return (b'\x89PNG\r\n\x1a\n' +
                chunk(b'IHDR', struct.pack('>IIBBBBB', self.w, self.h, 8, 6, 0, 0, 0)) +
                chunk(b'IDAT', zlib.compress(bytes(raw), 9)) + chunk(b'IEND', b''))


def card(w, h, bg, fg, shape='disc', border=0xFFFFFF):
    """A plain placeholder: coloured box, border, one centred shape."""
    p = Pic(w, h, bg).frame(0, 0, w, h, border)
    r = max(1, min(w, h) // 4)
    if shape == 'disc':
        p.disc(w // 2, h // 2, r, fg)
    elif shape == 'box':
        p.fill(w // 2 - r, h // 2 - r, 2 * r, 2 * r, fg)
    elif shape == 'bar':
        p.fill(w // 8, h // 2 - max(1, h // 8), w - w // 4, max(2, h // 4), fg)
    return p.png()


def two_choice(w, h, bg):
    """Prompt picture (soundAsk/last): left half green = yes (left soft key),
    right half red = no (right soft key)."""
    p = Pic(w, h, bg).frame(0, 0, w, h, 0xFFFFFF)
    p.fill(8, 8, w // 2 - 16, h - 16, 0x20A020).pattern(16, h // 2 - 5, TICK, 0xFFFFFF, 2)
    p.fill(w // 2 + 8, 8, w // 2 - 16, h - 16, 0xB02020)
    p.pattern(w - 26, h // 2 - 5, CROSS, 0xFFFFFF, 2)
    return p.png()


# ---------------------------------------------------------------- bitmap fonts
# 3x5 digits/signs and 5x5 icons, drawn at 2x; made for this placeholder font.
GLYPHS = {
    '0': ['###', '#.#', '#.#', '#.#', '###'], '1': ['.#.', '##.', '.#.', '.#.', '###'],
    '2': ['###', '..#', '###', '#..', '###'], '3': ['###', '..#', '.##', '..#', '###'],
    '4': ['#.#', '#.#', '###', '..#', '..#'], '5': ['###', '#..', '###', '..#', '###'],
    '6': ['###', '#..', '###', '#.#', '###'], '7': ['###', '..#', '.#.', '.#.', '.#.'],
    '8': ['###', '#.#', '###', '#.#', '###'], '9': ['###', '#.#', '###', '..#', '###'],
    '+': ['...', '.#.', '###', '.#.', '...'], '-': ['...', '...', '###', '...', '...'],
    '/': ['..#', '..#', '.#.', '#..', '#..'], ':': ['...', '.#.', '...', '.#.', '...'],
    '%': ['#.#', '..#', '.#.', '#..', '#.#'], '.': ['...', '...', '...', '...', '.#.'],
}
TICK = ['....#', '...##', '#.##.', '###..', '.#...']
CROSS = ['#...#', '.#.#.', '..#..', '.#.#.', '#...#']
ICONS = {   # font 2 icon glyphs used by the code (upArrow, downArrow, checkMark, altArrow, blankText, openBracket, leftArrow, rightArrow, moreArrow, glyphs)
    '\u00a6': ['..#..', '.###.', '#####', '..#..', '..#..'],   # up arrow
    '\u00a7': ['..#..', '..#..', '#####', '.###.', '..#..'],   # down arrow
    '\u00aa': ['..#..', '.##..', '#####', '.##..', '..#..'],   # left arrow
    '\u00ab': ['..#..', '..##.', '#####', '..##.', '..#..'],   # right arrow
    '\u00a8': TICK,                                            # check mark (OK)
    '\u00a9': ['#####', '.###.', '..#..', '.###.', '#####'],   # alternative arrow
    '\u00ac': CROSS,                                           # cancel / more
    '[': ['#####', '#...#', '#.#.#', '#...#', '#####'],        # left soft-key icon
    ']': ['#####', '#...#', '#...#', '#...#', '#####'],        # right soft-key icon
}


def bitmap_font(chars, colour):
    """Returns (png, data) in the loadBitmapFont layout:
    s16 count, u8 flags(bit0 = one char per glyph), s16 space<<8|gap,
    s16 height+descent<<8|descent, then per glyph u16 char,
    int32 src x<<24|y<<16|w<<8|h, int32 cell offX<<24|offY<<16|advance<<8|cellH."""
    slot, per_row, cell_h, descent = 12, 16, 12, 2
    rows = (len(chars) + per_row - 1) // per_row
    sheet = Pic(slot * per_row, slot * rows)
    data = bytearray(s16(len(chars)) + u8(1) + s16((5 << 8) | 1) +
                     s16(((cell_h + descent) << 8) | descent))
    for n, ch in enumerate(chars):
        bits = GLYPHS.get(ch) or ICONS[ch]
        w, h = len(bits[0]) * 2, len(bits) * 2
        sx, sy = (n % per_row) * slot, (n // per_row) * slot
        sheet.pattern(sx, sy, bits, colour, 2)
        data += u16(ord(ch))
        data += i32((sx << 24) | (sy << 16) | (w << 8) | h)
        data += i32((0 << 24) | (1 << 16) | (w << 8) | cell_h)
    return sheet.png(), bytes(data)


# ---------------------------------------------------------------- natives
# functions.bin: one byte per native = argc | 0x80 if it returns a value.
# Derived from runOpcode: argc = highest opArgs index + 1, R = sets result.
# Free numbers (no case yet): 3 5 19 21 25 28-33 39 40 44 58 65 67 71 72 84 91 92
# 97 98 108 185.  To add a native, add NATIVES[n] = (argc, returns_value).
NATIVES = {
    0: (3, 0), 1: (0, 1), 2: (1, 1), 4: (0, 1), 6: (0, 0), 7: (1, 1), 8: (3, 0),
    9: (2, 1), 10: (3, 1), 11: (2, 0), 12: (2, 0), 13: (2, 0), 14: (2, 0), 15: (2, 0),
    16: (2, 0), 17: (2, 1), 18: (3, 0), 20: (2, 1), 22: (1, 0), 23: (1, 1), 24: (1, 1),
    26: (4, 1), 27: (2, 1), 34: (1, 0), 35: (2, 0), 36: (2, 0), 37: (2, 0), 38: (2, 0), 41: (4, 0),
    42: (3, 0), 43: (4, 1), 45: (0, 0), 46: (0, 0), 47: (0, 1), 48: (1, 0), 49: (0, 1),
    50: (0, 1), 51: (0, 0), 52: (1, 0), 53: (0, 1), 54: (0, 0), 55: (1, 0), 56: (1, 0),
    57: (1, 0), 59: (4, 0), 60: (6, 0), 61: (9, 0), 62: (5, 0), 63: (1, 1), 64: (1, 1), 66: (2, 0),
    68: (1, 1), 69: (1, 0), 70: (1, 0), 73: (0, 0), 74: (0, 1), 75: (0, 0), 76: (1, 0),
    77: (3, 0), 78: (2, 0), 79: (1, 0), 80: (0, 0), 81: (0, 0), 82: (1, 0), 83: (2, 0),
    85: (1, 0), 86: (3, 0), 87: (0, 0), 88: (0, 0), 89: (0, 0), 90: (0, 1), 93: (0, 0),
    94: (0, 0), 95: (0, 0), 96: (0, 1), 99: (0, 0), 100: (0, 0), 101: (0, 0), 102: (0, 1),
    103: (3, 0), 104: (3, 0), 105: (1, 1), 106: (1, 0), 107: (0, 1), 109: (2, 0),
    110: (0, 0), 111: (1, 0), 112: (2, 0), 113: (2, 0), 114: (3, 0), 115: (3, 0),
    116: (1, 1), 117: (1, 0), 118: (1, 0), 119: (0, 1), 120: (4, 0), 121: (0, 0),
    122: (0, 1), 123: (1, 0), 124: (1, 1), 125: (1, 1), 126: (1, 0), 127: (1, 0),
    128: (0, 0), 129: (0, 1), 130: (0, 1), 131: (0, 1), 132: (2, 0), 133: (1, 0),
    134: (1, 0), 135: (0, 0), 136: (1, 1), 137: (3, 1), 138: (3, 1), 139: (3, 1),
    140: (2, 0), 141: (1, 1), 142: (1, 0), 143: (2, 0), 144: (1, 1), 145: (1, 0),
    146: (0, 0), 147: (1, 0), 148: (1, 1), 149: (2, 0), 150: (5, 1), 151: (0, 0),
    152: (0, 0), 153: (4, 1), 154: (1, 0), 155: (2, 1), 156: (3, 0), 157: (4, 0),
    158: (0, 0), 159: (2, 0), 160: (8, 0), 161: (6, 0), 162: (1, 0), 163: (0, 0),
    164: (2, 1), 165: (0, 1), 166: (2, 1), 167: (1, 1), 168: (2, 0), 169: (2, 0),
    170: (1, 0), 171: (7, 0), 172: (5, 0), 173: (2, 0), 174: (0, 0), 175: (0, 0),
    176: (3, 0), 177: (0, 1), 178: (3, 1), 179: (4, 1), 180: (3, 1), 181: (2, 0),
    182: (7, 0), 183: (5, 0), 184: (3, 0), 186: (1, 1), 187: (2, 1), 188: (2, 0),
    189: (3, 1), 190: (3, 0), 191: (1, 1), 192: (1, 1), 193: (2, 1), 194: (0, 0),
    195: (1, 1), 196: (2, 0), 197: (2, 0), 198: (1, 0), 199: (2, 1), 200: (2, 1),
    201: (0, 0), 202: (4, 0), 203: (2, 1),
}


def functions_bin():
    count = max(NATIVES) + 1
    table = [0] * count                        # free numbers stay 0 (no args, no result)
    for n, (argc, ret) in NATIVES.items():
        table[n] = argc | (0x80 if ret else 0)
    return byte_array(table)


# ---------------------------------------------------------------- script assembler
class Asm:
    """Tiny assembler for the script VM (updateSlots).  Immediates are
    little-endian; jumps use the 32-bit forms with offsets from the byte after
    the operand.  Entry n of scripts.bin is the 5-byte stub at byte 5n."""

    def __init__(self):
        self.code, self.labels, self.fixups = bytearray(), {}, []

    def label(self, name):
        self.labels[name] = len(self.code)

    def emit(self, *bs):
        self.code += bytes(b & 0xFF for b in bs)

    def _rel32(self, opcode, target):
        self.emit(opcode)
        self.fixups.append((len(self.code), target))
        self.code += b'\0\0\0\0'

    # stack and variables
    def push(self, v):
        if v == 0: self.emit(42)
        elif v == 1: self.emit(56)
        elif v == -1: self.emit(57)
        elif 2 <= v <= 35: self.emit(64 + v)               # 66..99 push 2..35
        elif -128 <= v <= 127: self.emit(35, v)
        else: self.emit(19, *struct.pack('<h', v))
    def load(self, var): self.emit(21, var)                # push variable
    def store(self, var): self.emit(23, var)               # pop into variable (31 = game state)
    def flag(self, f): self.emit(20, *struct.pack('<H', f))
    def set_flag(self, f): self.emit(22, *struct.pack('<H', f))
    def dup(self): self.emit(43)
    # arithmetic / compare (push a bool 0xFFFF / 0)
    def add(self): self.emit(0)
    def sub(self): self.emit(1)
    def eq(self): self.emit(6)
    def lnot(self): self.emit(30)
    # control flow
    def jmp(self, l): self._rel32(12, l)
    def call(self, l): self._rel32(14, l)
    def ret(self): self.emit(15)
    def jnz(self, l): self._rel32(31, l)                    # pop, jump if non-zero
    def jz(self, l): self._rel32(32, l)                     # pop, jump if zero
    def jeq(self, l): self._rel32(45, l)                    # pop b, pop a, jump if a == b
    def jne(self, l): self._rel32(47, l)
    def jlt(self, l): self._rel32(49, l)
    def jle(self, l): self._rel32(51, l)
    def jgt(self, l): self._rel32(53, l)
    def jge(self, l): self._rel32(55, l)
    # natives
    def native(self, n, *args):
        """Pushes args (first argument first) and calls native n."""
        argc = NATIVES.get(n, (len(args), 0))[0]
        assert len(args) in (0, argc), 'native %d takes %d args' % (n, argc)
        for a in args:
            self.push(a)
        if n < 156: self.emit(100 + n)
        else: self.emit(24, n)
    def yield_(self): self.native(110)

    def link(self, entries, n_entries):
        """entries: {entry number: label}; other entries return at once."""
        table = bytearray()
        for n in range(n_entries):
            if n in entries:
                rel = 5 * n_entries + self.labels[entries[n]] - (5 * n + 5)
                table += b'\x0c' + struct.pack('<i', rel)
            else:
                table += b'\x0f\0\0\0\0'
        code = bytearray(self.code)
        for pos, l in self.fixups:
            code[pos:pos + 4] = struct.pack('<i', self.labels[l] - (pos + 4))
        return bytes(table + code)


# Text ids used by the scripts (the code's own ids are listed with TEXTS below).
T_MENU, T_NEW, T_CONTINUE, T_OPTIONS, T_ABOUT, T_EXIT = 10, 11, 12, 13, 14, 15
T_LANG0 = 20                             # 20 + n: name of language n (also in the coded table)
# Menu item ids of the main menu, as runMenu (native 63) returns them.
M_NEW, M_CONTINUE, M_OPTIONS, M_ABOUT, M_EXIT = 1, 2, 3, 4, 5
V_CHOICE = 200                           # global script variable: the last menu choice


def dispatch(a, cases):
    """Calls the subroutine of the menu choice held in V_CHOICE."""
    for item, label in cases:
        skip = 'skip_%s_%d' % (label, len(a.code))
        a.load(V_CHOICE); a.push(item); a.jne(skip)
        a.call(label)
        a.label(skip)


def main_flow(a):
    a.label('main')                      # entry 0, run at boot (in run)
    a.push(-1); a.store(95)              # no pending entry: in state 5 the code runs entry v95 (0 at start)
    a.push(5); a.store(31)               # game state 5: script screens
    a.native(68, 11); a.store(255)       # dialogs close on the right soft key (exitAction)
    a.yield_()                           # let the boot finish before the first screen
    a.call('options_start')              # sound options after the prompt and the config
    a.native(50); a.push(0); a.jge('lang_ok')
    a.native(54)                         # no language chosen: coded texts (language names)
    a.native(55, 0)                      # list menu of the languages
    for n in range(len(LANGS)):
        a.native(59, n, T_LANG0 + n, 0, 1 if n == 0 else 0)
    a.native(63, -1)                     # the chosen language's number...
    a.native(52)                         # ...is setLanguage's argument
    a.native(100)                        # kept with the config
    a.label('lang_ok')
    a.call('title')                      # title phases 0-4 (state 8)
    a.label('menu')                      # main menu, over the title picture
    a.load(31); a.push(8); a.jeq('menu_title')
    a.call('title_again')                # a sub-screen left state 8: the title comes back
    a.label('menu_title')
    a.native(70, 1)                      # left soft key label: select
    a.native(69, 0)                      # right soft key label: back
    a.native(55, 0)
    a.native(59, M_NEW, T_NEW, 0, 1)
    a.native(59, M_CONTINUE, T_CONTINUE, 0, 0)
    a.push(M_CONTINUE); a.native(90); a.native(66)   # Continue only while a save exists
    a.native(59, M_OPTIONS, T_OPTIONS, 0, 0)
    a.native(59, M_ABOUT, T_ABOUT, 0, 0)
    a.native(59, M_EXIT, T_EXIT, 0, 0)
    a.native(63, M_EXIT)                 # the right soft key chooses Exit
    a.store(V_CHOICE)
    a.load(V_CHOICE); a.push(M_NEW); a.jeq('menu_play')
    a.load(V_CHOICE); a.push(M_CONTINUE); a.jeq('menu_play')
    dispatch(a, [(M_OPTIONS, 'options'), (M_ABOUT, 'about'), (M_EXIT, 'exit_game')])
    a.jmp('menu')
    a.label('menu_play')                 # the game starts: the closing bars cover the title
    title_phase(a, 6)
    dispatch(a, [(M_NEW, 'new_game'), (M_CONTINUE, 'continue_game')])
    a.call('title_again')                # back in the menu: the title slides up again
    a.jmp('menu_title')


# Title screen (state 8): paintScene draws the phase set by native 48 (loadTitleScene loads its
# pictures: phase 0 black, 1 w.bin#3, 2 w.bin#4, 3-5 s.bin#0-2 and the m2.bin#2/#3 ground),
# stepState plays it and native 49 tells when it is done.  Phases 0-2 are the backgrounds
# (0.3 s, 2 s, 2 s), 3 drops the title in, 4 slides it up over the ground (the menu lies
# below it), 5 slides it back down, 6 closes the screen with two black bars.
def title_phase(a, phase):
    wait = 'phase_wait_%d' % len(a.code)
    a.native(48, phase)
    a.label(wait)
    a.yield_()
    a.native(49); a.jz(wait)


def title(a):
    a.label('title')
    a.push(8); a.store(31)               # game state 8: title phases
    a.native(6)                          # a key from the language menu does not skip the title
    a.yield_()
    for phase in (0, 1, 2):
        title_phase(a, phase)
        a.native(4); a.jnz('title_drop')  # any key skips the backgrounds
    a.label('title_drop')
    a.native(6)
    title_phase(a, 3)
    title_phase(a, 4)
    a.ret()
    a.label('title_again')               # back from a sub-screen: the title slides up again
    a.push(8); a.store(31)
    a.yield_()
    title_phase(a, 4)
    a.ret()


T_REALLY_QUIT = 40
V_KEY = 4                                # slot-local script variable: the last key


def about(a):
    a.label('about')
    a.native(41, T_ABOUT, -1, 149, 0)    # text 149: vendor lines, version and website
    a.push(5); a.store(31)               # the credits scroll in state 5
    a.push(1); a.set_flag(30)            # the left soft key does not open the in-game menu here
    a.yield_()
    a.native(6)
    a.native(45)                         # credits: the vendor lines scroll up
    a.native(70, 0)                      # no left label; the right one (a cross) stops them
    a.native(69, 1)
    a.label('credits')
    a.yield_()
    a.native(47); a.jnz('credits_end')   # scrolled past the end
    a.native(4); a.store(V_KEY)
    a.load(V_KEY); a.push(9); a.jeq('credits_stop')      # 5 ends them
    a.load(V_KEY); a.push(11); a.jeq('credits_stop')     # so does the right soft key
    a.jmp('credits')
    a.label('credits_stop')
    a.native(46)
    a.label('credits_end')
    a.native(6)
    a.push(0); a.set_flag(30)
    a.ret()


def exit_game(a):
    a.label('exit_game')
    a.native(43, T_EXIT, T_REALLY_QUIT, -1, -1)   # yes/no: really quit?
    a.jnz('exit_yes')
    a.ret()
    a.label('exit_yes')
    a.native(100)                        # the config is kept (the code saves it only on 'visit')
    a.native(94)                         # the run loop ends on the closing screen (last.png),
    a.label('exit_wait')                 # which asks whether to visit the website
    a.yield_()
    a.jmp('exit_wait')


SECTION_TEXTS_TITLE = {
    'EN': {40: 'Do you really want to quit?'},
    'DE': {40: 'Wirklich beenden?'},
}


# Script sections.  Each section is a function that writes its labels; the main
# menu calls 'options', 'new_game' and 'continue_game' as subroutines (they end
# with ret), and the code runs some entries by itself: 2 battle events, 18/19 map
# triggers, 22 after back to title (native 101), 23 in-game menu, 126 after a
# resume or map load.  Each section keeps its texts in SECTION_TEXTS and its
# natives in NATIVES.update(...) next to its function.
SECTION_TEXTS = [SECTION_TEXTS_TITLE]


# Options (jobs 9 and 10).  runMenu writes toggles and sliders through to their flag or
# variable at once (setFlag / writeVariable with their side effects), so the menu's values
# need no reading back; the config is saved when the menu closes.
T_SFX, T_SFX_VOL, T_MUSIC, T_MUSIC_VOL, T_VIBRATE, T_BACK = 60, 61, 62, 63, 64, 65
O_SFX, O_SFX_VOL, O_MUSIC, O_MUSIC_VOL, O_VIBRATE, O_BACK = 1, 2, 3, 4, 5, 6
F_VIBRATE, F_SFX, F_MUSIC, F_SOUND_ANSWER = 0, 2, 3, 19
V_SFX_VOL, V_MUSIC_VOL = 16, 17          # -1 written to either gives the default 50
SND_CONFIRM = 1                          # native 82 id 1: statusMap -> sound 1 (sfx.bin #1)
SND_MUSIC = 44                           # sound 44: music, m.bin #0


def options(a):
    def toggle(item, text, flag, selected):          # native 60(id, text, -, on, flag, selected)
        a.push(item); a.push(text); a.push(0); a.flag(flag); a.push(flag); a.push(selected)
        a.native(60)

    def slider(item, text, var):     # native 61(id, text, -, min, max, value, var, no bar, selected)
        a.push(item); a.push(text); a.push(0); a.push(0); a.push(100); a.load(var); a.push(var)
        a.push(0); a.push(0)
        a.native(61)

    # Called once by 'main' after the boot: the config (flags 0/2/3, variables 16/17) was
    # loaded by the code before the script started; flag 19 holds the sound prompt's answer.
    a.label('options_start')
    a.native(102); a.jnz('options_saved')
    a.push(-1); a.store(V_SFX_VOL)       # first start: default volumes,
    a.push(-1); a.store(V_MUSIC_VOL)
    a.flag(F_SOUND_ANSWER); a.set_flag(F_SFX)    # and sound effects if the answer was yes
    a.jmp('options_music')
    a.label('options_saved')
    a.flag(F_SOUND_ANSWER); a.jnz('options_music')
    a.push(0); a.set_flag(F_SFX)         # answered no: silent this time
    a.push(0); a.set_flag(F_MUSIC)
    a.label('options_music')
    a.flag(F_MUSIC); a.jz('options_start_end')
    a.native(82, SND_MUSIC)
    a.label('options_start_end')
    a.ret()

    a.label('options')
    a.native(55, 0)
    toggle(O_SFX, T_SFX, F_SFX, 1)
    slider(O_SFX_VOL, T_SFX_VOL, V_SFX_VOL)
    toggle(O_MUSIC, T_MUSIC, F_MUSIC, 0)     # the code turns effects off when music goes on
    slider(O_MUSIC_VOL, T_MUSIC_VOL, V_MUSIC_VOL)
    toggle(O_VIBRATE, T_VIBRATE, F_VIBRATE, 0)   # turning it on vibrates once
    a.native(59, O_BACK, T_BACK, 0, 0)
    a.native(63, O_BACK)                 # the right soft key is Back too
    a.emit(38, -1)                       # drop the chosen id: every way out closes the options
    a.native(100)                        # keep the options with the config
    a.flag(F_MUSIC); a.jz('options_no_music')
    a.native(82, SND_MUSIC)              # music on: play it (a running tune goes on)
    a.ret()
    a.label('options_no_music')
    a.native(83, 1, 0)                   # native 83(music, effect): stop the music
    a.flag(F_SFX); a.jz('options_end')
    a.native(82, SND_CONFIRM)            # effects on: one to hear
    a.label('options_end')
    a.ret()


SECTION_TEXTS.append({
    'EN': {T_SFX: 'Sound effects', T_SFX_VOL: 'Effects volume', T_MUSIC: 'Music',
           T_MUSIC_VOL: 'Music volume', T_VIBRATE: 'Vibration', T_BACK: 'Back'},
    'DE': {T_SFX: 'Soundeffekte', T_SFX_VOL: 'Effekt-Lautstaerke', T_MUSIC: 'Musik',
           T_MUSIC_VOL: 'Musik-Lautstaerke', T_VIBRATE: 'Vibration', T_BACK: 'Zurueck'},
})


# Play: new game (name entry, then the map), continue/delete, map triggers, in-game menu.
# Texts 80 and 83-94 and 200-229; global variables 210-212.
T_NAME_TITLE, T_NAME, T_CHARSET, T_OK, T_BACK = 80, 83, 94, 84, 85
T_PAUSE, T_RESUME, T_SAVE, T_TO_TITLE, T_SAVED = 86, 87, 88, 89, 90
T_LOAD, T_DELETE, T_DELETED = 91, 92, 93
T_TALK, T_FOUND, T_FOE, T_STUCK = 200, 201, 202, 203
T_TALK_TITLE, T_FOUND_TITLE, T_FOE_TITLE, T_NOTE = 204, 205, 206, 207
V_HERO, V_ITEMS, V_FOE = 210, 211, 212  # the hero's object id; gems found; the foe met
OBJ_TALK, OBJ_KEPT = 1, 16             # stat 7 of the map objects: talks; marked gone once done with
TPL_GEM, TPL_FOE, TPL_BOSS = 1, 2, 3    # and their templates (stat 0): a gem, a foe, a strong foe
P_RESUME, P_SAVE, P_STATUS, P_TITLE = 1, 2, 3, 4   # in-game menu items
C_LOAD, C_DELETE = 1, 2


def play(a):
    a.label('new_game')
    a.native(55, 0)                      # name entry: item 0 is the name (last char = end mark),
    a.native(57, T_NAME_TITLE)           # items 1 and 2 the soft-key labels
    a.native(59, 0, T_NAME, 0, 0)
    a.native(59, 1, T_OK, 0, 0)
    a.native(59, 2, T_BACK, 0, 0)
    a.native(64, T_CHARSET)              # the typed name stays in the text buffer (text -2)
    a.push(0); a.jge('name_ok')
    a.ret()                              # Back: the main menu again
    a.label('name_ok')
    a.call('new_party')                  # objects 0-3, kept over level changes; the hero comes next
    a.native(93)                         # new game: persistent objects (the hero) from persobjs.bin;
    a.push(0); a.store(V_ITEMS)          # it shows the loading bar until the map is loaded
    a.native(137, 0, 0, 0); a.store(V_HERO)   # the hero is the object of template 0
    a.jmp('play_map')

    a.label('continue_game')
    a.native(55, 0)
    a.native(57, T_CONTINUE)
    a.native(59, C_LOAD, T_LOAD, 0, 1)
    a.native(59, C_DELETE, T_DELETE, 0, 0)
    a.native(63, 0)                      # the right soft key goes back
    a.dup(); a.push(C_LOAD); a.jeq('do_load')
    a.push(C_DELETE); a.jne('continue_back')
    a.native(88)                         # delete the save
    a.native(41, T_CONTINUE, -1, T_DELETED, 0)
    a.label('continue_back')
    a.ret()
    a.label('do_load')
    a.store(255)                         # drop the choice
    a.native(89)                         # the save: variables (hero id), objects, position

    a.label('play_map')
    a.load(V_HERO); a.native(142)        # the camera follows the hero
    a.push(6); a.store(31)               # game state 6: the map
    a.load(V_HERO); a.push(1); a.native(9)    # the hero's level...
    a.native(126)                        # ...is the map to load
    a.native(115, 3, 0, 1)               # open the view (transition 0, the closed screen, covers it)
    a.label('play_loop')                 # the map runs; back to title (entry 22) resets this slot
    a.yield_()
    a.jmp('play_loop')

    # Entry 18: an object touched. Locals: 2 the object, 3 the one who touched it, 4 its stat 7.
    # Stat 7 = 16 objects (a gem, the foes) get a bit in the level's block that native 134 sets:
    # a marked one is not made again on the next visit or from a save.
    a.label('entry18')
    a.load(4); a.push(OBJ_KEPT); a.jne('e18_msg')
    a.load(2); a.push(0); a.native(9); a.store(4)   # local 4: its template
    a.load(4); a.push(TPL_BOSS); a.eq(); a.store(V_STRONG)   # the strong foes
    a.load(V_STRONG); a.jnz('e18_foe')
    a.load(4); a.push(TPL_FOE); a.jeq('e18_foe')
    a.load(2); a.native(134)             # collected: it stays away on the next visit
    a.load(2); a.native(133)
    a.load(V_ITEMS); a.push(1); a.add(); a.store(V_ITEMS)
    a.load(3); a.push(-1); a.native(140)
    a.native(87)                         # autosave
    a.native(41, T_FOUND_TITLE, -1, T_FOUND, 0)
    a.ret()
    a.label('e18_foe')
    a.native(41, T_FOE_TITLE, -1, T_FOE, 0)
    a.load(3); a.load(2); a.native(140)
    a.load(2); a.store(V_FOE)
    a.call('start_battle')               # on to the battle; back here when it is over
    a.load(V_BRES); a.push(1); a.jne('e18_end')
    a.load(V_FOE); a.native(134)         # won: the foe stays away on the next visit, like the gem,
    a.load(V_FOE); a.native(133)         # and is gone now
    a.label('e18_end')
    a.ret()
    a.label('e18_msg')
    a.native(41, T_TALK_TITLE, -1, T_TALK, 0)
    a.load(3); a.load(2); a.native(140)
    a.ret()

    a.label('entry19')                   # an object could not be moved along
    a.native(41, T_NOTE, -1, T_STUCK, 0)
    a.ret()

    a.label('entry22')                   # after back to title (native 101): the main menu
    a.push(-1); a.store(95)              # no pending script: the variables were reset to 0, and
    a.push(5); a.store(31)               # in state 5 a pending id of 0 would start entry 0 again
    a.native(68, 11); a.store(255)
    a.yield_()
    a.jmp('menu')

    a.label('entry23')                   # in-game menu (left soft key)
    a.native(55, 0)
    a.native(57, T_PAUSE)
    a.native(59, P_RESUME, T_RESUME, 0, 1)
    a.native(59, P_SAVE, T_SAVE, 0, 0)
    a.native(59, P_STATUS, T_STATUS, 0, 0)
    a.native(59, P_TITLE, T_TO_TITLE, 0, 0)
    for item in (P_SAVE, P_STATUS):      # save and status only on the map (state 6 draws the status)
        a.push(item); a.load(31); a.push(6); a.eq(); a.native(66)
    a.native(63, P_RESUME)
    a.dup(); a.push(P_STATUS); a.jne('e23_save')
    a.store(255)
    a.native(75)                         # party status and ranking: run() shows it next frame
    a.ret()
    a.label('e23_save')
    a.dup(); a.push(P_SAVE); a.jne('e23_title')
    a.store(255)
    a.native(86, -1, -1, -1)             # the hero's level and position
    a.native(41, T_PAUSE, -1, T_SAVED, 0)
    a.ret()
    a.label('e23_title')
    a.push(P_TITLE); a.jne('e23_end')
    a.native(101)
    a.label('e23_end')
    a.ret()

    a.label('entry126')
    a.ret()


SECTION_TEXTS.append({
    'EN': {80: 'Your name', 83: 'HERO    >', 94: 'ABCDEFGHIJKLMNOPQRSTUVWXYZ ',
           84: 'OK', 85: 'Back', 86: 'Menu', 87: 'Resume', 88: 'Save', 89: 'Back to title',
           90: 'Game saved.', 91: 'Load game', 92: 'Delete save', 93: 'Save deleted.',
           200: 'Hello! The way on is past the wall.', 201: 'You found a gem.',
           202: 'A monster attacks!', 203: 'Something is stuck.',
           204: 'Villager', 205: 'Gem', 206: 'Battle', 207: 'Note'},
    'DE': {80: 'Dein Name', 83: 'HELD    >', 94: 'ABCDEFGHIJKLMNOPQRSTUVWXYZ ',
           84: 'OK', 85: 'Zurueck', 86: 'Menue', 87: 'Weiter', 88: 'Speichern', 89: 'Zum Titel',
           90: 'Gespeichert.', 91: 'Spiel laden', 92: 'Spielstand loeschen', 93: 'Spielstand geloescht.',
           200: 'Hallo! Hinter der Mauer geht es weiter.', 201: 'Du hast einen Edelstein gefunden.',
           202: 'Ein Monster greift an!', 203: 'Etwas steckt fest.',
           204: 'Dorfbewohner', 205: 'Edelstein', 206: 'Kampf', 207: 'Notiz'},
})


# Battle (state 7, onIdle).  The engine runs these entries by itself: 7 when no unit
# acts (battleMode -1, variable 39 = -1: the next turn), 1 when an attack hop lands (mode 3),
# 9 after the hit wait (mode 5), 6/8 in modes 0/1, and 2 for the end events (local 1: 1 = all
# enemies down, 2 = all party members down, 3 = mode 9).  Slots 0..v46-1 are the enemies,
# v46..v48-1 the party; v49/v50 count the enemies / members still standing.  Writing
# variable 37 sets the mode (2 hop there, 4 hop back).  Party members are objects 0-3 (the
# status screen reads them).  'start_battle' is the subroutine the map's trigger calls; it
# returns when the battle is over with V_BRES 1 (won, state 6) or 2 (lost: back to title,
# entry 22 shows the main menu).  V_STRONG picks the weak or the strong foes.
V_BRES, V_SIDE, V_ACT, V_TGT, V_AMT, V_I, V_CH, V_PI, V_EI = 230, 231, 232, 233, 234, 235, 236, 237, 238
V_STRONG = 239                           # non-zero: the strong foes (a boss on the map), 0: the weak ones
T_BATTLE, T_ATTACK, T_HEAL, T_STATUS, T_WON, T_LOST, T_NAME0, T_ENEMY0, T_ACHV = \
    230, 231, 232, 233, 234, 235, 236, 240, 242
PARTY_TEMPLATES = (13, 14, 15, 16)
ENEMIES = ((20, 0), (21, 1))            # (template, level); each is placed in its own lane
STRONG_ENEMIES = ((22, 18), (23, 19))   # the same with V_STRONG set: more than the party can take
M_ATTACK, M_HEAL = 1, 2


def battle(a):
    a.label('new_party')                 # objects 0-3: the party (call before anything else is made)
    for m, t in enumerate(PARTY_TEMPLATES):
        a.native(7, t); a.store(V_I)
        a.load(V_I); a.push(2); a.push(2); a.native(8)                # stat 2 flag 0x2: kept over level changes, saved
        a.load(V_I); a.push(6); a.push(T_NAME0 + m); a.native(8)     # stat 6: name text
        a.load(V_I); a.native(198)                                    # HP, MP, attack... by level
    a.ret()

    a.label('start_battle')
    a.push(0); a.store(V_BRES); a.push(0); a.store(V_SIDE)
    a.push(-1); a.store(V_PI); a.push(-1); a.store(V_EI)           # the first unit of each side starts
    for v, entry in zip((33, 34, 35, 36), (0, 1, 2, 3)):              # b.bin backdrops
        a.push(entry); a.store(v)
    a.native(188, 4, 1)                  # four lanes, no grid (variable 56 = 0)
    picks = []
    def pick(weak, strong):          # pushes weak, or strong when V_STRONG is set
        picks.append(0)
        a.push(weak); a.load(V_STRONG); a.jz('pick_%d' % len(picks))
        a.store(255); a.push(strong)
        a.label('pick_%d' % len(picks))
    for k, ((t, level), (st, slevel)) in enumerate(zip(ENEMIES, STRONG_ENEMIES)):
        pick(t, st); a.native(7); a.store(V_I)
        a.load(V_I); a.push(-1); a.native(132)                        # made on the map: off its layer
        a.load(V_I); a.push(13); pick(level, slevel); a.native(8)
        a.load(V_I); a.native(198)
        a.load(V_I); a.push(6); a.push(T_ENEMY0 + k); a.native(8)
        a.load(V_I); a.push(1); a.native(187)                         # slot k, freed after the battle
        a.push(k); a.push(0); a.native(189); a.store(V_I)             # lane k, front column
    for m in range(len(PARTY_TEMPLATES)):
        a.native(187, m, 0); a.store(V_I)                             # the party stays
        a.push(m); a.push(11); a.native(9); a.push(0); a.jle('fallen_%d' % m)
        a.native(8, m, 5, 0)             # standing: pose 0 (a won battle left the victory pose 6); fallen keep 5
        a.label('fallen_%d' % m)
    n_e, n_p = len(ENEMIES), len(PARTY_TEMPLATES)
    for v, val in ((46, n_e), (47, n_p), (48, n_e + n_p), (49, n_e), (50, n_p)):
        a.push(val); a.store(v)
    a.native(0, 10, 0, 0)                # achievements: a fight starts
    a.push(7); a.store(31)
    a.native(115, 3, 0, 1)               # the view stays open (the map opened it); turns start when tween 3 is done
    a.label('battle_wait')
    a.yield_()
    a.load(V_BRES); a.jz('battle_wait')
    a.load(V_BRES); a.push(1); a.jne('battle_lost')
    a.native(0, 14, 0, 0)                # won: achievements 2 and 4 are checked
    a.label('announce')
    a.native(1); a.dup(); a.store(V_I); a.push(0); a.jlt('announced')
    a.native(34, T_ACHV); a.load(V_I); a.push(1); a.native(36)    # text and the achievement's id
    a.native(41, T_BATTLE, -1, -2, 0)    # text -2: the text buffer
    a.jmp('announce')
    a.label('announced')
    a.native(73)                         # the record of this party
    a.native(41, T_BATTLE, -1, T_WON, 0)
    a.push(6); a.store(31)               # back to the map; leaving state 7 frees the battle
    a.ret()
    a.label('battle_lost')
    a.native(41, T_BATTLE, -1, T_LOST, 0)
    a.native(101)                        # game over: back to title (frees battle and map; entry 22 shows the main menu)
    a.ret()

    # entry 7: the next turn.  Party members and enemies take turns, each side in order.
    a.label('entry7')
    a.load(V_SIDE); a.jnz('enemy_turn')
    a.call('pick_member')
    a.load(V_ACT); a.push(0); a.jlt('turn_none')
    a.load(V_ACT); a.store(39)           # a unit acts: the engine starts no other turn meanwhile
    a.native(55, 0)
    a.native(59, M_ATTACK, T_ATTACK, 0, 1)
    a.native(59, M_HEAL, T_HEAL, 0, 0)
    a.native(63, -1); a.store(V_CH)
    a.load(V_CH); a.push(0); a.jlt('turn_none')                       # menu left: ask again
    a.load(V_ACT); a.native(186)                                      # actor object
    a.load(V_CH); a.push(M_ATTACK); a.eq()                            # attack: an enemy
    a.native(200); a.store(V_TGT)
    a.load(V_TGT); a.push(0); a.jlt('turn_none')                      # cancelled: ask again
    a.push(30); a.store(V_AMT)
    a.load(V_CH); a.push(M_HEAL); a.jeq('act')
    a.load(V_ACT); a.native(186); a.push(10); a.native(9)             # attack: stat 10 + 0..4
    a.native(24, 5); a.add()
    a.jmp('neg_amount')
    a.label('enemy_turn')
    a.call('pick_enemy')
    a.load(V_ACT); a.push(0); a.jlt('turn_none')
    a.label('enemy_target')              # a random member still standing
    a.native(24, len(PARTY_TEMPLATES)); a.push(len(ENEMIES)); a.add(); a.store(V_TGT)
    a.load(V_TGT); a.native(186); a.push(11); a.native(9); a.push(0); a.jle('enemy_target')
    a.load(V_ACT); a.native(186); a.push(10); a.native(9)
    a.native(24, 5); a.add()
    a.label('neg_amount')                # V_AMT = -(attack)
    a.store(V_AMT); a.push(0); a.load(V_AMT); a.sub(); a.store(V_AMT)
    a.label('act')
    a.load(V_ACT); a.store(39)
    a.load(V_TGT); a.store(40)
    a.load(V_SIDE); a.lnot(); a.store(V_SIDE)
    a.push(2); a.store(37)               # hop to the target; entry 1 hits
    a.ret()
    a.label('turn_none')                 # nobody acts yet: entry 7 runs again
    a.push(-1); a.store(39)
    a.ret()

    for name, var, first, count in (('pick_member', V_PI, len(ENEMIES), len(PARTY_TEMPLATES)),
                                    ('pick_enemy', V_EI, 0, len(ENEMIES))):
        a.label(name)                    # next unit with HP > 0 after the last one, or -1
        a.push(count); a.store(V_I)
        a.label(name + '_loop')
        a.load(var); a.push(1); a.add(); a.store(var)
        a.load(var); a.push(count); a.jlt(name + '_in')      # wraps round
        a.push(0); a.store(var)
        a.label(name + '_in')
        a.load(var); a.push(first); a.add(); a.store(V_ACT)
        a.load(V_ACT); a.native(186); a.push(11); a.native(9); a.push(0); a.jgt(name + '_done')
        a.load(V_I); a.push(1); a.sub(); a.dup(); a.store(V_I); a.jnz(name + '_loop')
        a.push(-1); a.store(V_ACT)
        a.label(name + '_done')
        a.ret()

    # entry 1: the hop landed - the hit, shown as a floating number over the target.
    a.label('entry1')
    a.load(V_TGT); a.load(V_AMT); a.native(196)
    a.push(-1)                                                       # bare number
    a.load(V_AMT); a.push(0); a.jge('hit_heal')
    a.push(0); a.load(V_AMT); a.sub(); a.push(255); a.push(80); a.push(80); a.jmp('hit_show')
    a.label('hit_heal')
    a.load(V_AMT); a.push(80); a.push(255); a.push(80)
    a.label('hit_show')
    a.load(V_TGT); a.native(186); a.push(4); a.native(20)
    a.load(V_TGT); a.native(186); a.push(5); a.native(20); a.push(24); a.sub()
    a.native(171)
    a.load(V_TGT); a.push(len(ENEMIES)); a.jlt('hit_done')         # a member falls: no clean win
    a.load(V_TGT); a.native(186); a.push(11); a.native(9); a.load(V_AMT); a.add(); a.push(0); a.jgt('hit_done')
    a.native(0, 16, 0, 0)
    a.label('hit_done')
    a.push(4); a.store(37)               # hop back
    a.ret()

    # entry 2: end events (local variable 1).
    a.label('entry2')
    a.load(1); a.push(1); a.jne('ev_not_won')
    a.push(1); a.store(V_BRES)
    a.ret()
    a.label('ev_not_won')
    a.load(1); a.push(2); a.jne('ev_done')
    a.push(2); a.store(V_BRES)
    a.label('ev_done')
    a.ret()
    # entry 9: the hit wait is over, before the engine looks for fallen units (mode 6): the
    # attacker leaves its attack pose (stat 5 = 3); fallen units are looked for among poses 0/2.
    a.label('entry9')
    a.load(V_ACT); a.native(186); a.push(0); a.native(12)
    a.ret()
    for label in ('entry6', 'entry8'):
        a.label(label)
        a.ret()


# Unit names (stat 6) hold colour codes "::RRGGBB" before and after the name: the battle panel
# takes the colour of the first span that parseColorCodes closes (none without a code after text).
SECTION_TEXTS.append({
    'EN': {230: 'Battle', 231: 'Attack', 232: 'Heal', 233: 'Status', 234: 'Victory! The foes are gone.',
           235: 'The party has fallen. Game over.', 236: '::FFFFFFAnn::FFFFFF', 237: '::FFFFFFBo::FFFFFF', 238: '::FFFFFFCy::FFFFFF', 239: '::FFFFFFDi::FFFFFF',
           240: '::FFC0C0Slime::FFC0C0', 241: '::FFC0C0Bat::FFC0C0', 242: 'New achievement: no.'},
    'DE': {230: 'Kampf', 231: 'Angriff', 232: 'Heilen', 233: 'Status', 234: 'Sieg! Die Feinde sind fort.',
           235: 'Die Gruppe ist gefallen. Spielende.', 236: '::FFFFFFAnn::FFFFFF', 237: '::FFFFFFBo::FFFFFF', 238: '::FFFFFFCy::FFFFFF', 239: '::FFFFFFDi::FFFFFF',
           240: '::FFC0C0Schleim::FFC0C0', 241: '::FFC0C0Fledermaus::FFC0C0', 242: 'Neuer Erfolg: Nr.'},
})


def scripts_bin():
    a = Asm()
    main_flow(a)
    title(a)
    about(a)
    exit_game(a)
    options(a)
    play(a)
    battle(a)
    entries = {0: 'main', 1: 'entry1', 2: 'entry2', 6: 'entry6', 7: 'entry7', 8: 'entry8',
               9: 'entry9', 18: 'entry18', 19: 'entry19', 22: 'entry22',
               23: 'entry23', 126: 'entry126'}
    return a.link(entries, 127)


# ---------------------------------------------------------------- texts
# Text ids the code uses by number: 81/82 battle banners (':0:' = the unit's name text,
# a party member fallen / a foe defeated), 95-101 party status labels (drawInfoPanel),
# 114 dialog label prefix (needs >= 3 chars, drawComparison), 123 state-9 button (runOpcode),
# 144 landscape warning, 147 paused (loadTextLines), 148 right label (startMessage),
# 149 about (showVendorInfo, ':0:' version, ':1:' URL, '\' = new line), 171-174 (renderBattleFrame),
# 355-359 totals page (drawInfoPanel).  1/2 are used by scripts.bin.
# 140/151 are the yes/no menu's default no/yes texts (defaultNoText/defaultYesText).
TEXTS = {
    'EN': {
        0: 'Plain Game',
        10: 'Main menu', 11: 'New game', 12: 'Continue', 13: 'Options', 14: 'About', 15: 'Exit',
        20: 'English', 21: 'Deutsch',
        81: ':0: has fallen.', 82: ':0: is defeated!',
        95: 'Points', 96: 'Wins', 97: 'Items', 98: 'Exp', 99: 'HP', 100: 'Level', 101: 'MP',
        114: 'Note', 123: 'Back to title', 140: 'No', 144: 'Please hold the phone upright.',
        147: 'Paused. Press 5 to go on.', 148: 'Skip', 149: 'A plain test build.\\Version :0:\\:1:',
        151: 'Yes', 171: 'Class A', 172: 'Class B', 173: 'Class C', 174: 'Class D',
        355: 'Found', 356: 'Totals', 357: 'Total A', 358: 'Time', 359: 'Total B',
    },
    'DE': {
        0: 'Einfaches Spiel',
        10: 'Hauptmenue', 11: 'Neues Spiel', 12: 'Weiter', 13: 'Optionen', 14: 'Info', 15: 'Ende',
        20: 'English', 21: 'Deutsch',
        81: ':0: ist gefallen.', 82: ':0: ist besiegt!',
        95: 'Punkte', 96: 'Siege', 97: 'Dinge', 98: 'Erf', 99: 'LP', 100: 'Stufe', 101: 'MP',
        114: 'Notiz', 123: 'Zum Titel', 140: 'Nein', 144: 'Bitte das Telefon aufrecht halten.',
        147: 'Pause. Weiter mit 5.', 148: 'Weiter', 149: 'Ein einfacher Testbau.\\Version :0:\\:1:',
        151: 'Ja', 171: 'Klasse A', 172: 'Klasse B', 173: 'Klasse C', 174: 'Klasse D',
        355: 'Gefunden', 356: 'Summen', 357: 'Summe A', 358: 'Zeit', 359: 'Summe B',
    },
}
LANGS = ['EN', 'DE']
TEXT_COUNT = 360                     # ids 0..359; unused ids read "Text <id>"


def text_lines(lang):
    t = dict(TEXTS[lang])
    for more in SECTION_TEXTS:           # texts of the script sections, by language
        t.update(more[lang])
    return [t.get(i) or 'Text %d' % i for i in range(max(TEXT_COUNT, max(t) + 1))]


def coded_table(strings):
    """t.bin #0/#1 layout (loadLanguage, loadTextTable): u16le count, u16le max length,
    u8 ranges, ranges x {u8 first code, u8 length, u16le base char}, 2 ignored bytes,
    u16le n extra (+2n bytes), then strings each ended by 0xFF.  One identity
    range: codes 0-254 = U+0000-U+00FE."""
    out = bytearray(u16le(len(strings)) + u16le(max(1, max(len(s) for s in strings))))
    out += u8(1) + u8(0) + u8(255) + u16le(0)
    out += b'\0\0' + u16le(0)
    for s in strings:
        out += bytes(ord(c) for c in s) + b'\xff'     # all chars must be < U+00FF
    return bytes(out)


def t_bin():
    # [0] language count digit, [1] unused, [2..] language codes, [2+L] pack of the
    # per-language bottom sprite, [3+L+lang] its entry number (loadImages, getLangEntry, getLangFlag).
    lang_table = [str(len(LANGS)), ''] + LANGS + ['/s.bin'] + [str(2 + i) for i in range(len(LANGS))]
    entries = [coded_table(lang_table), coded_table(text_lines('EN'))]
    for lang in LANGS:   # UTF-16BE with BOM, CRLF between lines, no trailing line end
        entries.append(b'\xfe\xff' + '\r\n'.join(text_lines(lang)).encode('utf-16-be'))
    return pack(entries)


# ---------------------------------------------------------------- animations
N_ANIMS, N_SETS = 373, 24
SET_COLOURS = [0xE04040, 0x40E040, 0x4040E0, 0xE0E040, 0xE040E0, 0x40E0E0]


def anim_record():
    """loadAnimation: one part, one frame showing sprite 0 of the
    animation's first sprite set, 16x16, anchored at its bottom centre."""
    r = u8(1) + s16(1) + s8(-1)          # parts, time scale, loops forever
    r += u8(0)                           # draw order
    r += s8(0)                           # no events
    r += u8(0x01)                        # part attr: visible, 5 shorts per frame
    r += s8(1)                           # frames in the part
    r += s16(100) + s16(0) + s16(-8) + s16(-16) + s16(0)   # duration, sprite, x, y, transform/set
    return r


def anim_banks_bin():
    entries = [bytes([3] * N_ANIMS)]     # #0: first sprite set of each animation
    for n in range(N_SETS):              # set n: #2n+1 PNG sheet, #2n+2 rect table
        c = SET_COLOURS[n % len(SET_COLOURS)]
        entries.append(card(16, 16, c, 0xFFFFFF, 'disc', 0x000000))
        entries.append(u8(1) + s16(0) + s16(0) + s16(16) + s16(16))
    return pack(entries)


def walk_animations_bin():
    """readArray3D: sets x directions x actions -> animation index."""
    # set 0: 8 directions x 8 actions (0 stand, 3/4 push/pull, 7 walk: steerUnit), anim 0;
    # an action past the table gives no animation, and the object loses its place (initObject)
    sets = [[[0] * 8 for _ in range(8)]]
    return u16(len(sets)) + b''.join(short_array_2d(s) for s in sets)


def object_templates_bin():
    """readArray2D of templates; template[k] = stat k (allocObject, getStat).  42 templates
    (0..41, 41 is used by updateFrame); the map's templates 0-3 and the battle's units (the party
    13-16, the foes 20-23) use walk set 0: the battle draws a unit only when it has an animation."""
    rows = []
    for t in range(42):
        r = [0] * 24
        r[0] = t                 # type (overwritten with the row index anyway)
        r[3] = 0 if t < 4 or t in PARTY_TEMPLATES or t in [e[0] for e in ENEMIES + STRONG_ENEMIES] else -1
        r[11] = r[12] = 100      # health / max health (renderBattleFrame divides by stat 12)
        r[19] = 100
        rows.append(r)
    return short_array_2d(rows)


# ---------------------------------------------------------------- play data
MAP_W, MAP_H = 16, 16                    # 384 x 384 pixels, cells of 24
WALLS = {(6, y) for y in range(1, 9)}    # a wall from the top border down to row 8


def maps_bin():
    """loadMap: u16 w, u16 h, u16 N, N x u16 tile id, w*h x 3 layer bytes
    (0 = empty, k = tile table[k-1]).  Level 0: floor (tile 0), walls (tile 1) round it and
    one inner wall."""
    d = bytearray(u16(MAP_W) + u16(MAP_H) + u16(2) + u16(0) + u16(1))
    for y in range(MAP_H):
        for x in range(MAP_W):
            wall = x in (0, MAP_W - 1) or y in (0, MAP_H - 1) or (x, y) in WALLS
            d += bytes((2 if wall else 1, 0, 0))
    return pack([bytes(d)])


def tiles_bin():
    """#0 one attribute byte per tile (0 blocks, else free, getTileCollision); #1.. strips of 7 tiles 24x24."""
    strip = Pic(168, 24)
    strip.fill(0, 0, 24, 24, 0x407040).frame(0, 0, 24, 24, 0x305830)      # tile 0 floor
    strip.fill(24, 0, 24, 24, 0x808080).frame(24, 0, 24, 24, 0x404040)    # tile 1 wall
    for t in range(2, 7):
        strip.fill(24 * t, 0, 24, 24, 0x303060)
    return pack([bytes([1, 0, 1, 1, 1, 1, 1]), strip.png()])


def objects_bin(records):
    """loadObjects: readArray2D; record = level, template, x, y, a, b, (stat, value)..."""
    return short_array_2d(records)


def at_cell(cx, cy):
    """Object position of a sprite standing in cell (cx, cy): its box is (-8,-16) 16x16 (anims.bin)."""
    return [cx * 24 + 12, cy * 24 + 24]


def persistent_objects():
    """The hero: template 0, level 0, cell (2,2); stat 13 bit 8 lets him start interactions."""
    return [[0, 0] + at_cell(2, 2) + [0, 0, 13, 8]]


def level_objects():
    """Level 0: a gem east of the hero, someone to talk to by the wall below it (stat 2 bit 4: walked
    over, not blocking), a foe below the hero and a strong one down the west border (not blocking);
    stat 7 and the template say what touching them does (entry 18)."""
    return [[0, 1] + at_cell(5, 5) + [0, 0, 7, OBJ_TALK],
            [0, TPL_GEM] + at_cell(4, 2) + [0, 0, 2, 4, 7, OBJ_KEPT],
            [0, TPL_FOE] + at_cell(2, 5) + [0, 0, 2, 4, 7, OBJ_KEPT],
            [0, TPL_BOSS] + at_cell(1, 4) + [0, 0, 2, 4, 7, OBJ_KEPT]]


def stats_bin():
    """loadStats: #0-#5 s16 tables by unit level, #6 five percentages per unit type."""
    lv = range(20)
    tables = [[10 + 2 * l for l in lv], [50 * (l + 1) for l in lv], [10] * 20, [1] * 20,
              [100 + 10 * l for l in lv], [50 + 5 * l for l in lv]]
    entries = [short_array(t) for t in tables]
    pct = [[100] * 5 for _ in range(29)]          # unit types = templates 13..41: hp, mp, speed, range, attack
    for t in (13, 14, 15, 16):                    # the party (battle section) hits hard...
        pct[t - 13][4] = 250                     # (one byte each)
    for t in (20, 21):                            # ...the first foes are weak
        pct[t - 13][0] = 20
    for t in (22, 23):                            # ...the strong ones hit harder
        pct[t - 13][4] = 250
    entries.append(byte_array([v for row in pct for v in row]))
    return pack(entries)


def wav_beep(freq, ms=120):
    """A short sine beep with a fading end: 8 kHz, 8-bit unsigned mono PCM WAV, a type
    that MicroEmulator's audio/x-wav player (javax.sound.sampled) and phones accept."""
    rate = 8000
    n = rate * ms // 1000
    samples = bytes(128 + int(100 * math.sin(2 * math.pi * freq * i / rate) * min(1.0, (n - i) / (n / 3)))
                    for i in range(n))
    fmt = struct.pack('<HHIIHH', 1, 1, rate, rate, 1, 8)
    body = b'WAVE' + b'fmt ' + struct.pack('<I', 16) + fmt + b'data' + struct.pack('<I', n) + samples
    return b'RIFF' + struct.pack('<I', len(body)) + body


# Sound ids that native 82 can reach: statusMap (16) maps script ids 0-43 to these; the
# descriptor table (soundDescriptors) types ids 0-43 as WAV entries of sfx.bin with the
# same number.  Ids no script id maps to stay empty entries (skipped when preloading).
SFX_IDS = (1, 3, 4, 5, 6, 9, 31, 34, 35, 37, 38, 39)


def sfx_bin():
    return pack([wav_beep(440 + 60 * SFX_IDS.index(i)) if i in SFX_IDS else b'' for i in range(44)])


def midi_tune():
    ev = bytearray(b'\x00\xc0\x00')                         # piano
    for note in (60, 64, 67, 72):
        ev += bytes((0x00, 0x90, note, 0x60, 0x60, 0x80, note, 0x00))
    ev += b'\x00\xff\x2f\x00'
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) +
            b'MTrk' + struct.pack('>I', len(ev)) + bytes(ev))


# ---------------------------------------------------------------- all files
def files():
    f = {}
    # Progress cells and phase backgrounds (loadImages): #0 lit, #1 unlit, #2 unused, #3/#4 phases 1/2.
    f['w.bin'] = pack([card(10, 8, 0x40C0FF, 0x40C0FF, 'box', 0xFFFFFF),
                       card(10, 8, 0x303030, 0x303030, 'box', 0x808080), b'',
                       card(176, 208, 0x204080, 0xFFFFFF, 'disc'),
                       card(176, 208, 0x802040, 0xFFFFFF, 'box')])
    fimg1, fdat1 = bitmap_font('0123456789+-/:%.', 0xFFFFFF)
    fimg2, fdat2 = bitmap_font('0123456789+-/:%.' + ''.join(ICONS), 0xFFD040)
    f['fonts.bin'] = pack([fimg2, fdat2, fimg1, fdat1])    # font 2 = #0/#1, font 1 = #2/#3 (loadMenuFonts)
    # Intro (runLoadingSequence, drawn in presentFrame; bg centred, logos 48 wide every 52 px).
    f['soundAsk.png'] = two_choice(240, 48, 0x202040)
    f['last.png'] = two_choice(240, 48, 0x402020)
    f['bg.png'] = card(176, 208, 0x101830, 0x182448, 'box', 0x4060A0)
    for name, c, shape in (('logo0', 0xE04040, 'disc'), ('logo1', 0x40E040, 'disc'),
                           ('logo2', 0x4080FF, 'disc'), ('4m', 0xE0A040, 'box'),
                           ('talkweb', 0xA040E0, 'box')):
        f[name + '.png'] = card(48, 48, 0x000000, c, shape, c)
    for i, name in enumerate(('logo5', 'logo51', 'logo52')):     # 3 animation frames
        p = Pic(48, 48, 0x000000).frame(0, 0, 48, 48, 0xFFFFFF)
        p.disc(12 + 12 * i, 24, 8, 0xFFE040)
        f[name + '.png'] = p.png()
    # Title sprites (loadImages): #0 cloud, #1 title, #2 bottom (no language / language 0), #3 language 1.
    f['s.bin'] = pack([card(200, 32, 0xC0C8D8, 0xFFFFFF, 'bar', 0xFFFFFF),
                       card(160, 64, 0x603010, 0xFFD040, 'bar', 0xFFD040),
                       card(160, 16, 0x305080, 0xFFFFFF, 'bar', 0xFFFFFF),
                       card(160, 16, 0x308050, 0xFFFFFF, 'bar', 0xFFFFFF)])
    # Ground strips (loadImages): #2 top strip, #3 fill; #0/#1 unused.
    f['m2.bin'] = pack([b'', b'', Pic(16, 8, 0x50A030).fill(0, 6, 16, 2, 0x306018).png(),
                        Pic(16, 16, 0x6A4420).fill(4, 4, 3, 3, 0x553618).png()])
    f['objectTemplates.bin'] = object_templates_bin()
    f['animBanks.bin'] = anim_banks_bin()
    f['anims.bin'] = pack([anim_record() for _ in range(N_ANIMS)])
    f['walkAnimations.bin'] = walk_animations_bin()
    f['functions.bin'] = functions_bin()
    f['scripts.bin'] = scripts_bin()
    f['t.bin'] = t_bin()
    # Play-time files, one level / entry each.
    f['sfx.bin'] = sfx_bin()                                  # 44 entries, ids 0-43
    f['m.bin'] = pack([midi_tune()])
    f['b.bin'] = pack([card(240, 120, 0x6090D0, 0x90B8E8, 'bar', 0x6090D0),
                       card(240, 80, 0x805030, 0x906040, 'box', 0x604020),
                       card(240, 16, 0x40A030, 0x40A030, 'box', 0x308020),
                       card(64, 24, 0xF0F0F0, 0xFFFFFF, 'disc', 0xF0F0F0)])
    f['stats.bin'] = stats_bin()
    f['maps.bin'] = maps_bin()
    f['tiles.bin'] = tiles_bin()
    f['objects.bin'] = objects_bin(level_objects())
    f['persobjs.bin'] = objects_bin(persistent_objects())
    return f


def main():
    os.makedirs(OUT, exist_ok=True)
    for name, data in sorted(files().items()):
        with open(os.path.join(OUT, name), 'wb') as fh:
            fh.write(data)
        print('%-22s %7d' % (name, len(data)))


if __name__ == '__main__':
    main()
