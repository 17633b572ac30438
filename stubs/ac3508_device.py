#!/usr/bin/env python3
# Stand-in for the AC3508 board (a device, not rebuilt): it serves /dev/ttyHSL1 as a raw
# pseudo-terminal and answers the SDK's frames as the board's microcontroller, printer and
# scanner do, from what it is given on its standard input.
"""Usage: ac3508_device.py --printer FILE

Lines on standard input stand for the world around the board:
  barcode TEXT    put TEXT under the scanner (a bare 'barcode' takes it away)
  level N FLAG    battery level N and the flag sent in byte 11
  key             send the print key frame
  ready / busy    send the printer's 11 / 13
"""
import argparse
import os
import pty
import select
import signal
import sys
import tty

DEVICE = "/dev/ttyHSL1"
HEADER = b"\x17\x17"
PRINT_KEY = bytes([0x17, 0x17, 0x00, 0x04, 0xFE, 0xF1, 0xF1, 0xE0])
SWITCHES = {0x03: "printer power", 0x04: "scanner line 1", 0x05: "scanner line 2", 0x08: "usb charging"}


def hexed(data):
    return " ".join("%02X" % b for b in data)


def frame(payload):
    """17 17, the length of what follows, the payload and its check byte (the low byte of its sum)."""
    return HEADER + (len(payload) + 1).to_bytes(2, "big") + payload + bytes([sum(payload) & 0xFF])


class Board:
    def __init__(self, master, printer):
        self.master = master
        self.printer = printer
        self.power = dict.fromkeys(SWITCHES, False)
        self.scanning = False
        self.barcode = None
        self.level, self.flag = 100, 1

    def send(self, data, what):
        os.write(self.master, data)
        print("send %s (%s)" % (hexed(data), what), flush=True)

    def received(self, data):
        if not data.startswith(HEADER):
            self.printer.write(data)
            self.printer.flush()
            print("print %d bytes: %s" % (len(data), hexed(data[:32])), flush=True)
            return
        # Each frame runs to the next 17 17: the LED frame carries more bytes than its length says.
        for body in data.split(HEADER)[1:]:
            self.answer(HEADER + body)

    def switched(self, data, name):
        """A short reply: the command byte plus one, then the rest of what the length byte counts."""
        print("recv %s (%s)" % (hexed(data), name), flush=True)
        self.send(frame(bytes([data[4] + 1]) + data[5:data[3] + 3]), name + " done")

    def answer(self, data):
        payload = data[4:]
        command = tuple(payload[:3])
        value = payload[3] if len(payload) > 3 else None
        switch = SWITCHES.get(command[2]) if command[:2] == (0x9A, 0x02) and value is not None else None
        if switch:
            self.power[command[2]] = value == 1
            self.switched(data, "%s %s" % (switch, "on" if value == 1 else "off"))
        elif command[:1] == (0xF0,):
            self.switched(data, "LED")
        elif command == (0x9A, 0x00, 0x05) and value is not None:
            self.scanning = value == 1
            print("recv %s (scanning %s)" % (hexed(data), "on" if self.scanning else "off"), flush=True)
        elif command == (0x9A, 0x00, 0x04):
            print("recv %s (baud rate %s)" % (hexed(data), {0x09: "fast", 0x06: "slow"}.get(value)), flush=True)
        elif command == (0x9A, 0x01, 0x02):
            print("recv %s (battery query)" % hexed(data), flush=True)
            reply = bytes([0x9B, 0x01, 0x02, 0, 0, self.level, 0, self.flag, 0, 0, 0])
            self.send(frame(reply), "battery level %d flag %d" % (self.level, self.flag))
        elif command == (0x7A, 0x03, 0x01):
            if self.power[0x04] and self.power[0x05] and self.scanning and self.barcode:
                print("recv %s (scan)" % hexed(data), flush=True)
                self.send(frame(b"\x7B" + self.barcode), "barcode %d bytes" % len(self.barcode))
            else:
                print("recv %s (scan, nothing read)" % hexed(data), flush=True)
        else:
            print("recv %s (unknown frame)" % hexed(data), flush=True)

    def world(self, line):
        words = line.split(None, 1)
        word = words[0] if words else ""
        if word == "barcode":
            self.barcode = words[1].encode() if len(words) > 1 else None
        elif word == "level":
            level, flag = words[1].split()
            self.level, self.flag = int(level) & 0xFF, int(flag) & 0xFF
        elif word == "key":
            self.send(PRINT_KEY, "print key")
        elif word in ("ready", "busy"):
            self.send(b"\x11" if word == "ready" else b"\x13", "printer " + word)
        else:
            print("world: unknown line %r" % line, flush=True)
            return
        print("world: %s" % line, flush=True)


def stop(signum, frame_):
    sys.exit(0)


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the AC3508 board on " + DEVICE)
    parser.add_argument("--printer", required=True, help="file that printer data is appended to")
    args = parser.parse_args()

    master, slave = pty.openpty()
    # Raw: no echo, no newline or flow-control translation. The slave stays open here, so the
    # settings hold while the SDK opens and closes the port.
    tty.setraw(slave)
    if os.path.islink(DEVICE):
        os.remove(DEVICE)
    os.symlink(os.ttyname(slave), DEVICE)
    signal.signal(signal.SIGTERM, stop)
    signal.signal(signal.SIGINT, stop)
    try:
        with open(args.printer, "ab") as printer:
            board = Board(master, printer)
            print("serving %s -> %s" % (DEVICE, os.ttyname(slave)), flush=True)
            inputs, pending = [sys.stdin.fileno(), master], b""
            while True:
                ready = select.select(inputs, [], [])[0]
                # The world's lines go first: they were said before the SDK's bytes that follow them.
                if sys.stdin.fileno() in ready:
                    chunk = os.read(sys.stdin.fileno(), 4096)
                    if not chunk:
                        inputs.remove(sys.stdin.fileno())
                    pending += chunk
                    while b"\n" in pending:
                        line, pending = pending.split(b"\n", 1)
                        board.world(line.decode().strip())
                if master in ready:
                    board.received(os.read(master, 4096))
    finally:
        os.remove(DEVICE)


if __name__ == "__main__":
    main()
