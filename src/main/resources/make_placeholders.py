# Blank PLACEHOLDER art and music for the Western game, NOT the real assets:
# every image is one flat colour, every song is silent. Writes into this folder
# the packs that PakReader reads, /logo.png and the four songs. Python 3 stdlib.
import os, struct, zlib

OUT = os.path.dirname(os.path.abspath(__file__))

def chunk(kind, data):  # a whole PNG chunk: length, type, data, CRC
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))

def png_parts(w, h, rgb):  # 8-bit indexed, one opaque palette colour, all pixels 0
    return [chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0)),
            chunk(b'PLTE', rgb.to_bytes(3, 'big')), chunk(b'tRNS', b'\xff'),
            chunk(b'IDAT', zlib.compress(bytes((w + 1) * h), 9))]  # filter byte 0 + pixels

# pack file, size it must have (PakReader.packSizes), images: name, frames, w, h, colour
PACKS = [
    ('menu.pak', 2723, [('menu', 8, 128, 16, 0x802828)]),
    ('worldmap.pak', 3143, [('wmap', 8, 128, 16, 0x4F7F3A)]),
    ('battle.pak', 9923, [('bandits', 16, 24, 28, 0xB01010), ('badsprites', 16, 16, 16, 0xFF2020),
                          ('desert', 8, 16, 16, 0xD8B070), ('horizon', 10, 64, 16, 0x7060C0),
                          ('gunshot', 8, 8, 8, 0xFFA000)]),
    ('town.pak', 10741, [('town', 6, 128, 16, 0x8C6A48), ('townnav', 8, 8, 8, 0xFF2080),
                         ('wagons', 4, 24, 16, 0x8B4513), ('bountybg', 1, 64, 72, 0xF0DCA8),
                         ('mugshots', 4, 32, 28, 0x805020), ('bnames', 4, 48, 8, 0x303030),
                         ('bnumbers', 10, 5, 7, 0x1010A0), ('barface', 6, 24, 28, 0xC08040),
                         ('guns', 5, 32, 16, 0x909098)]),
    ('font', 1750, [('font', 31, 5, 6, 0xFFF4B0)]),
    ('numerics', 772, [('numbers', 12, 5, 6, 0xB0FFFF)]),
    ('permanent.pak', 7028, [('goodguy', 4, 24, 28, 0x3050E0), ('goodgirl', 4, 24, 28, 0xE050B0),
                             ('guysprite', 4, 16, 16, 0x2040FF), ('girlsprite', 4, 16, 16, 0xFF40C0),
                             ('sweat', 1, 8, 8, 0x40FFFF), ('pointer', 2, 8, 8, 0xFFFF00),
                             ('mapdot', 3, 8, 8, 0xFF3000), ('movedot', 1, 4, 4, 0xFFFFFF),
                             ('shopico', 11, 9, 9, 0x9070FF), ('slot', 2, 9, 9, 0x707070),
                             ('tbtiles', 6, 4, 4, 0xFF8000), ('btns', 3, 24, 10, 0x00C8C8),
                             ('smoke', 2, 8, 8, 0xC8C8C8), ('tail', 3, 8, 8, 0x603010)]),
]

def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)

for fname, size, images in PACKS:
    # rows in the order the game reads them: .ihdr (stored without the signature),
    # .plte, .trns, then one IDAT chunk per frame; the game appends IEND itself
    entries = []
    for name, frames, w, h, rgb in images:
        ihdr, plte, trns, idat = png_parts(w, h, rgb)
        entries += [(name + '.ihdr', ihdr), (name + '.plte', plte), (name + '.trns', trns)]
        entries += [('%s_%d' % (name, k), idat) for k in range(frames)]
    table, data = b'', b''
    for name, blob in entries:  # row: 16-byte name, LE size, LE offset past the table
        table += name.encode().ljust(16, b'\0') + struct.pack('<HH', len(blob), len(data))
        data += blob
    pak = struct.pack('<I', len(table)) + table + data
    assert len(pak) <= size, (fname, len(pak), size)  # readFully reads exactly size bytes
    write(fname, pak.ljust(size, b'\0'))

ihdr, plte, trns, idat = png_parts(96, 48, 0xFFD040)
write('logo.png', b'\x89PNG\r\n\x1a\n' + ihdr + plte + idat + chunk(b'IEND', b''))

# silent SMF: format 0, one track, 96 ticks/quarter, end-of-track after 96 ticks
for song in ('title', 'town', 'map', 'fight'):
    write(song + '.mid', b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
          + b'MTrk' + struct.pack('>I', 4) + b'\x60\xff\x2f\x00')
