#!/usr/bin/env bash
# Does for Maven what the Android build does with AARs: their classes go into target/classes
# (test-scope ones into target/test-classes), and Debian's aapt2 links the app's resources with
# theirs into R.java and target/resources.ap_, which Robolectric reads through test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$(pwd)
t=target
rm -rf $t/aar-x $t/res-zips $t/assets $t/generated-sources/r
mkdir -p $t/aar-x $t/res-zips $t/assets $t/generated-sources/r $t/classes $t/test-classes/com/android/tools
packages=()
overlays=()
for aar in $t/aar/*/*.aar; do
    scope=$(basename "$(dirname "$aar")")
    x=$t/aar-x/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$x"
    classes=$t/classes
    [ "$scope" = test ] && classes=$t/test-classes
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d $classes
    done
    [ "$scope" = test ] && continue
    [ -d "$x/assets" ] && cp -r "$x/assets/." $t/assets/
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)")
    if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
        aapt2 compile --dir "$x/res" -o $t/res-zips/"$(basename "$x")".zip
        overlays+=(-R $t/res-zips/"$(basename "$x")".zip)
    fi
done
aapt2 compile --dir src/main/res -o $t/res-zips/app.zip
aapt2 link --auto-add-overlay --manifest src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    "${overlays[@]}" -R $t/res-zips/app.zip -A $t/assets \
    --java $t/generated-sources/r --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -o $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/$t/resources.ap_
android_custom_package=com.zenneno.ktc.netchecknow
EOF
