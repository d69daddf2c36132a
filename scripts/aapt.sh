#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks each AAR that copy-dependencies put in target/aar-files
# into target/aar/NAME and its classes into target/classes, then has aapt make R (for the app and
# every AAR that has resources) and target/resources.ap_, which Robolectric reads.
set -euo pipefail
framework=$1
t=target
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r"
res=(); pkgs=''
for f in "$t"/aar-files/*.aar; do
  n=$(basename "$f" .aar)
  rm -rf "$t/aar/$n"; unzip -qo "$f" -d "$t/aar/$n"
  if [ -f "$t/aar/$n/classes.jar" ]; then  # 11: a jar with nothing but META-INF
    unzip -qo "$t/aar/$n/classes.jar" -d "$t/classes" -x 'META-INF/*' 2>/dev/null || [ $? = 11 ]
  fi
  if [ -n "$(ls -A "$t/aar/$n/res" 2>/dev/null)" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$t/aar/$n/AndroidManifest.xml" | head -1)
    # androidx.core's attributes clash with support-compat's: it gets an R, from the others' resources
    [[ $pkg == androidx.* ]] || res+=(-S "$t/aar/$n/res")
    pkgs="$pkgs:$pkg"
  fi
done
aapt package -f -m --auto-add-overlay -J "$t/generated-sources/r" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" --extra-packages "${pkgs#:}" -I "$framework" -F "$t/resources.ap_"
