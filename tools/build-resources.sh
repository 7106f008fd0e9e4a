#!/usr/bin/env bash
# Packages the app's resources with Debian's aapt2 (run by Maven in generate-sources):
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
    if [[ -d $dir/res ]] && [[ -n $(ls -A "$dir/res") ]]; then aapt2 compile --dir "$dir/res" -o "$dir/res.zip"; fi
  fi
  if [[ -f $dir/res.zip ]]; then
    res_args+=(-R "$dir/res.zip")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
rm -f "$t/assets/DBAlerta066.db"
sqlite3 "$t/assets/DBAlerta066.db" < src/main/sql/DBAlerta066.sql
if [[ -d src/main/assets ]]; then cp -r src/main/assets/. "$t/assets/"; fi
printf '127.0.0.1 localhost\n127.0.0.1 xmpp.alertachat.example\n127.0.0.1 ws.portal.example\n' > "$t/hosts"
extra=$(IFS=:; echo "${pkgs[*]}")
rm -f "$t/res.zip"
aapt2 compile --dir src/main/res -o "$t/res.zip"
aapt2 link --auto-add-overlay --manifest src/main/AndroidManifest.xml "${res_args[@]}" -R "$t/res.zip" \
  -A "$t/assets" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" --java "$t/generated-sources/aapt" -o "$t/resources.ap_"
rm -f "$t/generated-sources/aapt/com/belsanor/alerta066m/R.java"
