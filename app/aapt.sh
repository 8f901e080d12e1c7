#!/usr/bin/env bash
# Links the app's resources with the AARs' ones (Debian's aapt against framework-res.apk):
# R.java for the app and each AAR package into target/generated-sources/r, the linked resources
# into target/resources.ap_, and the test_config.properties that tells Robolectric where they are.
set -euo pipefail
app="$(cd "$(dirname "$0")" && pwd)"
root="$(dirname "$app")"
libs="$root/build/android-libs/target"
mkdir -p "$app/target/generated-sources/r" "$app/target/test-classes/com/android/tools"
res=()
while read -r dir; do res+=(-S "$dir"); done < "$libs/aar-res.txt"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$root/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$root/src/main/res" "${res[@]}" \
  -J "$app/target/generated-sources/r" -F "$app/target/resources.ap_" \
  --extra-packages "$(cat "$libs/aar-packages.txt")"
cat > "$app/target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$app/target/resources.ap_
android_custom_package=ru.eldario.onlinerussia
PROPS
