#!/usr/bin/env bash
# copy-sources.sh LIST DEST SRC...: the compilers' one source tree = each SRC copied into DEST, less the files LIST names
# (LIST: one path under src/main/java a line, then "# why"; a line may be a glob; blank lines and lines starting with # are skipped)
set -euo pipefail
list=$1 dest=$2; shift 2; rm -rf "$dest"; mkdir -p "$dest"
for src in "$@"; do [ -d "$src" ] && cp -a "$src/." "$dest/"; done
n=0; while read -r path _; do [ -z "$path" ] || [ "${path:0:1}" = "#" ] && continue
  for f in "$dest"/$path; do [ -e "$f" ] && rm -rf "$f" && n=$((n+1)); done; done < "$list"
echo "copy-sources: $(find "$dest" -name '*.kt' -o -name '*.java' | wc -l) source files, $n left out"
