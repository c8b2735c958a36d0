#!/usr/bin/env bash
# Starts BusWatch on this machine: the TfL stand-in server (stubs/tfl) on 127.0.0.1, then the app
# under Robolectric (BusWatchStart) pointed at it. It prints the screen and saves it as
# target/buswatch-start.png; the server stops with it.
set -euo pipefail
cd "$(dirname "$0")"
port=${TFL_PORT:-8089}
mkdir -p target
java stubs/tfl/TflServer.java "$port" stubs/tfl > target/tfl-server.log 2>&1 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
until grep -q "TfL stand-in on" target/tfl-server.log; do
    kill -0 $server 2>/dev/null || { cat target/tfl-server.log; exit 1; }
    sleep 0.2
done
mvn -B -q test -Dtest=BusWatchStart -Dtfl.base="http://127.0.0.1:$port"
