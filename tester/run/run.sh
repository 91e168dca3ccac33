#!/bin/sh
# Starts the tester (the Eclipse RCP application "PD4ML Probe") in the Equinox framework with the
# pinned run-time set of tester/pom.xml (profile run-set) and the library inside the bundle
# (lib/pd4ml.jar). Run it from anywhere:
#
#   sh tester/run/run.sh
#
# This script installs no system package. The run needs, on Debian/Ubuntu:
#
#   apt-get install xvfb libgtk-3-0 libwebkit2gtk-4.1-0     (WebKitGTK: the SWT Browser of the result views)
#   apt-get install x11-apps imagemagick                    (only for SCREENSHOT, below)
#
# and a JDK 17 or later (the Java code view compiles the test case's code with javax.tools).
#
# With a display (DISPLAY set) the window opens there; without one the run goes to a virtual
# display (xvfb-run). The first window is the licence dialog (no serial installed); its Quit ends
# the run.
#
# Environment:
#   MAVEN_ARGS    extra Maven arguments, e.g. -o for an offline build
#   BUILD_FOLDER  the modules' build folder (default target)
#   RUN_DIR       where the run set, config.ini and workspace go (default tester/<BUILD_FOLDER>/run)
#   SCREENSHOT    a .png file: run on a virtual display, take a picture of the screen after
#                 SCREENSHOT_DELAY seconds (default 40) and stop the run
set -e

cd "$(dirname "$0")/../.."
BUILD_FOLDER=${BUILD_FOLDER:-target}
RUN_DIR=${RUN_DIR:-tester/$BUILD_FOLDER/run}
mkdir -p "$RUN_DIR"
RUN_DIR=$(cd "$RUN_DIR" && pwd)

# 1. the library jar, the tester bundle (classes, plugin.xml, icons, lib/) and the class path of
#    the run-time set (the jars the bundle carries in lib/ are left out)
mvn -B -q $MAVEN_ARGS -Prun-set -pl tester -am -DskipTests -Dbuild.folder="$BUILD_FOLDER" \
    package dependency:build-classpath \
    -Dmdep.includeScope=runtime \
    -Dmdep.excludeArtifactIds=wellarel,pdfbox,pdfbox-io,fontbox,bcprov-jdk18on \
    -Dmdep.outputFile="$RUN_DIR/run.cp"
RUN_CP=$(cat "$RUN_DIR/run.cp")
BUNDLE=$(pwd)/tester/$BUILD_FOLDER/tester-1.0-SNAPSHOT.jar

# 2. the wrapper bundle org.apache.batik.css of the batik jars, and configuration/config.ini
java tester/run/BuildBatikWrapper.java "$RUN_CP" "$RUN_DIR/org.apache.batik.css_1.19.0.jar"
java tester/run/WriteConfigIni.java "$RUN_CP:$BUNDLE:$RUN_DIR/org.apache.batik.css_1.19.0.jar" "$RUN_DIR/configuration"
OSGI=$(echo "$RUN_CP" | tr ':' '\n' | grep '/org.eclipse.osgi-3.23.100.jar$')

# 3. the framework starts the bundles and the application eclipse.application of config.ini;
#    Launch ends the JVM with the application's exit code
set -- java -Dosgi.compatibility.bootdelegation=false -cp "$OSGI" tester/run/Launch.java \
    -configuration "$RUN_DIR/configuration" -data "$RUN_DIR/workspace" -consoleLog -nosplash
if [ -n "$SCREENSHOT" ]; then
    case "$SCREENSHOT" in /*) ;; *) SCREENSHOT=$(pwd)/$SCREENSHOT ;; esac
    xvfb-run -a -s "-screen 0 1280x800x24" sh -c '
        "$@" &
        pid=$!
        sleep '"${SCREENSHOT_DELAY:-40}"'
        xwd -root -silent | convert xwd:- png:'"'$SCREENSHOT'"'
        kill $pid
        wait $pid' run "$@" || true
    echo "screenshot: $SCREENSHOT"
elif [ -n "$DISPLAY" ]; then
    exec "$@"
else
    exec xvfb-run -a -s "-screen 0 1280x800x24" "$@"
fi
