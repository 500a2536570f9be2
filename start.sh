#!/bin/sh
# Builds the MIDlet suite and starts it in MicroEmulator on a 240x320 touch screen.
set -e
cd "$(dirname "$0")"
mvn -B -q package -DskipTests
mvn -B -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/emulator.classpath
exec java -cp "$(cat target/emulator.classpath):target/game.jar:target/game-stubs.jar" org.microemu.app.Main \
   --appclassloader system --resizableDevice 240 320 --propertiesjad target/game.jad GloftSONJ
