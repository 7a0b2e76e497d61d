#!/usr/bin/env bash
# Runs aapt once over the app's res/ and every AAR's res/: R.java for the app, the in-house library
# and each AAR package (same ids), and the resource apk Robolectric loads.
# Usage: aapt.sh <target dir> <generated R dir> <resource apk>
set -euo pipefail
app=$(cd "$(dirname "$0")" && pwd); target=$1; gen=$2; apk=$3
x="$target/aar-x"; rm -rf "$x" "$gen"; mkdir -p "$x" "$gen" "$target/test-classes"
sargs=() pkgs=com.drarerex.xylibrary
for aar in "$target"/aars/*.aar; do
  d="$x/$(basename "$aar" .aar)"; mkdir -p "$d"; (cd "$d" && jar xf "$aar")
  case $(basename "$aar") in
    androidx.test.*) (cd "$target/test-classes" && jar xf "$d/classes.jar"); continue ;;
  esac
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && sargs+=(-S "$d/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && pkgs="$pkgs:$pkg"
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -I /usr/share/android-framework-res/framework-res.apk -M "$app/src/main/AndroidManifest.xml" \
  -S "$app/src/main/res" "${sargs[@]}" -J "$gen" --extra-packages "$pkgs" -F "$apk"
# The committed com/fenvirio/user/Manifest.java stays; aapt's copy is not compiled beside it.
rm -f "$gen/com/fenvirio/user/Manifest.java"
