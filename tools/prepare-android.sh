#!/usr/bin/env bash
# Build step run by Maven (generate-sources): what the Android Gradle plugin would do, for a Maven-only build.
#  1. unpacks the classes of every AAR that maven-dependency-plugin copied to target/aar into target/classes;
#  2. makes R.java for the app and each library, and the resource apk, with Debian's aapt (v1), and compiles R;
#  3. writes the test config that tells Robolectric where the manifest and the resource apk are.
# Usage: prepare-android.sh <project dir> <target dir>
set -euo pipefail
base=$1
target=$2
framework=/usr/share/android-framework-res/framework-res.apk
[ -f "$framework" ] || { echo "missing $framework: apt-get install aapt android-framework-res unzip" >&2; exit 1; }

work=$target/aar-x
rm -rf "$work" "$target/gen"
mkdir -p "$work" "$target/classes" "$target/gen" "$target/test-classes/com/android/tools"

res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$work/$name
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    # META-INF stays: kotlinc finds the libraries' top-level functions through their .kotlin_module files.
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$target/classes"; fi
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 does not read <id name="x"/>, and android:lStar (API 31) is not in API 29's framework-res:
    # a local attr keeps the styleable field that androidx.core reads at run time.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -I "$framework" -J "$target/gen" -F "$target/resources.ap_" --extra-packages "$extra"
javac -nowarn -d "$target/classes" $(find "$target/gen" -name R.java)

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=tw.prirolor.taxidispatch
EOF
