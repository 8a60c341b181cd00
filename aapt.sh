#!/bin/bash
# Makes R.java and the resource apk with Debian's aapt from src/main/res and the support AARs' res,
# unpacks the AARs' classes, and points Robolectric at the result.
set -e
base=$1; cd "$2"
S=''; P=''
for a in aars/*.aar; do
  d=${a%.aar}; unzip -q -o "$a" -d "$d"
  [ -d "$d/res" ] && S="$S -S $d/res"
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  unzip -q -o "$d/classes.jar" -d classes -x 'META-INF/*' || [ $? = 11 ] # 11: only META-INF inside
done
aapt package -f -m -J generated-sources/r -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" $S \
  -A "$base/src/main/assets" -0 wav --auto-add-overlay --extra-packages "${P#:}" \
  -I /usr/share/android-framework-res/framework-res.apk -F resources.ap_
mkdir -p test-classes/com/android/tools
printf 'android_resource_apk=%s/resources.ap_\nandroid_merged_manifest=%s/src/main/AndroidManifest.xml\nandroid_merged_assets=%s/src/main/assets\nandroid_custom_package=com.selnoria.ML.ringtone.aja\n' \
  "$PWD" "$base" "$base" > test-classes/com/android/tools/test_config.properties
for a in test-aars/*.aar; do
  unzip -q -o -p "$a" classes.jar > tmp.jar && unzip -q -o tmp.jar -d test-classes -x 'META-INF/*'
done
