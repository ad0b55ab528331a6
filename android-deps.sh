#!/bin/bash
# Maven puts no AAR on a class path: this fetches the androidx AARs, unzips their classes into
# target/classes and makes their R classes with Debian's aapt.
set -e
cd "$(dirname "$0")"
[ -f target/res.apk ] && exit 0
mkdir -p target/r
cd target
compose=1.7.6 lifecycle=2.8.3
for artifact in \
  androidx.activity:activity{,-compose}:1.9.3:aar \
  androidx.core:core{,-ktx}:1.13.1:aar \
  androidx.compose.runtime:runtime{,-saveable}-android:$compose:aar \
  androidx.compose.ui:ui{,-geometry,-graphics,-text,-unit,-util,-test,-test-junit4}-android:$compose:aar \
  androidx.compose.foundation:foundation{,-layout}-android:$compose:aar \
  androidx.compose.animation:animation{,-core}-android:$compose:aar \
  androidx.lifecycle:lifecycle-{runtime,runtime-compose,viewmodel}-android:$lifecycle:aar \
  androidx.lifecycle:lifecycle-viewmodel-savedstate:$lifecycle:aar \
  androidx.lifecycle:lifecycle-common-jvm:$lifecycle:jar \
  androidx.arch.core:core-runtime:2.2.0:aar \
  androidx.arch.core:core-common:2.2.0:jar \
  androidx.collection:collection-jvm:1.4.4:jar \
  androidx.customview:customview-poolingcontainer:1.0.0:aar \
  androidx.emoji2:emoji2:1.3.0:aar \
  androidx.savedstate:savedstate:1.2.1:aar \
  androidx.tracing:tracing:1.0.0:aar \
  androidx.test:core:1.7.0:aar \
  androidx.test:monitor:1.8.0:aar \
  androidx.test.espresso:espresso-{core,idling-resource}:3.7.0:aar \
  androidx.test.ext:junit:1.3.0:aar \
  org.jetbrains.kotlinx:kotlinx-coroutines-{android,core-jvm,test-jvm}:1.8.1:jar \
  org.hamcrest:hamcrest-library:1.3:jar
do
  mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy -Dartifact="$artifact" -DoutputDirectory=android-deps
done
for aar in android-deps/*.aar; do
  unzip -qo "$aar" -d "$aar.d"
  unzip -qo "$aar.d/classes.jar" -d classes
done
unzip -qo 'android-deps/*.jar' -d classes
# This aapt reads neither <id name=""/> nor android:lStar.
sed -i -e 's/<id /<item type="id" /' -e '/android:lStar/d' android-deps/*/res/values/*.xml
aapt package -f -m -J r -M ../src/main/AndroidManifest.xml $(printf ' -S %s' android-deps/*/res) --auto-add-overlay \
  --extra-packages "$(grep -ho 'package="[^"]*' android-deps/*/AndroidManifest.xml | cut -c10- | tr '\n' :)" \
  -I /usr/share/android-framework-res/framework-res.apk -F res.apk
javac -d classes $(find r -name '*.java')
