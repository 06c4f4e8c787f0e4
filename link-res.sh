#!/bin/sh
# Run by the build (generate-sources): unpacks the AARs that copy-dependencies put in
# target/aars, puts their classes in target/classes, and links the app's, Capacitor's and
# the AARs' res with Debian's aapt into the R classes and the resources apk Robolectric reads.
set -e
T=target; CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf $T/aar; mkdir -p $T/aar $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
S="-S src/main/res -S $CAP/res"; P=com.getcapacitor.android
for a in $T/aars/*.aar; do
  d=$T/aar/$(basename $a .aar); unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do
    if [ -f $j ]; then unzip -qo $j -x 'META-INF/*' -d $T/classes; fi
  done
  if [ -d $d/res ]; then S="$S -S $d/res"; fi
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -n 1)"
done
# aapt1 reads neither the <id name=".."/> shorthand nor android:lStar (API 31).
find $T/aar -path '*/res/values*' -name '*.xml' | xargs sed -i -E \
  -e 's#<id name="([^"]+)" */>#<item name="\1" type="id"/>#g' \
  -e 's#<attr name="android:lStar" */>#<attr name="android_lStar" format="float"/>#g'
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk $S -A src/main/assets -A $CAP/assets \
  --extra-packages $P -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=tech.zalneno.gard
END
