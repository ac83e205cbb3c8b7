#!/usr/bin/env bash
# Starts the app here: MainActivity in Robolectric (src/test/java/.../RunApp.java), connected to
# mosquitto on 127.0.0.1:1883, with the board stand-in (stubs/Board.java) at the far end of a
# socat pseudo-terminal pair. Usage: scripts/run-app.sh [seconds, default 60]
set -e
cd "$(dirname "$0")/.."
pgrep -x mosquitto >/dev/null || mosquitto -d
dir=$(mktemp -d)
socat pty,raw,echo=0,link="$dir/app" pty,raw,echo=0,link="$dir/board" &
trap 'kill $(jobs -p) 2>/dev/null' EXIT
while [ ! -e "$dir/app" ] || [ ! -e "$dir/board" ]; do sleep 0.1; done
java stubs/Board.java "$dir/board" &
mvn -q -B test -Dtest=RunApp -Dserial.port="$dir/app" -Drun.seconds="${1:-60}"
