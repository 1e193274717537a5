# Small working stand-in for the community site chat.community.example used by CommunityApi.
import json, os, re, secrets, ssl, sys
from email import policy
from email.parser import BytesParser
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

NICK = re.compile(r"[A-Za-z_\[\]\\`^{}|][A-Za-z0-9_\[\]\\`^{}|\-]{0,29}")
PAGES = {"/profile.php": "RCpr_", "/avatar-upload-v3.php": "RCav_"}
TYPES = ("image/jpeg", "image/png", "image/webp")
RUN = os.path.join(os.path.dirname(os.path.abspath(__file__)), "run")
profiles, avatars, tokens = {}, {}, {}


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, data):
        body = json.dumps(data).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        url = urlsplit(self.path)
        if url.path != "/profile.php":
            return self.answer(404, {"error": "not found"})
        nick = parse_qs(url.query).get("nick", [""])[0]
        if nick not in profiles:
            return self.answer(404, {"error": "no profile"})
        self.answer(200, {"nick": nick, "profile": profiles[nick]})

    def do_POST(self):
        page = urlsplit(self.path).path
        if page not in PAGES:
            return self.answer(404, {"error": "not found"})
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        kind = self.headers.get("Content-Type", "")
        parts = {}
        if kind.startswith("multipart/form-data"):
            msg = BytesParser(policy=policy.default).parsebytes(b"Content-Type: " + kind.encode() + b"\r\n\r\n" + body)
            parts = {p.get_param("name", header="content-disposition"): p for p in msg.iter_parts()}
            form = {k: p.get_payload(decode=True).decode() for k, p in parts.items() if p.get_filename() is None}
        else:
            form = {k: v[0] for k, v in parse_qs(body.decode(), keep_blank_values=True).items()}
        action = form.get("action")
        if action == "prepare":
            nick = form.get("nick", "")
            if not NICK.fullmatch(nick):
                return self.answer(400, {"error": "bad nick"})
            token = secrets.token_hex(24)
            tokens[token] = (page, nick)
            return self.answer(200, {"token": token, "verifier": PAGES[page] + secrets.token_hex(6)})
        token = form.get("token", "")
        if tokens.get(token, (None,))[0] != page or action not in ("save", "upload"):
            return self.answer(403, {"error": "unknown token"})
        nick = tokens[token][1]
        if action == "save":
            try:
                profile = json.loads(form.get("profile", ""))
            except ValueError:
                profile = None
            if not isinstance(profile, dict):
                return self.answer(400, {"error": "bad profile"})
            del tokens[token]
            profiles[nick] = profile
            return self.answer(200, {"nick": nick, "profile": profile})
        avatar = parts.get("avatar")
        if avatar is None or avatar.get_content_type() not in TYPES:
            return self.answer(400, {"error": "no image"})
        del tokens[token]
        data = avatar.get_payload(decode=True)
        avatars[nick] = (avatar.get_content_type(), data)
        self.answer(200, {"nick": nick, "size": len(data), "type": avatar.get_content_type()})


server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 443), Handler)
context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
context.load_cert_chain(os.path.join(RUN, "cert.pem"), os.path.join(RUN, "key.pem"))
server.socket = context.wrap_socket(server.socket, server_side=True)
server.serve_forever()
