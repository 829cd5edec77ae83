"""Test-only: the stand-in API server (stubs/api-server) plus commands that the tests send on its
standard input, one a line, to change an account as the real server's back office would:
    balance <login> <euros>          set the balance
    premium <login> <yyyy-mm-dd>     set is_premium with that expiry
    service <login> <type> <iso> [json]  add a service of that type expiring then, with the
                                     JSON object's fields (its eSIM or RDP details)
    revoke <login>                   invalidate the user's tokens (next call gets 401)
    promo <login> <code> <euros>     give the user a promo code and accrued earnings
    signal <json>                    publish a signal (alert) to every user
    signal clear                     withdraw them all
    outage <METHOD> <endpoint>       the endpoint answers 503 until
    restore <METHOD> <endpoint>      gives it back its handler
"""
import json, os, sys, threading

sys.path.insert(0, os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "..", "..", "stubs", "api-server"))
import server


OUTAGES = {}


def commands():
    for line in sys.stdin:
        parts = line.split()
        if not parts:
            continue
        with server.LOCK:
            if parts[0] == "signal":
                body = line.split(None, 1)[1].strip()
                if body == "clear":
                    server.signals.clear()
                else:
                    server.signals.append(json.loads(body))
                print(f"ok {line.strip()}", flush=True)
                continue
            if parts[0] in ("outage", "restore"):
                route = (parts[1], parts[2])
                if parts[0] == "outage":
                    OUTAGES.setdefault(route, server.ROUTES[route])
                    server.ROUTES[route] = lambda *args: (503, {"message": "unavailable"})
                else:
                    server.ROUTES[route] = OUTAGES.pop(route, server.ROUTES[route])
                print(f"ok {line.strip()}", flush=True)
                continue
            user = server.users.get(parts[1]) if len(parts) > 1 else None
            if user is None:
                print(f"unknown user in: {line.strip()}", flush=True)
                continue
            if parts[0] == "balance":
                user["balance"] = float(parts[2])
            elif parts[0] == "premium":
                user["is_premium"], user["premium_expires_at"] = True, parts[2]
            elif parts[0] == "service":
                server.add_service(user, parts[2], parts[3], json.loads(line.split(None, 4)[4]) if len(parts) > 4 else None)
            elif parts[0] == "promo":
                user["promo_code"], user["accrued_amount"] = parts[2], float(parts[3])
            elif parts[0] == "revoke":
                for token in [t for t, name in server.tokens.items() if name == user["login"]]:
                    del server.tokens[token]
            print(f"ok {line.strip()}", flush=True)


if __name__ == "__main__":
    started = server.start()
    threading.Thread(target=commands, daemon=True).start()
    started.serve_forever()
