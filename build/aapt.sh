#!/bin/bash
# Build step run by Maven in generate-sources (see pom.xml):
#  1. unpacks every AAR that Maven copied into target/aar/ and puts its classes on the class path
#     (target/classes, which the compile and the tests both read);
#     (build/Jetify.java moves the AARs built on the old support library to AndroidX);
#  2. runs Debian's aapt over the app's and the AARs' resources: it writes R.java for the app
#     and, with --extra-packages, for each library, and packages target/resources.apk;
#  3. writes com/android/tools/test_config.properties, which tells Robolectric where that APK,
#     the manifest and the assets are.
set -euo pipefail
cd "$(dirname "$0")/.."
ROOT=$(pwd)
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/generated-sources/r $T/test-classes/com/android/tools src/main/assets

jetify=()
res_args=()
pkgs=()
for a in $T/aar/*.aar; do
  d=${a%.aar}
  if [[ ! -f $d/.unpacked ]]; then
    mkdir -p "$d" && unzip -qo "$a" -d "$d"
    [[ -f $d/classes.jar ]] && unzip -qo "$d/classes.jar" -d $T/classes
    for j in "$d"/libs/*.jar; do [[ -f $j ]] && unzip -qo "$j" -d $T/classes; done
    # this aapt reads <id name="x"/> only in its older form <item type="id" name="x"/>
    [[ -d $d/res ]] && grep -rlZ '<id name=' "$d/res" | xargs -0r sed -i -E 's|<id name="([^"]*)" */>|<item type="id" name="\1"/>|g' || true
    # built against the old support library: see build/Jetify.java
    case $d in */refresh-*) jetify+=($T/classes/com/scwang) ;; */ucrop-*) jetify+=($T/classes/com/yalantis)
      sed -i 's/android\.support\.v7\.widget\.Toolbar/androidx.appcompat.widget.Toolbar/g' "$d"/res/layout/*.xml ;; esac
    touch "$d/.unpacked"
  fi
  if [[ -d $d/res ]] && [[ -n $(ls -A "$d/res") ]]; then
    res_args+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
((${#jetify[@]})) && java -cp "$(ls $T/asm/*.jar | paste -sd: -)" build/Jetify.java "${jetify[@]}"
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" \
  -A src/main/assets \
  -I "$FRAMEWORK" \
  --extra-packages "$extra" \
  -J $T/generated-sources/r \
  -F $T/resources.apk

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$ROOT/$T/resources.apk
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_merged_assets=$ROOT/src/main/assets
android_custom_package=com.pririto.photoprint
PROPS
