#!/usr/bin/env bash
# Puts the AARs' classes into target/classes and builds the resource table and R classes with aapt.
# $1: the AAR paths, as maven-dependency-plugin's build-classpath gives them (':'-separated).
set -euo pipefail
aars="${1:-}"
out=target
stamp="$out/android.stamp"
sig=$( { echo "$aars"; find src/main/res src/main/assets src/main/AndroidManifest.xml -type f -printf '%p %s %T@\n' | sort; } | md5sum | cut -d' ' -f1)
if [ -f "$stamp" ] && [ "$(cat "$stamp")" = "$sig" ] && [ -f "$out/resources.ap_" ]; then
  exit 0
fi
mkdir -p "$out/classes" "$out/aars" "$out/generated-sources/aapt"
res_args=(-S src/main/res)
packages=()
IFS=':' read -ra paths <<< "$aars"
for aar in "${paths[@]}"; do
  [ -n "$aar" ] || continue
  dir="$out/aars/$(basename "$aar" .aar)"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
  fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out/classes" -x 'META-INF/*'
  done
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -d "$dir/res" ] && [ -n "$pkg" ] && packages+=("$pkg")
done
extra=$(IFS=':'; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  "${res_args[@]}" -A src/main/assets \
  -J "$out/generated-sources/aapt" --extra-packages "$extra" \
  -F "$out/resources.ap_"
echo "$sig" > "$stamp"
