#!/usr/bin/env python3
"""Stand-in for the monitoring platform's REST API and its status page (not part of the service).

A small HTTPS server on localhost that answers the calls util/network/TEAPI makes, from the data in
api-data.json (or the file given with --data): account groups, tests, alerts, alert rules, agents,
audit events and metric rounds, filtered by the aid, test, agent, alert, round, window and
direction asked for. Metric round ids are epoch seconds on the test's interval, counted back from
now over the requested window. It checks the Basic credentials it was started with.

The data can be changed while it runs (POST, no credentials needed):
  /stub/alerts/{alertId}/raise | /stub/alerts/{alertId}/clear   raise or clear an alert
  /stub/alerts                       add an alert (JSON body with aid and alertId) and raise it
  /stub/agents/{id}/offline | /stub/agents/{id}/online   an agent (agentId) or cluster member (memberId)
  /stub/audit                        add an audit event (JSON body with aid), dated now
  /stub/status                       merge the JSON body into the status page and stamp updated_at

Run: python3 stubs/api_stub.py [--port 8443] [--user api@example.com] [--token stub-token]
"""
import argparse
import base64
import calendar
import copy
import json
import os
import re
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

import tls

METRIC_KEYS = {"metrics": "metrics", "path-vis": "pathVis", "bgp-metrics": "bgpMetrics",
               "http-server": "httpServer", "page-load": "pageLoad", "web-transactions": "webTransaction",
               "ftp-server": "ftpServer", "trace": "trace", "dnssec": "dnssec", "server": "server",
               "sip-server": "sipMetrics"}
UNITS = {"s": 1, "m": 60, "h": 3600, "d": 86400}
lock = threading.Lock()
data = {}
credentials = ""


def utc(seconds):
    return time.strftime("%Y-%m-%d %H:%M:%S", time.gmtime(seconds))


def parse_utc(text):
    return calendar.timegm(time.strptime(text, "%Y-%m-%d %H:%M:%S"))


def window_seconds(window):
    match = re.fullmatch(r"(\d+)([smhd]?)", window or "")
    if not match:
        raise ValueError("bad window " + str(window))
    return int(match.group(1)) * UNITS[match.group(2) or "s"]


def in_group(record, aid):
    groups = record.get("aid")
    return aid is None or groups == aid or (isinstance(groups, list) and aid in groups)


def public(record):
    out = copy.deepcopy(record)
    out.pop("aid", None)
    return out


def test_of(test_id, aid):
    return next((t for t in data["tests"] if t["testId"] == test_id and in_group(t, aid)), None)


def rounds(test, window):
    """Round ids (epoch seconds on the test's interval) inside the window, newest first."""
    interval = test.get("interval", 300)
    now = int(time.time())
    latest = now - now % interval
    return [r for r in range(latest, now - window, -interval)]


def metric_records(test, path, window, **match):
    """The test's records for this metric path, one copy per round, narrowed by the given fields."""
    templates = [r for r in data["metrics"].get(str(test["testId"]), {}).get(path, [])
                 if all(v is None or r.get(k) == v for k, v in match.items() if k != "roundId")]
    out = []
    for round_id in rounds(test, window):
        if match.get("roundId") not in (None, round_id):
            continue
        for template in templates:
            record = copy.deepcopy(template)
            record.update({"roundId": round_id, "date": utc(round_id)})
            out.append(record)
    return out


def agent_view(agent):
    out = public(agent)
    now = int(time.time())
    for member in [out] + out.get("clusterMembers", []):
        if "agentState" in member:
            member["lastSeen"] = utc(now if member["agentState"] == "Online" else member.get("offlineSince", now))
            member.pop("offlineSince", None)
    return out


def answer_api(path, query):
    """Returns (status, body) for a GET on the API."""
    aid = int(query["aid"]) if "aid" in query else None
    window = window_seconds(query["window"]) if "window" in query else None
    direction = query.get("direction")
    parts = path.split("/")
    if path == "account-groups":
        return 200, {"accountGroups": data["accountGroups"]}
    if path == "tests":
        return 200, {"test": [public(t) for t in data["tests"] if in_group(t, aid)]}
    if parts[0] == "tests" and len(parts) == 2:
        test = test_of(int(parts[1]), aid)
        return (200, {"test": [public(test)]}) if test else (404, {"error": "no test " + parts[1]})
    if path == "alerts":
        return 200, {"alert": [public(a) for a in data["alerts"] if in_group(a, aid) and a.get("active") == 1]}
    if parts[0] == "alerts" and len(parts) == 2:
        alert = next((a for a in data["alerts"] if str(a["alertId"]) == parts[1] and in_group(a, aid)), None)
        return (200, {"alert": [public(alert)]}) if alert else (404, {"error": "no alert " + parts[1]})
    if parts[0] == "alert-rules" and len(parts) == 2:
        rule = next((r for r in data["alertRules"] if str(r["ruleId"]) == parts[1] and in_group(r, aid)), None)
        return (200, {"alertRules": [public(rule)]}) if rule else (404, {"error": "no alert rule " + parts[1]})
    if path == "agents":
        fields = ("agentId", "agentName", "agentType", "countryId", "location")
        return 200, {"agents": [{k: a[k] for k in fields if k in a} for a in data["agents"] if in_group(a, aid)]}
    if parts[0] == "agents" and len(parts) == 2:
        agent = next((a for a in data["agents"] if str(a["agentId"]) == parts[1] and in_group(a, aid)), None)
        return (200, {"agents": [agent_view(agent)]}) if agent else (404, {"error": "no agent " + parts[1]})
    if path == "audit/user-events/search":
        since = time.time() - (window or 0)
        return 200, {"auditEvents": [e for e in data["auditEvents"]
                                     if in_group(e, aid) and parse_utc(e["date"]) >= since]}
    if len(parts) >= 3 and parts[0] in ("net", "web", "dns", "voice") and parts[1] in METRIC_KEYS:
        layer, kind = parts[0], parts[1]
        test = test_of(int(parts[2]), aid)
        if test is None:
            return 404, {"error": "no test " + parts[2]}
        if kind == "server" and len(parts) == 4:
            window = window or test.get("interval", 300)
            records = metric_records(test, "dns/server", window, serverId=int(parts[3]))
        elif len(parts) == 5:
            detail = {"path-vis": ("net/path-vis-detail", "pathVis"),
                      "web-transactions": ("web/web-transactions-detail", "transaction")}[kind]
            records = metric_records(test, detail[0], 86400, agentId=int(parts[3]), roundId=int(parts[4]),
                                     direction=direction)
            return 200, {layer: {detail[1]: records}}
        else:
            records = metric_records(test, layer + "/" + kind, window or 0, direction=direction)
        return 200, {layer: {METRIC_KEYS[kind]: records}}
    return 404, {"error": "unknown API path " + path}


def change(path, body):
    """Applies a POST under /stub/ and returns (status, body)."""
    now = int(time.time())
    parts = path.split("/")
    if parts[:2] == ["stub", "alerts"] and len(parts) == 2:
        body.setdefault("dateStart", utc(now))
        body["active"] = 1
        data["alerts"] = [a for a in data["alerts"] if a["alertId"] != body["alertId"]] + [body]
        return 200, body
    if parts[:2] == ["stub", "alerts"] and len(parts) == 4:
        alert = next((a for a in data["alerts"] if str(a["alertId"]) == parts[2]), None)
        if alert is None:
            return 404, {"error": "no alert " + parts[2]}
        if parts[3] == "clear":
            alert.update({"active": 0, "dateEnd": utc(now)})
            for agent in alert.get("agents", []):
                agent.update({"active": 0, "dateEnd": utc(now)})
        else:
            alert.update({"active": 1, "dateStart": utc(now)})
            alert.pop("dateEnd", None)
        return 200, alert
    if parts[:2] == ["stub", "agents"] and len(parts) == 4:
        members = [a for a in data["agents"]] + [m for a in data["agents"] for m in a.get("clusterMembers", [])]
        agent = next((m for m in members if str(m.get("agentId", m.get("memberId"))) == parts[2]), None)
        if agent is None:
            return 404, {"error": "no agent " + parts[2]}
        agent["agentState"] = "Offline" if parts[3] == "offline" else "Online"
        agent["offlineSince"] = now
        return 200, agent
    if path == "stub/audit":
        body["date"] = utc(now)
        data["auditEvents"].append(body)
        return 200, body
    if path == "stub/status":
        for key, value in body.items():
            data["status"][key] = value
        data["status"]["page"]["updated_at"] = utc(now)
        return 200, data["status"]
    return 404, {"error": "unknown stub path " + path}


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, body):
        raw = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(raw)))
        self.end_headers()
        self.wfile.write(raw)

    def route(self):
        url = urlsplit(self.path)
        path = re.sub(r"/+", "/", url.path).strip("/")
        path = re.sub(r"^v\d+/", "", path)
        path = path[:-5] if path.endswith(".json") else path
        return path, {k: v[0] for k, v in parse_qs(url.query).items()}

    def do_GET(self):
        path, query = self.route()
        try:
            with lock:
                if path == "status/summary":
                    return self.reply(200, data["status"])
                if self.headers.get("Authorization") != credentials:
                    return self.reply(401, {"error": "missing or wrong Basic credentials"})
                self.reply(*answer_api(path, query))
        except (ValueError, KeyError) as e:
            self.reply(400, {"error": "bad request: " + str(e)})

    def do_POST(self):
        path, _ = self.route()
        length = int(self.headers.get("Content-Length") or 0)
        try:
            body = json.loads(self.rfile.read(length) or b"{}")
            with lock:
                self.reply(*change(path, body))
        except (ValueError, KeyError) as e:
            self.reply(400, {"error": "bad request: " + str(e)})

    def log_message(self, fmt, *args):
        print("api-stub: " + fmt % args, flush=True)


def main():
    global data, credentials
    parser = argparse.ArgumentParser(description="Platform API stand-in")
    parser.add_argument("--port", type=int, default=8443)
    parser.add_argument("--user", default="api@example.com")
    parser.add_argument("--token", default="stub-token")
    parser.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "api-data.json"))
    args = parser.parse_args()
    credentials = "Basic " + base64.b64encode((args.user + ":" + args.token).encode()).decode()
    with open(args.data) as f:
        data = json.load(f)
    start = utc(int(time.time()))
    for event in data["auditEvents"]:
        event.setdefault("date", start)
    data["status"]["page"].setdefault("updated_at", start)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.socket = tls.server_context().wrap_socket(server.socket, server_side=True)
    print("api-stub: serving https://localhost:%d (truststore %s)" % (args.port, tls.TRUSTSTORE), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
