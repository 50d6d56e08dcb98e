#!/usr/bin/env python3
"""Stand-in for the locker's door board with its receipt printer: the device behind the
console's LockerManagerImpl. Listens on 127.0.0.1 only.

Usage: python3 stubs/board.py <board port> <control port> <receipt file>

Board port, one request line and one reply line (LockerManagerImpl's protocol):
  OPEN <board> <bay> <box>           OK, or ERR when the door was told to fail
  STATUS <board> [<bay> <box>]...    one door status code per pair: 0 Closed, 1 Opened
  PRINT <command> <arg>              OK, appended to the receipt file; ERR <status> unless Normal
  PRINTER_STATUS                     Normal, CableError, PageNotEnough or Error
  EVENTS <board>                     OK, then "CLOSED <bay> <box>" each time a door closes
Control port, lines typed with nc (nc 127.0.0.1 <control port>):
  close <bay> <box>    close an open door; the console receives its close event
  fail <bay> <box>     the next open of that door fails
  printer <status>     set the printer status
  status               the open doors, the doors set to fail and the printer status
Doors are whatever bay/box is asked for, each closed until opened. This one board answers to
every board number.
"""
import os
import socketserver
import sys
import threading

WIDTH = 48
STATUSES = ('Normal', 'CableError', 'PageNotEnough', 'Error')

lock = threading.Lock()
opened = set()          # (bay, box) of the open doors
failing = set()         # doors whose next open fails
subscribers = []        # writers of the EVENTS connections
printer = {'status': 'Normal', 'center': False, 'bold': False}
receipt = None


def door(words):
    return int(words[0]), int(words[1])


def aligned(text):
    return text.center(WIDTH).rstrip() if printer['center'] else text


def print_lines(command, arg):
    """Applies one printer command; returns the receipt lines it prints, None if unknown."""
    if command == 'printer_init':
        printer.update(center=False, bold=False)
    elif command in ('printer_center', 'printer_left'):
        printer['center'] = command == 'printer_center'
    elif command in ('printer_bold', 'printer_unbold'):
        printer['bold'] = command == 'printer_bold'
    elif command == 'printer_text':
        return [aligned('**%s**' % arg if printer['bold'] else arg)]
    elif command == 'printer_image':
        return [aligned('[image %s]' % os.path.basename(arg))]
    elif command == 'printer_linefeed':
        return [''] * int(arg or 1)
    elif command == 'printer_cut':
        return [' cut '.center(WIDTH, '-')]
    elif command != 'printer_release':
        return None
    return []


def board(line, writer):
    verb, _, rest = line.partition(' ')
    if verb == 'OPEN':
        d = door(rest.split()[1:])
        if d in failing:
            failing.discard(d)
            return 'ERR door %d %d is jammed' % d
        opened.add(d)
        return 'OK'
    if verb == 'STATUS':
        words = rest.split()[1:]
        return ' '.join('1' if door(words[i:i + 2]) in opened else '0' for i in range(0, len(words), 2))
    if verb == 'PRINT':
        if printer['status'] != 'Normal':
            return 'ERR ' + printer['status']
        command, _, arg = rest.partition(' ')
        lines = print_lines(command, arg)
        if lines is None:
            return 'ERR unknown printer command ' + command
        with open(receipt, 'a', encoding='utf-8') as f:
            f.writelines(l + '\n' for l in lines)
        return 'OK'
    if verb == 'PRINTER_STATUS':
        return printer['status']
    if verb == 'EVENTS':
        subscribers.append(writer)
        return 'OK'
    return 'ERR unknown request'


def control(words):
    if words[0] == 'close':
        d = door(words[1:])
        if d not in opened:
            return 'door %d %d is not open' % d
        opened.discard(d)
        for writer in list(subscribers):
            try:
                writer.write(('CLOSED %d %d\n' % d).encode())
            except OSError:
                subscribers.remove(writer)
        return 'closed %d %d' % d
    if words[0] == 'fail':
        failing.add(door(words[1:]))
        return 'door %d %d will fail to open' % door(words[1:])
    if words[0] == 'printer' and words[1] in STATUSES:
        printer['status'] = words[1]
        return 'printer ' + words[1]
    if words[0] == 'status':
        doors = lambda s: ' '.join('%d/%d' % d for d in sorted(s)) or '-'
        return 'open: %s; failing: %s; printer: %s' % (doors(opened), doors(failing), printer['status'])
    return 'commands: close <bay> <box> | fail <bay> <box> | printer %s | status' % '|'.join(STATUSES)


class Handler(socketserver.StreamRequestHandler):
    def handle(self):
        try:
            for raw in self.rfile:
                line = raw.decode('utf-8').strip()
                if not line:
                    continue
                print(self.server.name, line, flush=True)
                with lock:
                    try:
                        reply = board(line, self.wfile) if self.server.name == 'board' else control(line.split())
                    except (ValueError, IndexError):
                        reply = 'ERR bad request: ' + line
                    self.wfile.write((reply + '\n').encode('utf-8'))
        finally:
            with lock:
                if self.wfile in subscribers:
                    subscribers.remove(self.wfile)


class Server(socketserver.ThreadingTCPServer):
    daemon_threads = True
    allow_reuse_address = True

    def __init__(self, port, name):
        super().__init__(('127.0.0.1', port), Handler)
        self.name = name


if __name__ == '__main__':
    receipt = sys.argv[3]
    controls = Server(int(sys.argv[2]), 'control')
    threading.Thread(target=controls.serve_forever, daemon=True).start()
    Server(int(sys.argv[1]), 'board').serve_forever()
