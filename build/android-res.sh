#!/usr/bin/env bash
# Run by Maven at generate-sources: puts the AARs' classes on the class paths and
# compiles src/main/res (with the AARs' resources) into R and a resource apk with aapt.
set -euo pipefail
base=$1
t=$2
rm -rf "$t/generated-sources/r" "$t/generated-sources/app-r"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/aar-x"

unpack() { # aar dir, classes dir
  for aar in "$1"/*.aar; do
    [[ -e $aar ]] || continue
    n=$(basename "$aar" .aar)
    d=$t/aar-x/$n
    if [[ ! -d $d ]]; then
      mkdir -p "$d"
      unzip -qo "$aar" -d "$d"
    fi
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [[ -f $j ]] || continue
      unzip -qo "$j" -d "$2" -x 'META-INF/*' 2>/dev/null || [[ $? -eq 11 ]] # 11: the jar has no META-INF
    done
  done
}
unpack "$t/aars" "$t/classes"
unpack "$t/test-aars" "$t/test-classes"

# aapt v1 cannot read some newer resource forms: rewrite them in the unpacked AARs (idempotent).
res=() pkgs=()
for d in "$t"/aar-x/*/; do
  [[ -d $d/res ]] || continue
  find "$d/res" -path '*/values*/*.xml' -exec perl -0pi -e '
    s{<id name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
    s{<dimen name="([^"]+)">([^<]*%)</dimen>}{<item name="$1" type="dimen">$2</item>}g;
    s{(<attr\b[^>]*?name="android:[^"]+"[^>]*?)\s+format="[^"]*"}{$1}g;
    s{(<attr\b[^>]*?)\s+format="[^"]*"([^>]*?name="android:[^"]+")}{$1$2}g;
  ' {} +
  find "$d/res" -path '*/layout*/*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
  res+=(-S "$d/res")
  if [[ -s $d/R.txt ]]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")

aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res[@]}" -I "$t/android-all-14.jar" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_" --extra-packages "$extra"

# The app's R is reached through the compiler's source path only (see pom.xml), so that the
# first commit's R.java, left out of the compile by name, is not taken in its place.
mkdir -p "$t/generated-sources/app-r/com/evroria/crm"
mv "$t/generated-sources/r/com/evroria/crm/R.java" "$t/generated-sources/app-r/com/evroria/crm/R.java"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.evroria.crm
EOF
