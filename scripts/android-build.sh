#!/usr/bin/env bash
# Android build steps Maven has no plugin for: the sources to compile (less the pom's exclude
# list), the AARs' classes, R and the resource apk from Debian's aapt2, the Robolectric test
# config, and the native library libnativestatemachine.so (cmake).
# Usage: android-build.sh <basedir> <build dir> <excludes, comma separated, relative to src/main/java>
set -euo pipefail
base=$1; t=$2; excludes=${3:-}
app_id=air.com.evvavel
framework=/usr/share/android-framework-res/framework-res.apk

# Sources: src/main/java less the excluded files.
rm -rf "$t/src" && mkdir -p "$t/src" && cp -r "$base/src/main/java/." "$t/src/"
IFS=, read -ra ex <<< "$(echo "$excludes" | tr -d " \n")"
for f in "${ex[@]}"; do f=$(echo "$f" | xargs); [ -n "$f" ] && rm -rf "$t/src/$f"; done

# AAR classes (and jars under libs/) onto the class paths.
mkdir -p "$t/classes" "$t/test-classes"
for aar in "$t"/aar/*.aar "$t"/aar-test/*.aar; do
  [ -f "$aar" ] && rm -rf "${aar%.aar}" && unzip -qo "$aar" -d "${aar%.aar}"
done
for dir in "$t"/aar/* "$t"/aar-test/*; do
  [ -d "$dir" ] || continue
  out=$t/classes; case $dir in "$t"/aar-test/*) out=$t/test-classes;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
done

# Resources: the AARs' res as overlays in order, the app's last, linked against Debian's framework.
res=$t/res-build; rm -rf "$res" && mkdir -p "$res/flat" "$t/generated-sources/r"
sed "s/\${applicationId}/$app_id/g" "$base/src/main/AndroidManifest.xml" > "$t/AndroidManifest.xml"
overlays=(); packages=()
for dir in "$t"/aar/*; do
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
  name=$(basename "$dir")
  aapt2 compile --dir "$dir/res" -o "$res/flat/$name.zip"
  overlays+=(-R "$res/flat/$name.zip")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
aapt2 compile --dir "$base/src/main/res" -o "$res/flat/app.zip"
overlays+=(-R "$res/flat/app.zip")
extra=$(IFS=:; echo "com.evvavel.sdk:${packages[*]}")
aapt2 link -I "$framework" --manifest "$t/AndroidManifest.xml" --auto-add-overlay \
  "${overlays[@]}" -A "$base/src/main/assets" --custom-package com.evvavel --extra-packages "$extra" \
  --java "$t/generated-sources/r" -o "$t/resources.apk"

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$t/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$t/resources.apk
android_custom_package=com.evvavel
PROPS

# Native engine.
if [ -f "$base/src/main/cpp/CMakeLists.txt" ]; then
  cmake -S "$base/src/main/cpp" -B "$t/cmake" -DCMAKE_BUILD_TYPE=Release > /dev/null
  cmake --build "$t/cmake" -j 2 > /dev/null
fi
