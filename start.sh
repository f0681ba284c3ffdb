#!/bin/sh
# Builds the game and starts it in a MicroEmulator window (under Xvfb when there is no display),
# with the stand-in game server on this machine as the HTTP proxy for the forum.
set -e
cd "$(dirname "$0")"
mvn -q -B -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
PORT=${PORT:-18080}
java stubs/gameserver/GameServer.java "$PORT" &
server=$!
trap 'kill $server' EXIT INT TERM
set -- java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" \
  -cp "target/classes:stubs/device:$(cat target/classpath.txt)" \
  org.microemu.app.Main --device org/microemu/device/default/game.xml MainMidlet
if [ -n "$DISPLAY" ]; then "$@"; else xvfb-run -a -s "-screen 0 640x480x24" "$@"; fi
