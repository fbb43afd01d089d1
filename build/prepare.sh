#!/usr/bin/env bash
# Android part of the Maven build (run by exec-maven-plugin in generate-sources):
# unpacks the AARs and the apklib listed in target/aars.txt, puts their classes on the class
# paths, makes R and the resources apk with Debian's aapt, and tells Robolectric where the apk is.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$(pwd)/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

rm -rf $T/aars $T/apklib $T/apklib-src $T/generated-sources/r
mkdir -p $T/aars $T/classes $T/test-classes/com/android/tools $T/apklib-src/com/viewpagerindicator \
    $T/generated-sources/r

res_dirs=()
for f in $(tr ':' '\n' < $T/aars.txt); do
    version_dir=$(dirname "$f")
    artifact=$(basename "$(dirname "$version_dir")")
    group=$(dirname "$(dirname "$version_dir")")
    group=${group#*/repository/}
    name="${group//\//.}.$artifact"
    dir=$T/aars/$name
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$f")
    case "$f" in
        *.apklib)
            # only CirclePageIndicator is used; IcsLinearLayout clashes with android-all
            cp "$dir"/src/com/viewpagerindicator/{CirclePageIndicator,PageIndicator}.java \
                $T/apklib-src/com/viewpagerindicator/ ;;
        *)
            dest=$T/classes
            [[ $group == androidx/test* ]] && dest=$T/test-classes
            for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
                [ -f "$jar" ] && (cd $dest && jar xf "$jar")
            done ;;
    esac
    [ -d "$dir/res" ] && [[ $group != androidx/test* ]] && res_dirs+=(-S "$dir/res")
done
rm -rf $T/classes/META-INF $T/test-classes/META-INF

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -S src/main/res "${res_dirs[@]}" -I $FRAMEWORK \
    --extra-packages android.support.v7.appcompat:android.support.design:android.support.compat:android.support.coordinatorlayout:android.support.transition:android.support.mediacompat:android.support.v7.cardview:android.support.v7.recyclerview:com.rey.material:com.prolificinteractive.materialcalendarview:com.viewpagerindicator \
    -J $T/generated-sources/r -F $T/resources.ap_

echo "android_resource_apk=$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
