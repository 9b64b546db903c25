#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that copy-dependencies put in
# target/aars, compiles the app's and the libraries' resources with Debian's aapt into R classes
# and target/resources.ap_, and merges the AARs' classes into target/classes.
set -euo pipefail
T=$(cd "$1" && pwd)
B=$(cd "$T/.." && pwd)
U=$T/aar-unpacked
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
ANDROID_ALL=$HOME/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar
mkdir -p "$U" "$T/classes" "$T/generated-sources/r"

res_dirs=() packages=()
for aar in "$T"/aars/*.aar; do
  n=$(basename "$aar" .aar)
  d=$U/$n
  if [ ! -d "$d" ] || [ "$aar" -nt "$d" ]; then
    rm -rf "$d"; mkdir -p "$d"
    (cd "$d" && jar xf "$aar")
    if [ -d "$d/res" ]; then
      # aapt 1 knows neither <id name="x"/> tags nor format= on attributes of the android namespace.
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
    fi
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && (cd "$T/classes" && unzip -qo "$j" -x 'META-INF/*' 'module-info.class')
    done
    touch "$d"
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_dirs+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done

# Every @+id of the libraries declared up front: their layouts refer to ids before defining them.
G=$T/generated-res
mkdir -p "$G/values"
{
  echo '<?xml version="1.0" encoding="utf-8"?><resources>'
  cat "$U"/*/res/layout*/*.xml 2>/dev/null | grep -o '@+id/[A-Za-z0-9_]*' | sort -u | sed 's#@+id/\(.*\)#<item type="id" name="\1"/>#'
  echo '</resources>'
} > "$G/values/lib_ids.xml"

# Attributes of newer Android versions (android:lStar, ...) that the API 29 framework-res.apk lacks,
# at their real ids read from android-all, as a second include package.
X=$T/android-extra
if [ ! -f "$X/android-extra.apk" ]; then
  mkdir -p "$X/res/values" "$X/classes"
  aapt dump resources "$FRAMEWORK" | sed -n 's/.*spec resource 0x[0-9a-f]* android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' | sort -u > "$X/known"
  (cd "$X/classes" && unzip -qo "$ANDROID_ALL" 'android/R$attr.class')
  javap -constants -cp "$X/classes" 'android.R$attr' | sed -n 's/.*public static final int \([A-Za-z0-9_]*\) = \([0-9]*\);/\1 \2/p' > "$X/all"
  cat "$U"/*/res/*/*.xml | grep -o 'android:[A-Za-z0-9_]*' | sed 's/android://' | sort -u > "$X/used"
  {
    echo '<?xml version="1.0" encoding="utf-8"?><resources>'
    while read -r name id; do
      if grep -qx "$name" "$X/used" && ! grep -qx "$name" "$X/known"; then
        printf '<attr name="%s" format="float|integer|boolean|color|dimension|reference|string"/><public type="attr" name="%s" id="0x%08x"/>\n' "$name" "$name" "$id"
      fi
    done < "$X/all"
    echo '</resources>'
  } > "$X/res/values/attrs.xml"
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$X/AndroidManifest.xml"
  aapt package -f -x -M "$X/AndroidManifest.xml" -S "$X/res" -I "$FRAMEWORK" -F "$X/android-extra.apk"
fi

# aapt 1 knows only the API 29 foregroundServiceType flags: its copy of the manifest drops that attribute
# where it names a newer one (microphone). Robolectric reads src/main/AndroidManifest.xml itself.
mkdir -p "$T/aapt-manifest"
sed -E 's/ android:foregroundServiceType="[^"]*microphone[^"]*"//' "$B/src/main/AndroidManifest.xml" > "$T/aapt-manifest/AndroidManifest.xml"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$T/aapt-manifest/AndroidManifest.xml" -S "$B/src/main/res" "${res_dirs[@]}" -S "$G" \
  -I "$FRAMEWORK" -I "$X/android-extra.apk" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$extra" 2>&1 | { grep -v '^ResourceType W' || true; }
exit "${PIPESTATUS[0]}"
