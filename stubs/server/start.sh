#!/usr/bin/env bash
# Starts the receipt stand-in server (receipt_server.py) on 127.0.0.1:443 in the background.
# Makes a self-signed certificate and a Java trust store in tls/ on first run.
set -euo pipefail
cd "$(dirname "$0")"
if [ ! -f tls/trust.p12 ] || [ ! -f tls/key.pem ] || [ ! -f tls/cert.pem ]; then
  mkdir -p tls
  rm -f tls/key.pem tls/cert.pem tls/trust.p12
  san=DNS:localhost
  for h in $(awk '/^#/ {next} {for (i = 2; i <= NF; i++) if ($i != "localhost") print $i}' hosts); do san="$san,DNS:$h"; done
  openssl req -x509 -newkey rsa:2048 -nodes -days 36500 -subj /CN=receipt-stand-in \
    -addext "subjectAltName=$san,IP:127.0.0.1" -keyout tls/key.pem -out tls/cert.pem 2>/dev/null
  keytool -importcert -noprompt -file tls/cert.pem -alias stand-in -keystore tls/trust.p12 \
    -storetype PKCS12 -storepass changeit >/dev/null 2>&1
fi
# Stop an earlier instance of this server, if its pid file points at one.
if [ -f tls/server.pid ]; then
  pid=$(cat tls/server.pid)
  if grep -qs receipt_server.py "/proc/$pid/cmdline"; then
    kill "$pid"
    for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
  fi
  rm -f tls/server.pid
fi
nohup python3 receipt_server.py >>tls/server.log 2>&1 </dev/null &
pid=$!
# Ready once this process says it listens (after bind, so not some other server on 443) and 443 accepts.
for _ in $(seq 100); do
  kill -0 "$pid" 2>/dev/null || break
  if grep -q "listening on .* pid $pid\$" tls/server.log &&
    python3 -c 'import socket; socket.create_connection(("127.0.0.1", 443), 1).close()' 2>/dev/null; then
    echo "$pid" >tls/server.pid
    echo "receipt stand-in running on https://127.0.0.1:443 (pid $pid, log $PWD/tls/server.log)"
    exit 0
  fi
  sleep 0.1
done
kill "$pid" 2>/dev/null || true
echo "receipt stand-in did not start; see $PWD/tls/server.log" >&2
tail -n 5 tls/server.log >&2 || true
exit 1
