#!/usr/bin/env python3
"""Stand-in for a dScript I/O module on a serial port (not the device, and not its firmware).

Plays one module of a given type, firmware version and IP address on a pseudo-terminal, reached
through a link at the path given on the command line, so that the IDE's own serial code can run
without hardware. It speaks the protocol fixed in src/main/java/ralretra/io/ModuleSerialPort.java
(14-byte header "DSCRIPT", code, big-endian payload length, 4 zero bytes), keeps the website area,
the script area and the flash in memory, acknowledges each command with 0xFF and refuses with 0x00
a write it cannot take. On RUN_BOOTLOADER and RUN_APPLICATION it drops the port for a moment.
After an encrypted image (FLASH_ERASE carries image bytes 4-11: major, minor, 0, 0, length) it
reports the image's version. At exit (Ctrl-C or SIGTERM) it can write what it stored, as JSON of
hex strings without the trailing erased 0xFF bytes, to the file given with --dump.

    python3 stubs/module/module.py /tmp/dscript-module --type dS3484 --version 4.03 --ip 192.168.0.50
"""
import argparse, json, os, pty, signal, sys, time, tty

TYPES = {"dS3484": 30, "dS1242": 31, "dS2824": 34, "dS378": 35, "tcp184": 36}
SYNC = b"DSCRIPT"
(WEB_ERASE, WEB_LOAD_BLOCK, WEB_PROG_BLOCK, DSCRIPT_ERASE, PROGRAM_WORD, PROGRAM_ENCRYPTED_WORD,
 FLASH_ERASE, RUN_BOOTLOADER, RUN_APPLICATION, GET_INFO) = range(1, 11)
OK, REFUSED = b"\xff", b"\x00"
WEB_SIZE = 0x80000
SCRIPT_BASE, SCRIPT_SIZE = 0x9D070000, 0x10000
FLASH_BASE, FLASH_SIZE = 0x9D009000, 0x80000


def erased(size):
    return bytearray(b"\xff" * size)


class Module:
    def __init__(self, link, kind, version, ip):
        self.link = link
        self.type = TYPES[kind]
        self.major, self.minor = (int(part) for part in version.split("."))
        self.ip = bytes(int(part) for part in ip.split("."))
        self.web, self.page = erased(WEB_SIZE), erased(256)
        self.script, self.flash = erased(SCRIPT_SIZE), erased(FLASH_SIZE)
        self.boot, self.image_version, self.image_left = False, None, 0
        self.open()

    def open(self):
        self.master, self.slave = pty.openpty()
        tty.setraw(self.slave)
        os.symlink(os.ttyname(self.slave), self.link + ".new")
        os.replace(self.link + ".new", self.link)

    def drop(self):
        os.unlink(self.link)
        os.close(self.master)
        os.close(self.slave)
        time.sleep(0.5)
        self.open()

    def read(self, n):
        data = b""
        while len(data) < n:
            data += os.read(self.master, n - len(data))
        return data

    def serve(self):
        while True:
            header = self.read(14)
            while not header.startswith(SYNC):
                header = header[1:] + self.read(1)
            payload = self.read(int.from_bytes(header[8:10], "big"))
            reply = self.handle(header[7], payload)
            if reply:
                os.write(self.master, reply)

    def handle(self, code, p):
        if code == GET_INFO:
            return bytes([0xFF, self.type, self.major, self.minor]) + self.ip
        if code == WEB_ERASE:
            self.web = erased(WEB_SIZE)
        elif code == WEB_LOAD_BLOCK:
            self.page[p[0]:p[0] + p[1]] = p[2:2 + p[1]]
        elif code == WEB_PROG_BLOCK:
            start = int.from_bytes(p[0:3], "big")
            if start + 256 > WEB_SIZE:
                return REFUSED
            self.web[start:start + 256], self.page = self.page, erased(256)
        elif code == DSCRIPT_ERASE:
            self.script = erased(SCRIPT_SIZE)
        elif code in (PROGRAM_WORD, PROGRAM_ENCRYPTED_WORD):
            count, address = p[0], int.from_bytes(p[1:5], "big")
            words = [p[i:i + 4] for i in range(5, 5 + 4 * count, 4)]
            if code == PROGRAM_WORD:
                # plain words arrive most significant byte first and are stored low byte first
                words = [word[::-1] for word in words]
            area, base = (self.script, SCRIPT_BASE) if code == PROGRAM_WORD and not self.boot else (self.flash, FLASH_BASE)
            offset, data = address - base, b"".join(words)
            if offset < 0 or offset + len(data) > len(area):
                return REFUSED
            area[offset:offset + len(data)] = data
            self.image_left -= len(data)
        elif code == FLASH_ERASE:
            self.flash = erased(FLASH_SIZE)
            self.image_version = (p[0], p[1]) if len(p) == 8 else None
            self.image_left = int.from_bytes(p[4:8], "big") if len(p) == 8 else 0
        elif code in (RUN_BOOTLOADER, RUN_APPLICATION):
            self.boot = code == RUN_BOOTLOADER
            if not self.boot and self.image_version and self.image_left <= 0:
                self.major, self.minor = self.image_version
                self.image_version = None
            self.drop()
            return b""
        return OK

    def dump(self, path):
        areas = {"web": self.web, "script": self.script, "flash": self.flash}
        with open(path, "w") as out:
            json.dump({name: bytes(area).rstrip(b"\xff").hex() for name, area in areas.items()}, out)


def main():
    parser = argparse.ArgumentParser(description="Stand-in dScript module on a pseudo-terminal.")
    parser.add_argument("link", help="path of the link to the pseudo-terminal, the IDE's port")
    parser.add_argument("--type", default="dS3484", choices=TYPES)
    parser.add_argument("--version", default="4.03", help="firmware version major.minor")
    parser.add_argument("--ip", default="192.168.0.50")
    parser.add_argument("--dump", help="file to write the stored areas to at exit")
    args = parser.parse_args()
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    module = Module(args.link, args.type, args.version, args.ip)
    print("module on", args.link, "->", os.ttyname(module.slave), flush=True)
    try:
        module.serve()
    except KeyboardInterrupt:
        pass
    finally:
        if os.path.lexists(args.link):
            os.unlink(args.link)
        if args.dump:
            module.dump(args.dump)


if __name__ == "__main__":
    main()
