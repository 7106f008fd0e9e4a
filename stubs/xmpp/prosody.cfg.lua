-- Stands in for the chat server's configuration: Debian's prosody on 127.0.0.1:5222 (XMPP_DIR set by start.sh).
local dir = os.getenv("XMPP_DIR")

run_as_root = true
daemonize = false
pidfile = dir .. "/prosody.pid"
data_path = dir .. "/data"
certificates = dir .. "/certs"
log = { info = dir .. "/prosody.log" }

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }

modules_enabled = { "roster", "saslauth", "tls", "disco", "register", "ping" }
modules_disabled = { "s2s" }

allow_registration = true
min_seconds_between_registrations = 0
c2s_require_encryption = true
authentication = "internal_hashed"

VirtualHost "alertachat"
VirtualHost "066movilbc"
