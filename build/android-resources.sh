#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied, puts their classes on the class path,
# runs Debian's aapt over the app's and the AARs' resources (R sources and the .ap_ that
# Robolectric loads) and writes Robolectric's test_config.properties.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
target="$root/target"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

res_args=()
packages=()
for kind in main test; do
	classes="$target/classes"
	[ "$kind" = test ] && classes="$target/test-classes"
	for aar in "$target/aar/$kind"/*.aar; do
		[ -e "$aar" ] || continue
		dir="$target/aar/unpacked/$(basename "$aar" .aar)"
		rm -rf "$dir" && mkdir -p "$dir"
		(cd "$dir" && jar xf "$aar")
		if [ -f "$dir/classes.jar" ]; then
			(cd "$classes" && jar xf "$dir/classes.jar")
		fi
		if [ "$kind" = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
			res_args+=(-S "$dir/res")
			packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
		fi
	done
done
rm -rf "$target/classes/META-INF" "$target/test-classes/META-INF"

extra=$(IFS=:; echo "${packages[*]}")
# The app ships no assets of its own; Robolectric reads assets from the .ap_, so the tests' go in.
aapt package -f -m --auto-add-overlay \
	-M "$root/src/main/AndroidManifest.xml" \
	-A "$root/src/test/assets" \
	-S "$root/src/main/res" "${res_args[@]}" \
	-I "$framework" \
	--extra-packages "$extra" \
	-J "$target/generated-sources/r" \
	-F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_resources=$root/src/main/res
android_merged_assets=$root/src/test/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.dravalor.mobileprinter.printservice2
PROPS
