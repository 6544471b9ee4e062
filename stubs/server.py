#!/usr/bin/env python3
"""Stand-in for the ad server and the licence store that Goods calls (it is neither of them).

GET /api/ad.py picks an ad of the asked format from data.json, never the one named in exclude, and answers
{"ad": null} when none fits. POST /api/license answers "price" from data.json and "check" with licensed false;
every other action is refused, so it never hands out a token. Usage: server.py [PORT] (default 8090).
"""
import json
import random
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, urlsplit

DATA = json.loads((Path(__file__).parent / "data.json").read_text())


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urlsplit(self.path)
        if url.path != "/api/ad.py":
            return self.answer(404, {"ok": False, "error": "not found"})
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        fits = [ad for ad in DATA["ads"]
                if ad["format"] == query.get("format") and ad["id"] != query.get("exclude")]
        self.answer(200, {"ad": random.choice(fits) if fits else None})

    def do_POST(self):
        if self.path != "/api/license":
            return self.answer(404, {"ok": False, "error": "not found"})
        length = int(self.headers.get("Content-Length", 0))
        form = {k: v[0] for k, v in parse_qs(self.rfile.read(length).decode()).items()}
        action = form.get("action", "")
        if action == "price":
            self.answer(200, {"ok": True, "price_text": DATA["price_text"],
                                   "buy_url": "http://" + self.headers["Host"] + DATA["buy_path"]})
        elif action == "check":
            self.answer(200, {"ok": True, "licensed": False})
        else:
            self.answer(200, {"ok": False, "error": "This stand-in grants no licence (" + action + ")."})


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8090
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
