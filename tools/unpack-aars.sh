#!/usr/bin/env bash
# unpack-aars.sh AAR_FILES_DIR AARS_DIR CLASSES_DIR: unzip each AAR once, classes.jar + libs/*.jar into CLASSES_DIR, then AarResFix
set -euo pipefail
files=$1 aars=$2 classes=$3 tools=$(cd "$(dirname "$0")" && pwd); mkdir -p "$aars" "$classes"
for f in "$files"/*.aar; do d=$aars/$(basename "$f" .aar); [ -d "$d" ] && continue
  mkdir -p "$d" && (cd "$d" && jar xf "$f") && rm -f "$aars/.resfixed"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && (cd "$classes" && jar xf "$j"); done; done
rm -rf "$classes/META-INF/MANIFEST.MF" "$classes/module-info.class"
[ -f "$aars/.resfixed" ] || { java "$tools/AarResFix.java" "$aars" && touch "$aars/.resfixed"; }
echo "unpack-aars: $(ls "$aars" | wc -l) AARs"
