#!/bin/bash
# Run by Maven (exec-maven-plugin, phase generate-sources) in the project directory, after
# maven-dependency-plugin copied every AAR to target/aar/all (all scopes) and target/aar/main
# (compile+runtime scope). Unpacks the AARs' classes (an apklib, viewpagerindicator, leaves its
# sources in src/ for Maven), runs aapt once (R.java for the app and
# every library package + the resources apk) and writes Robolectric's test_config.properties.
set -euo pipefail
fw=/usr/share/android-framework-res/framework-res.apk
res=(-S src/main/res) pkgs=()
for aar in target/aar/all/*.aar target/aar/all/*.apklib; do
  name=$(basename "${aar%.*}"); dir=target/aar/x/$name
  rm -rf "$dir"; mkdir -p "$dir"; unzip -q "$aar" -d "$dir"
  out=target/test-classes; [ -e "target/aar/main/$name.aar" ] && out=target/classes
  mkdir -p "$out"
  # an apklib's libs/ holds an old support-v4 jar that would hide 28.0.0: take only AARs' jars
  [ "${aar##*.}" = aar ] && for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
  done
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
mkdir -p target/generated-sources/r target/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -I "$fw" -M src/main/AndroidManifest.xml "${res[@]}" \
  -A src/main/assets -J target/generated-sources/r -F target/resources.ap_ \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)"
cat > target/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=com.dordafen.metro.hongkong
EOF
