#!/usr/bin/env bash
# Android build step run by Maven (generate-sources): unpacks the AndroidX AARs that
# maven-dependency-plugin copied into target/aars, puts their classes on the class path,
# links the app's and the AARs' resources with Debian's aapt (R classes + resource apk)
# and writes the config that Robolectric reads.
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aapt $T/classes $T/test-classes/com/android/tools $T/aar $T/gen $T/assets

# 1. Unpack each AAR once; classes.jar (and libs/*.jar) go to target/classes, or target/test-classes for test-only AARs.
for f in $T/aars/all/*.aar; do
  n=$(basename "$f" .aar); d=$T/aar/$n
  [ -f "$d/.done" ] && continue
  rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$f" -d "$d"
  out=$T/test-classes; [ -f "$T/aars/main/$n.aar" ] && out=$T/classes
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qq -o "$j" -d "$out"; fi
  done
  if [ -d "$d/res" ]; then   # aapt2-only forms that aapt v1 can't read
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"\s*\/>/d' {} +
  fi
  touch "$d/.done"
done

# 2. Resources: app first, then each AAR's res; R for the app and for every AAR package.
res_args=(-S src/main/res); pkgs=()
for d in $T/aar/*/; do
  [ -d "$d/res" ] && res_args+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" 2>/dev/null | head -1)
  [ -n "$p" ] && pkgs+=("$p")
done
stamp=$T/resources.stamp
if [ ! -f $stamp ] || [ -n "$(find src/main/res src/main/AndroidManifest.xml $T/aar -newer $stamp -print -quit)" ]; then
  rm -rf $T/gen && mkdir -p $T/gen
  # foregroundServiceType="microphone" is API 30, unknown to framework-res (API 29): aapt links a copy without it.
  sed 's# android:foregroundServiceType="microphone"##' src/main/AndroidManifest.xml > $T/aapt/AndroidManifest.xml
  aapt package -f -m --auto-add-overlay --no-version-vectors -M $T/aapt/AndroidManifest.xml "${res_args[@]}" \
    -I $FW -J $T/gen -F $T/resources.ap_ --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
  javac -nowarn -d $T/classes $(find $T/gen -name R.java)
  touch $stamp
fi

# 3. Robolectric reads the linked apk; the test manifest adds the activity that Compose UI tests host.
sed 's#</application>#<activity android:name="androidx.activity.ComponentActivity" android:exported="false"/></application>#' \
  src/main/AndroidManifest.xml > $T/test-manifest.xml
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/$T/test-manifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/$T/assets
android_custom_package=ec.ciensalud.pro.recorder
P
