#!/bin/sh
# Maven cannot use an .aar: unpack each one's classes into target/classes and make R
# (the app's and each AAR package's) and target/res.apk for Robolectric with Debian's aapt.
set -e
cd target
mkdir -p classes gen
res= pkgs=
for aar in aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d classes
  [ -d "$dir/res" ] || continue
  # aapt v1 (API 29) knows neither <id name=…/> in values nor android:lStar (API 31)
  find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i \
    -e 's|<id name=\("[^"]*"\) */>|<item type="id" name=\1/>|g' \
    -e 's|<attr name="android:lStar" */>|<attr name="android_lStar" format="float"/>|g' {} +
  res="$res -S $dir/res"
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res $res \
  --extra-packages "${pkgs#:}" -J gen -F res.apk
