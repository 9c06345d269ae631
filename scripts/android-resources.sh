#!/usr/bin/env bash
# Does for this Maven build what the Android Gradle plugin would: unpacks the AARs that
# maven-dependency-plugin copied to target/aar (their classes into target/classes, their
# resources beside them), links src/main/res with theirs through Debian's aapt into ime.elder.R
# and a resource package for Robolectric, and writes ime.elder.BuildConfig from the environment.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
target="$root/target"
gen="$target/generated-sources/r"
classes="$target/classes"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$gen" "$classes" "$target/aar-unpacked"

res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir="$target/aar-unpacked/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    # aapt 1 knows no <id name="x"/> short form.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec \
      sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} + 2>/dev/null || true
  fi
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
  pkg=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
done
extra=$(IFS=:; echo "${packages[*]:-}")

aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" \
  -I "$framework" -J "$gen" ${extra:+--extra-packages "$extra"} \
  -F "$target/resources.ap_"

mkdir -p "$gen/ime/elder"
cat > "$gen/ime/elder/BuildConfig.java" <<JAVA
package ime.elder;

public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String APPLICATION_ID = "ime.elder";
  public static final String VERSION_NAME = "1.0.0";
  public static final String DASHSCOPE_API_KEY = "${DASHSCOPE_API_KEY:-}";
  public static final String DASHSCOPE_BASE = "${DASHSCOPE_BASE:-}";
  public static final String PROXY_BASE = "${PROXY_BASE:-}";
  public static final String PROXY_KEY = "${PROXY_KEY:-}";
}
JAVA

mkdir -p "$classes/com/android/tools"
cat > "$classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=ime.elder
PROPS
