#!/usr/bin/env python3
"""STAND-IN for the app's API server, for runs and tests on this machine.

Answers every endpoint the app calls under /api/ (and /geoip, and the exchange-rate feed at
/daily_json.js) from in-memory state: users registered and logged in with bearer tokens,
their profile and services, tariffs from tariffs.json beside this file, support tickets, signals.
Sign-in and billing are plain: card, Google Pay and Stripe payments are refused, vouchers are
unknown, and purchases spend the account's balance, which starts at 0 and which nothing here
can raise: no account is ever paid. (The tests add their own commands in src/test/python.)
Start: python3 stubs/api-server/server.py [--port 8080] [--country RU]
"""
import argparse, json, os, re, secrets, sys, threading, uuid
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
TARIFFS = json.load(open(os.path.join(HERE, "tariffs.json"), encoding="utf-8"))
PUBLIC = ("auth/login", "auth/register", "auth/forgot-password", "tariffs")
LOCK = threading.Lock()
users = {}        # login -> user dict (with "password" and "services")
tokens = {}       # token -> login
tickets = []      # support tickets
recoveries = []   # forgot-password requests
signals = []      # alerts for GET signals
acknowledged = set()  # (login, signal id) pairs the users acknowledged
SIGNAL_DEFAULTS = {"forced_read": False, "active": True, "target_countries": [], "target_languages": [], "target_tiers": []}
COUNTRY = "RU"


def public_user(user):
    return {k: v for k, v in user.items() if k not in ("password", "services")}


def now_iso(days=0):
    return (datetime.now(timezone.utc) + timedelta(days=days)).strftime("%Y-%m-%dT%H:%M:%SZ")


def add_service(user, service_type, expires_at, extra=None):
    service = {"id": str(uuid.uuid4()), "user_id": user["id"], "service_type": service_type,
               "expires_at": expires_at, "start_at": now_iso(), "created_at": now_iso(),
               "esim": None, "rdp": None}
    service.update(extra or {})
    user["services"].append(service)
    return service


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        sys.stderr.write("api-server: " + fmt % args + "\n")

    def reply(self, status, body=None, content_type="application/json"):
        data = b"" if body is None else (body.encode() if isinstance(body, str) else json.dumps(body).encode())
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        length = int(self.headers.get("Content-Length") or 0)
        if not length:
            return {}
        try:
            return json.loads(self.rfile.read(length) or b"{}")
        except ValueError:
            return None

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def route(self, method):
        path = self.path.split("?", 1)[0]
        if path == "/geoip":
            return self.reply(200, {"country": COUNTRY, "ip": self.client_address[0], "success": True})
        if path == "/daily_json.js":
            return self.reply(200, {"Valute": {"EUR": {"Nominal": 1, "Value": 100.0}}})
        if not path.startswith("/api/"):
            return self.reply(404, {"message": "not_found"})
        endpoint = path[len("/api/"):]
        body = self.body() if method == "POST" else {}
        if body is None:
            return self.reply(400, {"message": "invalid_json"})
        with LOCK:
            user = None
            if not endpoint.endswith(PUBLIC):
                auth = self.headers.get("Authorization", "")
                user = users.get(tokens.get(auth[len("Bearer "):] if auth.startswith("Bearer ") else ""))
                if user is None:
                    return self.reply(401, {"message": "unauthorized"})
            for (route_method, pattern), handler in ROUTES.items():
                match = re.fullmatch(pattern.replace("{id}", "([^/]+)"), endpoint)
                if route_method == method and match:
                    break
            else:
                return self.reply(404, {"message": "not_found"})
            status, reply = handler(user, body, *match.groups())
            if isinstance(reply, str):
                return self.reply(status, reply, "text/plain")
            return self.reply(status, reply)


def login(_, body):
    user = users.get(body.get("login") or "")
    if user is None or user["password"] != body.get("password"):
        return 401, {"message": "invalid_credentials"}
    token = secrets.token_hex(24)
    tokens[token] = user["login"]
    return 200, {"accessToken": token, "user": public_user(user)}


def register(_, body):
    name, password = (body.get("login") or "").strip(), body.get("password") or ""
    if not name or not password:
        return 400, {"message": "login and password are required"}
    if name in users:
        return 409, {"message": "user already_exists"}
    users[name] = {"id": str(uuid.uuid4()), "login": name, "email": body.get("email"),
                   "is_premium": False, "premium_expires_at": None, "telegram_id": None,
                   "telegram_nickname": body.get("telegram_nickname"), "whatsapp": body.get("whatsapp"),
                   "usdt_trc20": body.get("usdt_trc20"), "sol_wallet": body.get("sol_wallet"),
                   "language": body.get("language") or "en", "balance": 0.0,
                   "promo_code": None, "clicks_count": 0, "signups_count": 0, "accrued_amount": 0.0,
                   "password": password, "services": []}
    return login(None, {"login": name, "password": password})


def forgot_password(_, body):
    if not body.get("login") or body.get("method") not in ("email", "telegram", "whatsapp"):
        return 400, {"message": "login and method are required"}
    recoveries.append({"login": body["login"], "method": body["method"]})
    return 200, {"message": "sent"}


def tariff_by_key(key):
    return next((t for t in TARIFFS if key in (t["id"], t["code"])), None)


def purchase(user, body):
    tariff = tariff_by_key(body.get("tariff") or "")
    if tariff is None:
        return 404, {"message": "tariff not_found"}
    if user["balance"] < tariff["price"]:
        return 402, {"success": False, "message": "insufficient_balance", "balance": user["balance"]}
    user["balance"] = round(user["balance"] - tariff["price"], 2)
    add_service(user, tariff["code"], now_iso(tariff["duration_days"]))
    return 200, {"success": True, "balance": user["balance"], "user": public_user(user)}


def order(kind):
    def create(user, body):
        if tariff_by_key(body.get("planId") or "") is None:
            return 404, {"message": "tariff not_found"}
        return 200, {"orderId": str(uuid.uuid4()), "status": "pending", "paymentStatus": "unpaid"}
    return create


def service_of(user, service_id):
    return next((s for s in user["services"] if s["id"] == service_id), None)


def config_download(user, _, service_id):
    service = service_of(user, service_id)
    content = service and ((service.get("esim") or {}).get("config_content") or (service.get("rdp") or {}).get("config_content"))
    return (200, content) if content else (404, {"message": "not_found"})


def renew(user, _, service_id):
    """A renewal costs the price of the service's plan (or type) and spends the balance."""
    service = service_of(user, service_id)
    if service is None:
        return 404, {"message": "not_found"}
    details = service.get("esim") or service.get("rdp") or {}
    tariff = tariff_by_key(details.get("type") or "") or tariff_by_key(service["service_type"])
    if tariff is None:
        return 404, {"message": "tariff not_found"}
    if user["balance"] < tariff["price"]:
        return 402, {"success": False, "balance": user["balance"], "message": "insufficient_balance"}
    user["balance"] = round(user["balance"] - tariff["price"], 2)
    service["expires_at"] = now_iso(tariff["duration_days"])
    return 200, {"success": True, "balance": user["balance"], "message": "renewed"}


def ticket(user, body):
    if not (body.get("description") or "").strip():
        return 400, {"message": "description is required"}
    entry = {"id": str(uuid.uuid4()), "login": user["login"], "description": body["description"],
             "status": "open", "response": None, "created_at": now_iso()}
    tickets.append(entry)
    return 201, {k: v for k, v in entry.items() if k != "login"}


def acknowledge(user, _, signal_id):
    if not any(s["id"] == signal_id for s in signals):
        return 404, {"message": "not_found"}
    acknowledged.add((user["login"], signal_id))
    return 200, {"success": True}


def update(field):
    def set_field(user, body):
        user[field] = body.get(field)
        return 200, public_user(user)
    return set_field


ROUTES = {
    ("GET", "tariffs"): lambda u, b: (200, TARIFFS),
    ("POST", "auth/login"): login,
    ("POST", "auth/register"): register,
    ("POST", "auth/forgot-password"): forgot_password,
    ("GET", "user/profile"): lambda u, b: (200, public_user(u)),
    ("GET", "user/services"): lambda u, b: (200, u["services"]),
    ("POST", "user/purchase-tariff"): purchase,
    ("POST", "payments/charge"): lambda u, b: (402, {"success": False, "message": "payment_declined", "user": public_user(u)}),
    ("POST", "payments/stripe/checkout-session"): lambda u, b: (503, {"message": "stripe_unavailable"}),
    ("POST", "vouchers/redeem"): lambda u, b: (404, {"message": "voucher not_found"}),
    ("POST", "support/tickets"): ticket,
    ("GET", "user/tickets"): lambda u, b: (200, [{k: v for k, v in t.items() if k != "login"} for t in tickets if t["login"] == u["login"]]),
    ("POST", "feedback"): ticket,
    ("GET", "signals"): lambda u, b: (200, {"alerts": [dict(SIGNAL_DEFAULTS, **s, acknowledged=(u["login"], s["id"]) in acknowledged) for s in signals]}),
    ("POST", "signals/{id}/acknowledge"): acknowledge,
    ("POST", "orders/esim"): order("esim"),
    ("POST", "orders/rdp"): order("rdp"),
    ("GET", "user/services/{id}/config-download"): config_download,
    ("POST", "user/services/{id}/renew"): renew,
    ("POST", "user/rdp/change-password"): lambda u, b: (200, {}),
    ("POST", "user/recovery"): lambda u, b: (200, {}),
    ("POST", "user/country"): update("country"),
    ("POST", "user/language"): update("language"),
}


def start(argv=None):
    global COUNTRY
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=8080)
    parser.add_argument("--country", default="RU")
    args = parser.parse_args(argv)
    COUNTRY = args.country
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"api-server listening on http://127.0.0.1:{server.server_address[1]}/", flush=True)
    return server


if __name__ == "__main__":
    start().serve_forever()
