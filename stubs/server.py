#!/usr/bin/env python3
"""Stand-in for the taxi firm's backend and update file server, for local runs only.

Run: python3 stubs/server.py [--port 8080]  (127.0.0.1 only; app base URL http://127.0.0.1:PORT/app/)
Serves /app/api/mobile/customer/*.php, /app/api/customer/route_polyline.php and
/downloads/app_versions.json. State lives in memory, seeded from data/ at start. No payment, mail,
push or maps service is contacted; mails and push tokens are printed to stdout.

Data files (JSON has no comments, so they are described here); each is a stand-in for the taxi
firm's backend and update file server, for local runs only:
  data/seed.json          start state: settings, vehicle types, tariff, places, customers (plain
                          passwords), favourites, drivers, bookings (priced from the places at start,
                          times given as minute offsets from start).
  data/app_versions.json  the update file, re-read on every request; raise version_code to offer one.
"""
import argparse
import json
import math
import re
import secrets
import threading
import traceback
from datetime import datetime, timedelta
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, urlsplit

DATA = Path(__file__).resolve().parent / "data"
SEED = json.loads((DATA / "seed.json").read_text(encoding="utf-8"))
SET, TARIFF = SEED["settings"], SEED["tariff"]
BOOKABLE, ASAP_TYPES = SEED["bookable_vehicle_types"], SEED["asap_vehicle_types"]
PLACES = {p["place_id"]: p for p in SEED["places"]}
CUSTOMERS = {c["id"]: c for c in SEED["customers"]}
FAVS = {f["id"]: f for f in SEED["favourites"]}
DRIVERS = SEED["drivers"]
BOOKINGS, CHECKOUTS, SESSIONS = {}, {}, {}  # id -> booking, reference -> checkout, token -> customer id
LOCK = threading.Lock()
PROFILE_KEYS = ("id", "full_name", "email", "phone", "company_name", "home_address", "work_address",
                "preferred_vehicle_type", "default_passengers")


class ApiError(Exception):
    def __init__(self, status, error):
        super().__init__(error)
        self.status, self.error = status, error


def log(msg): print(msg, flush=True)
def now(): return datetime.now().replace(microsecond=0)
def fmt_dt(dt): return dt.strftime("%Y-%m-%d %H:%M:%S")
def pounds(pence): return f"{pence // 100}.{pence % 100:02d}"
def next_id(table): return max(table, default=0) + 1
def describe(p): return f"{p['name']}, {p['address']}"
def same(a, b): return secrets.compare_digest(a.encode(), b.encode())


def text(b, key):
    v = b.get(key)
    if v is not None and not isinstance(v, str):
        raise ApiError(400, f"{key} must be a string.")
    return (v or "").strip()


def integer(b, key, lo, hi, default=None):
    v = b.get(key, default)
    if type(v) is not int or not lo <= v <= hi:
        raise ApiError(400, f"{key} must be a whole number from {lo} to {hi}.")
    return v


def coord(v, limit):
    """A finite number (or numeric string) within +-limit, else None."""
    try:
        v = float(v) if isinstance(v, str) else v
    except ValueError:
        return None
    ok = isinstance(v, (int, float)) and not isinstance(v, bool) and math.isfinite(v) and abs(v) <= limit
    return float(v) if ok else None


def point(b, lat_key, lng_key):
    """(lat, lng) from two body fields; None when both are absent; 400 when malformed."""
    if b.get(lat_key) is None and b.get(lng_key) is None:
        return None
    pt = coord(b.get(lat_key), 90), coord(b.get(lng_key), 180)
    if None in pt:
        raise ApiError(400, f"{lat_key} and {lng_key} must be valid coordinates.")
    return pt


def haversine_km(a, b):
    la1, lo1, la2, lo2 = map(math.radians, (*a, *b))
    h = math.sin((la2 - la1) / 2) ** 2 + math.cos(la1) * math.cos(la2) * math.sin((lo2 - lo1) / 2) ** 2
    return 2 * 6371.0088 * math.asin(math.sqrt(h))


def minutes_for(km): return max(1, round(km / SET["average_speed_kmh"] * 60))


def encode_polyline(points):
    """Google's encoded polyline format, precision 1e5."""
    out, prev = [], (0, 0)
    for lat, lng in points:
        cur = (math.floor(lat * 1e5 + 0.5), math.floor(lng * 1e5 + 0.5))
        for d in (cur[0] - prev[0], cur[1] - prev[1]):
            v = ~(d << 1) if d < 0 else d << 1
            while v >= 0x20:
                out.append(chr((0x20 | (v & 0x1F)) + 63))
                v >>= 5
            out.append(chr(v + 63))
        prev = cur
    return "".join(out)


def resolve(b, end):
    """Address and (lat, lng) of one end: place id, else coordinates, else a seed place's address."""
    addr = text(b, end + "_address")
    place = PLACES.get(text(b, end + "_place_id"))
    pt = None if place else point(b, end + "_lat", end + "_lng")
    if pt:
        return addr or "%.5f, %.5f" % pt, pt
    key = addr.lower()
    place = place or next((p for p in PLACES.values() if key in (describe(p).lower(), p["address"].lower())), None)
    if not place:
        raise ApiError(400, f"Unknown {end} address.")
    return addr or describe(place), (place["lat"], place["lng"])


def quote(b):
    """Prices a trip from the tariff. Returns (QuoteData, booking fields, price in pence)."""
    btype, vehicle = text(b, "booking_type").upper(), text(b, "vehicle_type").upper()
    if btype not in ("ASAP", "SCHEDULED"):
        raise ApiError(400, "booking_type must be ASAP or SCHEDULED.")
    if vehicle not in (ASAP_TYPES if btype == "ASAP" else BOOKABLE):
        raise ApiError(400, f"Vehicle type '{vehicle}' cannot be booked {btype}.")
    pickup_dt = now()
    if btype == "SCHEDULED":
        when = f"{text(b, 'pickup_date')} {text(b, 'pickup_time')}"
        try:
            if not re.fullmatch(r"\d{4}-\d\d-\d\d \d\d:\d\d", when):
                raise ValueError(when)
            pickup_dt = datetime.strptime(when, "%Y-%m-%d %H:%M")
        except ValueError:
            raise ApiError(400, "SCHEDULED needs pickup_date YYYY-MM-DD and pickup_time HH:MM.")
    (pu_addr, pu), (do_addr, do) = resolve(b, "pickup"), resolve(b, "dropoff")
    km = haversine_km(pu, do)
    pence = round((TARIFF["base_gbp"] + TARIFF["per_km_gbp"] * km) * TARIFF["multipliers"][vehicle] * 100)
    eta = None
    if btype == "ASAP":
        pence += round(TARIFF["asap_surcharge_gbp"] * 100)
        free = [d for d in DRIVERS if d["status"] == "AVAILABLE" and "ASAP" in d["coverable_booking_types"]]
        if free:
            eta = minutes_for(min(haversine_km((d["lat"], d["lng"]), pu) for d in free))
            pickup_dt += timedelta(minutes=eta)
    trip = {"pickup_address": pu_addr, "dropoff_address": do_addr, "pickup_lat": pu[0], "pickup_lng": pu[1],
            "dropoff_lat": do[0], "dropoff_lng": do[1], "pickup_dt": fmt_dt(pickup_dt), "vehicle_type": vehicle,
            "price_gbp": pounds(pence), "distance_km": round(km, 1), "duration_min": minutes_for(km)}
    data = {"price_gbp": trip["price_gbp"], "distance_km": trip["distance_km"], "duration_min": trip["duration_min"],
            "source": "tariff", "fixed": False, "special_rule": False, "rule": "standard",
            "estimated_pickup_minutes": eta, "estimated_pickup_dt": trip["pickup_dt"] if eta else None}
    return data, trip, pence


def add_booking(bid, customer_id, ref, trip, passengers, status, payment_status, created):
    BOOKINGS[bid] = {"id": bid, "customer_id": customer_id, "checkout_reference": ref, **trip,
                     "passengers": passengers, "status": status, "payment_method": "CARD",
                     "payment_status": payment_status, "created_at": fmt_dt(created)}


def find_customer(email):
    email = email.strip().lower()
    return next((c for c in CUSTOMERS.values() if email and c["email"].lower() == email), None)


def own_favourite(c, b):
    f = FAVS.get(b["id"]) if type(b.get("id")) is int else None
    if not f or f["customer_id"] != c["id"]:
        raise ApiError(404, "Favourite place not found.")
    return f


# Endpoint handlers: (customer or None, JSON body, query dict) -> response fields besides "ok".

def h_register(c, b, q):
    name, phone, email = text(b, "full_name"), text(b, "phone"), text(b, "email")
    if not (name and phone and email):
        raise ApiError(400, "Full name, phone and email are required.")
    if not re.fullmatch(r"[^@\s]+@[^@\s]+\.[^@\s]+", email):
        raise ApiError(400, "Enter a valid email address.")
    if find_customer(email):
        raise ApiError(400, "An account with this email address already exists.")
    cid, password = next_id(CUSTOMERS), secrets.token_urlsafe(9)
    CUSTOMERS[cid] = {"id": cid, "full_name": name, "email": email, "password": password, "phone": phone,
                      "company_name": "", "home_address": "", "work_address": "",
                      "preferred_vehicle_type": "", "default_passengers": 1}
    log(f"MAIL to {email}: Welcome {name}. This mail confirms your address; sign in with password: {password}")
    return {"message": f"Account created. Check {email} for your password."}


def h_login(c, b, q):
    cust, password = find_customer(text(b, "email")), b.get("password")
    if not (cust and isinstance(password, str) and same(password, cust["password"])):
        raise ApiError(401, "Incorrect email or password.")
    token = secrets.token_hex(32)
    SESSIONS[token] = cust["id"]
    return {"token": token, "user": {"id": cust["id"], "name": cust["full_name"], "email": cust["email"]}}


def h_profile(c, b, q):
    return {"bookable_vehicle_types": BOOKABLE, "asap_vehicle_types": ASAP_TYPES,
            "user": {k: c[k] for k in PROFILE_KEYS}}


def h_profile_update(c, b, q):
    name, vehicle = text(b, "full_name"), text(b, "preferred_vehicle_type").upper()
    if not name:
        raise ApiError(400, "Full name is required.")
    if vehicle and vehicle not in BOOKABLE:
        raise ApiError(400, f"Preferred vehicle type must be one of {', '.join(BOOKABLE)}.")
    c.update(full_name=name, phone=text(b, "phone"), company_name=text(b, "company_name"),
             preferred_vehicle_type=vehicle, default_passengers=integer(b, "default_passengers", 1, 8))
    return {"message": "Profile saved."}


def h_change_password(c, b, q):
    cur, new, confirm = (b.get(k) for k in ("current_password", "new_password", "confirm_password"))
    if not all(isinstance(v, str) and v for v in (cur, new, confirm)):
        raise ApiError(400, "All password fields are required.")
    if not same(cur, c["password"]):
        raise ApiError(400, "Current password is incorrect.")
    if new != confirm:
        raise ApiError(400, "New password and confirmation do not match.")
    if len(new) < 8:
        raise ApiError(400, "New password must be at least 8 characters.")
    c["password"] = new
    return {"message": "Password changed."}


def h_favourites(c, b, q):
    mine = sorted((f for f in FAVS.values() if f["customer_id"] == c["id"]), key=lambda f: (f["sort_order"], f["id"]))
    return {"places": [{k: v for k, v in f.items() if k != "customer_id"} for f in mine]}


def h_favourite_save(c, b, q):
    label, addr, place_id = text(b, "label"), text(b, "address"), text(b, "place_id") or None
    if not (label and addr):
        raise ApiError(400, "Label and address are required.")
    order = integer(b, "display_order", 0, 9999, default=0)
    fav = own_favourite(c, b) if b.get("id") is not None else None
    place = PLACES.get(place_id)
    lat, lng = (place["lat"], place["lng"]) if place else point(b, "latitude", "longitude") or (None, None)
    if fav is None:
        fid = next_id(FAVS)
        fav = FAVS[fid] = {"id": fid, "customer_id": c["id"]}
    fav.update(label=label, address=addr, place_id=place_id, lat=lat, lng=lng, sort_order=order)
    return {"message": "Favourite place saved.", "id": fav["id"]}


def h_favourite_delete(c, b, q):
    del FAVS[own_favourite(c, b)["id"]]
    return {"message": "Favourite place deleted."}


def h_autocomplete(c, b, q):
    s = q.get("input", [""])[0].strip().lower()
    hits = [p for p in PLACES.values() if len(s) >= 2 and (s in p["name"].lower() or s in p["address"].lower())]
    return {"predictions": [{"description": describe(p), "place_id": p["place_id"]} for p in hits]}


def h_route(c, b, q):
    keys = (("origin_lat", 90), ("origin_lng", 180), ("dest_lat", 90), ("dest_lng", 180))
    v = [coord(q.get(k, [""])[0], limit) for k, limit in keys]
    if None in v:
        raise ApiError(400, "origin_lat, origin_lng, dest_lat and dest_lng must be valid coordinates.")
    km = haversine_km(v[:2], v[2:])
    pts = [(v[0] + (v[2] - v[0]) * i / 5, v[1] + (v[3] - v[1]) * i / 5) for i in range(6)]
    return {"encoded_polyline": encode_polyline(pts), "distance_km": round(km, 1), "duration_min": minutes_for(km)}


def h_quote(c, b, q):
    return {"quote": quote(b)[0]}


def h_payment_sheet(c, b, q):
    passengers = integer(b, "passengers", 1, 8)
    _, trip, fare = quote(b)  # re-priced here; the price the app sends is ignored
    minutes = SET["waiting_reserve_minutes"][text(b, "booking_type").upper()]
    reserve = round(minutes * SET["waiting_rate_gbp_per_min"] * 100)
    used = set(CHECKOUTS) | {bk["checkout_reference"] for bk in BOOKINGS.values()}
    while (ref := "EC-" + secrets.token_hex(3).upper()) in used:
        pass
    pi = "pi_" + secrets.token_hex(12)
    CHECKOUTS[ref] = {"customer_id": c["id"], "payment_intent_id": pi, "trip": trip, "passengers": passengers,
                      "payment_status": "AUTHORIZED" if reserve else "PAID", "booking_id": None}
    c.setdefault("payment_customer_id", "cus_" + secrets.token_hex(7))
    return {"checkout_reference": ref, "payment_intent_id": pi,
            "payment_intent_client_secret": f"{pi}_secret_{secrets.token_hex(12)}",
            "publishable_key": SET["publishable_key"], "customer_id": c["payment_customer_id"],
            "ephemeral_key_secret": "ek_test_" + secrets.token_hex(16), "fare_gbp": pounds(fare),
            "waiting_reserve_minutes": minutes, "waiting_reserve_gbp": pounds(reserve),
            "authorization_gbp": pounds(fare + reserve),
            "payment_flow": "MANUAL_CAPTURE" if reserve else "PREPAID_FARE"}


def h_payment_success(c, b, q):
    ref, pi = text(b, "checkout_reference"), text(b, "payment_intent_id")
    co = CHECKOUTS.get(ref)
    if not co or co["customer_id"] != c["id"] or co["payment_intent_id"] != pi:
        raise ApiError(400, "Unknown checkout reference or payment.")
    if co["booking_id"]:
        raise ApiError(400, "This payment has already been confirmed.")
    co["booking_id"] = bid = next_id(BOOKINGS)
    add_booking(bid, c["id"], ref, co["trip"], co["passengers"], "BOOKED", co["payment_status"], now())
    log(f"BOOKING {bid} ({ref}) for customer {c['id']}")
    return {"message": "Booking confirmed.", "checkout_reference": ref, "payment_intent_id": pi, "booking_id": bid}


def h_bookings(c, b, q):
    mine = sorted((bk for bk in BOOKINGS.values() if bk["customer_id"] == c["id"]), key=lambda bk: -bk["id"])
    return {"bookings": [{k: v for k, v in bk.items() if k != "customer_id"} for bk in mine]}


def h_live_drivers(c, b, q):
    t, out = fmt_dt(now()), []
    for d in DRIVERS:
        bk = BOOKINGS.get(d["active_booking_id"])  # shown only for the caller's own live booking
        live = ("ASSIGNED", "ON_ROUTE", "ARRIVED", "RIDE_STARTED")
        bk = bk if bk and bk["customer_id"] == c["id"] and bk["status"] in live else None
        end = "dropoff" if bk and bk["status"] == "RIDE_STARTED" else "pickup"
        out.append({**d, "updated_at": t, "active_booking_id": bk and bk["id"],
                    "active_booking_status": bk and bk["status"], "active_target_lat": bk and bk[end + "_lat"],
                    "active_target_lng": bk and bk[end + "_lng"], "eta_mode": bk and end.upper()})
    return {"server_time": t, "drivers": out}


def h_push_token(c, b, q):
    token, platform, device = text(b, "fcm_token"), text(b, "platform") or "android", text(b, "device_name")
    if not token:
        raise ApiError(400, "fcm_token is required.")
    c.setdefault("push_tokens", {})[token] = {"platform": platform, "device_name": device}
    log(f"PUSH TOKEN customer {c['id']} ({platform}, {device}): {token}")
    return {"customer_user_id": c["id"], "platform": platform}


ROUTES = {  # path -> (method, needs auth, handler)
    **{"/app/api/mobile/customer/" + name + ".php": route for name, route in {
        "register": ("POST", False, h_register), "login": ("POST", False, h_login),
        "places_autocomplete": ("GET", False, h_autocomplete),
        "profile": ("GET", True, h_profile), "profile_update": ("POST", True, h_profile_update),
        "change_password": ("POST", True, h_change_password), "favourite_places": ("GET", True, h_favourites),
        "favourite_place_save": ("POST", True, h_favourite_save),
        "favourite_place_delete": ("POST", True, h_favourite_delete),
        "quote": ("POST", True, h_quote), "stripe_payment_sheet": ("POST", True, h_payment_sheet),
        "stripe_payment_sheet_success": ("POST", True, h_payment_success),
        "bookings": ("GET", True, h_bookings), "live_drivers": ("GET", True, h_live_drivers),
        "register_push_token": ("POST", True, h_push_token)}.items()},
    "/app/api/customer/route_polyline.php": ("GET", False, h_route),
}


class Handler(BaseHTTPRequestHandler):
    def log_message(self, fmt, *args): log(f"{self.address_string()} [{self.log_date_time_string()}] {fmt % args}")
    def do_GET(self): self.dispatch(self.command)
    do_POST = do_PUT = do_PATCH = do_DELETE = do_GET

    def send(self, status, data):
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Cache-Control", "no-store")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def customer(self):
        for name in ("Authorization", "X-Authorization"):
            scheme, _, token = (self.headers.get(name) or "").strip().partition(" ")
            cid = SESSIONS.get(token.strip()) if scheme.lower() == "bearer" else None
            if cid in CUSTOMERS:
                return CUSTOMERS[cid]
        raise ApiError(401, "Not logged in or session expired.")

    def body(self):
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"null")
        except ValueError:  # also a bad Content-Length or bad UTF-8
            body = None
        if not isinstance(body, dict):
            raise ApiError(400, "Request body must be a JSON object.")
        return body

    def dispatch(self, method):
        url = urlsplit(self.path)
        handler = None
        try:
            if url.path == "/downloads/app_versions.json" and method == "GET":
                try:
                    return self.send(200, (DATA / "app_versions.json").read_bytes())
                except OSError:
                    raise ApiError(404, "No update file.")
            if url.path not in ROUTES:
                raise ApiError(404, "Not found.")
            want, auth, route = ROUTES[url.path]
            if method != want:
                raise ApiError(405, f"Use {want} for this path.")
            cust = self.customer() if auth else None
            body = self.body() if method == "POST" else {}
            handler = route
            with LOCK:
                status, result = 200, {"ok": True, **handler(cust, body, parse_qs(url.query))}
        except ApiError as e:
            # The app reads a refused request's error from a 2xx body; only the payment sheet call
            # reads it from an error status. Sign-in and routing failures keep theirs.
            refused = handler is not None and handler is not h_payment_sheet
            status, result = 200 if refused else e.status, {"ok": False, "error": e.error}
        except Exception:
            log(traceback.format_exc())
            status, result = 500, {"ok": False, "error": "Internal server error."}
        self.send(status, json.dumps(result).encode())


def seed_bookings():
    for s in SEED["bookings"]:
        start = now()
        when = start + timedelta(minutes=s["pickup_offset_min"])
        _, trip, _ = quote({**s, "pickup_date": when.strftime("%Y-%m-%d"), "pickup_time": when.strftime("%H:%M")})
        trip["pickup_dt"] = fmt_dt(when)
        add_booking(s["id"], s["customer_id"], s["checkout_reference"], trip, s["passengers"], s["status"],
                    s["payment_status"], start + timedelta(minutes=s["created_offset_min"]))


def main():
    ap = argparse.ArgumentParser(description="Stand-in for the taxi firm's backend, for local runs only.")
    ap.add_argument("--port", type=int, default=8080)
    port = ap.parse_args().port
    seed_bookings()
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    log(f"Stand-in backend on http://127.0.0.1:{port}/app/ and /downloads/app_versions.json")
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
