#!/usr/bin/env bash
# Run by Maven in generate-sources, after copy-dependencies has put the AARs into target/aars.
# Puts each AAR's classes on the class path (androidx.test's on the test class path only), then has
# Debian's aapt make R.java for this app and for the AARs' packages, and the packed resources that
# Robolectric reads (target/resources.ap_, named in src/test/resources/com/android/tools).
set -euo pipefail
cd "$(dirname "$0")/.."
target="$PWD/target"
res=()
packages=()
for aar in "$target"/aars/*.aar; do
  dir="$target/aar/$(basename "$aar" .aar)"
  rm -rf "$dir" && mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  case "$(basename "$aar")" in
    androidx.test.*) classes="$target/test-classes" ;;
    *) classes="$target/classes" ;;
  esac
  mkdir -p "$classes"
  if [ -f "$dir/classes.jar" ]; then (cd "$classes" && jar xf "$dir/classes.jar"); fi
  if [ -d "$dir/res" ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  fi
done
rm -rf "$target/classes/META-INF" "$target/test-classes/META-INF"
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
