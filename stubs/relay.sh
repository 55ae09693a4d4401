#!/bin/sh
# Starts the relay stand-in (stubs/Relay.java) on 127.0.0.1 at the port given, 8080 by default.
cd "$(dirname "$0")/.." || exit 1
mvn -q dependency:build-classpath -Dmdep.outputFile=target/relay.classpath || exit 1
exec java -cp "$(cat target/relay.classpath)" stubs/Relay.java "${1:-8080}"
