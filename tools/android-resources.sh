#!/usr/bin/env bash
# Android build step run by Maven in generate-sources (pom.xml): puts the AARs' classes on the class path and links
# the app's resources with Debian's aapt2 into a resource apk and R classes.
# Arguments: project dir, build dir (target), framework-res.apk to link against.
set -euo pipefail
base=$1 target=$2 framework=$3
work=$target/android
rm -rf "$work" && mkdir -p "$work/flat" "$work/res" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

# Classes of each AAR (and its libs/*.jar): main scope into classes, test-only ones into test-classes.
unpack() { # $1 aar, $2 destination classes folder
    local dir=$work/res/$(basename "$1" .aar)
    mkdir -p "$dir" && unzip -qo "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    return 0
}
for aar in "$target"/aar/main/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$target"/aar/test/*.aar; do
    [ -f "$target/aar/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

# Compile each AAR's resources and the app's, then link them; R for the app's packages and each AAR package.
packages=com.fendavel.irisco
flats=()
for dir in "$work"/res/*/; do
    [ -f "$dir/AndroidManifest.xml" ] || continue
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        aapt2 compile --dir "$dir/res" -o "$work/flat/$(basename "$dir").zip"
        flats+=("$work/flat/$(basename "$dir").zip")
    fi
    [ -f "$dir/R.txt" ] && [ -s "$dir/R.txt" ] && packages=$packages:$pkg
done
aapt2 compile --dir "$base/src/main/res" -o "$work/flat/app.zip"
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt2 link -I "$framework" --manifest "$base/src/main/AndroidManifest.xml" --auto-add-overlay \
    --extra-packages "$packages" --java "$target/generated-sources/r" "${assets[@]}" \
    -o "$target/resources.ap_" "${flats[@]}" "$work/flat/app.zip"
