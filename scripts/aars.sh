#!/usr/bin/env bash
# Puts the classes of every aar that Maven copied into target/aars on the class path, and has aapt
# build R and target/resources.ap_ from the app's resources and the aars'. Run by Maven (pom.xml).
set -euo pipefail
framework=$1
cd "$(dirname "$0")/.."
mkdir -p target/classes target/test-classes target/generated-sources/r target/aar-res
res=() packages=()
for aar in target/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=target/aar-res/$name
  [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
  out=target/classes
  case $name in androidx.test*) out=target/test-classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  case $name in androidx.test*) continue ;; esac
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
mkdir -p src/main/res src/main/assets
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I "$framework" -J target/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F target/resources.ap_
