#!/usr/bin/env bash
# Maven puts no AAR on a class path: this unpacks the classes of the AARs that the
# dependency plugin copied into target/, then has aapt build R and the resource apk.
set -euo pipefail
t=target
mkdir -p "$t/classes" "$t/test-classes" "$t/generated-sources/r" "$t/aar-res"
unpack() { # aar, class folder
  unzip -p "$1" classes.jar > "$t/aar-classes.jar"
  unzip -qo "$t/aar-classes.jar" -d "$2" -x 'META-INF/*'
}
for a in "$t"/aars/*.aar; do unpack "$a" "$t/classes"; done
for a in "$t"/test-aars/*.aar; do unpack "$a" "$t/test-classes"; done
for lib in cardview-v7 support-compat; do
  unzip -qo "$t"/aars/$lib-*.aar 'res/*' -d "$t/aar-res/$lib"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res \
  -S "$t/aar-res/cardview-v7/res" -S "$t/aar-res/support-compat/res" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages android.support.v7.cardview:android.support.compat \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
