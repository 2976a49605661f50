#!/bin/sh
# Android build steps Maven has no plugin for here: unpack the AARs that maven-dependency-plugin
# copied to $1/aars (classes into $1/classes), link the app's and the libraries' resources with
# Debian's aapt (R sources and $1/resources.ap_ with the assets), and prepare the stub catalog
# server: its served folder $1/stub-www and a certificate for the hosts in stubs/hosts.
set -e
T="$1"; JAR="$2/bin/jar"; KEYTOOL="$2/bin/keytool"; BASE="$(cd "$(dirname "$0")/.." && pwd)"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r"
RES=""; PKGS=""
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar); dir="$T/aar/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"; (cd "$dir" && "$JAR" xf "$aar")
    for lib in "$dir/classes.jar" "$dir"/libs/*.jar; do [ -f "$lib" ] && (cd "$T/classes" && "$JAR" xf "$lib"); done
    rm -rf "$T/classes/META-INF"
    # Debian's aapt (API 29) can't read two newer resource forms: rewrite them in place.
    [ -d "$dir/res" ] && find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
      -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g' {} +
  fi
  [ -d "$dir/res" ] && RES="$RES -S $dir/res"
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && PKGS="$PKGS${PKGS:+:}$pkg"
done
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M "$BASE/src/main/AndroidManifest.xml" -S "$BASE/src/main/res" $RES -A "$BASE/src/main/assets" \
  --extra-packages "$PKGS" -J "$T/generated-sources/r" -F "$T/resources.ap_"
rm -rf "$T/stub-www"; cp -r "$BASE/stubs/www" "$T/stub-www"
if [ ! -f "$T/stub.p12" ]; then
  SAN=$(awk '!/^#/ && NF > 1 { printf "%sdns:%s", (n++ ? "," : ""), $2 }' "$BASE/stubs/hosts")
  "$KEYTOOL" -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stub" \
    -ext "SAN=$SAN" -keystore "$T/stub.p12" -storetype PKCS12 -storepass changeit -keypass changeit
fi
