#!/bin/bash
# Stands in for the chat server: sets up and starts Debian's prosody from stubs/xmpp/prosody.cfg.lua.
set -e
here=$(cd "$(dirname "$0")" && pwd)
cfg=$here/prosody.cfg.lua
export XMPP_DIR=$(cd "$here/../.." && pwd)/target/xmpp
mkdir -p "$XMPP_DIR/data" "$XMPP_DIR/certs"
cd "$XMPP_DIR"

if [ ! -f trust.jks ]; then
  for h in alertachat 066movilbc; do
    openssl req -x509 -newkey rsa:2048 -nodes -days 365 -subj "/CN=$h" \
      -addext "subjectAltName=DNS:$h" -keyout certs/$h.key -out certs/$h.crt 2>/dev/null
    keytool -importcert -noprompt -alias $h -file certs/$h.crt \
      -keystore trust.jks.new -storepass alerta066 >/dev/null
  done
  mv trust.jks.new trust.jks
fi

up() { (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; }

if ! { [ -f prosody.pid ] && kill -0 "$(cat prosody.pid)" 2>/dev/null; }; then
  nohup prosody --config "$cfg" >prosody.out 2>&1 &
  echo $! >prosody.pid
fi
for i in $(seq 50); do up && break; sleep 0.2; done
up || { echo "prosody did not start, see $XMPP_DIR/prosody.out" >&2; exit 1; }

prosodyctl --config "$cfg" register server 066movilbc alerta066
