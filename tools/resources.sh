#!/usr/bin/env bash
# Unpacks the support library's aars into the build and makes R and resources.ap_ with aapt.
# Usage: resources.sh <project dir> <target dir>
set -euo pipefail
base=$1
target=$2
framework=/usr/share/android-framework-res/framework-res.apk
out=$target/aars/unpacked
rdir=$target/generated-sources/r
mkdir -p "$out" "$rdir" "$target/classes" "$target/test-classes/com/android/tools"
res_args=(-S "$base/src/main/res")
packages=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$out/$name
    rm -rf "$dir"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$target/classes"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
assets_args=()
if [ -d "$base/src/main/assets" ]; then
    assets_args=(-A "$base/src/main/assets")
fi
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" \
    "${assets_args[@]}" -I "$framework" -J "$rdir" -F "$target/resources.ap_" \
    ${extra:+--extra-packages "$extra"}
{
    echo "android_resource_apk=$target/resources.ap_"
    echo "android_merged_manifest=$base/src/main/AndroidManifest.xml"
    echo "android_custom_package=com.mivorio.dev756127.app887496"
    if [ -d "$base/src/main/assets" ]; then
        echo "android_merged_assets=$base/src/main/assets"
    fi
} > "$target/test-classes/com/android/tools/test_config.properties"
