#!/usr/bin/env bash
# Roda em target/: classes.jar de cada AAR em classes/; R de todos os pacotes e o apk de recursos via aapt
set -e
rm -rf x gen && mkdir -p x gen classes
S="-S ../src/main/res" P=""
for f in aar/*.aar; do
  n=$(basename "$f" .aar)
  unzip -qo "$f" -d "x/$n"
  unzip -qo "x/$n/classes.jar" -d classes -x 'META-INF/*'
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "x/$n/AndroidManifest.xml")"
  [ -d "x/$n/res" ] && [ -n "$(ls "x/$n/res")" ] && S="$S -S x/$n/res"
done
# aapt v1 com o framework da API 29 nao conhece android:lStar, enableOnBackInvokedCallback (API 33) nem a tag <id>
sed '/enableOnBackInvokedCallback/d' ../src/main/AndroidManifest.xml > AndroidManifest.xml
sed -i '/android:lStar/d' x/core/res/values/values.xml
sed -i 's/<id name=/<item type="id" name=/' x/lifecycle-runtime/res/values/values.xml
aapt package -f -m --auto-add-overlay --non-constant-id $S -M AndroidManifest.xml \
  -A ../src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "${P#:}" -J gen -F app.apk
javac -nowarn -d classes $(find gen -name R.java)
