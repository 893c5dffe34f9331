#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (classes into target/classes, test-only ones into
# target/test-classes), runs Debian's aapt to make R and the resource package, and writes the
# test_config.properties that points Robolectric at that package.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/aars/x
res=() pkgs=()
for aar in $T/aars/all/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aars/x/$name
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    out=$T/test-classes
    if [ -f "$T/aars/main/$name.aar" ]; then
        out=$T/classes
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            res+=(-S "$dir/res")
            pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
        fi
    fi
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" '*.class' -d "$out" || [ $? -eq 11 ]
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/generated-sources/r -F $T/minytoy.ap_
echo "android_resource_apk=$(pwd)/$T/minytoy.ap_" > $T/test-classes/com/android/tools/test_config.properties
