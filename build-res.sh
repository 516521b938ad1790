#!/usr/bin/env bash
# Called by Maven (generate-sources): unpacks the AARs that dependency:copy-dependencies left in
# target/aars, puts their classes into target/classes, and runs Debian's aapt over the app's and the
# AARs' resources. aapt writes R for the app and for every AAR package, and the resource apk that
# Robolectric reads through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
out=$PWD/target
mkdir -p "$out/classes/com/android/tools" "$out/generated-sources/r" "$out/aar"
res=() pkgs=()
for f in "$out"/aars/*.aar; do
  d=$out/aar/$(basename "$f" .aar)
  mkdir -p "$d"
  (cd "$d" && jar xf "$f")
  [ -f "$d/classes.jar" ] && (cd "$out/classes" && jar xf "$d/classes.jar")
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
rm -rf "$out/classes/META-INF"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/generated-sources/r" --extra-packages "$extra" -F "$out/resources.ap_"
cat > "$out/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.milatra.www.mrchemistry
PROPS
