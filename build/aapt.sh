#!/usr/bin/env bash
# Makes R for every package that the code imports R from, and the resource apk that Robolectric
# loads, with Debian's aapt. Usage: aapt.sh SDK_TARGET_DIR AAR_DIR SOURCE_OUT TEST_CLASSES_OUT
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
target=$1 aars=$2 src_out=$3 test_out=$4
# The packages whose R the SDK's code imports or uses.
own_packages=app:app.accessibility:app.feedback:app.qr:app.qrc:app.res:app.resources:com.zalsavel.android.tipping:com.zalsavel.payments.android:com.zalsavel.payments.android.ui.payment:com.zalsavel.payments.android.ui.readers:com.zalsavel.ui:design:paymentresources:qrc:res:resources:ui

# Debian's aapt (v1) takes the AARs' res after three mechanical fix-ups in a build copy.
res_args=(-S "$root/src/main/res")
packages=$own_packages
rm -rf "$target/aar-res"
for dir in "$aars"/*/; do
  name=$(basename "$dir")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages="$packages:$pkg"
  [ -d "$dir/res" ] || continue
  copy="$target/aar-res/$name"
  mkdir -p "$copy"
  cp -r "$dir/res/." "$copy/"
  find "$copy" -path '*/values*/*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
    -e 's#<attr format="[^"]*"[[:space:]]+(name="android:)#<attr \1#g' {} +
  find "$copy" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
  res_args+=(-S "$copy")
done

mkdir -p "$src_out" "$test_out/com/android/tools"
aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$src_out" -F "$target/resources.apk" \
  --extra-packages "$(echo "$packages" | tr ':' '\n' | sort -u | paste -sd:)"

cat > "$test_out/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.apk
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=app.payments
PROPS
