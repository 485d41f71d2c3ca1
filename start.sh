#!/bin/bash
# Starts the program: builds it, starts the stand-in quote server from stubs/ on 127.0.0.1,
# then runs the MIDlet in MicroEmulator's phone window (a 240x320 screen, emulator/phone/device.xml);
# the server stops when the window closes.
set -e
cd "$(dirname "$0")"
mvn -q -B -DskipTests test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="emulator:target/classes:target/test-classes:$(cat target/classpath.txt)"
java -cp "$CP" stubs.QuoteServer &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
# the phone has the PIM API (stand-in in stubs/pim) with the phone book stubs/pim/contacts.txt
java -Dmicroedition.pim.version=1.0 -Dpim.contacts=stubs/pim/contacts.txt \
    -cp "$CP" org.microemu.app.Main -d phone/device.xml --appclassloader system \
    app.HexinMidlet --propertiesjad src/main/resources/hexin.jad
