#!/usr/bin/env python3
"""Stand-in for the locker cloud's REST service (the endpoints of 001_core's LockerCloudService).

Usage: python3 stubs/cloud.py <port> <data.json> <mac>
Listens on 127.0.0.1 only. Boxes, parcels, couriers and sizes come from the data file and are
kept in memory; PATCH parcels/{id} changes the stored parcel and the box holding it. Only the
given MAC is authorized; every call but authorization and the box sizes (read before the console
authorizes) must carry the reply's apiKey in the x-api-key header. The client certificate and key
are read from $STUB_DIR (client.pem, client.key, client.pub), made by stubs/stubs.sh.
"""
import json
import os
import secrets
import string
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs, unquote

PARCEL_STATUSES = {
    "NewParcel", "ReadyForCourierPickup", "InTransitToSortingCenter", "InSortingCenterPendingPayment",
    "InSortingCenter", "InTransitToLocker", "Cancelled", "DeliveredToLocker", "PickupReminder",
    "StorageTimeExceeded", "CollectedByRecipient", "InTransitBackToSortingCenter", "ReturnedToSortingCenter",
    "Rescheduling", "InTransitToSender", "ReturnedToSender", "Pending", "ActionRequired"}
# statuses after which the parcel has left its box
LEFT_BOX = {"CollectedByRecipient", "InTransitBackToSortingCenter"}

port, data_file, mac = int(sys.argv[1]), sys.argv[2], sys.argv[3].lower()
stub_dir = os.environ.get("STUB_DIR", "/tmp/locker-stubs")
with open(data_file) as f:
    data = json.load(f)
locker_id = data["lockerId"]
api_key = secrets.token_hex(16)
lock = threading.Lock()
parcels = {p["id"]: dict(p) for p in data["parcels"]}
# (bayNum, boxNum) -> parcel id or None
boxes = {(b["bayNum"], b["boxNum"]): None for b in data["boxes"]}
for p in parcels.values():
    if "box" in p:
        boxes[tuple(p.pop("box"))] = p["id"]


def packed_version(text):
    major, minor, patch = (int(x) for x in text.split("."))
    return major * 10000 + minor * 100 + patch


def random_text(n, alphabet=string.ascii_letters + string.digits):
    return "".join(secrets.choice(alphabet) for _ in range(n))


def read(name):
    with open(os.path.join(stub_dir, name)) as f:
        return f.read()


def box_json(b):
    pid = boxes[(b["bayNum"], b["boxNum"])]
    out = dict(b, status=1 if pid else 0)
    if pid:
        out["parcelId"] = pid
    return out


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def reply(self, code, body):
        raw = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(raw)))
        self.end_headers()
        self.wfile.write(raw)

    def body(self):
        n = int(self.headers.get("Content-Length") or 0)
        return json.loads(self.rfile.read(n)) if n else {}

    def route(self, method):
        url = urlsplit(self.path)
        parts = [unquote(p) for p in url.path.strip("/").split("/")]
        body = self.body()
        if method == "POST" and len(parts) == 2 and parts[0] == "authorization":
            return self.authorization(parts[1])
        if method == "GET" and parts == ["lockers", "boxes", "sizes"]:
            return self.reply(200, data["sizes"])
        if self.headers.get("x-api-key") != api_key:
            return self.reply(403, {"message": "Forbidden"})
        with lock:
            if method == "GET" and parts == ["latest", "sdk"]:
                sdk = data["sdk"]
                return self.reply(200, {"version": packed_version(sdk["version"]),
                                        "bucketName": sdk["bucketName"], "bucketKey": sdk["bucketKey"]})
            if method == "GET" and parts[0] == "lockers" and len(parts) in (2, 3):
                if parts[1] != locker_id:
                    return self.reply(404, {"message": "locker %s not found" % parts[1]})
                if len(parts) == 3 and parts[2] == "boxes":
                    return self.reply(200, [box_json(b) for b in data["boxes"]])
                if len(parts) == 2:
                    return self.reply(200, {"id": locker_id, "certificateId": data["certificateId"],
                                            "endpointAddress": data["endpointAddress"],
                                            "lockerProfile": data["lockerProfile"], "location": data["location"]})
            if method == "GET" and len(parts) == 2 and parts[0] == "certificates":
                if parts[1] != data["certificateId"]:
                    return self.reply(404, {"message": "certificate %s not found" % parts[1]})
                return self.reply(200, {"certificateId": parts[1], "certificateArn": "arn:stand-in:cert/" + parts[1],
                                        "certificatePem": read("client.pem"),
                                        "keyPair": {"privateKey": read("client.key"), "publicKey": read("client.pub")}})
            if method == "GET" and parts == ["parcels"]:
                ids = parse_qs(url.query).get("parcelIds", [""])[0].split(",")
                return self.reply(200, [parcels[i] for i in ids if i in parcels])
            if method == "PATCH" and len(parts) == 2 and parts[0] == "parcels":
                return self.update_parcel(parts[1], body)
            if method == "POST" and len(parts) == 2 and parts[0] == "couriers":
                for c in data["couriers"]:
                    if c["username"] == parts[1]:
                        return self.reply(200, c)
                return self.reply(404, {"message": "courier %s not found" % parts[1]})
        self.reply(404, {"message": "no such endpoint: %s %s" % (method, url.path)})

    def authorization(self, given_mac):
        if given_mac.lower() != mac:
            return self.reply(403, {"message": "MAC address %s is not authorized" % given_mac})
        # fresh temporary credentials on every authorization
        self.reply(200, {"lockerId": locker_id,
                         "thingName": "%s-%s-%s" % (data["thingPrefix"], data["stage"], locker_id),
                         "identityId": data["identityId"], "apiKey": api_key,
                         "credentials": {"accessKeyId": "ASIA" + random_text(16, string.ascii_uppercase + string.digits),
                                         "secretAccessKey": random_text(40),
                                         "sessionToken": random_text(120)}})

    def update_parcel(self, pid, body):
        parcel = parcels.get(pid)
        if parcel is None:
            return self.reply(404, {"message": "parcel %s not found" % pid})
        status = body.get("status")
        if status is not None and status not in PARCEL_STATUSES:
            return self.reply(400, {"message": "unknown status %s" % status})
        box = body.get("box") or {}
        key = (box.get("bayNum"), box.get("boxNum"))
        if box and key not in boxes:
            return self.reply(400, {"message": "locker %s has no box %s" % (locker_id, key)})
        for field in ("status", "fetchCode", "pendingReason", "actualSize", "customerPhone"):
            if body.get(field) is not None:
                parcel[field] = body[field]
        for k, v in boxes.items():
            if v == pid:
                boxes[k] = None
        if box and parcel["status"] not in LEFT_BOX:
            boxes[key] = pid
        self.reply(200, parcel)

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def do_PATCH(self):
        self.route("PATCH")


ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
