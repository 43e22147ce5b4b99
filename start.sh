#!/usr/bin/env bash
# Starts the chat server stand-in and MicroEmulator in a window with the MIDlet suite.
#   ./start.sh                  the suite's launcher: choose one of the five MIDlets
#   ./start.sh <MIDlet class>   one MIDlet directly, e.g. app.ui.com.projectgoth.Roshan.Main
# Ports: HTTP_PORT (default 8080, the clients' HTTP proxy) and TCP_PORT (default 8081).
set -e
cd "$(dirname "$0")"
HTTP_PORT=${HTTP_PORT:-8080}
TCP_PORT=${TCP_PORT:-8081}
[ -f target/chat-suite.jad ] && [ -d target/test-classes ] || mvn -q -DskipTests package
# The stand-ins come first on the class path, before MicroEmulator.
CP="target/test-classes:$(cat target/classpath.txt)"
if [ -f target/test-classes/chatserver/ChatServer.class ]; then
    java -cp target/test-classes chatserver.ChatServer "$HTTP_PORT" "$TCP_PORT" &
    SERVER=$!
    trap 'kill $SERVER' EXIT
fi
if [ $# -gt 0 ]; then APP=(--appclasspath target/chat-suite.jar "$1"); else APP=(target/chat-suite.jad); fi
java -Dhttp.proxyHost=localhost -Dhttp.proxyPort="$HTTP_PORT" -Dsupports.video.capture=true \
    -cp "$CP" org.microemu.app.Main "${APP[@]}"
