#!/usr/bin/env bash
# Puts the AARs' classes on the class paths and links the app's resources with theirs (aapt 1),
# giving the R classes and target/resources.ap_ that Robolectric reads.
# Usage: android-resources.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1
framework=$2
root=$(cd "$(dirname "$0")/.." && pwd)
work=$target/aars/unpacked
mkdir -p "$work" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

res_args=()
packages=()
for aar in "$target"/aars/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$work/$name
  out=$target/test-classes
  [ -e "$target/aars/main/$name.aar" ] && out=$target/classes
  if [ ! -d "$dir" ]; then
    unzip -q -o "$aar" -d "$dir"
    # META-INF comes along: kotlinc finds top-level functions through its .kotlin_module files.
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$out"; fi
    done
    if [ -d "$dir/res" ]; then
      # aapt 1 reads neither <id name=".."/> nor android:lStar (API 31).
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"[^/]*/>#<item type="id" name="\1"/>#g' {} +
      find "$dir/res" -name '*.xml' -exec sed -i 's#android:lStar#android_lStar#g' {} +
      if grep -rqs 'android_lStar' "$dir/res"; then
        mkdir -p "$dir/res/values"
        printf '<resources><attr format="float" name="android_lStar"/></resources>\n' > "$dir/res/values/lstar.xml"
      fi
    fi
  fi
  [ "$out" = "$target/classes" ] || continue
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$root/src/main/res" "${res_args[@]}" \
  --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.calnovik.toolkit
PROPS
