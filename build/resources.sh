#!/usr/bin/env bash
# Build step (generate-sources): unpacks the support library AARs, builds the two skin packages
# with aapt2 into assets/template/*.template (checking their ids against the skins' R.java), and
# makes the app's R and resources.ap_ with aapt. Usage: resources.sh <target dir>
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
out=$1
fw=/usr/share/android-framework-res/framework-res.apk
gen=$out/generated-sources/r
assets=$out/assets
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$gen" "$assets/template" "$out/aar-x"

# 1. AARs: classes into target/classes, res and package names for aapt
res_args=() pkgs=()
for aar in "$out"/aar/*.aar; do
  [ -e "$aar" ] || continue
  x=$out/aar-x/$(basename "$aar" .aar)
  if [ ! -d "$x" ]; then
    mkdir -p "$x" && unzip -qo "$aar" -d "$x"
    [ -f "$x/classes.jar" ] && { unzip -qo "$x/classes.jar" -d "$out/classes" -x 'META-INF/*' >/dev/null 2>&1 || true; }
  fi
  if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
    res_args+=(-S "$x/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
  fi
done

# 2. skin packages: aapt2, then the built ids must equal the skin's R.java
ids() { # prints type/name=decimal id from an R.java
  awk '/static final class/ {t=$5} /static final int/ {n=$5; sub(/=.*/,"",n); v=$0; sub(/.*= */,"",v); sub(/;.*/,"",v); print t "/" n "=" v}' "$1" |
    while IFS== read -r k v; do printf '%s=%d\n' "$k" "$v"; done | sort
}
for skin in "$root"/zygote1art "$root"/zygote2watercolor; do
  name=$(basename "$skin"); w=$out/skins/$name
  rm -rf "$w"; mkdir -p "$w/gen"
  aapt2 compile --dir "$skin/res" -o "$w/res.zip"
  aapt2 link -o "$assets/template/$name.template" --manifest "$skin/AndroidManifest.xml" -I "$fw" "$w/res.zip" --java "$w/gen"
  built=$(find "$w/gen" -name R.java); given=$(find "$skin/src" -name R.java)
  if ! diff <(ids "$built") <(ids "$given") > "$w/ids.diff"; then
    echo "skin $name: built ids differ from $given:" >&2; cat "$w/ids.diff" >&2; exit 1
  fi
done

# 3. the app: R (with the AARs' R classes) and resources.ap_
[ -d "$root/app/assets" ] && cp -r "$root/app/assets/." "$assets/"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$root/app/AndroidManifest.xml" -S "$root/app/res" \
  "${res_args[@]}" ${extra:+--extra-packages "$extra"} -I "$fw" -A "$assets" -J "$gen" -F "$out/resources.ap_"

# 4. Robolectric finds the app through this file
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$root/app/AndroidManifest.xml
android_merged_assets=$assets
android_custom_package=com.dalrira.android.memo
PROPS
