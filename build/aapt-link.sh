#!/usr/bin/env bash
# 1) unzips each AAR copied by maven-dependency-plugin to target/aars/<name>/ and
#    extracts its classes.jar (+ libs/*.jar) into target/classes (on every class path Maven builds);
# 2) links app + AAR resources with Debian aapt (aapt1) against the API-29 framework-res.apk,
#    writing R.java for the app package and every AAR package that has an R.txt, and the
#    binary resource package target/app.ap_ used by Robolectric (android_resource_apk);
# 3) writes BuildConfig.java (VERSION_NAME from the pom's version).
set -euo pipefail
base=$1; target=$2; version=${3:-1.0}
aars=$target/aars
classes=$target/classes
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
mkdir -p "$classes"
for f in "$aars"/*.aar; do
  d=${f%.aar}
  if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$f" -d "$d"
    # aapt1 fixups for resources written by newer AGP/aapt2:
    #  <id name="x"/> -> <item type="id" name="x"/>; no format= on android: attrs inside declare-styleable;
    #  <dimen>30%</dimen> (fraction) -> <item type="dimen">30%</item>
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*/*.xml' -print0 | xargs -0 -r sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"[[:space:]]*/>#<attr name="\1"/>#g' \
        -e 's#<attr name="(android:[^"]*)" format="[^"]*"[[:space:]]*/>#<attr name="\1"/>#g' \
        -e 's#<dimen name="([^"]*)">([-0-9.]+%p?)</dimen>#<item name="\1" type="dimen">\2</item>#g'
      # API 30+ qualified folders may name framework resources API-29 framework-res lacks: drop them
      find "$d/res" -mindepth 1 -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])(-.*)?$' -exec rm -rf {} +
      # aapt1 rejects forward @id/ references that aapt2 accepts: make them @+id/
      find "$d/res" -name '*.xml' ! -path '*/values*' -print0 | xargs -0 -r sed -i -e 's#="@id/#="@+id/#g'
    fi
  fi
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$classes"; fi
  done
done
rm -f "$classes/META-INF/MANIFEST.MF"
resargs=()                                # first -S wins: app, then AARs in Maven's order
[ -d "$base/src/main/res" ] && resargs+=(-S "$base/src/main/res")
assetargs=()
[ -d "$base/src/main/assets" ] && assetargs+=(-A "$base/src/main/assets")
pkgs=()
IFS=: read -r -a order < "$target/aars.txt" || true   # main (runtime-scope) AARs only
for aar in "${order[@]}"; do
  [ -n "$aar" ] || continue
  d=$aars/$(basename "$aar" .aar)
  [ -d "$d" ] || { echo "missing unpacked $d" >&2; exit 1; }
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then resargs+=(-S "$d/res"); fi
  if [ -d "$d/assets" ]; then assetargs+=(-A "$d/assets"); fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
# stub "android" package (id 0x01, built with -x) holding API 30-35 android: attrs at their real ids,
# passed as a second -I so that e.g. core's <attr name="android:lStar"/> links against API-29 framework-res
stub=$target/framework-stub.apk
aapt package -f -x -M "$base/build/framework-stub/AndroidManifest.xml" -S "$base/build/framework-stub/res" -F "$stub"
rdir=$target/generated-sources/r
rm -rf "$rdir"; mkdir -p "$rdir"
extra=$(IFS=:; echo "${pkgs[*]}")
set -x
aapt package -f -m --auto-add-overlay --no-version-vectors \
  --min-sdk-version 21 --target-sdk-version 34 \
  -M "$base/src/main/AndroidManifest.xml" \
  -I "$framework" -I "$stub" \
  "${resargs[@]}" "${assetargs[@]}" \
  --extra-packages "$extra" \
  -J "$rdir" \
  -F "$target/app.ap_"
set +x
# BuildConfig, as the Android build would generate it
app=$rdir/twitch/angelandroidapps/sushuoweb
mkdir -p "$app"
printf 'package twitch.angelandroidapps.sushuoweb;\n\npublic final class BuildConfig {\n    public static final String VERSION_NAME = "%s";\n}\n' "$version" > "$app/BuildConfig.java"
# R.java from aapt1 carries ~70 KB of javadoc per styleable-heavy package: strip comments (compile speed)
find "$rdir" -name R.java -print0 | xargs -0 sed -i -e '/^[[:space:]]*\/\*\*/,/\*\//d' -e '/^[[:space:]]*\/\/.*$/d' -e '/^[[:space:]]*$/d'
