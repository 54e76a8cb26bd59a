#!/usr/bin/env bash
# The resource step of the Maven build: explodes the AARs (their classes go to target/classes or,
# for test-only AARs, target/test-classes), compiles and links every res/ folder with Debian's aapt2
# against the framework-res.apk, writes agenpulsa.expay.R and one R class per library package, and
# the config by which Robolectric finds the linked resources and merged manifest.
# Usage: android-res.sh BASEDIR BUILDDIR FRAMEWORK_APK MINSDK TARGETSDK
set -euo pipefail
base=$1 build=$2 framework=$3 minsdk=$4 targetsdk=$5
tools=$(cd "$(dirname "$0")" && pwd)
aapt2=$(command -v aapt2 || echo /usr/lib/android-sdk/build-tools/debian/aapt2)
level=$("$aapt2" dump badging "$framework" | sed -n "s/^sdkVersion:'\([0-9]*\)'.*/\1/p")
work=$build/aapt
mkdir -p "$work/exploded" "$work/compiled" "$build/classes" "$build/test-classes" \
  "$build/generated-sources/aapt" "$build/generated-test-resources/aapt/com/android/tools"

# 1. Explode each AAR once (again when it is newer or the framework level changed).
libs=()
for scope in main test; do
  classes=$build/classes; [ $scope = test ] && classes=$build/test-classes
  for aar in "$build/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar) dir=$work/exploded/$(basename "$aar" .aar)
    if [ ! -f "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ] || [ "$(cat "$dir/.done")" != "$level" ]; then
      rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
      if [ -d "$dir/res" ]; then
        perl "$tools/expand-macros.pl" "$dir/res"
        perl "$tools/strip-newer.pl" "$level" "$dir/res"
      fi
      echo "$level" > "$dir/.done"
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$classes" -x 'module-info.class' 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 2>/dev/null || true
    done
    libs+=("$name")
  done
done

# 2. Compile each library's resources (in parallel), then the app's.
printf '%s\n' "${libs[@]}" | xargs -P "$(nproc)" -I{} sh -c '
  dir="$1/exploded/{}" out="$1/compiled/{}.zip"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && { [ ! -f "$out" ] || [ "$dir/.done" -nt "$out" ]; }; then
    "$2" compile --dir "$dir/res" -o "$out"
  fi' _ "$work" "$aapt2"
rm -f "$work/compiled/app.zip"
"$aapt2" compile --dir "$base/src/main/res" -o "$work/compiled/app.zip"

# 3. The manifest, with <uses-sdk> when it has none.
manifest=$work/AndroidManifest.xml
if grep -q '<uses-sdk' "$base/src/main/AndroidManifest.xml"; then
  cp "$base/src/main/AndroidManifest.xml" "$manifest"
else
  perl -0pe "s#(<manifest\b[^>]*>)#\$1\n    <uses-sdk android:minSdkVersion=\"$minsdk\" android:targetSdkVersion=\"$targetsdk\" />#" \
    "$base/src/main/AndroidManifest.xml" > "$manifest"
fi

# 4. Link: every library as an overlay (they redeclare the same styleables), the app last.
args=()
for name in $(printf '%s\n' "${libs[@]}" | sort); do
  [ -f "$work/compiled/$name.zip" ] && args+=(-R "$work/compiled/$name.zip")
  [ -d "$work/exploded/$name/assets" ] && args+=(-A "$work/exploded/$name/assets")
done
args+=(-R "$work/compiled/app.zip")
[ -d "$base/src/main/assets" ] && args+=(-A "$base/src/main/assets")
rm -rf "$build/generated-sources/aapt"/*
"$aapt2" link -I "$framework" --manifest "$manifest" --auto-add-overlay \
  --min-sdk-version "$minsdk" --target-sdk-version "$targetsdk" \
  --java "$build/generated-sources/aapt" --output-text-symbols "$work/R.txt" \
  -o "$work/resources.ap_" "${args[@]}"

# 5. The libraries' own R classes, with the final ids.
perl "$tools/gen-r.pl" "$work/R.txt" "$build/generated-sources/aapt" "$work/exploded"

# 6. Where Robolectric finds the resources.
cat > "$build/generated-test-resources/aapt/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$work/resources.ap_
android_custom_package=agenpulsa.expay
PROPS
