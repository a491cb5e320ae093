#!/usr/bin/env bash
# Builds and passes the tests: installs what is missing, starts MariaDB and Redis, loads the schema, then mvn verify.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v mvn >/dev/null || ! command -v javac >/dev/null; then
	apt-get update -qq && apt-get install -y -qq maven openjdk-17-jdk-headless
fi
bash scripts/services.sh reset
trap 'bash scripts/services.sh reset' EXIT # the seeded data again at the end, pass or fail
mvn -B verify
