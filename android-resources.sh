#!/bin/bash
# Unpacks the Android libraries (aar) and builds R and the resource package with aapt,
# then tells Robolectric where the manifest, resources and assets are.
set -e
cd "$(dirname "$0")"
ROOT="$(pwd)"
T="$ROOT/target"
mkdir -p "$T/classes" "$T/assets" "$T/generated-sources/r" "$T/test-classes/com/android/tools"

RES_ARGS=()
PACKAGES=()
for AAR in "$T"/aar-files/*.aar; do
    NAME="$(basename "$AAR" .aar)"
    DIR="$T/aar/$NAME"
    rm -rf "$DIR" && mkdir -p "$DIR"
    unzip -q -o "$AAR" -d "$DIR"
    for JAR in "$DIR"/classes.jar "$DIR"/libs/*.jar; do
        [ -f "$JAR" ] && unzip -qq -o "$JAR" -x 'META-INF/*' -d "$T/classes"
    done
    [ -d "$DIR/assets" ] && cp -r "$DIR/assets/." "$T/assets/"
    if [ -d "$DIR/res" ]; then
        RES_ARGS+=(-S "$DIR/res")
        PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$DIR/AndroidManifest.xml" | head -1)")
    fi
done

EXTRA="$(IFS=:; echo "${PACKAGES[*]}")"
aapt package -f -m --auto-add-overlay --extra-packages "$EXTRA" \
    -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" -A "$T/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$T/assets
android_custom_package=pt.priravan.aircourts
EOF
