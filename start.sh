#!/usr/bin/env bash
# The start: builds, then runs the app under Robolectric (com.melleria.start.Start), one step per
# line of standard input.
set -e
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
exec java --add-opens java.base/java.io=ALL-UNNAMED -Drobolectric.usePreinstrumentedJars=false -Dfile.encoding=UTF-8 -Dsun.stdout.encoding=UTF-8 \
    -cp "target/test-classes:target/classes:target/monitor/classes.jar:$(cat target/classpath.txt)" com.melleria.start.Start
