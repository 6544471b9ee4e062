#!/usr/bin/env bash
# Builds the resources with Debian's aapt: the app's res/ plus every AAR's res/, unpacking each AAR in its folder, giving
# the resource apk for Robolectric and the libraries' R classes. Usage: resources.sh AAR_DIR APK R_DIR
set -euo pipefail
aars=$1 apk=$2 rdir=$3
for f in "$aars"/*.aar; do
  rm -rf "${f%.aar}" && mkdir "${f%.aar}" && (cd "${f%.aar}" && jar xf "$f")
done
# aapt 1 reads neither <id name="x"/> nor the API 31 attribute android:lStar.
find "$aars" -path '*/res/values*/*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
args=(-S src/main/res) pkgs=
for d in "$aars"/*/; do
  [ -d "$d/res" ] && args+=(-S "$d/res")
  pkgs=$pkgs:$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
done
mkdir -p "$rdir"
aapt package -f -m --auto-add-overlay --extra-packages "${pkgs#:}" \
  -I /usr/share/android-framework-res/framework-res.apk -M src/main/AndroidManifest.xml \
  "${args[@]}" -A src/main/assets -F "$apk" -J "$rdir"
# The app keeps its own R.java.
rm -r "$rdir/com/pelvaLio"
