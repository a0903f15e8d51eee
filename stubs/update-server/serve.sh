#!/usr/bin/env bash
# Stand-in for the RentaRix update server (UpdateManager, setting rentarix.update.url).
# Prepares timestamp.txt (12 digits), version.txt (newer than UpdateManager.VERSION), latest.jar
# (the built target/RentaRixBrowser.jar) and checksum.sha256 in a folder and serves that folder on
# 127.0.0.1 with python3's http.server.
#
# Usage:  stubs/update-server/serve.sh [PORT] [VERSION]      (defaults: 8090, 1.0.81)
# Then:   java -Drentarix.update.url=http://127.0.0.1:PORT -jar target/RentaRixBrowser.jar
# The folder is target/update-server; edit its checksum.sha256 to try a failed verification.
set -euo pipefail
port=${1:-8090}
version=${2:-1.0.81}
root=$(cd "$(dirname "$0")/../.." && pwd)
dir=$root/target/update-server

mkdir -p "$dir"
date +%Y%m%d%H%M > "$dir/timestamp.txt"
echo "$version" > "$dir/version.txt"
cp "$root/target/RentaRixBrowser.jar" "$dir/latest.jar"
(cd "$dir" && sha256sum latest.jar > checksum.sha256)
echo "[UpdateServerStub] Serving v$version from $dir on http://127.0.0.1:$port"
exec python3 -m http.server "$port" --bind 127.0.0.1 --directory "$dir"
