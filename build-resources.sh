#!/usr/bin/env bash
# Does for the AARs what Maven can't: unpacks them, puts the main AARs' classes in target/classes and the
# test AARs' in target/test-aar-classes, then has Debian's aapt make R for the app and each AAR package,
# and the resource apk that Robolectric reads. Called by the pom: build-resources.sh "MAIN_AARS" "TEST_AARS".
set -euo pipefail
rm -rf target/aar target/test-aar-classes
mkdir -p target/aar/test target/classes target/test-aar-classes target/generated-sources/r
res=() packages=()
for aar in $1; do
    dir=target/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -x 'META-INF/*' -d target/classes
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    if [ -d "$dir/res" ]; then
        # aapt v1 rejects <id name="X"/> in values
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
        res+=(-S "$dir/res")
    fi
done
for aar in $2; do
    dir=target/aar/test/$(basename "$aar" .aar)
    unzip -qo "$aar" classes.jar -d "$dir"
    unzip -qo "$dir/classes.jar" -x 'META-INF/*' -d target/test-aar-classes
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" -A src/main/assets \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J target/generated-sources/r -F target/alnedex.ap_
