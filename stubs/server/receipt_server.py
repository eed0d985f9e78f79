# Stand-in for the identity token server, commerce API, receipt OAuth server and receipt API
# that the receipt library calls, for local runs and tests. Python 3 standard library only.
# Clients, secrets, keys and customers come from data.json; all other state lives in memory.
import base64, json, os, secrets, ssl, sys, threading, time, uuid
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
TYPE = 'receiptmonitorservices'
LOCK = threading.Lock()
TOKENS = {}    # access token -> (service, env, expiry time)
SUBS = {}      # (env, purchaseToken) -> recorded subscription
RECEIPTS = {}  # receiptId -> {'env', 'raw', 'receipt'}
NEXT_ID = [1000]


def play_purchase(text):
    """The receipt is a Play purchase's original JSON: a dict with an orderId, else None."""
    try:
        r = json.loads(text)
    except (TypeError, ValueError):
        return None
    return r if isinstance(r, dict) and isinstance(r.get('orderId'), str) and r['orderId'] else None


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
        m, path, cp = self.command, url.path, '/customersapi/customers/'
        if (service, m, path) == ('login', 'POST', '/oauth/token'):
            return self.identity_token()
        if (service, m, path) == ('oauth', 'POST', '/oauth2/token'):
            return self.receipt_token()
        if (service, m, path) == ('commerce', 'GET', '/identity/customers'):
            return self.customer()
        if (service, m) == ('commerce', 'PUT') and path.startswith(cp):
            return self.subscribe(unquote(path[len(cp):]))
        if service == 'receipt' and path == '/receiptmonitor/api/receipt':
            return getattr(self, 'receipt_' + m.lower())()
        self.send(404, {'error': 'not_found', 'error_description': '%s %s on %s' % (m, path, self.host)})

    do_POST = do_PUT = do_GET

    def send(self, code, obj):
        b = json.dumps(obj).encode()
        self.send_response(code)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(b)))
        self.end_headers()
        self.wfile.write(b)

    def log_request(self, code='-', size='-'):
        sys.stderr.write('%s %s %s %s %s\n' % (time.strftime('%H:%M:%S'), getattr(self, 'host', '-'),
                                                self.command, self.path, code))

    def issue(self, service, ttl):
        token = secrets.token_urlsafe(24)
        with LOCK:
            TOKENS[token] = (service, self.env, time.time() + ttl)
        return {'access_token': token, 'expires_in': ttl, 'token_type': 'Bearer'}

    def bearer(self, service):
        a = self.headers.get('Authorization') or ''
        t = TOKENS.get(a[7:]) if a.startswith('Bearer ') else None
        return bool(t) and t[:2] == (service, self.env) and t[2] > time.time()

    def identity_token(self):  # form body carries the client credentials
        f = {k: v[0] for k, v in parse_qs(self.body).items()}
        aud = 'https://%scommerceapi.example/identity/' % ('' if self.env == 'prod' else self.env + '.')
        if 'client_secret' not in f or DATA['identity']['clients'].get(f.get('client_id')) != f['client_secret']:
            return self.send(401, {'error': 'access_denied', 'error_description': 'Unauthorized'})
        if f.get('grant_type') != 'client_credentials':
            return self.send(403, {'error': 'unauthorized_client', 'error_description': 'Grant type not allowed'})
        if f.get('audience') != aud:
            return self.send(403, {'error': 'access_denied', 'error_description': 'Service not found: %s' % f.get('audience')})
        self.send(200, dict(self.issue('identity', 86400), scope='read:customers update:customers'))

    def receipt_token(self):  # Basic client credentials
        a = self.headers.get('Authorization') or ''
        try:
            cid, secret = base64.b64decode(a[6:], validate=True).decode('latin-1').split(':', 1)
        except ValueError:
            cid = secret = None
        if not a.startswith('Basic ') or secret is None or DATA['receipt']['clients'].get(cid) != secret:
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
        self.send(200, {k: c[k] for k in ('username', 'userId', 'thinkId', 'firstName', 'lastName')} | {
            'displayName': c['firstName'] + ' ' + c['lastName'], 'site': c['email'].split('@')[1],
            'blocked': False, 'isSocial': False} if c else {})

    def subscribe(self, user_id):
        if not self.bearer('identity') or self.headers.get('x-api-key') != DATA['commerce']['apiKey']:
            return self.send(401, {'code': 401, 'message': 'Invalid token or API key'})
        c = next((c for c in CUSTOMERS.values() if c['userId'] == user_id), None)
        if not c:
            return self.send(404, {'code': 404, 'message': 'No customer ' + user_id})
        if self.query.get('customerId', c['thinkId']) != c['thinkId']:
            return self.send(400, {'code': 400, 'message': 'customerId is not the thinkId of ' + user_id})
        try:
            body = json.loads(self.body)
            sub = body['googleSubscription']
            token = sub.get('purchaseToken')
        except (ValueError, KeyError, TypeError, AttributeError):
            token = None
        if not isinstance(token, str) or not token:
            return self.send(400, {'code': 400, 'message': 'googleSubscription.purchaseToken is required'})
        with LOCK:
            owner = SUBS.setdefault((self.env, token), {'userId': user_id, 'customerId': c['thinkId'],
                                                        'subscription': sub, 'intendedOrders': body.get('intendedOrders')})
        if owner['subscription'] is sub:
            return self.send(200, {'code': 0, 'userId': user_id, 'orderId': sub.get('orderId')})
        if owner['userId'] == user_id:
            return self.send(409, {'code': 16045, 'message': 'Subscription already linked to this account'})
        self.send(409, {'code': 16044, 'message': 'Subscription already linked to another account'})

    def error(self, code, message, action):
        self.send(code, {'data': None, 'error': {'id': str(uuid.uuid4()), 'attributes': {'payload': {
            'errorCode': str(code), 'errorMessage': message, 'recommendedAction': action, 'errorTrace': None}}}})

    def authorized(self):
        if self.bearer('receipt') and self.headers.get('x-api-key') == DATA['receipt']['apiKey']:
            return True
        self.error(401, 'Missing or invalid bearer token or x-api-key', 'Get a new token and send the API key')

    def payload(self):
        try:
            data = json.loads(self.body)['data']
            return data, data['attributes']['payload']
        except (ValueError, KeyError, TypeError):
            return {}, {}

    def reply(self, rid, payload):
        self.send(200, {'data': {'id': rid, 'type': TYPE, 'attributes': {'payload': payload}}, 'error': None})

    def store(self, rid, raw, app_id, store):  # caller holds LOCK and has checked raw
        purchase = play_purchase(raw)
        t = purchase.get('purchaseTime')
        RECEIPTS[rid] = {'env': self.env, 'raw': raw, 'receipt': {
            'receiptId': rid, 'orgTransactionId': purchase['orderId'], 'appId': app_id, 'store': store,
            'receiptStatus': 'ACTIVE', 'environment': self.env.upper(),
            'source': self.headers.get('Source-Application-Name') or store,
            'orgPurchasedDate': datetime.fromtimestamp(t / 1000, timezone.utc).isoformat()
            if isinstance(t, (int, float)) else None,
            'expirationDate': None, 'isTrialPeriod': 'false', 'licenseKey': None, 'redemptionCode': None}}

    def bad_receipt(self):
        self.error(400, 'payload.receipt must be the JSON of a Play purchase with an orderId', 'Send its original JSON')

    def receipt_post(self):
        if self.authorized():
            data, p = self.payload()
            if not play_purchase(p.get('receipt')):
                return self.bad_receipt()
            with LOCK:
                NEXT_ID[0] += 1
                rid = NEXT_ID[0]
                self.store(rid, p['receipt'], p.get('appId'), p.get('store'))
            self.reply(str(rid), {'receiptExpiryStatus': 0, 'status': 'CREATED'})

    def receipt_get(self):
        if self.authorized():
            oid = self.query.get('orgTransactionId')
            if oid is None:
                return self.error(400, 'orgTransactionId is required', 'Send the order id')
            with LOCK:
                found = [dict(x['receipt']) for x in RECEIPTS.values()
                         if x['env'] == self.env and x['receipt']['orgTransactionId'] == oid]
            self.reply(oid, {'receipts': found})

    def receipt_put(self):
        if self.authorized():
            data, p = self.payload()
            rid = str(data.get('id', ''))
            old = RECEIPTS.get(int(rid)) if rid.isdigit() else None
            if not old or old['env'] != self.env:
                return self.error(404, 'No receipt ' + rid, 'Add the receipt first')
            if not play_purchase(p.get('receipt')):
                return self.bad_receipt()
            with LOCK:
                self.store(int(rid), p['receipt'], old['receipt']['appId'], old['receipt']['store'])
            self.reply(rid, {'status': 'UPDATED'})


class Server(ThreadingHTTPServer):
    def handle_error(self, request, address):
        sys.stderr.write('%s connection from %s failed: %r\n' % (time.strftime('%H:%M:%S'), address[0], sys.exc_info()[1]))


if __name__ == '__main__':
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(os.path.join(HERE, 'tls', 'cert.pem'), os.path.join(HERE, 'tls', 'key.pem'))
    server = Server(('127.0.0.1', int(os.environ.get('PORT', '443'))), Handler)
    server.socket = ctx.wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)
    sys.stderr.write('receipt stand-in listening on https://127.0.0.1:%d\n' % server.server_address[1])
    server.serve_forever()
