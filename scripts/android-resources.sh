#!/usr/bin/env bash
# Called by the build (pom.xml, generate-sources) with the AAR files as arguments:
# unpacks each AAR, puts its classes into the main output, and makes R and the resource APK
# with Debian's aapt; Robolectric finds them through com/android/tools/test_config.properties.
set -e
OUT=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $OUT/aar $OUT/generated-sources/r
mkdir -p $OUT/aar $OUT/generated-sources/r $OUT/classes $OUT/test-classes/com/android/tools
res=() packages=()
for aar in "$@"; do
  dir=$OUT/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d $OUT/classes -x 'META-INF/*'; fi
  if [ -d "$dir/res" ]; then
    # aapt v1 takes no <id name="…"/> shorthand
    find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$dir/res")
  fi
  packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"))
done
extra=${packages[*]}
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "${extra// /:}" -I $FRAMEWORK -J $OUT/generated-sources/r -F $OUT/resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/$OUT/resources.ap_" \
  "$PWD/src/main/AndroidManifest.xml" > $OUT/test-classes/com/android/tools/test_config.properties
