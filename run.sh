#!/bin/bash
# The README's commands. "./run.sh test": builds the app and runs its tests; "./run.sh start": starts
# the app in its host, Robolectric, and prints what its launcher screens list. Both start the XMPP
# stand-in server (stubs/xmpp) and stop it after; the web service stand-in (stubs/webservice) runs
# inside the JVM.
set -e
cd "$(dirname "$0")"
if [ ! -x /usr/bin/aapt ] || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    apt-get update -o DPkg::Lock::Timeout=300
    apt-get install -y -o DPkg::Lock::Timeout=300 aapt android-framework-res
fi
bash stubs/xmpp/start.sh
trap 'bash stubs/xmpp/start.sh stop' EXIT
case "$1" in
    test) mvn -B test ;;
    start) mvn -B -q test -Dtest=StartApp ;;
    *) echo "usage: ./run.sh test|start" >&2; exit 2 ;;
esac
