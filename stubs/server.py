#!/usr/bin/env python3
"""Stand-in for the three outside servers that TripTab calls, for runs and tests on this machine.

- Sync backend: POST /rest/v1/rpc/trip_pull_commands_by_label returns the queued commands of
  p_label; POST /rest/v1/rpc/trip_ack_command_by_label takes p_command_id off the queue and logs
  p_success. Both need an apikey header (401 without).
- Rate API: GET /v2/rate/{from}/{to} gives rate and date from a table of rates against one base;
  404 for a code the table lacks.
- Update feed: GET /app/latest.json serves the latest release file.

Usage: python3 stubs/server.py [--port 8765] [--queue F] [--rates F] [--release F]
The data files default to queue.json, rates.json and latest.json beside this file.
"""
import argparse, json, os, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
args = argparse.ArgumentParser()
args.add_argument("--port", type=int, default=8765)
args.add_argument("--queue", default=os.path.join(HERE, "queue.json"))
args.add_argument("--rates", default=os.path.join(HERE, "rates.json"))
args.add_argument("--release", default=os.path.join(HERE, "latest.json"))
opts = args.parse_args()

with open(opts.queue) as f:
    queue = [dict(row, id=i + 1) for i, row in enumerate(json.load(f))]
lock = threading.Lock()


class Handler(BaseHTTPRequestHandler):
    def send(self, code, body):
        data = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        if not self.headers.get("apikey"):
            return self.send(401, {"message": "No API key found in request"})
        req = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        label = req.get("p_label")
        with lock:
            if self.path == "/rest/v1/rpc/trip_pull_commands_by_label":
                return self.send(200, [{k: row[k] for k in ("id", "command", "payload") if k in row}
                                       for row in queue if row["label"] == label])
            if self.path == "/rest/v1/rpc/trip_ack_command_by_label":
                done = [row for row in queue if row["label"] == label and row["id"] == req.get("p_command_id")]
                for row in done:
                    queue.remove(row)
                    print("ack %d %s success=%s" % (row["id"], row["command"], json.dumps(req.get("p_success"))), flush=True)
                return self.send(200, len(done) == 1)
        self.send(404, {"message": "no such function"})

    def do_GET(self):
        parts = self.path.strip("/").split("/")
        if self.path == "/app/latest.json":
            with open(opts.release) as f:
                return self.send(200, json.load(f))
        if len(parts) == 4 and parts[:2] == ["v2", "rate"]:
            with open(opts.rates) as f:
                table = json.load(f)
            base, quote = parts[2].upper(), parts[3].upper()
            if base not in table["rates"] or quote not in table["rates"]:
                return self.send(404, {"message": "not found"})
            rate = round(table["rates"][quote] / table["rates"][base], 6)
            return self.send(200, {"date": table["date"], "base": base, "quote": quote, "rate": rate})
        self.send(404, {"message": "not found"})

    def log_message(self, fmt, *a):
        pass


server = ThreadingHTTPServer(("127.0.0.1", opts.port), Handler)
print("stand-in listening on 127.0.0.1:%d" % opts.port, flush=True)
try:
    server.serve_forever()
except KeyboardInterrupt:
    sys.exit(0)
