#!/usr/bin/env bash
# Builds the game and starts it in MicroEmulator's window on the 101x80 phone stand-in, with the
# score server stand-in on this machine (port SCORE_PORT, default 8099) and the record store kept
# in a file (~/.microemulator).
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q package -DskipTests
port=${SCORE_PORT:-8099}
java -cp target/car-race-stubs.jar ScoreServer "$port" &
server=$!
trap 'kill $server' EXIT
# "relaxed": the MIDlet's class loader also takes the Siemens API stand-in from this class path.
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" \
    -cp "target/lib/*:target/car-race-stubs.jar" \
    org.microemu.app.Main --device phone/device.xml --rms file --appclassloader relaxed \
    target/car-race.jar
