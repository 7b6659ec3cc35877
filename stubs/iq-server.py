#!/usr/bin/env python3
"""Stand-in for the vulnerability-data server that callflow-vulnerable-methods calls; the real
one cannot be had here. Serves POST {"components":[{"packageUrl":...}]} from a data file (JSON:
package URL -> list of function descriptors) to requests carrying the accepted fingerprint in
X-License-Fingerprint, and refuses any other with 401. Prints its port on the first line.

  python3 stubs/iq-server.py --port 0 --data data.json --fingerprint FP
"""
import argparse, json
from http.server import BaseHTTPRequestHandler, HTTPServer

args = argparse.ArgumentParser()
args.add_argument("--port", type=int, default=0)
args.add_argument("--data", required=True)
args.add_argument("--fingerprint", required=True)
args = args.parse_args()
with open(args.data) as f:
    data = json.load(f)


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or "{}")
        if self.headers.get("X-License-Fingerprint") != args.fingerprint:
            return self.answer(401, {"error": "license fingerprint not accepted"})
        self.answer(200, {"components": [
            {"packageUrl": c["packageUrl"],
             "signatures": [{"functionSignature": {"functionDescriptor": d}}
                            for d in data.get(c["packageUrl"], [])]}
            for c in body.get("components", [])]})

    def answer(self, code, doc):
        out = json.dumps(doc).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(out)))
        self.end_headers()
        self.wfile.write(out)


server = HTTPServer(("127.0.0.1", args.port), Handler)
print(server.server_address[1], flush=True)
server.serve_forever()
