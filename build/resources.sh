#!/usr/bin/env bash
# Android build steps that Maven has no plugin for (run by exec-maven-plugin, generate-sources):
# unpacks the AARs' classes onto the class paths, links the app's and the AARs' resources with
# Debian's aapt into target/resources.ap_ for Robolectric, and writes the libraries' R classes.
# The app's own R is the hand-written src/main/java/com/dratenex/rokomaribajar/R.java, whose ids
# src/main/res/values/public.xml pins.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aarx $T/aarres $T/generated-sources/r $T/gen-aapt
mkdir -p $T/classes $T/test-classes $T/aarx $T/aarres $T/generated-sources/r $T/gen-aapt

unpack() { # aar, classes dir
  local x=$T/aarx/$(basename "$1" .aar)
  mkdir -p "$x" && unzip -qo "$1" -d "$x"
  for j in "$x"/classes.jar "$x"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$2"
  done
  return 0
}
for a in $T/aar/main/*.aar; do unpack "$a" $T/classes; done
for a in $T/aar/test/*.aar; do
  [ -f $T/aar/main/$(basename "$a") ] || unpack "$a" $T/test-classes
done

# aapt 1 cannot read some library resources: fix copies of them.
resdirs=()
for x in $T/aarx/*; do
  [ -d "$x/res" ] || continue
  [ -f $T/aar/main/$(basename "$x").aar ] || continue
  r=$T/aarres/$(basename "$x")
  cp -r "$x/res" "$r"
  find "$r" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\).*' -exec rm -rf {} +
  find "$r" -name '*.xml' -path '*/values*' -exec sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#(<attr name="android:[^"]*")\s+format="[^"]*"#\1#g' \
    -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' \
    -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g' {} +
  find "$r" -name '*.xml' -path '*/layout*' -exec sed -i 's#"@id/#"@+id/#g' {} +
  resdirs+=(-S "$r")
done

aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I $FRAMEWORK -S src/main/res "${resdirs[@]}" -J $T/gen-aapt --output-text-symbols $T \
  -F $T/resources.ap_

# Each library's R holds the symbols of its R.txt with the final ids from target/R.txt.
for x in $T/aarx/*; do
  [ -f "$x/R.txt" ] && [ -s "$x/R.txt" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && [ ! -f $T/generated-sources/r/${pkg//.//}/R.java ] || continue
  mkdir -p $T/generated-sources/r/${pkg//.//}
  awk -v pkg="$pkg" '
    NR == FNR { k = $2 " " $3; v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[k] = v; typ[k] = $1; next }
    { k = $2 " " $3; if (k in val) { types[$2] = 1; line[$2] = line[$2] "        public static " typ[k] " " $3 " = " val[k] ";\n" } }
    END {
      print "package " pkg ";\npublic final class R {"
      for (t in types) print "    public static final class " t " {\n" line[t] "    }"
      print "}"
    }' $T/R.txt "$x/R.txt" \
    > $T/generated-sources/r/${pkg//.//}/R.java
done

# Robolectric's binary resources.
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.dratenex.rokomaribajar
P
