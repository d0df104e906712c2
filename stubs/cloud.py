#!/usr/bin/env python3
"""Stand-in for the app's cloud API, https://api.service.example (accounts, sign-in,
devices, certificates, a user's services), written from the app's own calls.

At start it makes its own CA with openssl, a server certificate for api.service.example
and one for the MQTT broker (127.0.0.1), all in stubs/run/, then serves HTTPS on port 443.
State is kept in memory."""
import json, os, secrets, subprocess, tempfile, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from ssl import PROTOCOL_TLS_SERVER, SSLContext
from urllib.parse import parse_qs

RUN = os.path.join(os.path.dirname(os.path.abspath(__file__)), "run")
HOME_PORT = int(os.environ.get("HOME_PORT", 8000))
MQTT_PORT = int(os.environ.get("MQTT_TLS_PORT", 8883))

users = {}    # username -> {"password", "email", "token"}
tokens = {}   # token -> username
devices = {}  # username -> {mac: {"mac", "name", "location"}}
lock = threading.Lock()


def openssl(*args, data=None):
    return subprocess.run(["openssl", *args], input=data, capture_output=True, check=True).stdout


def issue(subject, key, san=None):
    """A key (traditional "RSA PRIVATE KEY" PEM) and a certificate for it signed by the CA."""
    openssl("genrsa", "-traditional", "-out", key, "2048")
    ext = ["-addext", "basicConstraints=CA:FALSE"] + (["-addext", "subjectAltName=" + san] if san else [])
    return openssl("req", "-x509", "-new", "-key", key, "-subj", "/CN=" + subject, "-days", "365",
                   "-CA", RUN + "/ca.pem", "-CAkey", RUN + "/ca.key", *ext).decode()


def make_ca():
    os.makedirs(RUN, exist_ok=True)
    openssl("req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", RUN + "/ca.key",
            "-out", RUN + "/ca.pem", "-subj", "/CN=Stand-in CA", "-days", "3650")
    for name, san in (("api", "DNS:api.service.example"), ("broker", "IP:127.0.0.1")):
        with open(f"{RUN}/{name}.pem", "w") as f:
            f.write(issue(san.split(":")[1], f"{RUN}/{name}.key", san))


class Api(BaseHTTPRequestHandler):

    def answer(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def user(self):
        auth = self.headers.get("Authorization", "")
        return tokens.get(auth[len("Token "):]) if auth.startswith("Token ") else None

    def form(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode()
        return {k: v[0] for k, v in parse_qs(body).items()}

    def do_GET(self):
        if self.path != "/services/api/user/":
            return self.answer(404, {"detail": "Not found."})
        if not self.user():
            return self.answer(401, {"detail": "Invalid token."})
        self.answer(200, [{"address": "127.0.0.1", "port": HOME_PORT, "category": 3, "priority": 1},
                          {"address": "127.0.0.1", "port": MQTT_PORT, "category": 1, "priority": 1}])

    def do_POST(self):
        form = self.form()
        with lock:
            if self.path == "/users/api/create/":
                name, password = form.get("username"), form.get("password")
                if not name or not password:
                    return self.answer(400, {"detail": "username and password are required"})
                if name in users:
                    return self.answer(400, {"username": ["A user with that username already exists."]})
                users[name] = {"password": password, "email": form.get("email", ""), "token": secrets.token_hex(20)}
                tokens[users[name]["token"]] = name
                return self.answer(201, {"username": name, "email": users[name]["email"]})
            if self.path == "/users/api-token-auth/":
                user = users.get(form.get("username"))
                if not user or user["password"] != form.get("password"):
                    return self.answer(400, {"non_field_errors": ["Unable to log in with provided credentials."]})
                return self.answer(200, {"token": user["token"]})
            if self.path == "/device/api/device/":
                name = self.user()
                if not name:
                    return self.answer(401, {"detail": "Invalid token."})
                if not form.get("mac"):
                    return self.answer(400, {"mac": ["This field is required."]})
                device = {k: form.get(k, "") for k in ("mac", "name", "location")}
                devices.setdefault(name, {})[device["mac"]] = device
                return self.answer(201, device)
            if self.path == "/device/api/certificates/":
                mac = form.get("mac")
                if not any(mac in own for own in devices.values()):
                    return self.answer(404, {"detail": "Unknown device."})
                with tempfile.TemporaryDirectory() as tmp:
                    cert = issue(mac, tmp + "/key.pem")
                    with open(tmp + "/key.pem") as f:
                        key = f.read()
                with open(RUN + "/ca.pem") as f:
                    return self.answer(200, {"ssl_key": key, "ssl_cer": cert, "ca": f.read()})
        self.answer(404, {"detail": "Not found."})


if __name__ == "__main__":
    make_ca()
    server = ThreadingHTTPServer(("127.0.0.1", int(os.environ.get("API_PORT", 443))), Api)
    context = SSLContext(PROTOCOL_TLS_SERVER)
    context.load_cert_chain(RUN + "/api.pem", RUN + "/api.key")
    server.socket = context.wrap_socket(server.socket, server_side=True)
    open(RUN + "/ready", "w").close()
    server.serve_forever()
