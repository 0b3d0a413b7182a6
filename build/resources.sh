#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AndroidX/zxing AARs, puts their classes
# on the class path, runs Debian's aapt over the app's and the libraries' resources (R.java for
# all of them and the resource APK) and tells Robolectric where that APK and the manifest are.
set -euo pipefail
framework="$1"
top=$(pwd)
t="$top/target"
mkdir -p "$t/aar-x" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res_args=()
pkgs=()
for aar in "$t"/aar/*.aar; do
  d="$t/aar-x/$(basename "$aar" .aar)"
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
    if [ -d "$d/res" ]; then
      find "$d/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    fi
  fi
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -x 'META-INF/*' -d "$t/classes"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A src/main/assets -I "$framework" -J "$t/generated-sources/r" -F "$t/resources.ap_" \
  --extra-packages "$extra"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$t/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$top/src/main/assets
P
