#!/usr/bin/env bash
# Maven runs this at generate-sources, after dependency:copy-dependencies has put the AARs in
# target/aar. It does the part of an Android build that Maven has no plugin for: unpacks each AAR,
# puts its classes.jar on the class path (target/classes; Robolectric brings androidx.test:monitor as
# an AAR too), and links the app's resources with the libraries' against Debian's framework-res.apk
# into target/app.ap_, the resource apk that Robolectric loads, writing each library package's R
# class into target/generated-sources/r.
set -e
cd "$(dirname "$0")/target"
rm -rf aar-unpacked generated-sources/r
mkdir -p classes generated-sources/r aar-unpacked
res=() packages=()
for aar in aar/*.aar; do
  dir=aar-unpacked/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d classes; fi
  if [ -d "$dir/res" ]; then
    # aapt 1 rejects the short form <id name="x"/> that some AARs' values files use.
    find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=\("[^"]*"\) *\/>/<item type="id" name=\1\/>/g' {} +
    res+=(-S "$dir/res")
  fi
  packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J generated-sources/r -F app.ap_
# The committed R.java is the app's R; aapt's copy of it stays out of the sources.
rm generated-sources/r/nl/obnerix/bezoekverslag/R.java
