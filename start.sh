#!/usr/bin/env bash
# Starts the stand-in server from stubs/ on 127.0.0.1, then the app in its host (Robolectric) with the
# JVM's http proxy pointed at it, and prints what the home screen shows.
set -euo pipefail
cd "$(dirname "$0")"
port=${PORT:-8089}
log=$(mktemp)
mvn -q -B -f stubs/pom.xml compile exec:java -Dexec.args="$port" > "$log" 2>&1 &
stand_in=$!
trap 'kill $stand_in 2>/dev/null' EXIT
until grep -q "Stand-in server on" "$log"; do
    kill -0 $stand_in 2>/dev/null || { cat "$log"; exit 1; }
    sleep 1
done
mvn -q -B test -Dtest=AppLauncher -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port"
