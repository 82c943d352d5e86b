#!/usr/bin/env python3
"""Stub station: a small working replacement of the radio station's server, on localhost.

It serves the station API that the app reads, computed from a playlist and the time since the
stub started (the playlist repeats):
  /api/NowPlaying  {"current_track": {"title", "artwork_url", "artwork_url_large"}}
  /api/History     {"tracks": [{"title", "artwork_url"}, ...]}, newest first
and the images whose URLs it hands out, plain solid-colour PNGs: /art/<track>-<size>.png and
/logo.png. No audio: the stream is the device media player's, which Robolectric stands in for.

Usage: python3 stubs/station.py [playlist, default stubs/playlist.txt] [port, default 8099]
The playlist is a text file, one track a line: "Artist - Title<tab>length in seconds".
"""
import json
import os
import re
import struct
import sys
import time
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PLAYLIST = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(__file__), "playlist.txt")
PORT = int(sys.argv[2]) if len(sys.argv) > 2 else 8099
TRACKS = [(title, int(seconds)) for title, seconds in
          (line.rstrip("\n").rsplit("\t", 1) for line in open(PLAYLIST, encoding="utf-8") if line.strip())]
STARTED = time.time()
COLOURS = [(0xE5, 0x39, 0x35), (0x1E, 0x88, 0xE5), (0x43, 0xA0, 0x47), (0xFB, 0x8C, 0x00), (0x8E, 0x24, 0xAA)]


def plays(most=20):
    """Numbers of the plays started so far, newest first; play k is track k % len(TRACKS)."""
    started, k, elapsed = [], 0, time.time() - STARTED
    while True:
        started.insert(0, k)
        elapsed -= TRACKS[k % len(TRACKS)][1]
        if elapsed < 0:
            return started[:most]
        k += 1


def png(rgb, size):
    rows = b"".join(b"\0" + bytes(rgb) * size for _ in range(size))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


class Station(BaseHTTPRequestHandler):
    def track(self, play):
        index = play % len(TRACKS)
        art = "http://%s/art/%d-%%d.png" % (self.headers["Host"], index)
        return {"title": TRACKS[index][0], "artwork_url": art % 64, "artwork_url_large": art % 256}

    def do_GET(self):
        art = re.fullmatch(r"/art/(\d+)-(\d+)\.png", self.path)
        if self.path == "/api/NowPlaying":
            self.send(json.dumps({"current_track": self.track(plays()[0])}).encode(), "application/json")
        elif self.path == "/api/History":
            self.send(json.dumps({"tracks": [self.track(p) for p in plays()]}).encode(), "application/json")
        elif self.path == "/logo.png":
            self.send(png((0x21, 0x21, 0x21), 128), "image/png")
        elif art and int(art.group(2)) <= 512:
            self.send(png(COLOURS[int(art.group(1)) % len(COLOURS)], int(art.group(2))), "image/png")
        else:
            self.send_error(404)

    def send(self, body, kind):
        self.send_response(200)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    print("stub station on http://localhost:%d/ with %d tracks" % (PORT, len(TRACKS)), flush=True)
    ThreadingHTTPServer(("localhost", PORT), Station).serve_forever()
