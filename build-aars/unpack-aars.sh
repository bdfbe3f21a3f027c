#!/usr/bin/env bash
# Unzips classes.jar (and libs/*.jar) of every AAR under $1 into the classes folder $2.
set -euo pipefail
aars=$1; classes=$2; parts=$(dirname "$classes")/aar-parts
rm -rf "$parts"; mkdir -p "$parts" "$classes"
for aar in "$aars"/*/*.aar; do
  part="$parts/$(basename "$aar" .aar)"
  mkdir -p "$part"
  unzip -qo "$aar" 'classes.jar' 'libs/*.jar' -d "$part" 2>/dev/null || unzip -qo "$aar" 'classes.jar' -d "$part" || true
done
for jar in "$parts"/*/classes.jar "$parts"/*/libs/*.jar; do
  [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$classes"
done
exit 0
