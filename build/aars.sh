#!/usr/bin/env bash
# Build step run by Maven (generate-sources): Maven puts no aar on a classpath, so this unpacks the aars that
# maven-dependency-plugin copied to target/aar-files, puts their classes into target/classes, makes R.java and
# the resource apk with Debian's aapt, and writes the test config Robolectric reads.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aars" "$T/generated-sources/aapt"
mkdir -p "$T/aars" "$T/classes" "$T/generated-sources/aapt" "$T/test-classes/com/android/tools"
res=()
pkgs=()
for aar in $(find "$T/aar-files" -name '*.aar' | sort); do
  d="$T/aars/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    # exit code 11: nothing matched the excludes
    [ ! -f "$jar" ] || unzip -qq -o "$jar" -d "$T/classes" -x 'META-INF/*' 'module-info.class' >/dev/null 2>&1 || [ $? -eq 11 ]
  done
  if [ -d "$d/res" ]; then
    # aapt v1 reads neither <id name="x"/> nor a format on an android: attr inside declare-styleable
    find "$d/res" -name '*.xml' -exec sed -i -E \
      -e 's|<id name="([^"]*)"[[:space:]]*/>|<item type="id" name="\1"/>|g' \
      -e 's|<attr format="[^"]*" (name="android:[^"]*")|<attr \1|g' \
      -e 's|<attr (name="android:[^"]*") format="[^"]*"|<attr \1|g' {} +
    res+=(-S "$d/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
  -I "$FRAMEWORK" -J "$T/generated-sources/aapt" -F "$T/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<CONF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.jaldevel.ltchat
CONF
