#!/usr/bin/env python3
"""Stand-in for the app's company server (the host in R.string.mainHostUnsecure), from the app's callers.

It answers, as JSON ({"response":"OK",...} or {"response":"ERROR","msj":...}):
  register.php?lg=&pw=&dm=&di=          checks the seller's login and password, registers the device -> rid
  resumesync.php?rid=&lastSync=         rows changed after lastSync, per synced table (content.tbls)
  fullsync.php?rid=&lastSync=&tbl=&offset=  one page of those rows (cols, data, newOffset, newDateSync)
  sync_config.php?rid=                  the seller's config (nombre, moneda, vendedor, pais, limit_pro_ped)
  upsync.php?rid=&tbl=  (POST {"cols":[...],"data":[[...]]})  stores the rows in that tblUp* table
and as PNG: logo.php?rid=&w= (the company logo) and pic.php?rid=&w=&cod=<Base64 product code> (404 if none).
Its tables are the app's own (src/main/sql/dbMain.sql) plus srv_* bookkeeping; seed data in seed.sql.
Times are Unix seconds; lastSync 0 or empty means everything.
Usage: python3 server.py [--port 18089] [--db FILE]  (no --db: a fresh seeded temp file each start)
"""
import argparse, base64, hashlib, json, os, sqlite3, struct, tempfile, threading, time, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs

HERE = os.path.dirname(os.path.abspath(__file__))
SCHEMA = os.path.join(HERE, '..', '..', 'src', 'main', 'sql', 'dbMain.sql')
PAGE = 50
STAMP = "max(CAST(strftime('%s','now') AS INTEGER), (SELECT v FROM srv_issued)+1)"
BOOK = """
CREATE TABLE srv_sellers (login TEXT PRIMARY KEY, pass TEXT, nombre TEXT, vendedor TEXT, moneda TEXT, pais TEXT,
  limit_pro_ped TEXT, logo TEXT);
CREATE TABLE srv_devices (rid TEXT PRIMARY KEY, login TEXT, dm TEXT, di TEXT, creado INTEGER);
CREATE TABLE srv_rowtimes (tbl TEXT, id INTEGER, changed INTEGER, PRIMARY KEY (tbl, id));
CREATE TABLE srv_issued (v INTEGER); INSERT INTO srv_issued VALUES (0);
CREATE TABLE srv_fotos (producto TEXT PRIMARY KEY, color TEXT);
"""
lock = threading.Lock()


def synced(db):
    return [r[0] for r in db.execute("SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'tbl%'"
                                     " AND name NOT LIKE 'android%' AND name NOT LIKE 'sql%' AND name NOT LIKE 'srv%'"
                                     " ORDER BY name")]


def open_db(path):
    fresh = not os.path.exists(path) or os.path.getsize(path) == 0
    db = sqlite3.connect(path, check_same_thread=False, isolation_level=None)
    if fresh:
        while not os.path.exists(SCHEMA):  # the schema may still be on its way
            time.sleep(1)
        with open(SCHEMA, encoding='utf-8') as f:
            db.executescript(f.read())
        db.executescript(BOOK)
        for t in synced(db):  # every insert or update stamps the row's change time
            for ev in ('INSERT', 'UPDATE'):
                db.execute(f"CREATE TRIGGER srv_{ev[0]}_{t} AFTER {ev} ON [{t}] BEGIN INSERT OR REPLACE INTO srv_rowtimes"
                           f" VALUES ('{t}', new.rowid, {STAMP}); END")
        with open(os.path.join(HERE, 'seed.sql'), encoding='utf-8') as f:
            db.executescript(f.read())
    return db


def png(w, h, rgb):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    raw = (b'\x00' + bytes.fromhex(rgb.lstrip('#')) * w) * h
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def cell(v):
    if v is None:
        return ''
    if isinstance(v, float) and v.is_integer():
        v = int(v)
    return str(v)


def num(s):
    try:
        return float(s)
    except ValueError:
        return 0


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def send(self, body, ctype='application/json', code=200):
        if isinstance(body, dict):
            body = json.dumps(body).encode()
        self.send_response(code)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        self.do_GET()

    def do_GET(self):
        u = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(u.query, keep_blank_values=True).items()}
        name = u.path.rsplit('/', 1)[-1].replace('.php', '')
        body = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        with lock:
            db = self.server.db
            if name == 'register':
                ok = db.execute('SELECT 1 FROM srv_sellers WHERE login=? AND pass=?', (q.get('lg'), q.get('pw'))).fetchone()
                if not ok:
                    return self.send({'response': 'ERROR', 'msj': 'Usuario o clave incorrectos'})
                rid = hashlib.md5(f"{q['lg']}|{q.get('dm')}|{q.get('di')}".encode()).hexdigest()
                db.execute('INSERT OR IGNORE INTO srv_devices VALUES (?,?,?,?,?)',
                           (rid, q['lg'], q.get('dm'), q.get('di'), int(time.time())))
                return self.send({'response': 'OK', 'rid': rid})
            seller = db.execute('SELECT s.* FROM srv_devices d JOIN srv_sellers s ON s.login=d.login WHERE d.rid=?',
                                (q.get('rid'),)).fetchone()
            if name not in ('resumesync', 'fullsync', 'sync_config', 'upsync', 'logo', 'pic'):
                return self.send({'response': 'ERROR', 'msj': 'Servicio desconocido'}, code=404)
            if not seller:
                err = {'response': 'ERROR', 'msj': 'Dispositivo no registrado.'}
                return self.send(err, code=403) if name in ('logo', 'pic') else self.send(err)
            getattr(self, name)(db, q, seller, body)

    def stamp(self, db):
        """Now, but never before a change already stamped; later changes are stamped after it."""
        s = max(int(time.time()), db.execute('SELECT ifnull(max(changed),0) FROM srv_rowtimes').fetchone()[0])
        db.execute('UPDATE srv_issued SET v=max(v,?)', (s,))
        return s

    def rows(self, t, last, extra=''):
        return (f"FROM [{t}] t LEFT JOIN srv_rowtimes r ON r.tbl='{t}' AND r.id=t.rowid"
                f" WHERE {last} <= 0 OR r.changed > {last} {extra}")

    def resumesync(self, db, q, seller, body):
        last = num(q.get('lastSync') or 0)
        tbls = [{'nombre': t, 'registros': db.execute('SELECT count(*) ' + self.rows(t, last)).fetchone()[0]}
                for t in synced(db)]
        self.send({'response': 'OK', 'content': {'tbls': tbls}})

    def fullsync(self, db, q, seller, body):
        t = next((t for t in synced(db) if t.lower() == q.get('tbl', '').lower()), None)
        if not t:
            return self.send({'response': 'ERROR', 'msj': 'Tabla desconocida: ' + q.get('tbl', '')})
        last, off = num(q.get('lastSync') or 0), int(num(q.get('offset') or 0))
        new = self.stamp(db)
        total = db.execute('SELECT count(*) ' + self.rows(t, last)).fetchone()[0]
        cur = db.execute('SELECT t.* ' + self.rows(t, last, 'ORDER BY t.rowid LIMIT ? OFFSET ?'), (PAGE, off))
        self.send({'response': 'OK', 'cols': [c[0] for c in cur.description],
                   'data': [[cell(v) for v in r] for r in cur.fetchall()],
                   'newOffset': off + PAGE if off + PAGE < total else 0, 'newDateSync': str(new)})

    def sync_config(self, db, q, seller, body):
        self.send({'response': 'OK', 'nombre': seller[2], 'vendedor': seller[3], 'moneda': seller[4],
                   'pais': seller[5], 'limit_pro_ped': seller[6]})

    def upsync(self, db, q, seller, body):
        t = next((r[0] for r in db.execute("SELECT name FROM sqlite_master WHERE type='table' AND name LIKE 'tblUp%'")
                  if r[0].lower() == q.get('tbl', '').lower()), None)
        if not t:
            return self.send({'response': 'ERROR', 'msj': 'Tabla desconocida: ' + q.get('tbl', '')})
        try:
            up = json.loads(body)
            sql = f"INSERT INTO [{t}] ({','.join('[%s]' % c for c in up['cols'])}) VALUES ({','.join('?' * len(up['cols']))})"
            db.execute('BEGIN')
            db.executemany(sql, up['data'])
            db.execute('COMMIT')
        except (ValueError, KeyError, TypeError, sqlite3.Error) as e:
            if db.in_transaction:
                db.execute('ROLLBACK')
            return self.send({'response': 'ERROR', 'msj': 'Datos rechazados: %s' % e})
        self.send({'response': 'OK'})

    def logo(self, db, q, seller, body):
        w = max(1, min(2000, int(num(q.get('w') or 400))))
        self.send(png(w, max(1, w // 4), seller[7]), 'image/png')

    def pic(self, db, q, seller, body):
        cod = base64.b64decode(q.get('cod', '').replace(' ', '+') + '==').decode('utf-8', 'replace')
        row = db.execute('SELECT color FROM srv_fotos WHERE producto=?', (cod,)).fetchone()
        if not row:
            return self.send(b'', 'image/png', 404)
        w = max(1, min(2000, int(num(q.get('w') or 150))))
        self.send(png(w, w, row[0]), 'image/png')


def main():
    ap = argparse.ArgumentParser(description='Stand-in for the app company server')
    ap.add_argument('--port', type=int, default=18089)
    ap.add_argument('--db', default=None)
    a = ap.parse_args()
    path = a.db or os.path.join(tempfile.mkdtemp(prefix='tvserver'), 'server.db')
    srv = ThreadingHTTPServer(('127.0.0.1', a.port), Handler)
    srv.db = open_db(path)
    print(f'listening on http://127.0.0.1:{srv.server_port}/ (db {path})', flush=True)
    srv.serve_forever()


if __name__ == '__main__':
    main()
