#!/usr/bin/env bash
# Compiles src/main/res and the manifest, with the unpacked AARs' res/, into the resource APK that
# Robolectric loads, and generates R for com.cytatro.pro, app and each library package.
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/../.." && pwd)
args=() packages=app
mkdir -p "$target/classes"
for file in "$target"/aars/*.aar; do
  aar=${file%.aar}
  if [ ! -d "$aar" ]; then
    unzip -q -o "$file" -d "$aar"
    # Debian's aapt knows no aapt2 <id> tag
    [ -d "$aar/res/values" ] && sed -i 's/<id name=/<item type="id" name=/' "$aar"/res/values/values.xml
  fi
  if [ ! -f "$target/classes/.aar-classes" ] && [ -f "$aar/classes.jar" ]; then
    unzip -q -o "$aar/classes.jar" -d "$target/classes" -x 'META-INF/*'
    # Kotlin finds a library's top-level functions through its module file
    unzip -q -o "$aar/classes.jar" 'META-INF/*.kotlin_module' -d "$target/classes" 2>/dev/null || true
  fi
  [ -d "$aar/res" ] && args+=(-S "$aar/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages="$packages:$pkg"
done
touch "$target/classes/.aar-classes"
for file in "$target"/test-aars/*.aar; do
  [ -f "$target/test-classes/${file##*/}.jar" ] && continue
  mkdir -p "$target/test-classes" && unzip -q -o -d "$target/test-classes" "$file" classes.jar
  mv "$target/test-classes/classes.jar" "$target/test-classes/${file##*/}.jar"
  unzip -q -o "$target/test-classes/${file##*/}.jar" -d "$target/test-classes" -x 'META-INF/*'
done
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$packages" -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.cytatro.pro
PROPS
