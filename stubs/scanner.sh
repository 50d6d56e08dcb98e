#!/bin/bash
# Stand-in for the barcode scanner on serial port com1, the device 003_scanner's Application opens.
# socat makes a pty pair: one end is linked as /dev/com1 (needs root), the other end is this
# script run as "serve". Of the command frames the host sends (7e 00 <length:2> <command> <xor>),
# it answers a query (a two-character command, like Application's baud probe "30") whose checksum
# is right with the same frame led by 02 00; a longer settings frame (the switch to 19200 that
# follows the probe) is taken without an answer, the scanner being on its new speed by then.
# It sends each line written to the FIFO $STUB_DIR/scan.fifo as "<line>\r", in one burst as a
# scanner sends a scan.
# Usage: bash stubs/scanner.sh $STUB_DIR   (foreground until killed)

if [ "$1" = serve ]; then
    # stdin/stdout are the scanner's end of the serial line
    while true; do
        while IFS= read -r line; do
            printf '%s\r' "$line"
        done < "$2/scan.fifo"
    done &
    trap "kill $! 2>/dev/null" EXIT
    bytes() { head -c "$1" | od -An -v -tu1; }
    while b=$(bytes 1) && [ -n "$b" ]; do
        [ $b -eq 126 ] || continue
        frame=($(bytes 3))
        body=($(bytes $((frame[1] * 256 + frame[2] + 1))))
        xor=255
        for v in "${frame[@]:1}" "${body[@]::${#body[@]}-1}"; do xor=$((xor ^ v)); done
        echo "scanner: frame ${frame[*]} ${body[*]}, checksum $([ $xor -eq ${body[-1]} ] && echo ok || echo bad)" >&2
        [ $xor -eq ${body[-1]} ] && [ ${#body[@]} -eq 3 ] || continue
        printf "$(printf '\\x%02x' 2 "${frame[@]}" "${body[@]}")"
    done
    exit
fi

STUB_DIR=${1:-/tmp/locker-stubs}
mkdir -p "$STUB_DIR"
[ -p "$STUB_DIR/scan.fifo" ] || mkfifo "$STUB_DIR/scan.fifo"
exec socat PTY,link=/dev/com1,raw,echo=0 EXEC:"bash $0 serve $STUB_DIR"
