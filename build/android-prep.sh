#!/usr/bin/env bash
# Runs in Maven's initialize phase. Maven puts no AAR on a class path, so this unpacks the AARs that
# copy-dependencies left in target/aars into the class folders, has Debian's aapt compile the app's
# and the libraries' resources into R classes and the resource package Robolectric loads, and lays
# out the sources for kapt (Kotlin only) and kotlinc/javac.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target; A=$T/android
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
# Stale classes make Hilt skip the component, so every build starts from clean class folders.
rm -rf "$T/classes" "$T/test-classes" "$A" "$T/src-kt" "$T/src-java" "$T/src-test" "$T/generated-sources"
mkdir -p "$T/classes" "$T/test-classes" "$A/aar" "$A/res" "$A/r"

res_args=(); packages=()
unpack() { # $1 aar, $2 class folder
    local name; name=$(basename "$1" .aar); local d=$A/aar/$name
    unzip -q -o "$1" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qq -o "$jar" -d "$2" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA'
    done
    # Only libraries with resources of their own get an R class (and their res/ for aapt).
    if [ -s "$d/R.txt" ] && [ -d "$d/res" ]; then
        local r=$A/res/$name
        cp -r "$d/res" "$r"
        # Debian's aapt (v1, API 29 framework) reads neither <id name=""/> in values nor the
        # API 31 attributes, so those are rewritten or left out.
        rm -rf "$r/values-v31"
        find "$r" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
            -e '/<attr name="android:lStar"\s*\/>/d' {} +
        res_args+=(-S "$r")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
    fi
}
for aar in "$T"/aars/compile/*.aar; do unpack "$aar" "$T/classes"; done
for aar in "$T"/aars/test/*.aar; do unpack "$aar" "$T/test-classes"; done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
    -I "$FRAMEWORK" -J "$A/r" --extra-packages "$extra" -F "$A/resources.ap_"
javac -nowarn -encoding UTF-8 --release 17 -d "$T/classes" $(find "$A/r" -name R.java)

# Robolectric finds the manifest and resources through this file on the test class path. Compose's
# test rule starts a bare ComponentActivity, which a merged manifest would declare.
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="false"/>\n    </application>#' \
    src/main/AndroidManifest.xml > "$A/AndroidManifest.xml"
mkdir -p "$T/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=ir.velmenia.client\n' \
    "$A/AndroidManifest.xml" "$A/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"

# Sources as hard links, split by language: kapt reads src-kt alone.
lay_out() { # $1 destination, $2 pattern, rest: roots
    local dest=$1 pat=$2; shift 2
    for root in "$@"; do
        [ -d "$root" ] || continue
        (cd "$root" && find . -name "$pat" -type f) | while read -r f; do
            mkdir -p "$dest/$(dirname "$f")"; ln -f "$root/$f" "$dest/$f"
        done
    done
}
lay_out "$T/src-kt" '*.kt' src/main/java stubs/vision stubs/mediapipe
lay_out "$T/src-java" '*.java' src/main/java
lay_out "$T/src-test" '*.kt' src/test/kotlin stubs/server/src
mkdir -p "$T/src-kt" "$T/src-java" "$T/src-test"
