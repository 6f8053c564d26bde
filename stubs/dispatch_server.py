#!/usr/bin/env python3
"""STAND-IN for the dispatch server, which can't be had here. Not the real server.

It answers the two calls the app makes, in the app's {"ok": true, "result": {...}} wrapping:
  POST /parse.php    {"text": ...} -> the fields MessageParser reads, computed from the text by plain rules
  GET  /version.php  -> the version config that StartupChecker reads, from a JSON file (version.json
                        beside this file unless --config names another), read anew on each call.
Start: python3 stubs/dispatch_server.py [--port 8765] [--config FILE]; point the app at it with
-Dtaxidispatch.server=http://127.0.0.1:8765
"""
import argparse
import json
import os
import re
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

ARROW = re.compile(r"(?:→|->|➡|⇒|到)")
ROAD = re.compile(r"([\u4e00-\u9fff]{1,8}?(?:路|街|大道))")
FARE = re.compile(r"(\d+)\s*元")
TIME = re.compile(r"(\d{1,2})[:：](\d{2})")
LEADING_TIME = re.compile(r"^\s*(\d{2})(\d{2})\s+")
LATLNG = re.compile(r"jlat=(-?[\d.]+),\s*jlong=(-?[\d.]+)")
ORDER = re.compile(r"編號[：:]\s*([A-Za-z0-9]+)")
GROUP_CODES = ["🌊", "👿", "🌾", "💋", "🔸", "🌟", "⛽", "🚦", "🌌", "🌈", "💥", "🔥", "✅", "🌓", "🌗"]


def parse(text):
    """The fields of one dispatch message, from its text alone."""
    pickup = destination = pickup_time = None
    for line in text.splitlines():
        parts = ARROW.split(line, maxsplit=1)
        if len(parts) == 2 and parts[0].strip() and parts[1].strip():
            start = LEADING_TIME.match(parts[0])
            if start and int(start.group(1)) < 24 and int(start.group(2)) < 60:
                pickup_time = f"{start.group(1)}:{start.group(2)}"
                parts[0] = parts[0][start.end():]
            pickup, destination = parts[0].strip(), parts[1].strip().split()[0]
            break
    if pickup_time is None:
        m = TIME.search(text)
        if m and int(m.group(1)) < 24 and int(m.group(2)) < 60:
            pickup_time = f"{int(m.group(1)):02d}:{m.group(2)}"
    fare = FARE.search(text)
    latlng = LATLNG.search(text)
    order = ORDER.search(text)
    road = ROAD.search(pickup) if pickup else None
    codes = [(text.count(c), -i, c) for i, c in enumerate(GROUP_CODES) if c in text]
    if pickup:
        category, confidence = "PATCH_ORDER", 0.8
    elif "公告" in text or "==" in text:
        category, confidence = "INFO_BULLETIN", 0.7
    else:
        category, confidence = "CHATTER", 0.6
    return {
        "category": category,
        "confidence": confidence,
        "pickup": pickup,
        "destination": destination,
        "fareEstimate": int(fare.group(1)) if fare else None,
        "orderNumber": order.group(1) if order else None,
        "shortOrigin": road.group(1)[:8] if road else None,
        "pickupTime": pickup_time,
        "pickupLat": float(latlng.group(1)) if latlng else None,
        "pickupLng": float(latlng.group(2)) if latlng else None,
        "groupCode": max(codes)[2] if codes else None,
    }


class Handler(BaseHTTPRequestHandler):
    config_path = None

    def answer(self, status, body):
        data = json.dumps(body, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        if self.path.split("?")[0] != "/version.php":
            return self.answer(404, {"ok": False, "error": "not found"})
        with open(self.config_path, encoding="utf-8") as f:
            self.answer(200, {"ok": True, "result": json.load(f)})

    def do_POST(self):
        if self.path.split("?")[0] != "/parse.php":
            return self.answer(404, {"ok": False, "error": "not found"})
        try:
            length = int(self.headers.get("Content-Length", 0))
            text = json.loads(self.rfile.read(length) or b"{}")["text"]
        except (ValueError, KeyError, TypeError):
            return self.answer(400, {"ok": False, "error": "body must be {\"text\": ...}"})
        self.answer(200, {"ok": True, "result": parse(str(text))})


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--port", type=int, default=8765)
    ap.add_argument("--config", default=os.path.join(here, "version.json"))
    args = ap.parse_args()
    Handler.config_path = args.config
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"dispatch stand-in on http://127.0.0.1:{args.port} (config {args.config})", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
