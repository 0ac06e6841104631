-- Config for Debian's prosody, the real XMPP server, standing in for the app's chat server
-- (chat-host.example:5222). stubs/services fills in @RUN@ and starts it; loopback only,
-- in-band registration, c2s only over TLS (with the stub certificate that stubs/services makes),
-- accounts kept in memory.
run_as_root = true
pidfile = "@RUN@/prosody.pid"
data_path = "@RUN@"
log = { info = "@RUN@/prosody.log" }
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
s2s_ports = { }
modules_enabled = { "roster", "saslauth", "tls", "disco", "register", "ping", "presence", "message", "iq" }
modules_disabled = { "s2s" }
allow_registration = true
c2s_require_encryption = true
ssl = { key = "@RUN@/server.key", certificate = "@RUN@/server.crt" }
authentication = "internal_plain"
storage = "memory"

VirtualHost "chat-host.example"
