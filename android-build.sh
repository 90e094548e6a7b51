#!/bin/bash
# Run by Maven in generate-sources. Puts the classes of the AARs that Maven copied on the class
# path, lays out the web assets and links the manifest, resources and assets with Debian's aapt:
# R.java for the app, the picker and each library, and target/resources.ap_ for Robolectric.
set -euo pipefail
cd "$(dirname "$0")"
target=target
res_dirs=()
packages=com.soldanex.hps.filepicker
for scope in main test; do
    classes=$target/classes
    [ $scope = test ] && classes=$target/test-classes
    mkdir -p $classes
    for aar in $target/aars/$scope/*.aar; do
        [ -f "$aar" ] || continue
        dir=$target/aar/$(basename "$aar" .aar)
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d $classes
        done
        [ $scope = main ] || continue
        packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir"/AndroidManifest.xml | head -1)
        if [ -d "$dir"/res ]; then
            # aapt takes ids only in the long form.
            find "$dir"/res -path '*/values*' -name '*.xml' -exec \
                sed -i 's|<id name="\([^"]*\)"[ ]*/>|<item type="id" name="\1"/>|g' {} +
            res_dirs+=(-S "$dir"/res)
        fi
    done
done

# The page's own files come from src/main/assets, Bootstrap and jQuery from their webjars, at the
# paths that Server.serve opens.
rm -rf $target/assets
mkdir -p $target/assets
cp -r src/main/assets/. $target/assets/
unzip -q -o -j $target/webjars/bootstrap-*.jar '*/css/bootstrap.css' '*/js/bootstrap.js' -d $target/assets/web/css
unzip -q -o -j $target/webjars/jquery-*.jar '*/jquery.js' -d $target/assets/web/css

mkdir -p $target/generated-sources/r
aapt package -f -m --auto-add-overlay -J $target/generated-sources/r -M src/main/AndroidManifest.xml \
    -S src/main/res "${res_dirs[@]}" -A $target/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$packages" -F $target/resources.ap_
