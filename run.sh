#!/usr/bin/env bash
# Starts the game in MicroEmulator's window (needs a display, e.g. Xvfb's).
set -euo pipefail
cd "$(dirname "$0")"
mvn -q compile dependency:copy-dependencies -DincludeScope=runtime -DoutputDirectory=target/lib
exec java -cp "target/classes:target/lib/*" org.microemu.app.Main --usesystemclassloader --resizableDevice 240 320 Main
