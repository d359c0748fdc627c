#!/bin/sh
# Starts the bundle in Apache Felix (built by the README's build command), driven from standard input.
# Usage: run.sh [run dir]; the run dir (default runtime/conf) holds the configuration files that
# FileInstall feeds to Configuration Admin and the device keystore device.p12, whose password is
# KEYSTORE_PASSWORD (default changeit).
cd "$(dirname "$0")/.." || exit 1
RUN_DIR=${1:-runtime/conf}
exec java -Dfelix.config.properties=file:runtime/felix.properties \
	-Dfelix.fileinstall.dir="$RUN_DIR" \
	-Dstubs.keystore.path="$RUN_DIR/device.p12" \
	-Dstubs.keystore.password="${KEYSTORE_PASSWORD:-changeit}" \
	-jar runtime/target/felix.jar
