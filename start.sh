#!/bin/sh
# Builds the MIDlet suite and starts it in MicroEmulator on a 240x320 touch screen.
set -e
cd "$(dirname "$0")"
mvn -B -q package -DskipTests
mvn -B -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/emulator.classpath
exec java -cp "$(cat target/emulator.classpath):target/game-stubs.jar" org.microemu.app.Main --appclassloader delegating \
   --resizableDevice 240 320 target/game.jar
