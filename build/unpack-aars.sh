#!/usr/bin/env bash
# Unpacks each AAR that maven-dependency-plugin copied to $1/aar-files into $1/aar/NAME
# (res and AndroidManifest.xml for aapt) and merges their classes.jar into $1/classes.
set -euo pipefail
target=$1
mkdir -p "$target/aar" "$target/classes"
for aar in "$target"/aar-files/*.aar; do
  name=$(basename "$aar" .aar)
  rm -rf "$target/aar/$name"
  mkdir -p "$target/aar/$name"
  unzip -q -o "$aar" -d "$target/aar/$name"
  for jar in "$target/aar/$name/classes.jar" "$target/aar/$name"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -x 'META-INF/MANIFEST.MF' -d "$target/classes"; fi
  done
done
