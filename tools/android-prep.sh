#!/bin/bash
# Called by exec-maven-plugin in generate-sources, cwd = project basedir.
# Inputs: target/aar/*.aar and target/test-aar/*.aar (copied there by maven-dependency-plugin copy-dependencies).
# 1) puts the classes of each AAR on the class path: extracts classes.jar (+ libs/*.jar) into target/classes
#    (test-only AARs such as androidx.test:monitor into target/test-classes);
# 2) links app + AAR resources with aapt2 (Debian package aapt) against framework-res.apk (API 29):
#    R.java for the app package and for each library package, and target/android/resources.ap_ for Robolectric.
set -euo pipefail
PKG="$1"
APP_PKGS="${2:-}"   # other packages of the app that import an R of their own (colon-separated)
T=target
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt2 >/dev/null && [ -f "$FRAMEWORK" ] || { echo "need: apt-get install -y aapt android-framework-res" >&2; exit 1; }

# unzip each AAR once into a folder of its own: target/aar/<g>.<a>-<v>.aar -> target/aar/<g>.<a>-<v>/
for a in $T/aar/*.aar $T/test-aar/*.aar; do
  [ -f "$a" ] || continue
  d="${a%.aar}"
  if [ ! -d "$d" ] || [ "$a" -nt "$d" ]; then
    rm -rf "$d"; mkdir -p "$d"
    unzip -qo "$a" 'classes.jar' 'libs/*' 'res/*' 'R.txt' 'AndroidManifest.xml' -d "$d" 2>/dev/null || true
    # framework-res.apk is API 29: drop resource folders for API 30+ and the API 31 attribute android:lStar
    if [ -d "$d/res" ]; then
      find "$d/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?$' -exec rm -rf {} +
      find "$d/res" -name '*.xml' -exec sed -i -e 's#<attr name="android:lStar"/>##g' -e 's# android:lStar="[^"]*"##g' {} +
    fi
  fi
done

extract() { # $1 = folder of unzipped AARs, $2 = class output dir
  mkdir -p "$2"
  for d in "$1"/*/; do
    for j in "$d"classes.jar "$d"libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$2"   # keep META-INF/*.kotlin_module: kotlinc needs it to see top-level functions
    done
  done
  rm -f "$2"/META-INF/MANIFEST.MF "$2"/META-INF/*.SF "$2"/META-INF/*.RSA "$2"/META-INF/*.DSA
  return 0
}
extract $T/aar $T/classes
[ -d $T/test-aar ] && extract $T/test-aar $T/test-classes

mkdir -p $T/android/flat
R_ARGS=(); PKGS=()
for d in $T/aar/*/; do
  n=$(basename "$d")
  if [ -d "$d"res ]; then
    z=$T/android/flat/$n.zip
    [ -f "$z" ] || aapt2 compile --dir "$d"res -o "$z"
    R_ARGS+=(-R "$z")
  fi
  if [ -s "$d"R.txt ]; then
    p=$(grep -o 'package="[^"]*"' "$d"AndroidManifest.xml | head -1 | cut -d'"' -f2)
    [ -n "$p" ] && PKGS+=("$p")
  fi
done
rm -f $T/android/flat-app.zip
aapt2 compile --dir src/main/res -o $T/android/flat-app.zip
EXTRA=$(IFS=:; echo "${PKGS[*]}")${APP_PKGS:+:$APP_PKGS}
rm -rf $T/generated-sources/r; mkdir -p $T/generated-sources/r
# libraries as overlays first, the app's own resources last so that they win
aapt2 link -I "$FRAMEWORK" --manifest src/main/AndroidManifest.xml --auto-add-overlay \
  "${R_ARGS[@]}" -R $T/android/flat-app.zip \
  --custom-package "$PKG" --extra-packages "$EXTRA" \
  --java $T/generated-sources/r -o $T/android/resources.ap_
# androidx.core reads ColorStateListItem_android_lStar, which has no attribute on API 29: it reads the library's own lStar
sed -i 's#^\( *\)public static final int ColorStateListItem_lStar=\([0-9]*\);#&\n\1public static final int ColorStateListItem_android_lStar=\2;#' \
  $(grep -rl 'int ColorStateListItem_lStar=' $T/generated-sources/r)
cp src/main/AndroidManifest.xml $T/android/AndroidManifest.xml
# the ViewBinding classes of the app's layouts
python3 tools/viewbinding.py src/main/res "$PKG" $T/generated-sources/r
echo "android-prep: $(find $T/generated-sources/r -name R.java | wc -l) R.java, $(ls $T/aar/*.aar | wc -l) AARs"
