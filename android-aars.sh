#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin) to put the AARs' classes on the class path and run aapt.
#   android-aars.sh main <target-dir> <jar-tool> <framework-res.apk> <manifest> <app-res-dir>
#       unpacks target/aar-files/main/*.aar into target/classes and makes R.java for the app and
#       every AAR package, plus target/resources.ap_ for Robolectric.
#   android-aars.sh test <target-dir> <jar-tool>
#       unpacks target/aar-files/test/*.aar into target/test-classes.
set -euo pipefail
export LC_ALL=C
mode=$1; T=$(cd "$2" && pwd); JAR=$3

unpack() {  # <dir with *.aar> <unpack root> <classes dir>
  rm -rf "$2"; mkdir -p "$2" "$3"
  local aar d j
  for aar in "$1"/*.aar; do
    [ -f "$aar" ] || continue
    d="$2/$(basename "$aar" .aar)"; mkdir -p "$d"
    (cd "$d" && "$JAR" xf "$aar")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && (cd "$3" && "$JAR" xf "$j")
    done
  done
  rm -rf "$3/META-INF/MANIFEST.MF"
}

if [ "$mode" = test ]; then
  unpack "$T/aar-files/test" "$T/aar-test" "$T/test-classes"
  exit 0
fi

unpack "$T/aar-files/main" "$T/aar-main" "$T/classes"
res_args=(-S "$6")
pkgs=()
for d in "$T"/aar-main/*/; do
  [ -d "$d/res" ] && res_args+=(-S "${d}res")
  p=$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
  [ -n "$p" ] && pkgs+=("$p")
done
R_DIR="$T/generated-sources/r"
rm -rf "$R_DIR"; mkdir -p "$R_DIR"
aapt package -f -m --auto-add-overlay -M "$5" -I "$4" "${res_args[@]}" -J "$R_DIR" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$T/resources.ap_"
