#!/usr/bin/env bash
# Run by Maven: unpacks the AARs in target/aar (classes into target/classes), then Debian's aapt packs
# every resource into target/resources.ap_ and writes the libraries' R classes.
set -euo pipefail
capacitor=$1
mkdir -p target/classes target/generated-sources/r target/assets
res=(-S src/main/res -S "$capacitor/res")
pacotes=()
for aar in target/aar/*.aar; do
  pasta=${aar%.aar}
  rm -rf "$pasta" && unzip -q -o "$aar" -d "$pasta"
  [ -f "$pasta/classes.jar" ] && unzip -q -o "$pasta/classes.jar" -d target/classes
  if [ -d "$pasta/res" ]; then
    # aapt wants ids declared as items.
    sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' "$pasta"/res/values*/*.xml 2>/dev/null || true
    res+=(-S "$pasta/res")
    pacotes+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$pasta/AndroidManifest.xml" | head -1)")
  fi
done
cp "$capacitor/assets/native-bridge.js" target/assets/
extras=$(IFS=:; echo "${pacotes[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A target/assets \
  -I target/android-14.jar -F target/resources.ap_ -J target/generated-sources/r \
  --custom-package com.getcapacitor.android --extra-packages "$extras"
