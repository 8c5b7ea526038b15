#!/usr/bin/env bash
# Prepares Android bits for a plain-Maven build (run by exec-maven-plugin, phase generate-sources).
#   $1 = ${project.basedir}   $2 = ${project.build.directory}
# Inputs written by maven-dependency-plugin:build-classpath:
#   target/aar-main.txt  - ':'-separated AAR paths of compile/runtime scope (dependency order)
#   target/aar-test.txt  - ':'-separated AAR paths of every scope (test-only ones = these minus main)
# Outputs:
#   target/aars/<name>/                         exploded AARs
#   target/classes/      <- classes.jar (+ libs/*.jar) of every main AAR
#   target/test-classes/ <- classes.jar of test-only AARs (androidx.test:monitor, ...)
#   target/generated-sources/r/**/R.java        app R + one R per AAR package (--extra-packages)
#   target/robolectric/resources.ap_            compiled resources + manifest + assets
#   target/robolectric/com/android/tools/test_config.properties  (a test resource dir)
set -euo pipefail
base=$1; out=$2
fw=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$fw" ] || { echo "$fw not found: apt-get install android-framework-res" >&2; exit 1; }

manifest=$base/src/main/AndroidManifest.xml
pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)
gen=$out/generated-sources/r
rdir=$out/robolectric
mkdir -p "$out/aars" "$out/classes" "$out/test-classes" "$gen" "$rdir/com/android/tools"

explode() {  # $1 = aar file; prints the exploded directory
  local d=$out/aars/$(basename "${1%.aar}")
  if [ ! -f "$d/.done" ]; then rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$1" -d "$d"; touch "$d/.done"; fi
  echo "$d"
}
unjar() {    # $1 = exploded aar dir, $2 = class output dir
  local j
  for j in "$1/classes.jar" "$1"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$2"
  done
  rm -f "$2/META-INF/MANIFEST.MF"; return 0
}

IFS=: read -r -a main_aars <<< "$(cat "$out/aar-main.txt" 2>/dev/null || true)"
IFS=: read -r -a all_aars  <<< "$(cat "$out/aar-test.txt" 2>/dev/null || true)"

res_args=(-S "$base/src/main/res")   # app first: leftmost -S wins
extra=()
for a in "${main_aars[@]}"; do
  [ -n "$a" ] || continue
  d=$(explode "$a")
  unjar "$d" "$out/classes"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && extra+=("$p")
done
for a in "${all_aars[@]}"; do
  [ -n "$a" ] || continue
  case ":$(cat "$out/aar-main.txt" 2>/dev/null):" in *":$a:"*) continue;; esac
  unjar "$(explode "$a")" "$out/test-classes"
done

extra+=(jp.co.tellelio.android.videokit)   # VideoEncoder reads its own package's R

asset_args=()
[ -d "$base/src/main/assets" ] && asset_args=(-A "$base/src/main/assets")
extra_pkgs=$(printf "%s\n" "${extra[@]}" | sort -u | paste -sd: -)

[ -n "${ANDROID_RES_VERBOSE:-}" ] && set -x
aapt package -f -m --auto-add-overlay \
  -M "$manifest" "${res_args[@]}" "${asset_args[@]}" \
  -I "$fw" \
  ${extra_pkgs:+--extra-packages "$extra_pkgs"} \
  -J "$gen" -F "$rdir/resources.ap_"
{ set +x; } 2>/dev/null

cat > "$rdir/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$rdir/resources.ap_
android_custom_package=$pkg
PROPS
