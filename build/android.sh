#!/usr/bin/env bash
# Build steps Maven has no plugin for. Called by pom.xml from the project folder.
#   resources  unpack the AARs, put their classes on the class paths, compile res/ with aapt into R
#              and target/resources.ap_, write Robolectric's test_config.properties
#   native     compile the renderer stand-in (stubs/native) and make the stub services' certificate
set -euo pipefail
T=target

unpack() { # $1 folder of AARs, $2 classes folder, $3 folder of AARs to skip
  for aar in "$1"/*.aar; do
    name=$(basename "$aar" .aar)
    [ -n "${3:-}" ] && [ -e "$3/$name.aar" ] && continue
    out=$T/aars/$name
    if [ ! -d "$out" ]; then
      mkdir -p "$out"
      unzip -qo "$aar" -d "$out"
      mkdir -p "$2"
      for jar in "$out"/classes.jar "$out"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$2"
      done
    fi
    true
  done
}

resources() {
  unpack $T/aar/runtime $T/classes
  unpack $T/aar/test $T/test-classes $T/aar/runtime
  local res=(-S src/main/res) packages=com.talrinia.sdk
  for aar in $T/aar/runtime/*.aar; do
    dir=$T/aars/$(basename "$aar" .aar)
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
  done
  if [ ! -f $T/resources.ap_ ] || [ -n "$(find src/main/res src/main/AndroidManifest.xml -newer $T/resources.ap_ | head -1)" ]; then
    mkdir -p $T/generated-sources/r
    aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
      -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
      --extra-packages "$packages" -J $T/generated-sources/r -F $T/resources.ap_
  fi
  mkdir -p $T/test-classes/com/android/tools
  cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.talrinia.photobooth5
EOF
}

native() { # $1 java.home
  mkdir -p $T/native $T/stub
  gcc -shared -fPIC -I"$1/include" -I"$1/include/linux" -I$T/native/include \
    stubs/native/renderer.c -o $T/native/libdaltenixrenderer.so
  if [ ! -f $T/stub/server.p12 ]; then
    keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 \
      -dname CN=api.service.example -ext SAN=dns:api.service.example,dns:studio.recognition.example \
      -storetype PKCS12 -keystore $T/stub/server.p12 -storepass changeit -keypass changeit
  fi
  printf '127.0.0.1 localhost api.service.example studio.recognition.example\n' > $T/stub/hosts
}

"$@"
