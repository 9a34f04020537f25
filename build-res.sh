#!/bin/bash
# Does here what the Android Gradle plugin does elsewhere: unpacks the AARs that Maven copied to
# target/aar, puts their classes where kotlinc and the tests find them, links the app's and the
# libraries' resources with Debian's aapt against the API 34 framework table, and compiles R.
set -e
cd target
for a in aar/*.aar; do
  d=lib/$(basename "$a" .aar)
  mkdir -p "$d" && unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d classes; done
  [ -d "$d/res" ] && S="$S -S $d/res"
  [ -s "$d/R.txt" ] && P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
# aapt 10 takes ids only in the <item type="id"> form.
find lib -path '*/res/values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
unzip -qo android-all-*.jar resources.arsc AndroidManifest.xml -d framework
(cd framework && zip -q0 ../framework.apk resources.arsc AndroidManifest.xml)
mkdir -p gen
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $S \
  -I framework.apk -J gen --extra-packages "${P#:}" -F app.ap_
javac -nowarn -d classes $(find gen -name R.java)
