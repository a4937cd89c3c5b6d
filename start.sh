#!/usr/bin/env bash
# Starts the app in Robolectric from its launcher and performs the actions given, printing what
# each screen shows and saving target/screenshot.png. Example:
#   ./start.sh "open:Page 30648" "link:andromo://Html30648/more.html" back up
# Actions are listed in src/test/java/com/quavafen/zainuddin/mz/StartApp.java.
cd "$(dirname "$0")"
actions=$(IFS='|'; echo "$*")
exec mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dapp.actions="$actions"
