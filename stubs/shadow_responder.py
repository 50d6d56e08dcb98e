#!/usr/bin/env python3
"""Stand-in for AWS IoT's device shadow service, the part that answers shadow deletes.

Usage: python3 stubs/shadow_responder.py [port]   (the broker's plain listener, default 1883)
Listens on no port: through mosquitto_sub/mosquitto_pub on 127.0.0.1 it takes each request on
$aws/things/<thing>/shadow/delete and publishes on .../delete/accepted the shadow's next version,
a timestamp and the request's clientToken (or on .../delete/rejected when the payload is no JSON).
"""
import json
import subprocess
import sys
import time

port = sys.argv[1] if len(sys.argv) > 1 else "1883"
versions = {}
sub = subprocess.Popen(["mosquitto_sub", "-h", "127.0.0.1", "-p", port, "-q", "1", "-v",
                        "-t", "$aws/things/+/shadow/delete"], stdout=subprocess.PIPE, text=True)
for line in sub.stdout:
    topic, _, payload = line.rstrip("\n").partition(" ")
    thing = topic.split("/")[2]
    if payload == "(null)":  # how mosquitto_sub -v prints an empty payload
        payload = ""
    try:
        request = json.loads(payload or "{}")
        versions[thing] = versions.get(thing, 0) + 1
        answer, reply = "accepted", {"version": versions[thing], "timestamp": int(time.time())}
    except ValueError:
        request, answer, reply = {}, "rejected", {"code": 400, "message": "Payload contains invalid json"}
    if "clientToken" in request:
        reply["clientToken"] = request["clientToken"]
    print("%s -> %s %s" % (topic, answer, reply), flush=True)
    subprocess.run(["mosquitto_pub", "-h", "127.0.0.1", "-p", port, "-q", "1",
                    "-t", topic + "/" + answer, "-m", json.dumps(reply)])
