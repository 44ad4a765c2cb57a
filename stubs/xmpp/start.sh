#!/bin/bash
# Starts the XMPP server that the app signs in to: Debian's ejabberd (installed if missing) with
# ejabberd.yml and the module mod_smack3 beside this script, on 127.0.0.1:5222 only, with a
# fresh database and the accounts listed in ./accounts. "start.sh stop" stops it.
set -e
here=$(cd "$(dirname "$0")" && pwd)
ebin=/usr/local/lib/ejabberd-stub/ebin

stop() {
    pid=$(cat /run/ejabberd/ejabberd.pid 2>/dev/null || true)
    if [ -n "$pid" ] && kill -0 "$pid" 2>/dev/null; then
        ejabberdctl stop >/dev/null </dev/null || true
        for _ in $(seq 100); do kill -0 "$pid" 2>/dev/null || break; sleep 0.2; done
    fi
}

if [ ! -x /usr/sbin/ejabberdctl ]; then
    printf '#!/bin/sh\nexit 101\n' > /usr/sbin/policy-rc.d
    chmod +x /usr/sbin/policy-rc.d
    apt-get update -o DPkg::Lock::Timeout=300
    apt-get install -y -o DPkg::Lock::Timeout=300 --no-install-recommends ejabberd
    rm -f /usr/sbin/policy-rc.d
fi

# Before any ejabberdctl call, so that Erlang's distribution stays on loopback
cat > /etc/default/ejabberd <<CONF
ERL_OPTIONS="-env ERL_CRASH_DUMP_BYTES 0 -pz $ebin"
EJABBERD_PID_PATH=/run/ejabberd/ejabberd.pid
EJABBERD_CONFIG_PATH=/etc/ejabberd/ejabberd.yml
CONTRIB_MODULES_CONF_DIR=/etc/ejabberd/modules.d
INET_DIST_INTERFACE=127.0.0.1
ERL_DIST_PORT=5210
ERLANG_NODE=ejabberd@localhost
EJABBERD_BYPASS_WARNINGS=true
CONF
install -d -o ejabberd -g ejabberd /run/ejabberd
stop
[ "$1" = stop ] && exit 0

mkdir -p "$ebin"
erlc -o "$ebin" -I /usr/lib/erlang/lib/p1_xmpp-*/include \
    -pa "$(dirname "$(ls /usr/lib/*/ejabberd-*/ebin/gen_mod.beam | head -1)")" "$here/mod_smack3.erl"
install -m 640 -o root -g ejabberd "$here/ejabberd.yml" /etc/ejabberd/ejabberd.yml
find /var/lib/ejabberd -mindepth 1 -maxdepth 1 ! -name .erlang.cookie -exec rm -rf {} +

ejabberdctl start </dev/null
for _ in $(seq 150); do
    (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null && break
    sleep 0.2
done
grep -v '^#' "$here/accounts" | while read -r user password domains; do
    for domain in $domains; do echo "$user $domain $password"; done
done | xargs -P 6 -L 1 ejabberdctl register >/dev/null
echo "ejabberd is listening on 127.0.0.1:5222"
