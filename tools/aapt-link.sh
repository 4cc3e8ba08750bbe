#!/usr/bin/env bash
# aapt-link.sh MAIN_DIR AARS_DIR TARGET APP_PACKAGE APPLICATION_ID -> TARGET/app-res.apk, R.java for every package, Robolectric's manifest
set -euo pipefail
main=$1 aars=$2 target=$3 app_pkg=$4 app_id=$5; gen=$target/generated-sources/aapt fw=$target/aapt-framework/android.apk
mkdir -p "$gen" "$target/merged-assets" "$target/test-classes"
for f in "$target"/test-aar-files/*.aar; do d=$target/test-aars/$(basename "$f" .aar); [ -f "$f" ] && [ ! -d "$d" ] || continue
  mkdir -p "$d" && (cd "$d" && jar xf "$f") && [ -f "$d/classes.jar" ] && (cd "$target/test-classes" && jar xf "$d/classes.jar"); done
rm -f "$target/test-classes/META-INF/MANIFEST.MF"
if [ -f "$target/app-res.apk" ] && [ -z "$(find "$main/AndroidManifest.xml" "$main/res" "$main/assets" "$aars/.resfixed" -newer "$target/app-res.apk" 2>/dev/null | head -1)" ]; then
  echo "aapt: app-res.apk is up to date"; exit 0; fi
[ -f "$fw" ] || (cd "$target/aapt-framework" && jar cfM "$fw" AndroidManifest.xml resources.arsc)   # android-all 14's table as an APK
res=() pkgs=(); [ -d "$main/res" ] && res+=(-S "$main/res")   # first -S wins: the app overrides libraries
for d in "$aars"/*/; do pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1); [ -n "$pkg" ] && pkgs+=("$pkg")
  [ -d "$d/res" ] && res+=(-S "${d%/}/res"); [ -d "$d/assets" ] && cp -r "$d/assets/." "$target/merged-assets/"; done
[ -d "$main/assets" ] && cp -r "$main/assets/." "$target/merged-assets/"
sed -e "s/package=\"$app_pkg\"/package=\"$app_id\"/" -e "s/android:name=\"\./android:name=\"$app_pkg./g" "$main/AndroidManifest.xml" > "$target/AndroidManifest.xml"
extra=$(printf '%s\n' "$app_id" "${pkgs[@]}" | sort -u | grep -vx "$app_pkg" | paste -sd: -)
cmd=(aapt package -f --auto-add-overlay --no-version-vectors -M "$main/AndroidManifest.xml" "${res[@]}" -A "$target/merged-assets" -I "$fw"
  --min-sdk-version 21 --target-sdk-version 34 --rename-manifest-package "$app_id" --extra-packages "$extra" -m -J "$gen" -F "$target/app-res.apk")
printf '%q ' "${cmd[@]}" > "$target/aapt-command.txt"; "${cmd[@]}"
echo "aapt: ${#pkgs[@]} library packages, $(find "$gen" -name R.java | wc -l) R.java, $(stat -c %s "$target/app-res.apk") bytes"
