#!/usr/bin/env bash
# Runs Debian's aapt over the app's res/ and every AAR's res/: makes R for the app and for each
# library package, and the resource APK that Robolectric loads. Also puts the AARs' classes on
# the class path (target/classes) and writes Robolectric's test_config.properties.
# With "--r-only DIR" it only writes R into DIR (for build/check.sh).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
r_dir="$T/generated-sources/r"
if [ "${1:-}" != "--r-only" ]; then
  rm -rf "$T/aars" "$T/aar-classes" "$r_dir"
  mkdir -p "$T/aars" "$T/aar-classes" "$T/classes" "$T/test-classes/com/android/tools"
  : > "$T/aar-res.txt"
  : > "$T/aar-packages.txt"
  for aar in "$T"/aar-files/*.aar; do
    dir="$T/aars/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$T/aar-classes"
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/aar-classes"; done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      echo "$dir/res" >> "$T/aar-res.txt"
      sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1 >> "$T/aar-packages.txt"
    fi
  done
  rm -rf "$T/aar-classes/META-INF"
  cp -r "$T/aar-classes/." "$T/classes/"
  apk_args=(-F "$T/resources.ap_")
else
  r_dir="$2"
  apk_args=()
fi
mkdir -p "$r_dir"
res_args=()
while IFS= read -r res; do res_args+=(-S "$res"); done < "$T/aar-res.txt"
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$FRAMEWORK" -J "$r_dir" "${apk_args[@]}" \
  --extra-packages "$(paste -sd: "$T/aar-packages.txt")"
if [ "${1:-}" != "--r-only" ]; then
  cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(pwd)/$T/resources.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_custom_package=com.fenmelio.chatmeydanim
PROPS
fi
