#!/bin/bash
# Run by Maven (initialize) from the project root: android-prep.sh <target dir>.
# Unpacks the AARs' classes onto the class path and links all resources with Debian's aapt/aapt2
# (apt-get install aapt android-framework-res) into a resources.ap_ that Robolectric reads.
set -euo pipefail
T=$1 A=$1/android FW=/usr/share/android-framework-res/framework-res.apk
[ -f "$FW" ] && command -v aapt2 >/dev/null || { echo "android-prep: apt-get install -y aapt android-framework-res" >&2; exit 1; }
CFG=$T/test-classes/com/android/tools/test_config.properties
if [ -f "$A/stamp" ] && [ -f "$CFG" ] && [ -d "$T/classes/androidx" ] &&
   [ -z "$(find pom.xml build-tools src/main/AndroidManifest.xml src/main/res -newer "$A/stamp" 2>/dev/null)" ]; then
  exit 0
fi
rm -rf "$A"; mkdir -p "$A/aar" "$A/flat" "$A/gen" "$A/lstar/res/values" "$T/classes" "$(dirname "$CFG")"

# AAR classes (and later their R) go to classes, or to test-classes for test-only AARs; compile their res.
declare -A dest_of
for aar in "$T"/aar/all/*.aar; do
  name=$(basename "$aar" .aar) x=$A/aar/$name dest=$T/test-classes
  [ -f "$T/aar/main/$name.aar" ] && dest=$T/classes
  unzip -qo "$aar" -d "$x"
  for jar in "$x"/classes.jar "$x"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$dest" -x META-INF/MANIFEST.MF; done
  dest_of[$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)]=$dest
  if [ -d "$x/res" ]; then aapt2 compile --dir "$x/res" -o "$A/flat/$name.zip"; fi
done
res=(); for z in "$A"/flat/*.zip; do res+=(-R "$z"); done
if [ -d src/main/res ]; then aapt2 compile --dir src/main/res -o "$A/app.zip"; res+=(-R "$A/app.zip"); fi  # last wins

# Debian's framework-res.apk is API 29; androidx.core needs android:lStar (API 31) too: a tiny add-on.
# aapt2 refuses package id 0x01, the old aapt builds it.
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$A/lstar/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
  > "$A/lstar/res/values/lstar.xml"
aapt package -f -x -M "$A/lstar/AndroidManifest.xml" -S "$A/lstar/res" -F "$A/lstar.apk"

aapt2 link -I "$FW" -I "$A/lstar.apk" --manifest src/main/AndroidManifest.xml --auto-add-overlay \
  --extra-packages "$(IFS=:; echo "${!dest_of[*]}")" --java "$A/gen" -o "$A/resources.ap_" "${res[@]}"
dest_of[ru.briderix.tsd]=$T/classes
for d in "$T/classes" "$T/test-classes"; do
  srcs=(); for p in "${!dest_of[@]}"; do [ "${dest_of[$p]}" != "$d" ] || srcs+=("$A/gen/${p//.//}/R.java"); done
  javac --release 17 -nowarn -d "$d" "${srcs[@]}"
done

printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=ru.briderix.tsd\n' \
  "$PWD/src/main/AndroidManifest.xml" "$A/resources.ap_" > "$CFG"
touch "$A/stamp"
