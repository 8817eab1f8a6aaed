#!/bin/bash
# Unpacks the support library AARs (classes into target/classes, res for aapt) and has Debian's
# aapt write R for the app and each library package, and target/app.ap_ for Robolectric.
set -e
cd "$(dirname "$0")"
res=() pkgs=()
mkdir -p target/classes target/generated-sources/r target/aar
for aar in target/aars/*.aar; do
    name=$(basename "$aar" .aar)
    rm -rf "target/aar/$name" && unzip -qo "$aar" -d "target/aar/$name"
    [ -f "target/aar/$name/classes.jar" ] && unzip -qo "target/aar/$name/classes.jar" -d target/classes
    [ -d "target/aar/$name/res" ] && res+=(-S "target/aar/$name/res")
    if [ -s "target/aar/$name/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "target/aar/$name/AndroidManifest.xml")")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J target/generated-sources/r -F target/app.ap_
