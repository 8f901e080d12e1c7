#!/usr/bin/env bash
# Unpacks the AARs that dependency:copy put in target/aar, in the pom's order (aapt's precedence):
# their classes go into target/classes; target/aar-res.txt lists their res folders and
# target/aar-packages.txt the packages of those with resources, for app's aapt call.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aar-x && mkdir -p aar-x classes
: > aar-res.txt
packages=""
for name in $(grep -o '<artifactId>[^<]*</artifactId><version>[^<]*</version><type>aar' ../pom.xml |
              sed -E 's#<artifactId>([^<]*)</artifactId><version>([^<]*)</version>.*#\1-\2#'); do
  dir="$PWD/aar-x/$name"
  mkdir -p "$dir" && (cd "$dir" && jar xf "../../aar/$name.aar")
  if [ -f "$dir/classes.jar" ]; then (cd classes && jar xf "$dir/classes.jar"); fi
  if [ -d "$dir/res" ]; then
    # jetify the old support-library names in layouts, as shade does in the classes
    { grep -rlZ 'android\.support\.v7\.widget' "$dir/res" || true; } | xargs -0 -r sed -i \
      -e 's/android\.support\.v7\.widget\.\(RecyclerView\|LinearLayoutManager\|GridLayoutManager\)/androidx.recyclerview.widget.\1/g' \
      -e 's/android\.support\.v7\.widget\./androidx.appcompat.widget./g'
    echo "$dir/res" >> aar-res.txt
  fi
  if [ -s "$dir/R.txt" ]; then
    packages="$packages:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
  fi
done
echo "${packages#:}" > aar-packages.txt
