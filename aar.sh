#!/bin/sh
# Unpacks the AARs that Maven copied to <build>/aar: their classes onto the class path, their resources
# into the resource package that aapt builds with the app's manifest, and an R class for each library.
set -e
t=${1:-target}
for a in $t/aar/*.aar; do mkdir -p $a.d; (cd $a.d && jar xf ../$(basename $a)); done
S=""; P=""
for d in $t/aar/*.aar.d; do
  if [ -d $d/res ] && [ -n "$(ls $d/res)" ]; then
    S="$S -S $d/res"; P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
  fi
done
rm -rf $t/gen && mkdir -p $t/gen $t/classes
aapt package -f -m -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  $S --auto-add-overlay --extra-packages ${P#:} -J $t/gen -F $t/resources.ap_
for d in $t/aar/*.aar.d; do [ -f $d/classes.jar ] && (cd $t/classes && jar xf $d/classes.jar); done
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
