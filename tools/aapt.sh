#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin
# (copy-dependencies, includeTypes=aar) has copied every AAR of the build into target/aar/.
#  1. unzips each AAR into target/aar-x/, merges each AAR's classes.jar (+ libs/*.jar) into target/classes (compile + test classpath)
#  2. runs aapt v1: R.java for com.dormevex.emu (--custom-package), com.dormevex.ads, com.dormevex.billing
#     and every library package, and target/resources.ap_
#  3. writes com/android/tools/test_config.properties for Robolectric (binary resources)
set -euo pipefail
B=$(cd "${1:-.}" && pwd); T="$B/target"
FW=/usr/share/android-framework-res/framework-res.apk
AAPT=${AAPT:-aapt}
command -v "$AAPT" >/dev/null && [ -f "$FW" ] || {
  echo "aapt.sh: needs Debian packages: apt-get install -y aapt android-framework-res" >&2; exit 1; }

GEN="$T/generated-sources/r"; rm -rf "$GEN"; mkdir -p "$GEN" "$T/classes"
res=(); pkgs=(com.dormevex.ads com.dormevex.billing)   # app packages whose code uses R without an import
rm -rf "$T/aar-x"
for f in "$T"/aar/*.aar; do            # copied there by maven-dependency-plugin:copy-dependencies
  d="$T/aar-x/$(basename "$f" .aar)"; mkdir -p "$d"
  unzip -qo "$f" 'classes.jar' 'libs/*.jar' 'res/*' 'R.txt' 'AndroidManifest.xml' -d "$d" 2>/dev/null || [ $? -eq 11 ]
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"; done
  if [ -d "$d/res" ] && [ -s "$d/R.txt" ]; then
    # framework-res.apk is API 29: resources qualified -v30 and up may reference newer
    # framework resources (e.g. @android:color/system_neutral1_1000) -> drop those folders
    find "$d/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?' -exec rm -rf {} +
    # AAPT2-era syntax that aapt v1 rejects:
    #  <id name="x"/>                     -> <item type="id" name="x"/>
    #  <attr format="float" name="android:alpha"/> (re-declaring a framework attr) -> drop format
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
      -e 's#<dimen name="([^"]+)">([-0-9.]+%p?)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
    # aapt v1 rejects forward references "@id/x" to ids first declared later ("@+id/x"):
    # declare every id of the library's R.txt up front
    mkdir -p "$d/res/values"
    awk '$2=="id"{print "  <item type=\"id\" name=\""$3"\"/>"}' "$d/R.txt" |
      { echo "<resources>"; cat; echo "</resources>"; } > "$d/res/values/zz_aapt1_ids.xml"
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
assets=(); [ -d "$B/src/main/assets" ] && assets=(-A "$B/src/main/assets")
# first -S wins on duplicates: app res first, then libraries.
# The manifest package is com.dormevex.g0000001 (the code calls getIdentifier(name, type, getPackageName()));
# R itself is generated in com.dormevex.emu.
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" "${res[@]}" "${assets[@]}" \
  -I "$FW" --min-sdk-version 21 --target-sdk-version 34 \
  --custom-package com.dormevex.emu \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$GEN" -F "$T/resources.ap_"

mkdir -p "$T/classes/com/android/tools"
cat > "$T/classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.dormevex.emu
P
