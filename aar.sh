#!/bin/bash
# Build step run by Maven (exec-maven-plugin): unpacks the AARs that the dependency plugin
# copied to target/aar/{main,test}, puts their classes on the (test) classpath and hands
# their resources to Debian's aapt, which writes R for the app and for each AAR package
# with resources, and the resource APK that Robolectric reads.
set -e
cd "$(dirname "$0")/target"
res=() packages=()
for aar in aar/test/*.aar; do
    name=$(basename "$aar" .aar) dir=aar/unpacked/$name
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    if [ -e "aar/main/$name.aar" ]; then
        unzip -qo "$dir/classes.jar" -d classes
        [ -d "$dir/res" ] && res+=(-S "$dir/res")
        [ -s "$dir/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    else
        unzip -qo "$dir/classes.jar" -d test-classes
    fi
done
rm -rf generated-sources/r && mkdir -p generated-sources/r
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.ap_ \
    ${extra:+--extra-packages "$extra"}
