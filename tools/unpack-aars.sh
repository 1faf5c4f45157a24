#!/usr/bin/env bash
# Maven puts no AAR on a class path: this unzips each AAR's classes into target/classes (test
# AARs into target/test-classes) and has Debian's aapt make the R classes the libraries need.
set -euo pipefail
t=target
rm -rf "$t/aarx" "$t/r"
mkdir -p "$t/aarx" "$t/r" "$t/classes" "$t/test-classes"
packages=() resources=()
for aar in "$t"/aar/*/*.aar; do
    scope=$(basename "$(dirname "$aar")")
    out="$t/classes"; [ "$scope" = test ] && out="$t/test-classes"
    dir="$t/aarx/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    [ "$scope" = test ] && continue
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    if [ -d "$dir/res" ]; then
        # This aapt knows ids only as items, and not the API 31 attribute lStar.
        for values in "$dir"/res/values*/values*.xml; do
            [ -f "$values" ] && sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' "$values"
        done
        resources+=(-S "$dir/res")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -J "$t/r" -F "$t/resources.ap_" -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk --auto-add-overlay --non-constant-id \
    --custom-package "${packages[0]}" --extra-packages "$extra" "${resources[@]}"
javac -nowarn -d "$t/classes" $(find "$t/r" -name R.java)
