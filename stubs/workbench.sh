#!/bin/sh
# Starts the CCS stand-in host's workbench with the Trace Viewer plug-in: builds the bundles, then runs
# com.ti.dvt.host.Launcher, under Xvfb where there is no display. Arguments go to java, such as
# -Dtrace.target=target.properties.
set -e
cd "$(dirname "$0")/.."
mvn -q -Pworkbench package -DskipTests
PATH="$PWD/target/emu:$PATH"
export PATH
set -- java -Demu.trace.lib="$PWD/target/emu/" "$@" -cp target/classes:$(ls target/workbench/jars/org.eclipse.osgi-*.jar) com.ti.dvt.host.Launcher target/workbench
if [ -z "$DISPLAY" ]; then
	exec xvfb-run -a -s "-screen 0 1280x1024x24" "$@"
fi
exec "$@"
