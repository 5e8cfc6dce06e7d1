#!/usr/bin/env bash
# Starts the backend stand-in (stubs/server.py) and the app against it under Robolectric; the
# screen is saved to target/app-screen.png. Usage: bash run-app.sh [port]
set -euo pipefail
cd "$(dirname "$0")"
port=${1:-8080}
mkdir -p target
python3 stubs/server.py --port "$port" > target/stand-in.log 2>&1 &
trap 'kill $!' EXIT
sleep 1
mvn -q -B test -Dtest=AppRun -Dsurefire.failIfNoSpecifiedTests=false \
  -Devnevik.baseUrl="http://127.0.0.1:$port/app/" \
  -Devnevik.versionUrl="http://127.0.0.1:$port/downloads/app_versions.json"
echo "Screen: target/app-screen.png; stand-in log: target/stand-in.log"
