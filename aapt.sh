#!/usr/bin/env bash
# Run by Maven (pom.xml): unpacks the AARs copied to target/aar, puts their classes on the class path,
# and has Debian's aapt make R (for the app and each library package) and the resource package,
# which test_config.properties hands to Robolectric.
set -e
cd "$(dirname "$0")"
t=$PWD/target
res=(-S src/main/res)
pkgs=
for aar in "$t"/aar/*.aar; do
    d=${aar%.aar}
    rm -rf "$d"
    unzip -q "$aar" -d "$d"
    case ${d##*/} in
        androidx.test.*) unzip -qo "$d/classes.jar" -d "$t/test-classes"; continue ;;
        *) unzip -qo "$d/classes.jar" -d "$t/classes" ;;
    esac
    [ -d "$d/res" ] && res+=(-S "$d/res")
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
done
mkdir -p "$t/generated-sources/r" "$t/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${pkgs#:}" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.melletix.re.reverseme
END
