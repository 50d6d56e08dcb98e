#!/bin/bash
# Starts and stops the stand-ins for the locker's servers and devices, all on 127.0.0.1: the
# locker cloud REST (cloud.py), S3 + DynamoDB (s3.py), AWS IoT (mosquitto + shadow_responder.py),
# the door board with printer (board.py), the serial scanner (scanner.sh), the IP cameras
# (camera.py), and the real scanner program when it is built. Makes (once) a stand-in CA with a
# server and a client certificate, and at each start the trust store, the hosts file, the regions
# override and jvm.args in $STUB_DIR (default /tmp/locker-stubs).
# Usage: stubs/stubs.sh start|stop|test|console|collection|scanner
#   console, collection, scanner: run that program in the foreground with the stand-ins' settings.
#   test: the README's test run (package, start, verify, stop).

ROOT=$(cd "$(dirname "$0")/.." && pwd)
STUB_DIR=${STUB_DIR:-/tmp/locker-stubs}
export STUB_DIR
DATA=$ROOT/stubs/cloud-data.json
PASS=changeit

die() { echo "stubs.sh: $*" >&2; exit 1; }

need() {
    for c in "$@"; do
        command -v "$c" >/dev/null || die "'$c' is missing: install the Debian packages mosquitto mosquitto-clients socat openssl (and a JDK for keytool, iproute2 for ip)"
    done
}

# value of a key of cloud-data.json's lockerProfile
profile() { python3 -c "import json,sys; print(json.load(open(sys.argv[1]))['lockerProfile'][sys.argv[2]])" "$DATA" "$1"; }

make_files() {
    # each start begins with an empty home: no database, logs or photos of an earlier run
    rm -rf "$STUB_DIR/home" "$STUB_DIR/receipt.txt"
    mkdir -p "$STUB_DIR/home" "$STUB_DIR/pids"
    cd "$STUB_DIR" || exit 1
    if [ ! -f client.pub ]; then
        openssl req -x509 -newkey rsa:2048 -nodes -keyout ca.key -out ca.pem -days 3650 \
            -subj "/CN=Locker stand-in CA" 2>/dev/null || die "openssl failed to make the CA"
        openssl req -newkey rsa:2048 -nodes -keyout server.key -out server.csr -subj "/CN=127.0.0.1" 2>/dev/null
        openssl x509 -req -in server.csr -CA ca.pem -CAkey ca.key -CAcreateserial -days 3650 -out server.crt \
            -extfile <(printf 'subjectAltName=IP:127.0.0.1,DNS:localhost\nextendedKeyUsage=serverAuth\n') 2>/dev/null
        openssl req -newkey rsa:2048 -nodes -keyout client.key -out client.csr -subj "/CN=locker-client" 2>/dev/null
        openssl x509 -req -in client.csr -CA ca.pem -CAkey ca.key -CAcreateserial -days 3650 -out client.pem \
            -extfile <(printf 'extendedKeyUsage=clientAuth\n') 2>/dev/null
        cat server.crt server.key > server.pem
        openssl pkey -in client.key -pubout -out client.pub || die "openssl failed to make the certificates"
    fi
    rm -f truststore.p12
    keytool -importcert -noprompt -alias stand-in-ca -file ca.pem -keystore truststore.p12 \
        -storetype PKCS12 -storepass $PASS >/dev/null 2>&1 || die "keytool failed to make truststore.p12"

    # this host's name -> the address of the default-route interface (one with a MAC)
    local dev addr
    dev=$(ip -4 route show default | awk '{for (i = 1; i < NF; i++) if ($i == "dev") {print $(i + 1); exit}}')
    [ -n "$dev" ] || dev=$(ip -4 -o addr | awk '$2 != "lo" {print $2; exit}')
    addr=$(ip -4 -o addr show dev "$dev" | awk '{split($4, a, "/"); print a[1]; exit}')
    [ -n "$addr" ] && [ -f "/sys/class/net/$dev/address" ] || die "no IPv4 interface with a MAC address found"
    MAC=$(tr ':' '-' < "/sys/class/net/$dev/address")
    printf '%s %s\n127.0.0.1 localhost\n' "$addr" "$(hostname)" > hosts

    cat > regions.xml <<EOF
<?xml version="1.0" encoding="UTF-8"?>
<XmlResponse>
  <Regions>
    <Region>
      <Name>ap-northeast-1</Name>
      <Endpoint><ServiceName>s3</ServiceName><Http>false</Http><Https>true</Https><Hostname>127.0.0.1:9443</Hostname></Endpoint>
      <Endpoint><ServiceName>dynamodb</ServiceName><Http>false</Http><Https>true</Https><Hostname>127.0.0.1:9443</Hostname></Endpoint>
    </Region>
  </Regions>
</XmlResponse>
EOF
    echo "-Djavax.net.ssl.trustStore=$STUB_DIR/truststore.p12 -Djavax.net.ssl.trustStorePassword=$PASS" \
        "-Djavax.net.ssl.trustStoreType=PKCS12 -Djdk.net.hosts.file=$STUB_DIR/hosts" \
        "-Dcom.amazonaws.regions.RegionUtils.fileOverride=$STUB_DIR/regions.xml -Duser.home=$STUB_DIR/home" > jvm.args
    echo "scanner.com=1" > scanner.properties
    sed "s#@STUB_DIR@#$STUB_DIR#g" "$ROOT/stubs/mosquitto.conf" > mosquitto.conf
    # each start begins with the seed objects only, as the cloud begins with its data file
    rm -rf s3 && cp -r "$ROOT/stubs/s3-data" s3
}

# run NAME COMMAND...: in the background, in its own process group, output to $STUB_DIR/NAME.log
run() {
    local name=$1; shift
    (cd "$ROOT" && exec setsid "$@" > "$STUB_DIR/$name.log" 2>&1 < /dev/null) &
    echo $! > "$STUB_DIR/pids/$name"
}

wait_for() {
    local what=$1 i
    for ((i = 0; i < ${2:-100}; i++)); do
        if [[ $what == /* ]]; then [ -e "$what" ] && return 0
        else (exec 3<>"/dev/tcp/127.0.0.1/$what") 2>/dev/null && return 0; fi
        sleep 0.2
    done
    die "$what did not come up (logs in $STUB_DIR)"
}

start() {
    need python3 openssl socat mosquitto mosquitto_sub mosquitto_pub keytool ip setsid
    stop 2>/dev/null
    make_files
    if [ -f "$ROOT/stubs/board.py" ]; then
        run board python3 stubs/board.py 9101 9102 "$STUB_DIR/receipt.txt"; wait_for 9101; wait_for 9102
    fi
    if [ -f "$ROOT/stubs/scanner.sh" ]; then
        run scanner-device bash stubs/scanner.sh "$STUB_DIR"; wait_for /dev/com1
    fi
    run cloud python3 stubs/cloud.py 9301 "$DATA" "$MAC"; wait_for 9301
    run s3 python3 stubs/s3.py 9443 "$STUB_DIR/s3" "$STUB_DIR/server.pem"; wait_for 9443
    run camera python3 stubs/camera.py 9401 "$(profile cameraUsername)" "$(profile cameraPassword)"; wait_for 9401
    run mosquitto mosquitto -c "$STUB_DIR/mosquitto.conf"; wait_for 1883; wait_for 8883
    run shadow python3 -u stubs/shadow_responder.py 1883
    if [ -f "$ROOT/003_scanner/target/scanner.jar" ]; then
        run scanner java -Dconfig="$STUB_DIR/scanner.properties" -jar 003_scanner/target/scanner.jar
        wait_for 9201 300
    fi
    echo "stand-ins running; files and logs in $STUB_DIR, JVM settings in $STUB_DIR/jvm.args"
}

stop() {
    local f pid pids=() i
    for f in "$STUB_DIR"/pids/*; do
        [ -f "$f" ] || continue
        pid=$(cat "$f")
        kill -- "-$pid" 2>/dev/null || kill "$pid" 2>/dev/null
        pids+=("$pid")
        rm -f "$f"
    done
    # wait until they have gone, so that their ports are free again
    for pid in "${pids[@]}"; do
        for ((i = 0; i < 50; i++)); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
    done
    return 0
}

case $1 in
    start) start ;;
    stop) stop; echo "stand-ins stopped" ;;
    test)
        cd "$ROOT" && mvn -B -q -DskipTests package || exit 1
        bash stubs/stubs.sh start || { bash stubs/stubs.sh stop; exit 1; }
        mvn -B verify -DstubArgs="$(cat "$STUB_DIR/jvm.args")"; rc=$?
        bash stubs/stubs.sh stop
        exit $rc ;;
    # the console downloads a newer SDK into its working folder
    console) cd "$STUB_DIR" && exec java $(cat "$STUB_DIR/jvm.args") -jar "$ROOT/001_core/target/core.jar" ;;
    collection) exec java $(cat "$STUB_DIR/jvm.args") -jar "$ROOT/002_collection/target/collection.jar" ;;
    scanner) exec java -Dconfig="$STUB_DIR/scanner.properties" -jar "$ROOT/003_scanner/target/scanner.jar" ;;
    *) die "usage: stubs/stubs.sh start|stop|test|console|collection|scanner" ;;
esac
