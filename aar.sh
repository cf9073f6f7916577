#!/bin/bash
# Run by exec-maven-plugin at generate-sources, after dependency:copy put every AAR and plain jar of the pom's list in
# target/aars.
#  1. each AAR's classes.jar + libs/*.jar, and each plain jar -> merged into target/classes (first entry of Maven's
#     compile/test class path)
#  2. one aapt run over app res + every AAR's res -> target/resources.ap_ + R.java for the app and each library package,
#     compiled with javac into target/classes
#  3. target/test-classes/com/android/tools/test_config.properties for Robolectric's binary resource mode
set -euo pipefail
cd "$(dirname "$0")"
JDK=${1:-${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}}
T=$PWD/target
PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
FW=/usr/share/android-framework-res/framework-res.apk
STAMP=$T/aar/.done
# target/aars is emptied on every run, so dependency:copy always leaves exactly the current set there
if [ -f "$STAMP" ] && [ -z "$(find pom.xml aar.sh src/main/AndroidManifest.xml src/main/res -newer "$STAMP" | head -1)" ]; then
  rm -rf "$T/aars"; echo "aar.sh: up to date"; exit 0
fi
ls "$T"/aars/*.aar > /dev/null || { echo "aar.sh: no AARs in target/aars: run it through mvn"; exit 1; }
rm -rf "$T/aar" "$T/r-src" "$T/classes"
mkdir -p "$T/aar" "$T/classes" "$T/r-src"
res=(); pkgs=()
for f in "$T"/aars/*.aar "$T"/aars/*.jar; do
  n=$(basename "$f"); n=${n%.*}; d=$T/aar/$n
  case "$f" in *.aar) unzip -qo "$f" -d "$d";; *) mkdir -p "$d"; cp "$f" "$d/classes.jar";; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    # classes straight into target/classes (unzip exits 11 when an -x pattern matches nothing)
    unzip -qo "$j" -d "$T/classes" -x 'META-INF/MANIFEST.MF' 'META-INF/*.kotlin_module' 'META-INF/services/*' 2>/dev/null || [ $? -eq 11 ]
    # names like core_release.kotlin_module collide across AARs: prefix them (kotlinc reads every META-INF/*.kotlin_module)
    x=$d/meta; rm -rf "$x"; unzip -qo "$j" 'META-INF/*.kotlin_module' 'META-INF/services/*' -d "$x" 2>/dev/null || [ $? -eq 11 ]
    for m in "$x"/META-INF/*.kotlin_module; do [ -f "$m" ] && cp "$m" "$T/classes/META-INF/${n}__$(basename "$m")"; done
    for s in "$x"/META-INF/services/*; do   # merge ServiceLoader files instead of overwriting
      [ -f "$s" ] || continue; mkdir -p "$T/classes/META-INF/services"; cat "$s" >> "$T/classes/META-INF/services/$(basename "$s")"
    done
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt (v1) lacks aapt2's <id name=".."/> shorthand
    find "$d/res" -path '*/values*/*.xml' -exec sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done

# Debian's framework-res.apk is API 29: find android: attrs that AAR res use but it lacks (here lStar and
# windowSplashScreen*), drop style items / XML attributes that set them, and turn <attr name="android:X"/> in a
# declare-styleable into a local attr android_X so R.styleable.Foo_android_X still exists for the library code.
aapt dump resources "$FW" | grep -oE 'android:attr/[A-Za-z0-9_]+' | sed 's#.*/##' | sort -u > "$T/aar/fw-attrs.txt"
resdirs=("${res[@]/-S/}")
missing=$(grep -rhoE '(<item name="android:|<attr name="android:|[[:space:]]android:)[a-zA-Z0-9_]+' --include='*.xml' ${resdirs[@]} \
  | sed 's/.*android://' | sort -u | comm -23 - "$T/aar/fw-attrs.txt" | paste -sd'|')
if [ -n "$missing" ]; then
  echo "aar.sh: android attrs missing from API-29 framework-res, stripped: $missing"
  grep -rlE "android:($missing)\b" --include='*.xml' ${resdirs[@]} | xargs perl -0777 -pi -e '
    s#<item\s+name="android:(?:'"$missing"')"\s*>.*?</item>##gs;
    s#<attr\s+name="android:('"$missing"')"\s*/>#<attr name="android_$1"/>#g;
    s#\s+android:(?:'"$missing"')="[^"]*"##g;'
  mkdir -p "$T/aar/_compat/res/values"
  { echo '<resources>'; for a in ${missing//|/ }; do
      echo "  <attr name=\"android_$a\" format=\"reference|string|color|dimension|boolean|integer|float|fraction\"/>"; done
    echo '</resources>'; } > "$T/aar/_compat/res/values/compat_attrs.xml"
  res+=(-S "$T/aar/_compat/res")
fi

# "merged" manifest for tests: the app's plus every <activity> the AARs declare (ui-test-manifest's ComponentActivity,
# needed by createComposeRule()); providers/receivers (androidx.startup initializers) are deliberately left out
perl -0777 -e 'my ($app, $pkg, @libs) = @ARGV; open(my $h, "<", $app); my $m = <$h>; my $add = "";
  for my $f (@libs) { open(my $l, "<", $f); my $x = <$l>; my ($lp) = $x =~ /package="([^"]+)"/;
    while ($x =~ m{(<activity(?=[\s/>])(?:[^>]*?/>|.*?</activity>))}gs) { my $a = $1; $a =~ s/android:name="\./android:name="$lp./;
      my ($n) = $a =~ /android:name="([^"]+)"/; next if "$m$add" =~ /android:name="\Q$n\E"/; $add .= "        $a\n"; } }
  $add =~ s/\$\{applicationId\}/$pkg/g; $m =~ s{</application>}{$add    </application>}; print $m;' \
  src/main/AndroidManifest.xml "$PKG" "$T"/aar/*/AndroidManifest.xml > "$T/aar/AndroidManifest.xml"

aapt package -f --auto-add-overlay -M "$T/aar/AndroidManifest.xml" -S src/main/res "${res[@]}" -I "$FW" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -m -J "$T/r-src" -F "$T/resources.ap_" > "$T/aar/aapt.log" 2>&1 \
  || { cat "$T/aar/aapt.log"; exit 1; }
# the app's own R.java (its ids pinned by res/values/public.xml) stands in for the one aapt writes
rm "$T/r-src/${PKG//.//}/R.java"
"$JDK/bin/javac" -nowarn --release 17 -d "$T/classes" $(find "$T/r-src" -name '*.java') "src/main/java/${PKG//.//}/R.java"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$T/aar/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=$PKG
EOF
echo "aar.sh: $(ls "$T"/aars | wc -l) AARs, R for ${#pkgs[@]} library packages"
rm -rf "$T/aars"; touch "$STAMP"
