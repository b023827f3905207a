#!/usr/bin/env python3
"""A stand-in for the serial receipt printer, for machines that have none.

Opens a pseudo-terminal, links it at /dev/ttyACM0 and /dev/ttyACM1 (run it as root), prints
"ready", then acts on the bytes that the library writes as the printer does: it answers the
status and firmware requests and prints one line for each command and text line it takes.
It ends on SIGTERM or SIGINT and removes both links.
"""
import argparse, os, pty, select, signal, tty

LINKS = ("/dev/ttyACM0", "/dev/ttyACM1")
ALIGN = {0: "left", 1: "center", 2: "right", 0x30: "left", 0x31: "center", 0x32: "right"}
# Bytes that each command takes, by its first two; GS v 0 takes its raster data after them.
LENGTHS = {b"\x1d\x72": 3, b"\x1b\x53": 2, b"\x1d\x49": 3, b"\x1b\x61": 3, b"\x1d\x76": 8,
           b"\x1b\x69": 2, b"\x1b\x40": 2, b"\x1b\x33": 3, b"\x1b\x21": 3, b"\x1d\x45": 3}


class Printer:
    def __init__(self, master, status, firmware):
        self.master, self.status, self.firmware = master, status, firmware
        self.align, self.text = "left", b""

    def out(self, *words):
        print(*words, flush=True)

    def step(self, buf):
        """Acts on the command at the start of buf; returns the bytes it took, 0 if incomplete."""
        b = buf[0]
        if b == 0x0A:
            self.out("line", self.align, self.text.decode(errors="replace"))
            self.text = b""
            return 1
        if b >= 0x20:
            self.text += buf[:1]
            return 1
        if len(buf) < 2 and b in (0x1B, 0x1D):
            return 0
        need = LENGTHS.get(buf[:2])
        if need is None:
            self.out("unknown %02X" % b)
            return 1
        if need == 8 and len(buf) >= 8:
            need += (buf[4] + 256 * buf[5]) * (buf[6] + 256 * buf[7])
        if len(buf) < need:
            return 0
        cmd = buf[:need]
        if cmd[:2] in (b"\x1d\x72", b"\x1b\x53"):
            os.write(self.master, bytes([self.status]))
            self.out("status %02X" % self.status)
        elif cmd[:2] == b"\x1d\x49":
            os.write(self.master, self.firmware.encode())
            self.out("version", self.firmware)
        elif cmd[:2] == b"\x1b\x61":
            self.align = ALIGN.get(cmd[2], self.align)
        elif cmd[:2] == b"\x1d\x76":
            self.out("logo %dx%d" % (cmd[4] + 256 * cmd[5], cmd[6] + 256 * cmd[7]))
        elif cmd == b"\x1b\x69":
            self.out("cut")
        elif cmd == b"\x1b\x40":
            self.align = "left"
            self.out("reset")
        else:
            self.out("command", cmd.hex().upper())
        return need

    def serve(self, buf):
        """Acts on each whole command in buf; returns what is left for the next read."""
        while buf:
            n = self.step(buf)
            if not n:
                break
            buf = buf[n:]
        return buf


def remove_links():
    for link in LINKS:
        if os.path.islink(link):
            os.unlink(link)


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--status", type=int, default=0, help="the status byte it reports")
    parser.add_argument("--firmware", default="01.02.03", help="its firmware version")
    args = parser.parse_args()
    master, slave = pty.openpty()
    tty.setraw(slave)
    remove_links()
    for link in LINKS:
        os.symlink(os.ttyname(slave), link)
    stop = []
    signal.signal(signal.SIGTERM, lambda *_: stop.append(1))
    signal.signal(signal.SIGINT, lambda *_: stop.append(1))
    printer, buf = Printer(master, args.status, args.firmware), b""
    try:
        print("ready", flush=True)
        while True:
            if select.select([master], [], [], 0.1)[0]:
                buf = printer.serve(buf + os.read(master, 4096))
            elif stop:
                break
    finally:
        remove_links()


if __name__ == "__main__":
    main()
