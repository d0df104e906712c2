#!/usr/bin/env python3
"""Plain stand-in for the home server (services category 3), which commands the house's
machines. POST /get_config/ with the JSON array of choices made so far (or nothing) answers
the next list of choices from the tree in home.json, or OK once a path reaches a leaf."""
import json, os
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "home.json"), encoding="utf-8") as f:
    TREE = json.load(f)


class Home(BaseHTTPRequestHandler):

    def answer(self, status, text):
        data = text.encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        if self.path != "/get_config/":
            return self.answer(404, "Not found")
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode()
        try:
            path = json.loads(body) if body else []
        except ValueError:
            path = None
        if not isinstance(path, list):
            return self.answer(400, "Bad request")
        node = TREE
        for choice in path:
            if isinstance(node, dict) and choice in node:
                node = node[choice]
            elif isinstance(node, list) and choice in node:
                node = None
            else:
                return self.answer(404, "Not found")
        self.answer(200, "OK" if node is None else json.dumps(list(node), ensure_ascii=False))


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(os.environ.get("HOME_PORT", 8000))), Home).serve_forever()
