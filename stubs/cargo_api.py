#!/usr/bin/env python3
"""Stand-in for the Lorvanex cargo API server (api.php), which can't be had here.

Serves every action that the app calls, as `?action=NAME`, on 127.0.0.1 at the port given as the
first argument (0: any free port) and prints the port it took on its first line. Shipments and
senders come from cargo_seed.json beside this file; passwords, sessions (a cookie), SMS codes and
reviews live in memory. The SMS gateway is a plain stand-in too: each code is printed, not sent.
"""
import hashlib
import json
import os
import re
import secrets
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "cargo_seed.json"), encoding="utf-8") as seed:
    SEED = json.load(seed)
SHIPMENTS = {s["tracking_number"]: s for s in SEED["shipments"]}
passwords = {s["phone"]: s["password_sha256"] for s in SEED["senders"]}
sessions, codes, reviews = {}, {}, {}
lock = threading.Lock()


class ApiError(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status


def digest(password):
    return hashlib.sha256(password.encode("utf-8")).hexdigest()


def international(phone):
    """0970 000 001 -> 260970000001; a number already in international form keeps its digits."""
    digits = re.sub(r"\D", "", str(phone or ""))
    if digits.startswith("0"):
        digits = "260" + digits[1:]
    if not re.fullmatch(r"\d{11,15}", digits):
        raise ApiError(400, "Enter a valid phone number.")
    return digits


def shipment(record):
    view = {key: value for key, value in record.items() if key != "sender"}
    if record["tracking_number"] in reviews:
        feedback = reviews[record["tracking_number"]]
        view["feedback"] = {"rating": feedback["rating"], "review": feedback["review"]}
    return view


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        self.answer(None)

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        try:
            body = json.loads(self.rfile.read(length) or b"{}")
        except ValueError:
            body = None
        self.answer(body if isinstance(body, dict) else {})

    def answer(self, body):
        query = parse_qs(urlparse(self.path).query)
        action = query.get("action", [""])[0]
        cookie = re.search(r"session=(\w+)", self.headers.get("Cookie") or "")
        token = cookie.group(1) if cookie else None
        headers = {}
        try:
            with lock:
                reply = self.act(action, query, body, token, headers)
            status = 200
        except ApiError as error:
            reply, status = {"error": str(error)}, error.status
        data = json.dumps(reply).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        for name, value in headers.items():
            self.send_header(name, value)
        self.end_headers()
        self.wfile.write(data)

    def act(self, action, query, body, token, headers):
        phone = sessions.get(token)
        if action == "track":
            record = SHIPMENTS.get(query.get("tracking", [""])[0].strip().upper())
            if record is None:
                raise ApiError(404, "Shipment not found.")
            return {"shipment": shipment(record)}
        if action == "session":
            return {"phone": phone}
        if action == "reviews":
            rows = [dict(tracking_number=number, **row) for number, row in reviews.items()]
            return {"reviews": sorted(rows, key=lambda row: row["updated_at"], reverse=True)}
        if phone is None and action in ("parcels", "review"):
            raise ApiError(401, "Sign in first.")
        if action == "parcels":
            return {"shipments": [shipment(s) for s in SEED["shipments"] if s["sender"] == phone]}
        if body is None:
            raise ApiError(405, "This action needs a POST.")
        if action == "login":
            number = international(body.get("phone"))
            stored = passwords.get(number)
            if stored is None or stored != digest(str(body.get("password") or "")):
                raise ApiError(401, "Wrong phone number or password.")
            token = secrets.token_hex(16)
            sessions[token] = number
            headers["Set-Cookie"] = "session=%s; Path=/; HttpOnly" % token
            return {"phone": number}
        if action == "request_code":
            number = international(body.get("phone"))
            if number not in passwords:
                raise ApiError(404, "No shipments are registered to this number.")
            now = time.monotonic()
            if number in codes and now - codes[number][1] < 60:
                raise ApiError(429, "Wait 60 seconds before requesting another code.")
            code = "%06d" % secrets.randbelow(1000000)
            codes[number] = (code, now)
            print("SMS to +%s: your Lorvanex code is %s" % (number, code), flush=True)
            return {}
        if action == "set_password":
            number = international(body.get("phone"))
            sent = codes.get(number)
            if sent is None or sent[0] != str(body.get("code")) or time.monotonic() - sent[1] > 600:
                raise ApiError(400, "The code is wrong or has expired.")
            password = str(body.get("password") or "")
            if len(password) < 8:
                raise ApiError(400, "Use at least 8 characters.")
            passwords[number] = digest(password)
            del codes[number]
            return {}
        if action == "logout":
            sessions.pop(token, None)
            return {}
        if action == "review":
            record = SHIPMENTS.get(str(body.get("tracking")))
            if record is None or record["sender"] != phone:
                raise ApiError(404, "This shipment is not yours.")
            rating = body.get("rating")
            if not isinstance(rating, int) or not 1 <= rating <= 5:
                raise ApiError(400, "Choose a rating from 1 to 5.")
            updated = time.strftime("%Y-%m-%d %H:%M:%S")
            reviews[record["tracking_number"]] = {"rating": rating, "review": str(body.get("review") or ""), "updated_at": updated}
            return {}
        raise ApiError(400, "Unknown action.")

    def log_message(self, format, *args):
        pass


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 0), Handler)
    print(server.server_address[1], flush=True)
    server.serve_forever()
