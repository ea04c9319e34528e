#!/usr/bin/env python3
"""Writes the game's data pack (info.bar and dataNNN.bar) from pack.txt into src/main/resources.

Run from anywhere:  python3 pack/makepack.py
The layouts are the game's: info.bar and the chunk files as GameCanvas.loadIndex/readEntry read
them, text banks as readTextBank reads them, sprite entries as Sprite.load reads them, tables as
readShortArray/readShortTable read them. Art is blank placeholder PNGs; texts are their own ids.
"""
import os, re, shlex, struct, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources')


def png(w, h, pixel):
    """A PNG of w x h RGBA pixels; pixel(x, y) gives (r, g, b, a)."""
    raw = b''.join(b'\0' + b''.join(bytes(pixel(x, y)) for x in range(w)) for y in range(h))
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def sprite(palettes, sheet, frames, anims):
    """Sprite.load layout: palettes, one sheet (or a list: palette p uses sheet p % their count),
    frames (x, y, w, h, ox, oy), animations of (frame, duration) records."""
    sheets = sheet if isinstance(sheet, list) else [sheet]
    b = struct.pack('>BB', palettes, len(sheets)) + b''.join(struct.pack('>i', len(s)) + s for s in sheets)
    b += struct.pack('>H', len(frames)) + b''.join(struct.pack('>6h', *f) for f in frames)
    b += struct.pack('>H', len(anims)) + bytes(len(a) for a in anims)
    for a in anims:
        for frame, duration in a:
            b += struct.pack('>BBbbB', frame, duration, 0, 0, 0)
    return b


def box_sprite(w, h, nframes, nanims, palettes, rgb):
    """One plain box; every frame is the whole box, animation i shows frame i % nframes."""
    sheet = png(w, h, lambda x, y: rgb + (255,))
    frames = [(0, 0, w, h, -(w // 2), -(h // 2))] * nframes
    return sprite(palettes, sheet, frames, [[(i % nframes, 1)] for i in range(nanims)])


def face_sprite(w, h, nframes, nanims, back, backframes, colours):
    """Boxes that differ by palette (the memory's card faces): a sheet per colour, the face on the
    left and the back, the same in every sheet, on the right; the frames in backframes show the
    back. Animation i shows frame i % nframes twice for 12 ticks (the paint turns a wrong pair
    back once its animation reaches its last frame)."""
    sheets = [png(2 * w, h, lambda x, y, c=c: (c if x < w else back) + (255,)) for c in colours]
    frames = [(w if i in backframes else 0, 0, w, h, -(w // 2), -(h // 2)) for i in range(nframes)]
    return sprite(len(colours), sheets, frames, [[(i % nframes, 12)] * 2 for i in range(nanims)])


def font(palettes):
    """224 glyph frames (character 32 + i): the space is empty, every other glyph a 5x7 block."""
    sheet = png(12, 8, lambda x, y: (255, 255, 255, 255) if 6 <= x < 11 and y < 7 else (0, 0, 0, 0))
    frames = [(0, 0, 6, 8, 0, 0)] + [(6, 0, 6, 8, 0, 0)] * 223
    return sprite(palettes, sheet, frames, [[(0, 1)]])


def tiles(w, h, colours):
    """A tile sheet: one w x h frame of a plain colour per tile, side by side."""
    sheet = png(w * len(colours), h, lambda x, y: colours[x // w] + (255,))
    return sprite(1, sheet, [(i * w, 0, w, h, 0, 0) for i in range(len(colours))], [[(0, 1)]])


def tile_map(cols, rows, pattern):
    """A tile map as the level loader reads it: s8 cols, s8 rows, s32 (unused), then cols x rows
    tiles (16 bits, big-endian), row by row; the pattern repeats over them."""
    return struct.pack('>bbi', cols, rows, 0) + b''.join(
        struct.pack('>h', pattern[i % len(pattern)]) for i in range(cols * rows))


# Operand bytes of script ops 100-162 (the game's opArgSizes).
OP_SIZES = [4, 4, 6, 4, 4, 4, 4, 4, 4, 4, 4, 2, 4, 2, 6, 2, 2, 2, 2, 4, 0, 0, 4, 2, 4, 0, 4, 10, 0, 0,
            2, 2, 4, 4, 4, 0, 6, 0, 8, 4, 0, 4, 6, 4, 6, 6, 4, 0, 0, 10, 4, 0, 0, 0, 4, 6, 0, 4, 0, 18,
            0, 0, 0]


def script(tokens):
    """A script entry as parseScripts reads it (16-bit values little-endian):
    `id N` starts script N, `obj TYPE REPEAT [ACTOR]` one of its objects (the actor id only for
    type 2), `at TIME` a group of that object (its end time in 1/12 s), `op CODE args` an op of
    that group (args 16-bit; op 13 takes a byte and two, ops 22/32/42 one byte)."""
    scripts, it = [], iter(tokens)
    for tok in it:
        if tok == 'id':
            scripts.append((value(next(it)), []))
        elif tok == 'obj':
            kind, repeat = value(next(it)), value(next(it))
            head = struct.pack('<bb', kind, repeat) + (struct.pack('<H', value(next(it))) if kind == 2 else b'')
            scripts[-1][1].append((head, []))
        elif tok == 'at':
            scripts[-1][1][-1][1].append((value(next(it)), []))
        elif tok == 'op':
            scripts[-1][1][-1][1][-1][1].append([value(next(it))])
        else:
            scripts[-1][1][-1][1][-1][1][-1].append(value(tok))
    out = struct.pack('<b', len(scripts))
    for sid, objects in scripts:
        out += struct.pack('<Hbxx', sid, len(objects))
        for head, groups in objects:
            out += head + struct.pack('<H', len(groups))
            for time, ops in groups:
                out += struct.pack('<Hb', time, len(ops))
                for code, *args in ops:
                    if code == 13:
                        arg = struct.pack('<Bhh', *args)
                    elif code in (22, 32, 42):
                        arg = struct.pack('<b', *args)
                    else:
                        arg = b''.join(struct.pack('<h', a) for a in args)
                    assert code < 100 or len(arg) == OP_SIZES[code - 100], (code, args)
                    out += struct.pack('<H', code & 0xffff) + arg
    return out


def bank(entry, count, texts):
    """A string table whose strings are their own text ids, unless pack.txt gives one."""
    b = bytes([count])
    for i in range(count):
        s = texts.get(i, str((entry << 8) | i)).replace('\\r', '\r').encode('latin-1')
        b += (bytes([len(s)]) if len(s) < 255 else b'\xff' + struct.pack('>H', len(s))) + s
    return b


def value(tok):
    m = re.match(r't(\d+):(\d+)$', tok)  # text id bank:index
    return (int(m.group(1)) << 8) | int(m.group(2)) if m else int(tok, 0)


def expand(tokens):
    """N*V stands for V written N times."""
    for tok in tokens:
        m = re.match(r'(\d+)\*(.+)$', tok)
        for _ in range(int(m.group(1)) if m else 1):
            yield m.group(2) if m else tok


def data(tokens):
    """i32 / s16 / u8 values, `arr W v..;` (readShortArray), `table W {v..} {v..};`, and
    `( v.. )`, a level object record (a count byte, then 16-bit values)."""
    out, mode, width, vals, rows = b'', None, 0, [], []
    it = iter(expand(tokens))
    for tok in it:
        if tok in ('i32', 's16', 'u8'):
            mode = tok
        elif tok == '(':
            rec = []
            for tok in it:
                if tok == ')':
                    break
                rec.append(value(tok))
            out += struct.pack('>b', len(rec)) + b''.join(struct.pack('>h', v) for v in rec)
        elif tok in ('arr', 'table'):
            mode, width, vals, rows = tok, int(next(it)), [], []
        elif tok == '{':
            vals = []
        elif tok == '}':
            rows.append(vals)
        elif tok == ';':
            if mode == 'arr':
                rows = [vals]
            if mode == 'table':
                out += struct.pack('>i', len(rows))
            for r in rows:
                assert len(r) % width == 0, (mode, width, r)
                out += struct.pack('>i', len(r) // width) + b''.join(struct.pack('>h', v) for v in r)
            mode = None
        elif mode in ('arr', 'table'):
            vals.append(value(tok))
        else:
            v = value(tok)
            out += struct.pack('>i', v) if mode == 'i32' else struct.pack('>H', v & 0xffff) if mode == 's16' else bytes([v & 0xff])
    return out


def main():
    lines, cur = [], None
    for raw in open(os.path.join(HERE, 'pack.txt')):
        line = raw.split('#', 1)[0].rstrip()
        if not line.strip():
            continue
        if line[0].isspace():
            lines[-1] += ' ' + line.strip()
        else:
            lines.append(line)
    slots, chunk_of, payload, files_empty = 0, {}, {}, []
    for line in lines:
        w = shlex.split(line)
        if w[0] == 'chunks':
            slots = int(w[1])
        elif w[0] == 'empty':  # chunk files that must exist with no entries
            for c in w[1:]:
                files_empty.append(int(c))
        elif w[0] == 'ids':  # ids A-B CHUNK [default payload, hex]
            a, b = map(int, w[1].split('-'))
            for i in range(a, b + 1):
                chunk_of[i] = int(w[2])
                payload[i] = bytes.fromhex(w[3]) if len(w) > 3 else b''
        else:
            kind, entry = w[0], int(w[1])
            args = w[2:]
            if kind == 'bank':
                texts = dict((int(k), v) for k, v in (a.split('=', 1) for a in args[1:]))
                payload[entry] = bank(entry, int(args[0]), texts)
            elif kind == 'box':  # box ID W H FRAMES ANIMS PALETTES RRGGBB
                wd, ht, nf, na, pal = map(int, args[:5])
                payload[entry] = box_sprite(wd, ht, nf, na, pal, tuple(bytes.fromhex(args[5])))
            elif kind == 'faces':  # faces ID W H FRAMES ANIMS BACK-RRGGBB BACK-FRAMES RRGGBB...
                wd, ht, nf, na = map(int, args[:4])
                payload[entry] = face_sprite(wd, ht, nf, na, tuple(bytes.fromhex(args[4])),
                                             [int(f) for f in args[5].split(',')],
                                             [tuple(bytes.fromhex(c)) for c in args[6:]])
            elif kind == 'font':
                payload[entry] = font(int(args[0]))
            elif kind == 'data':
                spaced = line.replace('{', ' { ').replace('}', ' } ').replace(';', ' ; ')
                payload[entry] = data(spaced.replace('(', ' ( ').replace(')', ' ) ').split()[2:])
            elif kind == 'tiles':  # tiles ID W H RRGGBB..
                payload[entry] = tiles(int(args[0]), int(args[1]), [tuple(bytes.fromhex(c)) for c in args[2:]])
            elif kind == 'map':  # map ID COLS ROWS TILE..
                payload[entry] = tile_map(int(args[0]), int(args[1]), [value(a) for a in args[2:]])
            elif kind == 'script':
                payload[entry] = script(args)
            else:
                raise SystemExit('unknown line: ' + line)
    n = max(chunk_of) + 1
    index = struct.pack('>Bi', slots, n)
    files = dict((c, []) for c in files_empty)
    for i in range(n):
        c = chunk_of[i]
        files.setdefault(c, []).append(payload[i])
        index += struct.pack('>i', (c << 24) | (len(files[c]) - 1))
    os.makedirs(OUT, exist_ok=True)
    with open(os.path.join(OUT, 'info.bar'), 'wb') as f:
        f.write(index)
    for c, entries in files.items():
        with open(os.path.join(OUT, 'data%03d.bar' % c), 'wb') as f:
            f.write(struct.pack('>i', len(entries)) + b''.join(struct.pack('>i', len(e)) + e for e in entries))


if __name__ == '__main__':
    main()
