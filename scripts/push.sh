#!/usr/bin/env bash
# Starts the Netty push server (pax.netty.push.PaxPushServer) on push_port of global.properties; Ctrl-C stops it.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q compile
exec java -cp "target/classes:$(cat target/classpath.txt)" pax.netty.push.PaxPushServer
