#!/bin/bash
# Compiles the whole tree (src/main/java, stubs/java and the generated R), regardless of the
# build's list of left-out files, and prints the number of compile errors per package.
# The Kotlin files are compiled first (into target/classes, as the build does); the Java
# classes go to a temporary folder.
# Usage: bash build/whole-tree.sh [-v FILE]   (-v FILE also writes the errors to FILE)
set -uo pipefail
cd "$(dirname "$0")/.."
mvn -B -q generate-sources dependency:build-classpath -Dmdep.outputFile=target/cp.txt >/dev/null 2>&1 ||
  { echo "generate-sources failed (aapt or dependencies): run mvn -B generate-sources"; exit 1; }
tmp=$(mktemp -d)
mvn -B org.jetbrains.kotlin:kotlin-maven-plugin:compile@compile 2>&1 | grep -E '^\[ERROR\] /.*\.kt' |
  sed -E 's#^\[ERROR\] '"$PWD"'/##; s#\.kt: \(([0-9]+), [0-9]+\)#.kt:\1: error:#' > "$tmp/ktlog"
find src/main/java stubs/java target/generated-sources/r -name '*.java' > "$tmp/files"
javac -nowarn -encoding UTF-8 --release 17 -proc:none -Xmaxerrs 100000 -d "$tmp/out" \
  -cp "target/classes:$(cat target/cp.txt)" @"$tmp/files" > "$tmp/log" 2>&1
cat "$tmp/ktlog" >> "$tmp/log"
[[ ${1:-} == -v ]] && cp "$tmp/log" "$2"
echo "Compile errors per package (whole tree):"
grep -E '\.(java|kt):[0-9]+: error' "$tmp/log" | sed -E 's#^(src/main/java/|stubs/java/)?##; s#/[^/]*\.(java|kt):.*##; s#/#.#g' |
  sort | uniq -c | sort -k2 | awk '{printf "  %6d  %s\n", $1, $2; t+=$1} END {printf "  %6d  total\n", t}'
rm -rf "$tmp"
exit 0
