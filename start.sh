#!/usr/bin/env bash
# Builds the app and the stand-in key (target/stand-in.p12), starts the stand-in server from stubs/ on
# 127.0.0.1, then the app in its host (Robolectric) with the JVM's https proxy pointed at it, and
# prints what the home screen shows.
set -euo pipefail
cd "$(dirname "$0")"
port=${PORT:-8089}
log=$(mktemp)
mvn -q -B generate-test-resources
mvn -q -B -f stubs/pom.xml compile exec:java -Dexec.args="$port $PWD/target/stand-in.p12" > "$log" 2>&1 &
stand_in=$!
trap 'kill $stand_in 2>/dev/null' EXIT
until grep -q "Stand-in server on" "$log"; do
    kill -0 $stand_in 2>/dev/null || { cat "$log"; exit 1; }
    sleep 1
done
mvn -q -B test -Dtest=AppLauncher -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort="$port"
