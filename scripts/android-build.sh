#!/usr/bin/env bash
# Run by Maven in generate-sources (see pom.xml): unpacks the AARs, makes every R class and the
# resources file Robolectric reads with Debian's aapt, and builds the native core's stand-in.
# Usage: android-build.sh JAVA_HOME   (run from the project root)
set -euo pipefail
java_home=$1
t=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p $t/aars $t/aar-classes $t/aar-test-classes $t/classes $t/test-classes $t/generated-sources/r $t/native

# Each AAR in its own folder (two are both named runtime-1.1.1.aar); classes of the test-only ones
# go to the test class path.
unpack() {  # list-file classes-dir
    { tr ":" "\n" < "$1"; echo; } | while read -r aar; do
        [[ -n $aar ]] || continue
        dir=$t/aars/$(echo "$aar" | md5sum | cut -c1-8)-$(basename "$aar" .aar)
        [[ -d $dir ]] && continue
        mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [[ -f $jar ]] && unzip -q -o "$jar" -d "$2"
        done
        echo "$dir" >> $t/aars/dirs-"$(basename "$1" .txt)"
    done
}
unpack $t/aars-main.txt $t/aar-classes
tr ':' '\n' < $t/aars-main.txt | sort > $t/aars/main.sorted
tr ':' '\n' < $t/aars-test.txt | sort | comm -23 - $t/aars/main.sorted | paste -sd: > $t/aars-test-only.txt
unpack $t/aars-test-only.txt $t/aar-test-classes
cp -r $t/aar-classes/. $t/classes/
cp -r $t/aar-test-classes/. $t/test-classes/

# Resources: the project's first, then the libraries' (appcompat before the others).
res=(-S src/main/res)
packages=com.ralnevio.documentreader.api
for dir in $(grep appcompat $t/aars/dirs-aars-main || true) $(grep -v appcompat $t/aars/dirs-aars-main || true); do
    [[ -d $dir/res ]] && res+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [[ -n $pkg ]] && packages+=:$pkg
done
assets=()
[[ -d src/main/assets ]] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $framework \
    -J $t/generated-sources/r -F $t/resources.ap_ "${res[@]}" "${assets[@]}" --extra-packages "$packages"

# The native recognition core's stand-in.
if compgen -G 'stubs/native/*.c' > /dev/null; then
    gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" stubs/native/*.c \
        -o $t/native/libAndroidSdk.so
fi
