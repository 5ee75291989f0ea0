#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aar, puts their classes on the class path, and runs Debian's aapt to make R and the
# resource apk that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
X=$T/aar-x
rm -rf "$X" && mkdir -p "$X" $T/classes $T/test-classes $T/generated-sources/r

# $1: aar, $2: where its classes go
unpack() {
  local name dir
  name=$(basename "$1" .aar); dir=$X/$name
  unzip -q -o "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/MANIFEST.MF' -d "$2"
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 rejects some aapt2-era XML
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
    find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
  fi
  echo "$dir"
}

res=(-S src/main/res)
packages=eu.talvazo.blelibrary
first=() rest=()
for aar in $T/aar/main/*.aar; do
  dir=$(unpack "$aar" $T/classes)
  [ -d "$dir/res" ] || continue
  case "$(basename "$dir")" in
    material-*|appcompat-[0-9]*) first+=(-S "$dir/res") ;;
    *) rest+=(-S "$dir/res") ;;
  esac
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  # cardview's R.java is part of the sources
  if [ -s "$dir/R.txt" ] && [ "$pkg" != androidx.cardview ]; then packages="$packages:$pkg"; fi
done
for aar in $T/aar/test/*.aar; do unpack "$aar" $T/test-classes > /dev/null; done

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${res[@]}" "${first[@]}" "${rest[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$packages" -J $T/generated-sources/r -F $T/resources.ap_

# How Robolectric finds the app
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.pellatra.femakapp
EOF
