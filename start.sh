#!/usr/bin/env bash
# Starts BusWatch on this machine: the TfL stand-in server (stubs/tfl) on 127.0.0.1, then the app
# under Robolectric (BusWatchStart) pointed at it. It prints the screen and saves it as
# target/buswatch-start.png; the server stops with it.
set -euo pipefail
cd "$(dirname "$0")"
port=${TFL_PORT:-8089}
java stubs/tfl/TflServer.java "$port" stubs/tfl &
server=$!
trap 'kill $server' EXIT
until (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; do sleep 0.2; done
mvn -B -q test -Dtest=BusWatchStart -Dtfl.base="http://127.0.0.1:$port"
