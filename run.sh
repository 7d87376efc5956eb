#!/usr/bin/env bash
# Starts OS Chat the way its users run it: builds the MIDlet suite if needed, starts the chat
# server stand-in (stubs/) on 127.0.0.1:8080, and opens MicroEmulator's 240x320 phone on target/oschat.jad
# with record stores kept in files and file:/// access (JSR-75). Closing the emulator stops the
# stand-in. Extra arguments go to the stand-in (see stubs/chatserver/ChatServer.java).
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B package -DskipTests
mvn -q -B dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/emulator.classpath
java -cp target/test-classes chatserver.ChatServer 8080 --seed stubs "$@" &
stand_in=$!
trap 'kill $stand_in 2>/dev/null' EXIT
java -cp "$(cat target/emulator.classpath)" org.microemu.app.Main \
    --device org/microemu/device/large/device.xml \
    --rms file --impl org.microemu.cldc.file.FileSystem target/oschat.jad
