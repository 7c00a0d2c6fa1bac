# --- health: a ClamAV daemon on loopback with a signature database of our own, for ClamAVCheck's test ---
command -v clamd >/dev/null || { apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq --no-install-recommends clamav-daemon >/dev/null; }
CLAMD_DIR=$(mktemp -d)
echo "ObvaVik.Test.Sample:0:*:$(printf 'obvavik-test-malware' | od -An -tx1 | tr -d ' \n')" > "$CLAMD_DIR/test.ndb"
CLAMD_PORT=$(python3 -c 'import socket; s = socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')
export CLAMD_PORT
printf 'Foreground yes\nTCPSocket %s\nTCPAddr 127.0.0.1\nDatabaseDirectory %s\nUser root\n' "$CLAMD_PORT" "$CLAMD_DIR" > "$CLAMD_DIR/clamd.conf"
clamd -c "$CLAMD_DIR/clamd.conf" > "$CLAMD_DIR/clamd.log" 2>&1 &
CLAMD_PID=$!
trap 'kill $CLAMD_PID 2>/dev/null || true' EXIT
for i in $(seq 60); do python3 -c "import socket; socket.create_connection(('127.0.0.1', $CLAMD_PORT), 1)" 2>/dev/null && break; sleep 1; done
