#!/bin/bash
# Build step for Maven (generate-sources): unpacks the AndroidX AARs that maven-dependency-plugin copied to
# target/aars, puts their classes.jar on the class path (target/classes, kept apart in target/aar-classes), runs Debian's aapt over the app's
# and the AARs' resources (R.java for every package, target/resources.ap_ for Robolectric) and makes the
# chat server replacement's self-signed key store and hosts file.
set -e
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/aar" "$target/aar-classes" "$target/classes" "$target/generated-sources/r" "$target/chat"
res=(-S "$base/src/main/res")
packages=com.lordatra.smi
for aar in "$target"/aars/*.aar; do
    dir="$target/aar/$(basename "$aar" .aar)"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir" && (cd "$dir" && unzip -qo "$aar")
        # aapt v1 takes <item type="id"> only
        [ -f "$dir/res/values/values.xml" ] && sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' "$dir/res/values/values.xml"
        [ -f "$dir/classes.jar" ] && (cd "$target/aar-classes" && unzip -qo "$dir/classes.jar")
    fi
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
done
cp -r "$target/aar-classes/." "$target/classes/"
aapt package -f -m -M "$base/src/main/AndroidManifest.xml" "${res[@]}" --auto-add-overlay \
    --extra-packages "$packages" -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_"

# The chat server replacement (stubs/chatserver) serves wss on this machine for chat-api.example
printf '127.0.0.1 chat-api.example\n127.0.0.1 localhost\n' > "$target/chat/hosts"
if [ ! -f "$target/chat/chat.p12" ]; then
    keytool -genkeypair -alias chat -keyalg RSA -keysize 2048 -validity 3650 -dname CN=chat-api.example \
        -ext san=dns:chat-api.example -storetype PKCS12 -keystore "$target/chat/chat.p12" \
        -storepass changeit -keypass changeit >/dev/null 2>&1
fi
