#!/bin/bash
# Unpacks the AARs (main: $1, test: $2, ':'-separated, in Maven order) and makes R and the resource APK with aapt v1.
set -e
T=target; OUT=$T/aars
rm -rf $OUT $T/aar-classes $T/aar-test-classes $T/generated-sources/r
mkdir -p $OUT $T/aar-classes $T/aar-test-classes $T/generated-sources/r
RES=(); PKGS=com.firebase.ui.auth
unpack() { # aar, classes dir
  local d=$OUT/$(basename "$1" .aar)
  unzip -qo "$1" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$2" -x 'META-INF/*' 2>/dev/null || true
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2" -x 'META-INF/*' 2>/dev/null || true; done
  if [ -d "$d/res" ]; then
    # aapt v1 syntax: no <id name=.../>, no format= on android: attrs, no @id/ refs before definition
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g; s#(<attr name="android:[^"]+") format="[^"]*"#\1#g; s#<attr format="[^"]*" (name="android:[^"]+")#<attr \1#g' {} +
    find "$d/res" -name '*.xml' -path '*layout*' -exec sed -i 's#="@id/#="@+id/#g' {} +
    RES+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    local p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    case $p in androidx.cardview|com.google.android.gms.maps|"") ;; *) PKGS=$PKGS:$p ;; esac
  fi
}
IFS=: read -ra MAIN <<< "$1"; for a in "${MAIN[@]}"; do [ -n "$a" ] && unpack "$a" $T/aar-classes; done
IFS=: read -ra TEST <<< "$2"; for a in "${TEST[@]}"; do [ -n "$a" ] && unpack "$a" $T/aar-test-classes; done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${RES[@]}" \
  -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$PKGS"
