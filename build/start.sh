#!/bin/bash
# Starts the stub server (stubs/server) on 127.0.0.1, then the app in its host, Robolectric, as
# the launcher would: the manifest's Application, then its MAIN/LAUNCHER activity, with the
# setting server.url pointing at the stub. The host (src/test/java/com/pririto/host/AppHost.java)
# prints each new screen, writes its screenshot to target/screens/, and reads one command a line
# from standard input (see README): tap, type, scroll, page, open, back, wait, quit.
# Usage: bash build/start.sh [< commands.txt]      (PORT=8765 by default)
#   PHOTOS=DIR        the device's photos: the JPEGs under DIR (a folder each album)
#   NEW_VERSION=N[:M] the server announces app version N (which versions below M must take)
set -euo pipefail
cd "$(dirname "$0")/.."
PORT=${PORT:-8765}
mvn -B -q test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/test-cp.txt >/dev/null </dev/null
CP="target/test-classes:target/classes:$(cat target/test-cp.txt)"
java -cp "$CP" com.pririto.stubserver.StubServer "$PORT" "${NEW_VERSION:-}" </dev/null &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
sleep 1
rm -rf target/screens
java -Drobolectric.usePreinstrumentedJars=false -XX:+UnlockDiagnosticVMOptions -XX:-BytecodeVerificationRemote --add-opens java.base/java.io=ALL-UNNAMED -Dserver.url="http://127.0.0.1:$PORT/" \
  -Dhost.screens=target/screens -Dhost.photos="${PHOTOS:-}" -cp "$CP" com.pririto.host.AppHost
