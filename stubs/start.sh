#!/usr/bin/env bash
# Starts the two stand-ins of stubs/ (not part of the program): IptvServer, for the Xtream-style IPTV
# server, on 127.0.0.1:${STUB_IPTV_PORT:-18080}, and CloudBackend, for the program's cloud backend,
# on 127.0.0.1:${STUB_BACKEND_PORT:-18090}. Makes their media with ffmpeg and compiles them into
# target/stubs/ first.
#   bash stubs/start.sh               in the foreground; Ctrl-C stops both
#   bash stubs/start.sh --background  returns once both answer; logs in target/stubs/*.log
#   bash stubs/start.sh stop          stops the ones started with --background
set -euo pipefail
cd "$(dirname "$0")/.."
OUT=target/stubs
export STUB_IPTV_PORT=${STUB_IPTV_PORT:-18080} STUB_BACKEND_PORT=${STUB_BACKEND_PORT:-18090}
export STUB_DATA=stubs/data STUB_MEDIA=$OUT/media STUB_STATE=$OUT/state

stop() { if [ -f $OUT/pids ]; then kill $(cat $OUT/pids) 2>/dev/null || true; rm -f $OUT/pids; fi; }
if [ "${1:-}" = stop ]; then stop; exit 0; fi
mkdir -p $OUT/media $OUT/state $OUT/classes $OUT/lib

# Media: a few seconds of test pattern and tone (video), a tone alone (radio).
if ! command -v ffmpeg >/dev/null; then
    [ "$(id -u)" = 0 ] || { echo "ffmpeg is missing: apt-get install -y ffmpeg" >&2; exit 1; }
    apt-get update -qq && apt-get install -y -qq ffmpeg >/dev/null
fi
gen() { # file, ffmpeg arguments
    [ -s "$OUT/media/$1" ] || { ffmpeg -loglevel error -y "${@:2}" "$OUT/media/$1.part" && mv "$OUT/media/$1.part" "$OUT/media/$1"; }
}
VIDEO=(-f lavfi -i testsrc=size=640x360:rate=25 -f lavfi -i sine=frequency=440)
gen live.ts "${VIDEO[@]}" -t 30 -c:v mpeg2video -b:v 800k -c:a mp2 -f mpegts
gen radio.ts -f lavfi -i sine=frequency=660 -t 30 -c:a mp2 -b:a 128k -f mpegts
gen film.mp4 "${VIDEO[@]}" -t 60 -c:v mpeg4 -q:v 6 -c:a aac -movflags +faststart -f mp4
gen film.mkv "${VIDEO[@]}" -t 60 -c:v mpeg4 -q:v 6 -c:a aac -f matroska

# org.json (also a dependency of the program) from the local Maven repository, else through Maven.
JSON=$OUT/lib/json-20240303.jar
if [ ! -s $JSON ]; then
    M2=$HOME/.m2/repository/org/json/json/20240303/json-20240303.jar
    if [ -s "$M2" ]; then cp "$M2" $JSON
    else mvn -B -q dependency:copy -Dartifact=org.json:json:20240303 -DoutputDirectory=$OUT/lib; fi
fi
javac -nowarn -cp $JSON -d $OUT/classes stubs/IptvServer.java stubs/CloudBackend.java
CP=$OUT/classes:$JSON

if [ "${1:-}" = --background ]; then
    stop
    for c in IptvServer CloudBackend; do
        nohup java -cp $CP $c > $OUT/$c.log 2>&1 &
        echo $! >> $OUT/pids
    done
    for port in $STUB_IPTV_PORT $STUB_BACKEND_PORT; do
        for _ in $(seq 100); do (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null && break; sleep 0.2; done
        (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null || { echo "stand-in on port $port did not start; see $OUT/*.log" >&2; stop; exit 1; }
    done
    echo "stand-ins up: IPTV http://127.0.0.1:$STUB_IPTV_PORT, backend http://127.0.0.1:$STUB_BACKEND_PORT (stop: bash stubs/start.sh stop)"
else
    java -cp $CP IptvServer & IPTV=$!
    java -cp $CP CloudBackend & CLOUD=$!
    trap 'kill $IPTV $CLOUD 2>/dev/null || true' EXIT INT TERM
    wait
fi
