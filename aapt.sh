#!/usr/bin/env bash
# Unpacks the AARs into target/classes; makes target/gen (Capacitor's sources, R classes) and target/res.apk.
set -e
cd target
cap=../node_modules/@capacitor/android/capacitor/src/main
res=(-S $cap/res)
pkgs=com.getcapacitor.android
mkdir -p classes gen && cp -r $cap/java/. gen
for a in dependency/*.aar; do
  d=${a%.aar}
  mkdir -p $d && (cd $d && jar xf ../../$a) && (cd classes && jar xf ../$d/classes.jar)
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
  [ -d $d/res ] || continue
  res+=(-S $d/res)
  # This aapt knows neither <id/> nor android:lStar.
  find $d/res -path '*/values*.xml' -exec sed -i 's/<id name=/<item type="id" name=/; /android:lStar/d' {} +
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml "${res[@]}" -A $cap/assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages $pkgs -J gen -F res.apk
rm gen/com/zenvovel/gan/R.java
