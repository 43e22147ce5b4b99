#!/usr/bin/env bash
# Starts the chat server stand-in and MicroEmulator in a window with the MIDlet suite.
#   ./start.sh                  the suite's launcher: choose one of the five MIDlets
#   ./start.sh <MIDlet class>   one MIDlet directly: a MIDlet-n class of target/chat-suite.jad
# HTTP_PORT (default 8080) is the clients' HTTP proxy, TCP_PORT (default 8081) the socket server.
# PHONE (default target/phone) holds the phone's record stores and its file system: the folder
# $PHONE/.microemulator/filesystem/c/Photos is the phone's c:/Photos, with one picture in it.
set -e
cd "$(dirname "$0")"
HTTP_PORT=${HTTP_PORT:-8080}
TCP_PORT=${TCP_PORT:-8081}
PHONE=${PHONE:-$PWD/target/phone}
[ -f target/chat-suite.jad ] && [ -d target/stubs ] || mvn -q -DskipTests package
# The stand-ins come first on the class path, before MicroEmulator.
CP="target/stubs:$(cat target/classpath.txt)"
PHOTOS="$PHONE/.microemulator/filesystem/c/Photos"
if [ ! -d "$PHOTOS" ]; then
    mkdir -p "$PHOTOS"
    cat > target/Snapshot.java <<'JAVA'
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
public class Snapshot {
    public static void main(String[] args) throws Exception {
        Player camera = Manager.createPlayer("capture://video");
        camera.realize();
        VideoControl video = (VideoControl) camera.getControl("VideoControl");
        video.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null);
        byte[] jpeg = video.getSnapshot("encoding=jpeg&width=320&height=240");
        java.nio.file.Files.write(java.nio.file.Paths.get(args[0]), jpeg);
        camera.close();
    }
}
JAVA
    java -Djava.awt.headless=true -cp "$CP" target/Snapshot.java "$PHOTOS/garden.jpg"
fi
java -cp target/test-classes chatserver.ChatServer "$HTTP_PORT" "$TCP_PORT" &
SERVER=$!
trap 'kill $SERVER' EXIT
if [ $# -gt 0 ]; then APP=(--appclasspath target/chat-suite.jar "$1"); else APP=(target/chat-suite.jad); fi
java -Dhttp.proxyHost=localhost -Dhttp.proxyPort="$HTTP_PORT" -Dsupports.video.capture=true -Duser.home="$PHONE" \
    -cp "$CP" org.microemu.app.Main --impl org.microemu.cldc.file.FileSystem "${APP[@]}"
