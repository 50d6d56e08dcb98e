#!/usr/bin/env python3
"""Stand-in for the locker's IP cameras (an HTTP snapshot API with digest authentication).

Usage: python3 stubs/camera.py <port> <username> <password>
Listens on 127.0.0.1 only. GET /axis-cgi/jpg/image.cgi?camera=N returns a blank JPEG after a
correct digest answer (qop=auth, MD5) to a nonce this server issued, and 401 with a
WWW-Authenticate challenge otherwise.
"""
import base64
import hashlib
import re
import secrets
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs

port, username, password = int(sys.argv[1]), sys.argv[2], sys.argv[3]
REALM = "locker-camera"
# a 32x24 white JPEG
JPEG = base64.b64decode(
    "/9j/4AAQSkZJRgABAgAAAQABAAD/2wBDAAgGBgcGBQgHBwcJCQgKDBQNDAsLDBkSEw8UHRofHh0aHBwgJC4nICIsIxwcKDcpLDAxNDQ0Hyc5PTgy"
    "PC4zNDL/wAALCAAYACABAREA/8QAHwAAAQUBAQEBAQEAAAAAAAAAAAECAwQFBgcICQoL/8QAtRAAAgEDAwIEAwUFBAQAAAF9AQIDAAQRBRIhMUEG"
    "E1FhByJxFDKBkaEII0KxwRVS0fAkM2JyggkKFhcYGRolJicoKSo0NTY3ODk6Q0RFRkdISUpTVFVWV1hZWmNkZWZnaGlqc3R1dnd4eXqDhIWGh4iJ"
    "ipKTlJWWl5iZmqKjpKWmp6ipqrKztLW2t7i5usLDxMXGx8jJytLT1NXW19jZ2uHi4+Tl5ufo6erx8vP09fb3+Pn6/9oACAEBAAA/APf6KKKKKKKK"
    "KKK//9k=")
nonces = set()


def md5(text):
    return hashlib.md5(text.encode()).hexdigest()


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def send(self, code, body, ctype, headers=()):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(body)

    def authorized(self):
        header = self.headers.get("Authorization") or ""
        if not header.startswith("Digest "):
            return False
        f = dict((k, v1 or v2) for k, v1, v2 in re.findall(r'(\w+)=(?:"([^"]*)"|([^,\s]*))', header[7:]))
        if f.get("username") != username or f.get("realm") != REALM or f.get("nonce") not in nonces \
                or f.get("uri") != self.path or f.get("qop") != "auth":
            return False
        ha1 = md5("%s:%s:%s" % (username, REALM, password))
        ha2 = md5("%s:%s" % (self.command, f["uri"]))
        return f.get("response") == md5(":".join([ha1, f["nonce"], f.get("nc", ""), f.get("cnonce", ""), "auth", ha2]))

    def do_GET(self):
        url = urlsplit(self.path)
        camera = parse_qs(url.query).get("camera", [""])[0]
        if url.path != "/axis-cgi/jpg/image.cgi" or not camera.isdigit():
            return self.send(404, b"not found\n", "text/plain")
        if not self.authorized():
            nonce = secrets.token_hex(16)
            nonces.add(nonce)
            challenge = 'Digest realm="%s", qop="auth", nonce="%s", opaque="%s", algorithm=MD5' % (
                REALM, nonce, md5(REALM))
            return self.send(401, b"unauthorized\n", "text/plain", [("WWW-Authenticate", challenge)])
        self.send(200, JPEG, "image/jpeg")


ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
