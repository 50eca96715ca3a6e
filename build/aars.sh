#!/usr/bin/env bash
# Unpacks the aar libraries of one scope (copied to target/aars/<scope> by maven-dependency-plugin)
# into a class folder, as an APK bundles them. For the compile scope it also makes, in one aapt run,
# R for the app, the SDK and every library, and target/resources.ap_ that Robolectric loads.
set -euo pipefail
scope=$1 out=$2 t=target
mkdir -p "$out" "$t/aar"
res=() pkgs=com.zennolor.hikariid.hikariidsdk
for aar in "$t/aars/$scope"/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  rm -rf "$d" && unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  [ "$scope" = compile ] || continue
  pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  if [ -d "$d/res" ]; then
    # aapt v1 knows neither <id name=.../> nor the framework attribute android:lStar.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
      -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g' {} +
    res+=(-S "$d/res")
  fi
done
[ "$scope" = compile ] || exit 0
rm -rf "$t/gen" && mkdir -p "$t/gen"
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -J "$t/gen" -F "$t/resources.ap_" \
  --extra-packages "$pkgs"
javac -nowarn -d "$out" $(find "$t/gen" -name R.java)
