#!/usr/bin/env bash
# Expands classes.jar (and libs/*.jar) of every .aar in $1 into the class folder $2, with the JDK's jar tool.
set -euo pipefail
aars=$(cd "$1" && pwd); out=$2
mkdir -p "$out"; out=$(cd "$out" && pwd)
work=$(mktemp -d); trap 'rm -rf "$work"' EXIT
for aar in "$aars"/*.aar; do
  d="$work/$(basename "$aar" .aar)"; mkdir -p "$d"
  (cd "$d" && jar xf "$aar")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && (cd "$out" && jar xf "$j")
  done
done
rm -rf "$out/META-INF/MANIFEST.MF"
