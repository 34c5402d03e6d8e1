#!/bin/bash
# Run by Maven (generate-sources) once target/aar/<scope>/ holds the AARs: puts the classes of each
# AAR on the class path (test-scope ones into target/test-classes), then has Debian's aapt make R
# for the app and for the three support libraries that carry resources, and target/resources.ap_.
set -e
cd target
mkdir -p classes test-classes generated-sources/r
for aar in aar/*/*.aar; do
    dir=${aar%.aar}
    unzip -qo "$aar" -d "$dir"
    case $aar in aar/test/*) out=test-classes ;; *) out=classes ;; esac
    unzip -qo "$dir/classes.jar" -d "$out"
done
aapt package -f -m -J generated-sources/r -M ../src/main/AndroidManifest.xml -S ../src/main/res \
    -S aar/compile/appcompat-v7/res -S aar/compile/cardview-v7/res -S aar/compile/recyclerview-v7/res \
    --auto-add-overlay \
    --extra-packages android.support.v7.appcompat:android.support.v7.cardview:android.support.v7.recyclerview \
    -I /usr/share/android-framework-res/framework-res.apk -F resources.ap_
