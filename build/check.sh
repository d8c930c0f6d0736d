#!/usr/bin/env bash
# Developer check: compiles everything (app, stubs, fresh R) into a private temp dir, so several
# checks can run at once beside Maven. Prints javac's errors; with an argument, only the errors
# of files whose path contains it. Needs one "mvn -o -q generate-sources" run first.
set -uo pipefail
cd "$(dirname "$0")/.."
tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT
bash build/aapt.sh --r-only "$tmp/r" > "$tmp/aapt.log" 2>&1 || { grep -v 'skipping' "$tmp/aapt.log"; exit 1; }
find src/main/java stubs "$tmp/r" -name '*.java' > "$tmp/files"
javac -nowarn -Xmaxerrs 100000 -encoding UTF-8 -source 8 -target 8 -d "$tmp/out" \
  -cp "$(cat target/cp.txt):target/aar-classes" @"$tmp/files" > "$tmp/javac.log" 2>&1
if [ -n "${1:-}" ]; then
  grep -A3 -- "$1.*error:" "$tmp/javac.log" | grep -v '^--$'
  echo "errors here: $(grep -c -- "$1.*error:" "$tmp/javac.log")  total: $(grep -c 'error:' "$tmp/javac.log")"
else
  grep -v '^Note:' "$tmp/javac.log"
fi
