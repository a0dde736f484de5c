#!/usr/bin/env bash
# Unpacks the support library AARs that Maven copied into target/aars and runs Debian's aapt
# over the app's resources and theirs: R sources go to target/generated-sources/r, the
# resource package (with the assets) to target/resources.ap_ for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
AARS=$T/aars
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/aar-res
res_args=()
packages=()
for scope_dir in "$AARS"/*; do
  [ -d "$scope_dir" ] || continue
  scope=$(basename "$scope_dir")
  dest=$T/classes
  [ "$scope" = test ] && dest=$T/test-classes
  for aar in "$scope_dir"/*.aar; do
    [ -f "$aar" ] || continue
    name=$(basename "$aar" .aar)
    out=$T/aar-res/$name
    rm -rf "$out"; mkdir -p "$out"
    unzip -q -o "$aar" -d "$out"
    [ -f "$out/classes.jar" ] && unzip -q -o "$out/classes.jar" -d "$dest"
    for lib in "$out"/libs/*.jar; do
      [ -f "$lib" ] && unzip -q -o "$lib" -d "$dest"
    done
    # Only the app's own resources take part in aapt; test-scoped AARs stay out.
    if [ "$scope" != test ] && [ -f "$out/AndroidManifest.xml" ]; then
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -1)
      if [ -d "$out/res" ] && [ -n "$(ls -A "$out/res")" ]; then
        res_args+=(-S "$out/res")
      fi
      [ -n "$pkg" ] && packages+=("$pkg")
    fi
  done
done
extra=$(IFS=:; echo "${packages[*]:-}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" \
  -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r \
  -F $T/resources.ap_ \
  ${extra:+--extra-packages "$extra"}
