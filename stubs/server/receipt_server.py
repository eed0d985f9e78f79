# Stand-in for the identity token server, commerce API, receipt OAuth server and receipt API
# that the receipt library calls, for local runs and tests. Python 3 standard library only.
# Clients, secrets, keys and customers come from data.json; the rest lives in memory.
import base64, itertools, json, os, secrets, ssl, sys, threading, time
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = json.load(open(os.path.join(HERE, 'data.json')))
CUSTOMERS = {e.lower(): dict(c, email=e) for e, c in DATA['customers'].items()}
HOSTS = {}
for env in ('prod', 'sit', 'uat'):
    p = '' if env == 'prod' else env + '.'
    for h, s in ((p + 'login.example', 'login'), (p + 'commerce.example', 'commerce'),
                 ('receiptapi.%sexample' % p, 'receipt'), ('receipt-monitor-%s.auth.example' % env, 'oauth')):
        HOSTS[h] = (s, env)
LOCK = threading.Lock()
TOKENS = {}    # access token -> (service, env, expiry time)
SUBS = {}      # (env, purchaseToken) -> PublisherRequest body + userId
RECEIPTS = {}  # receiptId (text) -> Receipt
RAW = {}       # receiptId (text) -> the receipt JSON as sent
IDS = itertools.count(1001)
ROUTES = {('login', '/oauth/token', 'POST'): 'identity_token', ('oauth', '/oauth2/token', 'POST'): 'receipt_token',
          ('commerce', '/identity/customers', 'GET'): 'customer', ('receipt', '/receiptmonitor/api/receipt'): 'receipt'}


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'
    timeout = 30

    def do_GET(self):
        self.host = (self.headers.get('Host') or '').split(':')[0].lower()
        service, self.env = HOSTS.get(self.host, (None, None))
        url = urlsplit(self.path)
        self.query = {k: unquote(v) for k, _, v in (s.partition('=') for s in url.query.split('&')) if k}
        n = int(self.headers.get('Content-Length') or 0)
        self.body = self.rfile.read(n).decode('utf-8', 'replace') if n else ''
        path, cp = url.path, '/customersapi/customers/'
        if service == 'commerce' and self.command == 'PUT' and path.startswith(cp):
            return self.subscribe(unquote(path[len(cp):]))
        route = ROUTES.get((service, path, self.command)) or ROUTES.get((service, path))
        getattr(self, route)() if route else self.send(404, {'error': 'not_found'})

    do_POST = do_PUT = do_GET

    def send(self, code, obj):
        b = json.dumps(obj).encode()
        self.send_response(code)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(b)))
        self.end_headers()
        self.wfile.write(b)

    def log_request(self, code='-', size='-'):
        sys.stderr.write('%s %s %s %s %s\n' % (time.strftime('%X'), getattr(self, 'host', '-'), self.command,
                                                self.path, code))

    def issue(self, service, ttl):
        token = secrets.token_urlsafe(24)
        TOKENS[token] = (service, self.env, time.time() + ttl)
        return {'access_token': token, 'expires_in': ttl, 'token_type': 'Bearer'}

    def bearer(self, service, key=None):  # valid token of this service and host, and API key if any
        a = self.headers.get('Authorization') or ''
        t = TOKENS.get(a[7:]) if a.startswith('Bearer ') else None
        ok = bool(t) and t[:2] == (service, self.env) and t[2] > time.time()
        return ok and (key is None or self.headers.get('x-api-key') == key)

    def identity_token(self):  # client credentials in the form body
        f = {k: v[0] for k, v in parse_qs(self.body).items()}
        aud = 'https://%scommerceapi.example/identity/' % ('' if self.env == 'prod' else self.env + '.')
        if DATA['identity']['clients'].get(f.get('client_id'), 0) != f.get('client_secret'):
            return self.send(401, {'error': 'access_denied', 'error_description': 'Unauthorized'})
        if f.get('grant_type') != 'client_credentials' or f.get('audience') != aud:
            return self.send(403, {'error': 'access_denied', 'error_description': 'Bad grant_type or audience'})
        self.send(200, dict(self.issue('identity', 86400), scope='read:customers update:customers'))

    def receipt_token(self):  # Basic client credentials
        a = self.headers.get('Authorization') or ''
        try:
            cid, secret = base64.b64decode(a[6:], validate=True).decode('latin-1').split(':', 1)
        except ValueError:
            cid = secret = None
        if a[:6] != 'Basic ' or DATA['receipt']['clients'].get(cid, 0) != secret:
            return self.send(401, {'error': 'invalid_client'})
        if parse_qs(self.body).get('grant_type') != ['client_credentials']:
            return self.send(400, {'error': 'unsupported_grant_type'})
        self.send(200, self.issue('receipt', 3600))

    def customer(self):
        if not self.bearer('identity'):
            return self.send(401, {'code': 401, 'message': 'Invalid or expired token'})
        try:
            c = CUSTOMERS.get(base64.b64decode(self.query.get('e', ''), validate=True).decode().lower())
        except ValueError:
            return self.send(400, {'code': 400, 'message': 'e must be a Base64 e-mail address'})
        name = c and c['firstName'] + ' ' + c['lastName']
        self.send(200, dict(c, displayName=name, site=c['email'].split('@')[1]) if c else {})

    def subscribe(self, user_id):
        if not self.bearer('identity', DATA['commerce']['apiKey']):
            return self.send(401, {'code': 401, 'message': 'Invalid token or API key'})
        c = next((c for c in CUSTOMERS.values() if c['userId'] == user_id), None)
        if not c or self.query.get('customerId') != c['thinkId']:
            return self.send(404, {'code': 404, 'message': 'No such userId and customerId'})
        try:
            body = json.loads(self.body)
            sub = body['googleSubscription']
            if not sub['purchaseToken'] or not isinstance(sub['purchaseToken'], str):
                raise ValueError
        except (ValueError, KeyError, TypeError):
            return self.send(400, {'code': 400, 'message': 'googleSubscription.purchaseToken is required'})
        with LOCK:
            first = SUBS.setdefault((self.env, sub['purchaseToken']), dict(body, userId=user_id))
        if first['googleSubscription'] is sub:
            return self.send(200, {'code': 0, 'userId': user_id, 'orderId': sub.get('orderId')})
        if first['userId'] == user_id:
            return self.send(409, {'code': 16045, 'message': 'Subscription already linked to this account'})
        self.send(409, {'code': 16044, 'message': 'Subscription already linked to another account'})

    def error(self, code, message):
        self.send(code, {'data': None, 'error': {'id': secrets.token_hex(16), 'attributes': {'payload': {
            'errorCode': str(code), 'errorMessage': message, 'recommendedAction': 'Fix the request',
            'errorTrace': None}}}})

    def reply(self, rid, payload):
        data = {'id': rid, 'type': 'receiptmonitorservices', 'attributes': {'payload': payload}}
        self.send(200, {'data': data, 'error': None})

    def receipt(self):
        if not self.bearer('receipt', DATA['receipt']['apiKey']):
            return self.error(401, 'Missing or invalid bearer token or x-api-key')
        env = self.env.upper()
        if self.command == 'GET':
            oid = self.query.get('orgTransactionId', '')
            with LOCK:
                found = [r for r in RECEIPTS.values() if r['environment'] == env and r['orgTransactionId'] == oid]
            return self.reply(oid, {'receipts': found})
        try:  # data.attributes.payload.receipt holds a Play purchase's original JSON
            data = json.loads(self.body)['data']
            p = data['attributes']['payload']
            purchase = json.loads(p['receipt'])
            oid, t = purchase['orderId'], purchase.get('purchaseTime')
            date = datetime.fromtimestamp(t / 1000, timezone.utc).isoformat() if isinstance(t, int) else None
            if not oid or not isinstance(oid, str):
                raise ValueError
        except (ValueError, KeyError, TypeError, AttributeError, OverflowError, OSError):
            return self.error(400, 'payload.receipt must be a Play purchase JSON with an orderId')
        with LOCK:
            if self.command == 'POST':
                rid, old = str(next(IDS)), {'appId': p.get('appId'), 'store': p.get('store'), 'environment': env}
            else:
                rid = str(data.get('id'))
                old = RECEIPTS.get(rid, {})
            if old.get('environment') == env:
                RAW[rid] = p['receipt']
                RECEIPTS[rid] = {'receiptId': int(rid), 'orgTransactionId': oid, 'appId': old['appId'],
                                 'store': old['store'], 'receiptStatus': 'ACTIVE', 'environment': env,
                                 'source': self.headers.get('Source-Application-Name') or old['store'],
                                 'orgPurchasedDate': date, 'expirationDate': None, 'isTrialPeriod': 'false',
                                 'licenseKey': None, 'redemptionCode': None}
        if old.get('environment') != env:
            return self.error(404, 'No receipt ' + rid)
        post = self.command == 'POST'
        self.reply(rid, {'receiptExpiryStatus': 0, 'status': 'CREATED'} if post else {'status': 'UPDATED'})


class Server(ThreadingHTTPServer):
    request_queue_size = 64

    def handle_error(self, request, address):  # e.g. a failed TLS handshake
        sys.stderr.write('%s %s %r\n' % (time.strftime('%X'), address[0], sys.exc_info()[1]))


if __name__ == '__main__':
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(os.path.join(HERE, 'tls', 'cert.pem'), os.path.join(HERE, 'tls', 'key.pem'))
    server = Server(('127.0.0.1', int(os.environ.get('PORT', '443'))), Handler)
    server.socket = ctx.wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)
    port = server.server_address[1]
    sys.stderr.write('receipt stand-in listening on https://127.0.0.1:%d pid %d\n' % (port, os.getpid()))
    server.serve_forever()
