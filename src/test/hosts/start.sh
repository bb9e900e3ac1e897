#!/usr/bin/env bash
# Starts the test hosts of the net tests, on loopback only, unless they already run:
# SSH on 127.0.0.1:2222, Telnet on 127.0.0.1:2323, SNMP on udp 127.0.0.1:1161,
# with the test user "citest" (password "Citest-pass1", shell /bin/sh).
# Run as root; installs what is missing from Debian's packages.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
run=/tmp/common-test-hosts
mkdir -p "$run"

missing=()
[ -x /usr/sbin/sshd ] || missing+=(openssh-server)
[ -x /usr/sbin/telnetd ] || missing+=(inetutils-telnetd)
command -v socat >/dev/null || missing+=(socat)
[ -x /usr/sbin/snmpd ] || missing+=(snmpd)
if [ ${#missing[@]} -gt 0 ]; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q --no-install-recommends "${missing[@]}"
fi

id citest >/dev/null 2>&1 || useradd -m -s /bin/sh citest
echo "citest:Citest-pass1" | chpasswd

listens() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

if ! listens 2222; then
    mkdir -p /run/sshd
    ssh-keygen -A
    sed "s#@RUN@#$run#" "$here/sshd_config" > "$run/sshd_config"
    /usr/sbin/sshd -f "$run/sshd_config"
fi

if ! listens 2323; then
    setsid socat TCP-LISTEN:2323,bind=127.0.0.1,reuseaddr,fork EXEC:"/usr/sbin/telnetd -h",nofork \
        </dev/null >"$run/telnet.log" 2>&1 &
fi

if ! { [ -f "$run/snmpd.pid" ] && kill -0 "$(cat "$run/snmpd.pid")" 2>/dev/null; }; then
    mkdir -p "$run/snmp"
    SNMP_PERSISTENT_DIR="$run/snmp" /usr/sbin/snmpd -C -c "$here/snmpd.conf" -p "$run/snmpd.pid" \
        -Lf "$run/snmpd.log" udp:127.0.0.1:1161
fi

for port in 2222 2323; do
    for _ in $(seq 50); do listens $port && break; sleep 0.2; done
    listens $port || { echo "test host on port $port did not start" >&2; exit 1; }
done
