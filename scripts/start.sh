#!/usr/bin/env bash
# Starts the program: MariaDB and Redis (installed where missing), the schema, the MongoDB, LDAP, WeChat API and platform stand-ins, then the app in Jetty.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v mvn >/dev/null || ! command -v javac >/dev/null; then
	apt-get update -qq && apt-get install -y -qq maven openjdk-17-jdk-headless
fi
bash scripts/services.sh
mvn -B -q compile
bash scripts/services.sh mongo ldap wechat platform
exec mvn -B jetty:run
