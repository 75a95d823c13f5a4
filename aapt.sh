#!/usr/bin/env bash
# Build step run by Maven: puts the classes of the AARs that Maven copied to target/aar on the
# class paths, and makes R and the resources apk that Robolectric reads with Debian's aapt.
set -e
t=target; mkdir -p $t/classes $t/test-classes $t/generated-sources/r
res=(); paquetes=()
for aar in $t/aar/*.aar; do
    d=${aar%.aar}; rm -rf $d; unzip -q -o $aar -d $d
    case $(basename $d) in
        monitor-*|espresso-*) unzip -q -o $d/classes.jar -d $t/test-classes; continue;;
    esac
    [ ! -f $d/classes.jar ] || unzip -q -o $d/classes.jar -d $t/classes
    [ ! -d $d/res ] || res+=(-S $d/res)
    paquetes+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
done
aapt package -f -m --auto-add-overlay --extra-packages $(IFS=:; echo "${paquetes[*]}") \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/recursos.ap_
