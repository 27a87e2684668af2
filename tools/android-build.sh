#!/usr/bin/env bash
# The Android build steps Maven has no plugin for; run by pom.xml in generate-sources.
# Arguments: the JDK's home, the folder for the native library.
# 1. Jetifies the two pre-AndroidX AARs, unpacks every AAR (classes onto the class path, res for aapt).
# 2. Links src/main/res with the libraries' res through Debian's aapt: R with constant ids and
#    target/resources.ap_ (with the assets), which Robolectric loads through test_config.properties.
# 3. Compiles the JNI library embroideryColors from src/main/cpp for this machine.
set -euo pipefail
cd "$(dirname "$0")/.."
JDK=$1
NATIVE_DIR=$2
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$T/jetified" "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$NATIVE_DIR"

# AARs that still use android.support names
JETIFY=(core-0.9.6.0 library-1.4.2)
args=()
for name in "${JETIFY[@]}"; do
    [ -f "$T/jetified/$name.aar" ] || args+=("$T/aars/$name.aar" "$T/jetified/$name.aar")
done
if [ ${#args[@]} -gt 0 ]; then
    "$JDK/bin/java" -cp "$T/jetifier/*" tools/Jetify.java "${args[@]}"
fi

res_args=()
packages=()
for aar in "$T"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    [ -f "$T/jetified/$name.aar" ] && aar="$T/jetified/$name.aar"
    dir="$T/aar/$name"
    if [ ! -d "$dir" ]; then
        unzip -qo "$aar" -d "$dir"
        # aapt 1 does not take these aapt 2 forms
        if [ -d "$dir/res" ]; then
            find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
                -e 's#<id name="([^"]+)" ?/>#<item type="id" name="\1"/>#g' \
                -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
                -e 's#<dimen name="([^"]+)">([0-9.]+%)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
            find "$dir/res" -name '*.xml' -path '*layout*' -exec sed -i 's#"@id/#"@+id/#g' {} +
        fi
        rm -rf "$dir"/res/*-v31
    fi
    # the test runner's own AAR goes on the test class path only
    classes="$T/classes"
    case "$name" in monitor-*) classes="$T/test-classes" ;; esac
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -A src/main/assets -I "$FRAMEWORK" -J "$T/generated-sources/r" --extra-packages "$extra" \
    -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=cz.alvidor.fit.lagodali.xstitch
PROPS

gcc -shared -fPIC -O2 -I"$JDK/include" -I"$JDK/include/linux" \
    -o "$NATIVE_DIR/libembroideryColors.so" src/main/cpp/*.c
