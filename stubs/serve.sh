#!/usr/bin/env bash
# Starts the stand-in update server (UpdateServer.java) on 127.0.0.1:8765. It serves target/updates, laid out here
# like ElraVik/: the built launcher.jar and the game stand-in (bin/minecraft.jar) in 1.5/ and 1.8/, and the runtime
# stand-in as bin/java/linux-x64/bin/java. Use: bash stubs/serve.sh [updater version offered] [updater jar]
set -euo pipefail
jar=${2:+$(realpath "$2")}
cd "$(dirname "$0")/.."
site=target/updates
rm -rf "$site" target/minecraft
mkdir -p "$site/bin/java/linux-x64/bin"
cp stubs/java "$site/bin/java/linux-x64/bin/java"
javac -d target/minecraft stubs/net/minecraft/client/Minecraft.java
for v in 1.5 1.8; do
	mkdir -p "$site/$v/bin"
	cp 001_elravik/target/launcher.jar "$site/$v/bin/"
	jar cf "$site/$v/bin/minecraft.jar" -C target/minecraft .
done
exec java stubs/UpdateServer.java "$site" "${PORT:-8765}" "${1:-0}" "${jar:-001_elravik/target/ElraVik.jar}"
