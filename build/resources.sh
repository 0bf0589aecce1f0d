#!/usr/bin/env bash
# Build step run by Maven in generate-sources (see pom.xml):
# 1. unpacks each AAR dependency (copied to target/aar-files/) into target/aar/<artifact>/ and puts its
#    classes into target/classes, since Maven puts no AAR on a class path;
# 2. runs Debian's aapt to make R for the app and each library package, and target/resources.ap_ for Robolectric.
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
mkdir -p "$target/classes" "$target/generated-sources/r"

for file in "$target"/aar-files/*.aar; do
    dir="$target/aar/$(basename "$file" .aar)"
    if [ ! -d "$dir" ] || [ "$file" -nt "$dir" ]; then
        rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$file" -d "$dir"
    fi
done

res_args=()
packages=()
for aar in "$target"/aar/*/; do
    for jar in "$aar"classes.jar "$aar"libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
    done
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
    # Only the support library's resources are linked: the AndroidX ones that firebase-messaging brings
    # define the same attributes again, and the app uses none of them.
    case "$package" in
        android.support.*|android.arch.*)
            if [ -d "$aar/res" ]; then
                res_args+=(-S "$aar/res")
                packages+=("$package")
            fi ;;
    esac
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" \
    -A "$base/src/main/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_" \
    ${extra:+--extra-packages "$extra"}
