#!/usr/bin/env bash
# Build step run by Maven at generate-sources: puts the classes of the AARs that Maven copied to
# target/aars on the class path (target/classes), then has Debian's aapt build the resource package
# (app + libraries) and the libraries' R classes. The app's own R.java stays as it is.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
work=$target/aar-res
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work" "$target/classes" "$target/generated-sources/r"
res=()
packages=()
for aar in "$target"/aars/*.aar; do
    dir=$work/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
    done
    if [ -d "$dir/res" ]; then
        # aapt v1 rejects <id name="x"/> in values files.
        find "$dir/res" -path '*/values*' -name '*.xml' \
            -exec sed -i 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' {} +
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        [ "$package" = androidx.appcompat ] || packages+=("$package")
    fi
done
# Stale AARs of an older version would be "already defined" on the next run.
rm -rf "$target/aars"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --custom-package androidx.appcompat --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
