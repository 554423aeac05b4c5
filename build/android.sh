#!/usr/bin/env bash
# Run by Maven at generate-sources. Maven has copied the AARs to target/aar/<artifact>.aar: this
# unpacks them, gathers their classes into target/aar-classes, has Debian's aapt
# write R.java for the app and each AAR's package plus the resource package Robolectric loads,
# and names that package in Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
rm -rf "$T/aar-classes" "$T/generated-sources/r" "$T/aar"/*/
mkdir -p "$T/aar-classes" "$T/generated-sources/r" "$T/generated-test-resources/robolectric/com/android/tools"
res=() packages=()
for file in "$T"/aar/*.aar; do
    aar=${file%.aar}
    mkdir -p "$aar" && (cd "$aar" && jar xf "$file")
    [ -f "$aar/classes.jar" ] && (cd "$T/aar-classes" && jar xf "$aar/classes.jar")
    if [ -d "$aar/res" ]; then
        res+=(-S "$aar/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/generated-test-resources/robolectric/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$T/resources.ap_
android_custom_package=talbevan.com.smartdashcam
PROPS
