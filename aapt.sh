#!/usr/bin/env bash
# Puts the classes of each AAR on the class path, then makes R.java and the resource apk with
# Debian's aapt, and tells Robolectric where they are. Run by Maven before compiling.
set -e
res=(-S src/main/res)
unpack() { # aar, classes folder
  local d=target/unpacked/$(basename "$1" .aar)
  rm -rf "$d"; mkdir -p "$d"; unzip -qo "$1" -d "$d"
  unzip -qo "$d/classes.jar" -d "$2"
  [ -d "$d/res" ] && res+=(-S "$d/res")
  return 0
}
for a in target/aar/*.aar; do unpack "$a" target/classes; done
for a in target/test-aar/*.aar; do unpack "$a" target/test-classes; done
# The app's own layout launch_screen stands in for the splash package's alias of it (refs.xml).
splash=target/unpacked/splash-res
rm -rf $splash; cp -r node_modules/react-native-splash-screen/android/src/main/res $splash; rm $splash/values/refs.xml
mkdir -p target/generated-sources/r target/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -S $splash -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r -F target/resources.ap_ \
  --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.core:org.devio.rn.splashscreen
cat > target/test-classes/com/android/tools/test_config.properties <<END
android_resource_apk=$PWD/target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=mobi.lordarel.worldster.pack
END
