#!/usr/bin/env bash
# Run by the pom in generate-sources, after maven-dependency-plugin has copied the AARs to target/aars.
# Unpacks each AAR's classes into the class path (test-scope ones into test-classes) and compiles the
# app's res with every AAR's res in one run of Debian's aapt, which writes R for the app, for
# com.brirolor.call and for each library package, and target/app.ap_ that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
T="${1:-target}"  # the build directory (the pom passes its own)
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "android.sh: aapt is missing (apt-get install aapt android-framework-res)" >&2; exit 1; }
[ -f "$FW" ] || { echo "android.sh: $FW is missing (apt-get install android-framework-res)" >&2; exit 1; }

rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
packages=(com.brirolor.call)
resdirs=()
for scope in compile runtime provided test; do
    for aar in "$T/aars/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        dir="$T/aar/$(basename "$aar" .aar)"
        unzip -q -o "$aar" -d "$dir"
        out="$T/classes"; [ "$scope" = test ] && out="$T/test-classes"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$out" -x 'META-INF/*'
        done
        if [ "$scope" != test ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            # aapt 1 doesn't know the shorthand <id name="x"/>.
            find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
            resdirs+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
done

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" "${assets[@]}" \
    -I "$FW" -J "$T/generated-sources/r" -F "$T/app.ap_"

# Tells Robolectric where the app's manifest and resources are.
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$(cd "$T" && pwd)/app.ap_
android_custom_package=com.elralio.smarthome
PROPS
