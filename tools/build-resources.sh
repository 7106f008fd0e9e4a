#!/usr/bin/env bash
# Packages the app's resources with Debian's aapt (run by Maven in generate-sources):
# unpacks the androidx AARs (classes into target/classes, res/ to aapt), builds
# target/assets/DBAlerta066.db from src/main/sql/DBAlerta066.sql, writes the R classes of
# the AAR packages and target/resources.ap_. The app's own R stays the committed R.java.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p "$t/aar" "$t/classes" "$t/assets" "$t/generated-sources/aapt"
res_args=()
pkgs=()
for aar in "$t"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$t/aar/$name"
  if [[ ! -d $dir ]]; then
    mkdir -p "$dir"
    (cd "$dir" && jar xf "../../../$aar")
    if [[ -f $dir/classes.jar ]]; then (cd "$t/classes" && jar xf "../../$dir/classes.jar"); fi
  fi
  if [[ -d $dir/res ]] && [[ -n $(ls -A "$dir/res") ]]; then
    res_args+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
rm -f "$t/assets/DBAlerta066.db"
sqlite3 "$t/assets/DBAlerta066.db" < src/main/sql/DBAlerta066.sql
if [[ -d src/main/assets ]]; then cp -r src/main/assets/. "$t/assets/"; fi
printf '127.0.0.1 localhost\n127.0.0.1 xmpp.alertachat.example\n127.0.0.1 ws.portal.example\n' > "$t/hosts"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A "$t/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J "$t/generated-sources/aapt" -F "$t/resources.ap_"
rm -f "$t/generated-sources/aapt/com/belsanor/alerta066m/R.java"
