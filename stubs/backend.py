#!/usr/bin/env python3
"""A stand-in for the gateway's back end, not the real server: it takes the device's reports on
127.0.0.1 and prints each accepted one on a line of its own: POST <path> <json body>.

Usage: python3 stubs/backend.py PORT TOKEN [503]
With 503 it starts out answering 503 (server trouble) to every request. While it runs, a line
"503" on standard input turns that on and a line "ok" turns it off again.
"""
import json
import sys
import threading
from http.server import BaseHTTPRequestHandler, HTTPServer

PATHS = ('/api/device/status', '/api/device/inbound')
port, token = int(sys.argv[1]), sys.argv[2]
trouble = sys.argv[3:] == ['503']


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        raw = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        if trouble:
            return self.answer(503)
        if self.path not in PATHS:
            return self.answer(404)
        if self.headers.get('Authorization') != 'Bearer ' + token:
            return self.answer(401)
        try:
            report = json.loads(raw)
        except ValueError:
            report = None
        if not isinstance(report, dict):
            return self.answer(400)
        print('POST', self.path, json.dumps(report), flush=True)
        self.answer(200)

    def answer(self, code):
        self.send_response(code)
        self.send_header('Content-Length', '0')
        self.end_headers()

    def log_message(self, *args):
        pass


def read_commands():
    global trouble
    for line in sys.stdin:
        trouble = line.strip() == '503'
        print('answering 503' if trouble else 'answering normally', flush=True)


server = HTTPServer(('127.0.0.1', port), Handler)
threading.Thread(target=read_commands, daemon=True).start()
print('listening on 127.0.0.1:%d' % port, flush=True)
server.serve_forever()
