#!/usr/bin/env bash
# kapt also generates the Dagger/Hilt classes that are checked in under src/main/java; the
# checked-in ones are the project's own, so kapt's copies give way to them.
set -euo pipefail
cd "$(dirname "$0")/../target"
(cd src-java && find . -name '*.java') | while read -r f; do rm -f "generated-sources/kapt/compile/$f"; done
