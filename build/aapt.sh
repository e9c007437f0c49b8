#!/usr/bin/env bash
# Turns the AAR dependencies into classes and R, as Maven puts no AAR on a class path:
# unpacks each AAR's classes into target/classes (test-only AARs into target/test-classes),
# then links the app's resources with those of every AAR through Debian's aapt, and tells
# Robolectric where the linked resources are.
set -euo pipefail
target=$1
base=$(cd "$target/.." && pwd)
work=$target/aar
rm -rf "$work" && mkdir -p "$work" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res_args=() packages=()
for kind in main test; do
    out=$target/classes
    [ "$kind" = test ] && out=$target/test-classes
    for aar in "$target/aars/$kind"/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        [ "$kind" = test ] && [ -e "$target/aars/main/$name.aar" ] && continue
        dir=$work/$name
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qo "$jar" -d "$out"
        done
        if [ "$kind" = main ] && [ -d "$dir/res" ]; then
            res_args+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -J "$target/generated-sources/r" \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" \
    -A "$base/src/main/assets" \
    --extra-packages "$extra" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -F "$target/resources.ap_"
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.miderio.rate_this
PROPS
