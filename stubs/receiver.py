#!/usr/bin/env python3
"""Stand-in for the downstream chat, ticketing, log and event tools (not part of the service).

One HTTP and one HTTPS listener on localhost. Every request is written as one JSON line (time,
port, method, path, query, Authorization header, body) to stubs/run/receiver-journal.log and to
the console, and answered as the called tool would for the flow the service runs:
  - a ServiceNow table path (/api/now/table/{table}): POST creates a record and answers 201 with
    result.sys_id (new each time) and result.assignment_group; PUT or PATCH on .../{sys_id}
    updates that record (200, or 404 for an unknown id);
  - Zendesk: POST /api/v2/tickets.json creates a ticket and answers 201 with ticket.id (new each
    time); PUT /api/v2/tickets/{id}.json updates it (200, or 404 for an unknown id);
  - any other PUT (Elasticsearch indexing) answers 201;
  - everything else (chat and event webhooks, Splunk HEC, the heartbeat) answers 200.

Run: python3 stubs/receiver.py [--http-port 9000] [--https-port 9443]
"""
import argparse
import itertools
import json
import os
import re
import threading
import time
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit

import tls

JOURNAL = os.path.join(tls.RUN_DIR, "receiver-journal.log")
lock = threading.Lock()
snow_records = {}
zendesk_tickets = {}
ticket_ids = itertools.count(1)


def answer(method, path, body):
    """Returns (status, response body) for one request."""
    table = re.fullmatch(r"/api/now/table/([^/]+)(?:/([^/]+))?", path)
    if table and method == "POST" and table.group(2) is None:
        record = dict(body if isinstance(body, dict) else {})
        record["sys_id"] = uuid.uuid4().hex
        group = record.get("assignment_group") or "Service Desk"
        record["assignment_group"] = {"value": uuid.uuid5(uuid.NAMESPACE_DNS, str(group)).hex,
                                      "link": "/api/now/table/sys_user_group"}
        snow_records[record["sys_id"]] = record
        return 201, {"result": record}
    if table and method in ("PUT", "PATCH") and table.group(2):
        record = snow_records.get(table.group(2))
        if record is None:
            return 404, {"error": {"message": "No Record found", "detail": table.group(2)}}
        record.update(body if isinstance(body, dict) else {})
        return 200, {"result": record}
    if path == "/api/v2/tickets.json" and method == "POST":
        ticket = dict((body or {}).get("ticket", {}))
        ticket["id"] = next(ticket_ids)
        zendesk_tickets[ticket["id"]] = ticket
        return 201, {"ticket": ticket}
    ticket_path = re.fullmatch(r"/api/v2/tickets/(\d+)\.json", path)
    if ticket_path and method == "PUT":
        ticket = zendesk_tickets.get(int(ticket_path.group(1)))
        if ticket is None:
            return 404, {"error": "RecordNotFound"}
        ticket.update((body or {}).get("ticket", {}))
        return 200, {"ticket": ticket}
    if method == "PUT":
        return 201, {"result": "created"}
    return 200, {"status": "ok"}


class Handler(BaseHTTPRequestHandler):
    def handle_any(self):
        url = urlsplit(self.path)
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8", "replace")
        try:
            body = json.loads(raw) if raw else None
        except ValueError:
            body = raw
        with lock:
            status, response = answer(self.command, url.path, body)
            line = json.dumps({"time": time.strftime("%Y-%m-%d %H:%M:%S"), "port": self.server.server_port,
                               "method": self.command, "path": url.path, "query": url.query,
                               "authorization": self.headers.get("Authorization"), "status": status,
                               "body": body})
            with open(JOURNAL, "a") as journal:
                journal.write(line + "\n")
        print(line, flush=True)
        data = json.dumps(response).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    do_GET = do_POST = do_PUT = do_PATCH = do_DELETE = handle_any

    def log_message(self, fmt, *args):
        pass


def main():
    parser = argparse.ArgumentParser(description="Downstream receiver stand-in")
    parser.add_argument("--http-port", type=int, default=9000)
    parser.add_argument("--https-port", type=int, default=9443)
    args = parser.parse_args()
    https = ThreadingHTTPServer(("127.0.0.1", args.https_port), Handler)
    https.socket = tls.server_context().wrap_socket(https.socket, server_side=True)
    http = ThreadingHTTPServer(("127.0.0.1", args.http_port), Handler)
    threading.Thread(target=https.serve_forever, daemon=True).start()
    print("receiver: http://localhost:%d and https://localhost:%d, journal %s"
          % (args.http_port, args.https_port, JOURNAL), flush=True)
    http.serve_forever()


if __name__ == "__main__":
    main()
