#!/usr/bin/env python3
"""Stand-in for the account cabinet server and the update host, for runs on this machine.

Serves, on 127.0.0.1, only what CabinetApi and AppUpdate call, with the state kept in memory:
accounts, device tokens, slots, share codes. The phone call is stood in for by the console: the
code to enter is printed there. There is no payment, so every balance stays 0.

    python3 stubs/cabinet_server.py PORT [--apk FILE --version-code N --version-name NAME]
"""

import argparse
import hashlib
import json
import os
import random
import re
import secrets
import threading
import time
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

TRIAL_DAYS = 7
TRIAL_SLOTS = 2
VPN_HOST = "in.vpnhost.example"
STALE = "Сессия устарела, войдите снова"

lock = threading.Lock()
calls = {}      # phone -> code waiting to be entered
accounts = {}   # phone -> account
devices = {}    # token -> {"phone", "name", "slot", "member"}
shares = {}     # share code -> (phone, slot id)


def new_account(phone):
    account = {"phone": phone, "name": "", "started": time.time(), "slots": [], "telegram": 0}
    accounts[phone] = account
    add_slot(account)


def add_slot(account):
    slot = {"id": len(account["slots"]) + 1, "label": "", "uuid": str(uuid.uuid4()), "handed": 0}
    account["slots"].append(slot)


def days_left(account):
    return max(0, TRIAL_DAYS - int((time.time() - account["started"]) // 86400))


def user_of(phone, slot_id):
    return next((d for d in devices.values() if d["phone"] == phone and d["slot"] == slot_id), None)


def new_device(phone, name, slot_id, member=0):
    token = secrets.token_hex(16)
    devices[token] = {"phone": phone, "name": name, "slot": slot_id, "member": member}
    return token


def session(token):
    device = devices[token]
    account = accounts[device["phone"]]
    expiry = time.strftime("%Y-%m-%d", time.localtime(account["started"] + TRIAL_DAYS * 86400))
    slots = []
    for slot in account["slots"]:
        user = user_of(account["phone"], slot["id"])
        other = user is not None and user is not device
        slots.append({
            "id": slot["id"],
            "label": slot["label"],
            "expiry_date": expiry,
            "is_active": int(user is not None),
            "mine": int(device["slot"] == slot["id"]),
            "handed": slot["handed"],
            "busy": int(other),
            "busy_where": user["name"] if other else "",
            "traffic_used": 0,
        })
    return {
        "status": "success",
        "token": token,
        "phone": account["phone"],
        "name": account["name"],
        "balance": 0,
        "tariff": {
            "name": "Пробный",
            "trial": 1,
            "days_left": days_left(account),
            "slots": len(slots),
            "can_add": TRIAL_SLOTS - len(slots),
            "active": sum(s["is_active"] for s in slots),
            "pay_days_left": None,
        },
        "member": device["member"],
        "telegram": account["telegram"],
        "slots": slots,
    }


def error(message, key="message"):
    return {"status": "error", key: message}


def valid_phone(phone):
    return isinstance(phone, str) and re.fullmatch(r"\+?\d{10,15}", phone) is not None


def free_slot(phone):
    return next((s["id"] for s in accounts[phone]["slots"] if user_of(phone, s["id"]) is None), None)


def sign_in(phone, name):
    """A device token on the phone's account; a new phone gets a trial account first."""
    if phone not in accounts:
        new_account(phone)
    return session(new_device(phone, name, free_slot(phone)))


class Handler(BaseHTTPRequestHandler):
    def base(self):
        return "http://%s:%d" % self.server.server_address[:2]

    def reply(self, code, body, kind="application/json; charset=utf-8"):
        data = body if isinstance(body, bytes) else json.dumps(body, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        if self.path.startswith("/clients/"):
            return self.client_file(self.path[len("/clients/"):])
        with lock:
            self.reply(200, self.cabinet("GET", {}))

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        try:
            body = json.loads(self.rfile.read(length) or b"{}")
        except ValueError:
            return self.reply(400, error("Некорректный запрос"))
        with lock:
            self.reply(200, self.cabinet("POST", body if isinstance(body, dict) else {}))

    def cabinet(self, method, body):
        path = self.path.split("?")[0]
        if (method, path) == ("POST", "/api/phone/request_call.php"):
            phone = body.get("phone")
            if not valid_phone(phone):
                return error("Некорректный номер", "error")
            calls[phone] = "%04d" % random.randrange(10000)
            print("звонок на %s: код %s" % (phone, calls[phone]), flush=True)
            purpose = "login" if phone in accounts else "trial"
            return {"status": "ok", "purpose": purpose, "info": "Сейчас позвоним, введите код из звонка"}
        if (method, path) == ("POST", "/api/app/register_call.php"):
            phone = body.get("phone")
            if not valid_phone(phone) or calls.get(phone) != str(body.get("code", "")):
                return error("Неверный код")
            del calls[phone]
            return sign_in(phone, str(body.get("device_name", "")))
        if (method, path) == ("POST", "/api/app/bind_phone.php"):
            phone = body.get("phone")
            if not valid_phone(phone):
                return error("Некорректный номер")
            return sign_in(phone, str(body.get("device_name", "")))
        if (method, path) == ("POST", "/api/app/claim_slot.php"):
            owner = shares.pop(str(body.get("code", "")), None)
            if owner is None:
                return error("Ссылка недействительна или уже использована")
            phone, slot_id = owner
            user = user_of(phone, slot_id)
            if user is not None:
                user["slot"] = None
            next(s for s in accounts[phone]["slots"] if s["id"] == slot_id)["handed"] = 1
            return session(new_device(phone, str(body.get("device_name", "")), slot_id, member=1))

        token = self.headers.get("X-App-Token")
        if token not in devices:
            return error(STALE)
        device = devices[token]
        account = accounts[device["phone"]]
        slot = next((s for s in account["slots"] if s["id"] == body.get("slot_id")), None)
        if (method, path) == ("GET", "/api/app/account.php"):
            return session(token)
        if (method, path) == ("POST", "/api/app/use_slot.php"):
            if slot is None:
                return error("Нет такого слота")
            if user_of(account["phone"], slot["id"]) not in (None, device):
                return error("Слот занят другим устройством")
            device["slot"] = slot["id"]
            return session(token)
        if (method, path) == ("POST", "/api/app/rename_slot.php"):
            if slot is None:
                return error("Нет такого слота")
            slot["label"] = str(body.get("label", "")).strip()
            return session(token)
        if (method, path) == ("POST", "/api/app/add_slot.php"):
            if len(account["slots"]) >= TRIAL_SLOTS:
                return error("На этом тарифе больше слотов не добавить")
            add_slot(account)
            return session(token)
        if (method, path) == ("POST", "/api/app/share_slot.php"):
            if slot is None:
                return error("Нет такого слота")
            code = secrets.token_hex(4).upper()
            shares[code] = (account["phone"], slot["id"])
            return {"status": "success", "url": "%s/claim.html?code=%s" % (self.base(), code),
                    "label": slot["label"] or "Слот %d" % slot["id"]}
        if (method, path) == ("POST", "/api/app/feedback.php"):
            message = str(body.get("message", "")).strip()
            if not message:
                return error("Напишите, что добавить")
            print("пожелание от %s: %s" % (account["phone"], message), flush=True)
            return {"status": "success"}
        if (method, path) == ("POST", "/api/app/cabinet_link.php"):
            nxt = str(body.get("next") or "/cabinet.html")
            return {"status": "success", "url": "%s%s?key=%s" % (self.base(), nxt, secrets.token_urlsafe(16))}
        if (method, path) == ("GET", "/api/app/telegram.php"):
            return {"status": "success", "linked": account["telegram"],
                    "url": "%s/telegram?start=%s" % (self.base(), secrets.token_urlsafe(12))}
        if (method, path) == ("GET", "/api/app/config.php"):
            mine = next((s for s in account["slots"] if s["id"] == device["slot"]), None)
            if mine is None:
                return error("Включите устройство в одном из слотов")
            return {"status": "success",
                    "data": {"uuid": mine["uuid"], "host": VPN_HOST, "port": 443, "sni": VPN_HOST}}
        return error("Нет такого метода")

    def client_file(self, name):
        apk = self.server.apk
        if apk is None:
            return self.reply(404, error("Нет сборки"))
        if name == "app.json":
            with open(apk.path, "rb") as f:
                digest = hashlib.sha256(f.read()).hexdigest()
            return self.reply(200, {
                "versionCode": apk.version_code,
                "versionName": apk.version_name,
                "publishedAt": int(os.path.getmtime(apk.path)),
                "url": "%s/clients/%s" % (self.base(), os.path.basename(apk.path)),
                "sha256": digest,
                "notes": "",
            })
        if name == os.path.basename(apk.path):
            with open(apk.path, "rb") as f:
                return self.reply(200, f.read(), "application/vnd.android.package-archive")
        return self.reply(404, error("Нет такого файла"))


def main():
    parser = argparse.ArgumentParser(description="Cabinet and update host stand-in on 127.0.0.1")
    parser.add_argument("port", type=int)
    parser.add_argument("--apk", help="the APK that /clients/app.json offers")
    parser.add_argument("--version-code", type=int, default=0)
    parser.add_argument("--version-name", default="")
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.apk = None
    if args.apk:
        server.apk = argparse.Namespace(path=args.apk, version_code=args.version_code,
                                        version_name=args.version_name)
    print("слушаю http://127.0.0.1:%d" % args.port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
