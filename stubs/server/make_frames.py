#!/usr/bin/env python3
"""Writes the sample frames of the radar stand-in (RadarServer.java) into stubs/server/frames/:
map.png, a plain base map (land colour with a line every 10 degrees), and rain_<age>.png, six
scans 30 minutes apart of two rain areas (near Washington and near Berlin) drifting east, and
snow_<age>.png, the same areas in the precipitation-type palette (rain near Washington, snow near Berlin).
Each image is the whole world as a square Web Mercator picture; a rain pixel's alpha is its
intensity. Run: python3 stubs/server/make_frames.py"""
import math, os, struct, zlib

W = 2048
OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'frames')


def png(path, rows):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    raw = b''.join(b'\0' + bytes(r) for r in rows)
    with open(path, 'wb') as f:
        f.write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', W, W, 8, 6, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def pixel(lon, lat):
    y = math.degrees(math.log(math.tan(math.pi / 4 + math.radians(lat) / 2)))
    return (lon + 180) / 360 * W, (180 - y) / 360 * W


def base_map():
    land, line = bytes((226, 221, 200, 255)), bytes((150, 160, 180, 255))
    grid = {int(pixel(lon, 0)[0]) for lon in range(-180, 180, 10)}
    plain = bytearray(b''.join(line if x in grid else land for x in range(W)))
    lines = {int(pixel(0, lat)[1]) for lat in range(-80, 90, 10)}
    return [line * W if y in lines else plain for y in range(W)]


# (longitude, latitude of the newest scan, radius in km); each ring is (share of radius, RGBA)
CELLS = [(-77.6, 38.7, 140), (12.6, 52.2, 110)]
RINGS = [(1.0, (70, 130, 230, 90)), (0.6, (60, 190, 80, 170)), (0.25, (230, 50, 40, 250))]
# the type palette's colour of each cell: rain, snow
TYPES = [(40, 110, 220), (170, 90, 210)]


def rain(age, types=None):
    rows = [bytearray(4 * W) for _ in range(W)]
    for cell, (lon, lat, km) in enumerate(CELLS):
        lon -= 0.4 * age / 30  # drifts east by 0.4 degrees every 30 minutes
        cx, cy = pixel(lon, lat)
        kmpp = 40003.2 / W * math.cos(math.radians(lat))
        for share, rgba in RINGS:
            r = km * share / kmpp
            for y in range(int(cy - r), int(cy + r) + 1):
                for x in range(int(cx - r), int(cx + r) + 1):
                    if (x + .5 - cx) ** 2 + (y + .5 - cy) ** 2 <= r * r:
                        rows[y][4 * x:4 * x + 4] = bytes(types[cell] + rgba[3:] if types else rgba)
    return rows


os.makedirs(OUT, exist_ok=True)
png(os.path.join(OUT, 'map.png'), base_map())
for age in range(0, 180, 30):
    png(os.path.join(OUT, 'rain_%d.png' % age), rain(age))
    png(os.path.join(OUT, 'snow_%d.png' % age), rain(age, TYPES))
