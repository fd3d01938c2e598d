#!/usr/bin/env bash
# Android part of the Maven build (run by exec-maven-plugin in generate-sources, after the AARs are copied).
# Unpacks the AARs copied to target/aar, puts their classes into target/classes, runs aapt (R classes and
# target/resources.ap_) and writes Robolectric's test_config.properties.  Usage: build-resources.sh <app package>
set -euo pipefail
pkg=$1 t=$PWD/target
u=$t/aar-unpacked r=$t/generated-sources/r cfg=$t/test-classes/com/android/tools
rm -rf "$u" "$r"; mkdir -p "$u" "$r" "$t/classes" "$cfg"
res=(-S src/main/res) extra=()
for aar in "$t"/aar/*.aar; do
  d=$u/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$t/classes"; done
  if [ -d "$d/res" ]; then
    # aapt v1 rejects aapt2's <id name="x"/> shorthand
    find "$d/res" -path '*/values*/*.xml' -exec sed -i 's#<id #<item type="id" #g; s#</id>#</item>#g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${extra[*]}")" -J "$r" -F "$t/resources.ap_"
javac -nowarn --release 17 -d "$t/classes" $(find "$r" -name '*.java')
cat > "$cfg/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=$pkg
PROPS
