#!/usr/bin/env bash
# Unpacks the AARs onto the class path, links all resources with aapt and writes Robolectric's config.
set -e
cap=$1 t=$PWD/target
rm -rf $t/aars $t/assets
mkdir -p $t/classes/com/android/tools $t/gen $t/assets
cp -r $cap/assets/. src/main/assets/. $t/assets
res=(-S src/main/res -S $cap/res)
for a in $t/aar/*.aar; do
  d=$t/aars/$(basename $a .aar)
  mkdir -p $d && unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ ! -f $j ] || unzip -qo $j -d $t/classes; done
  [ ! -d $d/res ] || { grep -rl '<id name' $d/res | xargs -r sed -i 's/<id name=/<item type="id" name=/'; res+=(-S $d/res); }
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" -A $t/assets -J $t/gen -F $t/resources.ap_ --custom-package com.getcapacitor.android \
  --extra-packages $(sed -n 's/.*package="\([^"]*\)".*/\1/p' $t/aars/*/AndroidManifest.xml | paste -sd:)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\n' \
  $t/resources.ap_ $PWD/src/main/AndroidManifest.xml $t/assets > $t/classes/com/android/tools/test_config.properties
