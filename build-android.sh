#!/usr/bin/env bash
# Called by Maven (generate-sources) with the build directory. Unpacks the classes of the AARs that
# the dependency plugin copied (Maven puts no AAR on a class path) and compiles src/main/res with
# Debian's aapt into the resource package that Robolectric reads, generating com.etermax.xmediator.core.R
# and the R classes that androidx.core and its pooling container read at run time.
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"

unpack() { # unpack <aar folder> <classes folder>
    for aar in "$1"/*.aar; do
        local dir="$target/aar/unpacked/$(basename "$aar" .aar)"
        rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then (cd "$2" && jar xf "$jar"); fi
        done
    done
}
unpack "$target/aar/main" "$target/classes"
unpack "$target/aar/test" "$target/test-classes"

# aapt links against API 29 here: drop the newer android:lStar and write ids in the form it reads.
libraries=()
for res in "$target"/aar/unpacked/*/res; do
    case $res in */recyclerview-*) continue ;; esac
    find "$res" -name '*.xml' -path '*/values*' -exec sed -i \
        -e '/<attr name="android:lStar"\/>/d' \
        -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' {} +
    libraries+=(-S "$res")
done

aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${libraries[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --custom-package com.etermax.xmediator.core \
    --extra-packages androidx.core:androidx.customview.poolingcontainer \
    -J "$target/generated-sources/r" -F "$target/resources.apk"

# androidx.core reads this index, which aapt against API 29 leaves out; it stands where lStar does.
core_r="$target/generated-sources/r/androidx/core/R.java"
sed -i 's/^\( *\)public static final int ColorStateListItem_lStar *= *\([0-9]*\);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' "$core_r"
