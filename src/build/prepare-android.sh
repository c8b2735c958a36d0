#!/bin/bash
# Runs in generate-sources, after dependency:copy-dependencies has put the AARs under
# <builddir>/aar/main (compile scope) and <builddir>/aar/all (all scopes).
#  1. unpack each AAR; its classes.jar (+ libs/*.jar) go into target/classes (main AARs)
#     or target/test-classes (test-only AARs such as androidx.test:monitor)
#  2. aapt on the app's res (filtered into <builddir>/res): R.java for the app and for every AAR that ships resources, plus target/resources.ap_
# usage: prepare-android.sh <basedir> <builddir>
set -euo pipefail
base=$1; out=$2
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
mkdir -p "$out/classes" "$out/test-classes" "$out/generated-sources/r"

explode() {  # <aar> <classes-dir>: unpack the AAR next to itself, then its jars into <classes-dir>
  local aar=$1 dest=$2 d=${1%.aar} j
  rm -rf "$d"; mkdir -p "$d"
  unzip -q -o "$aar" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$dest"; fi
  done
  rm -f "$dest/META-INF/MANIFEST.MF"
}

S=(); pkgs=()
while IFS= read -r aar; do
  explode "$aar" "$out/classes"
  d=${aar%.aar}
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    S+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done < <(find "$out/aar/main" -name '*.aar' | sort)

while IFS= read -r aar; do
  rel=${aar#"$out/aar/all/"}
  if [ ! -f "$out/aar/main/$rel" ]; then explode "$aar" "$out/test-classes"; fi
done < <(find "$out/aar/all" -name '*.aar' | sort)

extra=$(IFS=:; echo "${pkgs[*]}")
cmd=(aapt package -f -m --auto-add-overlay
     -M "$base/src/main/AndroidManifest.xml"
     -I "$FRAMEWORK_RES"
     -S "$out/res" "${S[@]}"
     --extra-packages "$extra"
     -J "$out/generated-sources/r"
     -F "$out/resources.ap_")
if [ -d "$base/src/main/assets" ]; then cmd+=(-A "$base/src/main/assets"); fi
echo "${cmd[*]}"
"${cmd[@]}"
