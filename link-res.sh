#!/bin/sh
# Called by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied, puts
# their classes in the output folders, and links the resources with Debian's aapt into R.java
# and target/resources.ap_ (read by Robolectric through test_config.properties).
# Usage: sh link-res.sh FRAMEWORK_RES_APK
set -e
t=target
mkdir -p $t/classes $t/test-classes $t/generated-sources/r
res="-S src/main/res"
pkgs=""
for a in $t/aars/main/*.aar $t/aars/test/*.aar; do
	d=${a%.aar}
	rm -rf $d
	unzip -qo $a -d $d
	case $a in
	*/test/*) unzip -qo $d/classes.jar -d $t/test-classes; continue;;
	*) unzip -qo $d/classes.jar -d $t/classes;;
	esac
	[ -d $d/res ] && res="$res -S $d/res"
	pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
aapt package -f -m --auto-add-overlay --extra-packages ${pkgs#:} -M src/main/AndroidManifest.xml \
	$res -I "$1" -J $t/generated-sources/r -F $t/resources.ap_
