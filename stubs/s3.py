#!/usr/bin/env python3
"""Stand-in for Amazon S3 and DynamoDB in ap-northeast-1, which the AWS SDK v1 clients of 001_core
and 002_collection reach through the regions override written by stubs/stubs.sh.

Usage: python3 stubs/s3.py <port> <objects dir> <server.pem (certificate + key)>
One HTTPS server on 127.0.0.1. Path-style S3: GET/HEAD object, PUT object (body in
<dir>/<bucket>/<key>, metadata, ACL and content type in <dir>/.meta/<bucket>/<key>.json),
ListObjectsV2. A bucket is a folder under <dir>. DynamoDB BatchGetItem on locker_cloud_lockerLog-<stage>
answers which (lockerId, filename) keys have an object <lockerId>/logs/<filename> in the bucket
locker-cloud-<stage>-lockers. Signatures are not checked.
"""
import hashlib
import json
import os
import ssl
import sys
from datetime import datetime, timezone
from email.utils import formatdate
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs, unquote, quote
from xml.sax.saxutils import escape

port, root, pem = int(sys.argv[1]), sys.argv[2], sys.argv[3]
LOG_TABLE = "locker_cloud_lockerLog-"


def decode_aws_chunked(raw):
    # "<hex size>;chunk-signature=...\r\n<data>\r\n" ... ending with a chunk of size 0
    out, pos = b"", 0
    while True:
        end = raw.index(b"\r\n", pos)
        size = int(raw[pos:end].split(b";")[0], 16)
        if size == 0:
            return out
        out += raw[end + 2:end + 2 + size]
        pos = end + 2 + size + 2


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def send(self, code, body=b"", ctype="application/xml", headers=()):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def error(self, code, s3code, message):
        self.send(code, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>%s</Code><Message>%s</Message>"
                         "<Resource>%s</Resource></Error>" % (s3code, escape(message), escape(self.path))).encode())

    def target(self):
        url = urlsplit(self.path)
        bucket, _, key = url.path.lstrip("/").partition("/")
        return unquote(bucket), unquote(key), parse_qs(url.query)

    def paths(self, bucket, key):
        return os.path.join(root, bucket, key), os.path.join(root, ".meta", bucket, key + ".json")

    def read_body(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if "aws-chunked" in (self.headers.get("Content-Encoding") or "") or \
                (self.headers.get("x-amz-content-sha256") or "").startswith("STREAMING-"):
            raw = decode_aws_chunked(raw)
        return raw

    def do_HEAD(self):
        self.do_GET()

    def do_GET(self):
        bucket, key, query = self.target()
        if not bucket or not os.path.isdir(os.path.join(root, bucket)) or bucket == ".meta":
            return self.error(404, "NoSuchBucket", "The specified bucket does not exist")
        if not key:
            return self.list_objects(bucket, query)
        path, meta_path = self.paths(bucket, key)
        if not os.path.isfile(path):
            return self.error(404, "NoSuchKey", "The specified key does not exist.")
        with open(path, "rb") as f:
            body = f.read()
        meta = {}
        if os.path.isfile(meta_path):
            with open(meta_path) as f:
                meta = json.load(f)
        headers = [("ETag", '"%s"' % hashlib.md5(body).hexdigest()),
                   ("Last-Modified", formatdate(os.path.getmtime(path), usegmt=True))]
        headers += list(meta.get("metadata", {}).items())
        if meta.get("cacheControl"):
            headers.append(("Cache-Control", meta["cacheControl"]))
        self.send(200, body, meta.get("contentType") or "application/octet-stream", headers)

    def list_objects(self, bucket, query):
        prefix = query.get("prefix", [""])[0]
        url_encode = query.get("encoding-type", [""])[0] == "url"
        base = os.path.join(root, bucket)
        items = []
        for folder, _, files in os.walk(base):
            for name in files:
                path = os.path.join(folder, name)
                key = os.path.relpath(path, base).replace(os.sep, "/")
                if key.startswith(prefix):
                    items.append((key, path))
        contents = ""
        for key, path in sorted(items):
            with open(path, "rb") as f:
                etag = hashlib.md5(f.read()).hexdigest()
            modified = datetime.fromtimestamp(os.path.getmtime(path), timezone.utc).strftime("%Y-%m-%dT%H:%M:%S.000Z")
            contents += ("<Contents><Key>%s</Key><LastModified>%s</LastModified><ETag>&quot;%s&quot;</ETag>"
                         "<Size>%d</Size><StorageClass>STANDARD</StorageClass></Contents>"
                         % (escape(quote(key, safe="/") if url_encode else key), modified, etag, os.path.getsize(path)))
        xml = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ListBucketResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\">"
               "<Name>%s</Name><Prefix>%s</Prefix><KeyCount>%d</KeyCount><MaxKeys>1000</MaxKeys>%s"
               "<IsTruncated>false</IsTruncated>%s</ListBucketResult>"
               % (escape(bucket), escape(prefix), len(items), "<EncodingType>url</EncodingType>" if url_encode else "",
                  contents))
        self.send(200, xml.encode())

    def do_PUT(self):
        bucket, key, _ = self.target()
        body = self.read_body()
        if not bucket or not os.path.isdir(os.path.join(root, bucket)) or bucket == ".meta":
            return self.error(404, "NoSuchBucket", "The specified bucket does not exist")
        if not key:
            return self.error(400, "InvalidRequest", "A key is required")
        path, meta_path = self.paths(bucket, key)
        for p in (path, meta_path):
            os.makedirs(os.path.dirname(p), exist_ok=True)
        with open(path, "wb") as f:
            f.write(body)
        meta = {"metadata": {k.lower(): v for k, v in self.headers.items() if k.lower().startswith("x-amz-meta-")},
                "acl": self.headers.get("x-amz-acl"), "contentType": self.headers.get("Content-Type"),
                "cacheControl": self.headers.get("Cache-Control")}
        with open(meta_path, "w") as f:
            json.dump(meta, f)
        self.send(200, headers=[("ETag", '"%s"' % hashlib.md5(body).hexdigest())])

    def do_POST(self):
        # DynamoDB JSON 1.0 protocol: POST / with X-Amz-Target
        body = self.read_body()
        if self.headers.get("X-Amz-Target") != "DynamoDB_20120810.BatchGetItem":
            return self.dynamo_error("UnknownOperationException", "unsupported operation")
        request = json.loads(body)
        responses = {}
        for table, spec in request.get("RequestItems", {}).items():
            if not table.startswith(LOG_TABLE):
                return self.dynamo_error("ResourceNotFoundException", "Requested resource not found: " + table)
            bucket = "locker-cloud-%s-lockers" % table[len(LOG_TABLE):]
            found = []
            for k in spec.get("Keys", []):
                locker_id, filename = k["lockerId"]["S"], k["filename"]["S"]
                if os.path.isfile(self.paths(bucket, "%s/logs/%s" % (locker_id, filename))[0]):
                    found.append({"lockerId": {"S": locker_id}, "filename": {"S": filename}})
            responses[table] = found
        self.send(200, json.dumps({"Responses": responses, "UnprocessedKeys": {}}).encode(),
                  "application/x-amz-json-1.0")

    def dynamo_error(self, code, message):
        self.send(400, json.dumps({"__type": "com.amazonaws.dynamodb.v20120810#" + code, "message": message}).encode(),
                  "application/x-amz-json-1.0")


server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
context.load_cert_chain(pem)
# the TLS handshake runs in each request thread, not in accept()
server.socket = context.wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)
server.serve_forever()
