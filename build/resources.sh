#!/usr/bin/env bash
# Unpacks the AAR dependencies, puts their classes on the class path and runs Debian's aapt over
# the app's resources and theirs. Called by the pom (maven-antrun-plugin) in generate-sources:
#   bash build/resources.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1
framework=$2
aars=$target/aars
unpacked=$target/aar
rdir=$target/generated-sources/r
mkdir -p "$unpacked" "$rdir" "$target/classes" "$target/test-classes/com/android/tools"

res_args=(-S src/main/res)
packages=()
for aar in "$aars"/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$unpacked/$name
    rm -rf "$dir"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    # Robolectric's own test AARs go to the tests only.
    case "$name" in androidx.test*) classes=$target/test-classes;; *) classes=$target/classes;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    case "$name" in androidx.test*) continue;; esac
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$package" ] && packages+=("$package")
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
    "${res_args[@]}" --extra-packages "$extra" -J "$rdir" -F "$target/xuebacamera.apk"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/xuebacamera.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.zallador.xuebacamera
PROPS
