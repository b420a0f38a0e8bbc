#!/usr/bin/env bash
# Links src/main/res with the resources of the aar libraries that Maven copied to target/aar, using
# Debian's aapt, into the resource package that Robolectric loads. Writes the R classes of the
# libraries' packages (a package whose R.java src/main/java holds keeps that one) and unpacks
# the libraries' classes onto the classpath.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
unpacked=$target/aar-unpacked
rm -rf "$unpacked" $target/generated-sources/r
mkdir -p "$unpacked" $target/generated-sources/r $target/classes $target/test-classes/com/android/tools

package_of() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1"; }

resources=(-S src/main/res)
packages=()
for aar in $target/aar/*.aar; do
    dir=$unpacked/$(basename "$aar" .aar)
    unzip -q "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d $target/classes
    fi
    if [ -d "$dir/res" ]; then
        # Two forms that Debian's aapt (API 29) does not read.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
            -e 's#<id name=#<item type="id" name=#g' \
            -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' {} +
        resources+=(-S "$dir/res")
    fi
    package=$(package_of "$dir/AndroidManifest.xml")
    if [ -s "$dir/R.txt" ] && [ ! -f "src/main/java/${package//.//}/R.java" ]; then
        packages+=("$package")
    fi
done

extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    "${resources[@]}" \
    --custom-package "${packages[0]}" --extra-packages "$extra" \
    -J $target/generated-sources/r -F $target/resources.ap_

cat > $target/test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_resource_apk=$PWD/$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=$(package_of src/main/AndroidManifest.xml)
PROPERTIES
