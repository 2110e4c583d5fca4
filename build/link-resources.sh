#!/usr/bin/env bash
# Links the app's and the AAR libraries' resources with Debian's aapt and puts the AARs'
# classes on the class path. Called by pom.xml:
#   link-resources.sh main   after copy-dependencies put the runtime AARs under target/aar/main
#   link-resources.sh test   after copy-dependencies put the test AARs under target/aar/test
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

# unpack_aars DIR CLASSES: unzips each AAR under DIR in place and its jars into CLASSES
unpack_aars() {
  mkdir -p "$2"
  for aar in "$1"/*/*.aar; do
    local dir="${aar%.aar}"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/*'
    done
  done
  return 0
}

if [ "$1" = test ]; then
  unpack_aars $T/aar/test $T/test-classes
  mkdir -p $T/test-classes/com/android/tools
  cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.selveno.rtk
EOF
  exit 0
fi

unpack_aars $T/aar/main $T/classes

# material uses aapt2-only syntax: macros and a fraction dimen
python3 - $T/aar/main/material-*/material-*/res <<'EOF'
import glob, os, re, sys
res = sys.argv[1]
values = os.path.join(res, "values", "values.xml")
text = open(values, encoding="utf-8").read()
macros = dict(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text))
def expand(value):
    return re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: expand(macros[m.group(1)]), value)
text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text)
text = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>', r'<item name="\1" type="dimen">\2</item>', text)
open(values, "w", encoding="utf-8").write(text)
for path in glob.glob(os.path.join(res, "*", "*.xml")):
    text = open(path, encoding="utf-8").read()
    if "@macro/" in text:
        text = expand(text)
        open(path, "w", encoding="utf-8").write(text)
EOF

# android:lStar (API 31) is missing from API 29's framework: a one-attribute "android" package
L=$T/lstar
mkdir -p $L/res/values
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $L/AndroidManifest.xml
cat > $L/res/values/attrs.xml <<'EOF'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
EOF
aapt package -f -x -M $L/AndroidManifest.xml -S $L/res -I $FRAMEWORK -F $L/lstar.apk

# these libraries' res/ hold only aapt2-only <id> tags; the app declares those ids itself
SKIP='^(activity|lifecycle-runtime|lifecycle-viewmodel|savedstate)-[0-9]'
RES_ARGS=()
PACKAGES=()
for dir in $(ls -d $T/aar/main/*/*/ | sort); do
  name=$(basename "$dir")
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -d "$dir/res" ] || continue
  PACKAGES+=("$package")
  [[ "$name" =~ $SKIP ]] || RES_ARGS+=(-S "$dir/res")
done

rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay --max-res-version 30 \
  -M src/main/AndroidManifest.xml -I $FRAMEWORK -I $L/lstar.apk \
  -S src/main/res "${RES_ARGS[@]}" \
  --extra-packages "$(IFS=:; echo "${PACKAGES[*]}")" \
  -J $T/generated-sources/r -F $T/resources.ap_
