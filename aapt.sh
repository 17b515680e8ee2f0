#!/bin/sh
# Unpacks the AARs and apklibs that Maven copied to target/aar: AAR classes go beside the app's,
# apklib sources into target/generated-sources/apklib; then aapt compiles every res/ into the
# R classes (one per library package) and the resource apk that Robolectric reads.
set -e
cd "$(dirname "$0")"
res=""; pkgs=""
mkdir -p target/classes target/generated-sources/r target/generated-sources/apklib target/test-classes/com/android/tools
for a in target/aar/*.aar target/aar/*.apklib; do
  [ -f "$a" ] || continue
  d="${a%.*}"; mkdir -p "$d"; (cd "$d" && jar xf "../$(basename "$a")")
  [ -f "$d/classes.jar" ] && (cd target/classes && jar xf "../../$d/classes.jar")
  [ -d "$d/src" ] && cp -r "$d/src/." target/generated-sources/apklib/
  [ -d "$d/res" ] && res="$res -S $d/res"
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
# the apklib's WebView views need android.util.FloatMath, which Android dropped
find target/generated-sources/apklib -name 'PullToRefreshWebView*.java' -delete
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
  -F target/resources.ap_ --extra-packages "${pkgs#:}:com.seltalin.omnicfglib"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.belritro.xiaobo\n' \
  "$PWD/target/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > target/test-classes/com/android/tools/test_config.properties
