#!/usr/bin/env python3
"""Stand-in for the app's setup tool (android/tools/setup_game.py in the dm.zip asset).

The real tool extracts the game and translates its shaders for the GPU, a renderer's work that is
not rebuilt here. This one speaks the protocol SetupActivity reads (STEP cur/total name, PROGRESS
done/total, GAME tid, OFFER move, MOVING, FAILED message; exit 0 only on success) and makes the
files the app checks, computed from the files it is given:
  O/RomFS, O/dlc/<name>        the game's RomFS and DLC folders, copied (or moved with --move)
  O/patched/main.patched.bin   from the ExeFS's main
  O/shaders.pak                magic NXSP, a version, the shader count (little-endian u32 at
                               bytes 8-11), then each translated shader as a u32 length and data
  O/shader_map.tsv             one line per shader in the pack
  O/ready                      first line: the shader chain (shader_chain beside this script)
Shader files are the files ending in .shader; captured shaders end in .code. Each is translated
by running bin/dmsh_xlate IN OUT.
Shaders are translated J at a time (J, the worker count, comes from the app's environment).
DM_STANDIN_FREE_BYTES, when set, is taken as the free space at O instead of the disk's own figure.
"""
import argparse
import os
import shutil
import struct
import subprocess
import sys
from concurrent.futures import ThreadPoolExecutor

SHADER_EXT = ".shader"
CAPTURE_EXT = ".code"


def say(line):
    print(line, flush=True)


def fail(message):
    say("FAILED " + message)
    sys.exit(1)


def files_under(top):
    found = []
    for base, dirs, names in os.walk(top):
        dirs.sort()
        for name in sorted(names):
            found.append(os.path.join(base, name))
    return found


def child(folder, name):
    for entry in sorted(os.listdir(folder)):
        path = os.path.join(folder, entry)
        if entry.lower() == name and os.path.isdir(path):
            return path
    return None


def program_id(npdm):
    """The program id in main.npdm's ACI0 section (offset 0x10 of it), or None."""
    try:
        with open(npdm, "rb") as f:
            data = f.read()
    except OSError:
        return None
    at = data.find(b"ACI0")
    if at < 0 or len(data) < at + 0x18:
        return None
    return "%016X" % struct.unpack_from("<Q", data, at + 0x10)[0]


def out_for(tid, args):
    """The folder of a detected game: the first listed game uses the root, the others a
    subfolder named after their id, as the app keeps them."""
    games = [g for g in (args.games or "").split(",") if g]
    if not args.root or tid.upper() not in [g.upper() for g in games]:
        return args.out
    if games[0].upper() == tid.upper():
        return args.root
    return os.path.join(args.root, next(g for g in games if g.upper() == tid.upper()))


def whole(path, target, resume):
    """Under resume, a file already copied whole is kept."""
    return resume and os.path.isfile(target) and os.path.getsize(target) == os.path.getsize(path)


def transfer(src, dst, move, resume):
    """Copies (or moves) the tree src into dst with PROGRESS lines; under resume a file already
    there whole is kept."""
    files = files_under(src)
    for n, path in enumerate(files, 1):
        target = os.path.join(dst, os.path.relpath(path, src))
        os.makedirs(os.path.dirname(target), exist_ok=True)
        kept = whole(path, target, resume)
        if move:
            if kept:
                os.remove(path)
            else:
                shutil.move(path, target)
        elif not kept:
            shutil.copyfile(path, target)
        say("PROGRESS %d/%d" % (n, len(files)))


def translate(sources, args, work):
    """Translates the source files through bin/dmsh_xlate, as many at once as the app's worker
    count J; returns [(name, data)]. work/setup.log records the count."""
    xlate = os.path.join(args.bin, "dmsh_xlate")
    os.makedirs(work, exist_ok=True)
    workers = max(1, int(os.environ.get("J") or 1))
    with open(os.path.join(work, "setup.log"), "a", encoding="utf-8") as log:
        log.write("translating %d shaders with %d workers\n" % (len(sources), workers))

    def one(job):
        n, (name, path) = job
        out = os.path.join(work, "dmsh_%d.spv" % n)
        if subprocess.call([xlate, path, out]) != 0:
            return name, None
        with open(out, "rb") as f:
            data = f.read()
        os.remove(out)
        return name, data

    done = []
    with ThreadPoolExecutor(workers) as pool:
        for n, (name, data) in enumerate(pool.map(one, enumerate(sources, 1)), 1):
            if data is None:
                fail("could not translate " + name)
            done.append((name, data))
            say("PROGRESS %d/%d" % (n, len(sources)))
    return done


def read_pack(out):
    shaders = []
    try:
        with open(os.path.join(out, "shaders.pak"), "rb") as f:
            data = f.read()
        with open(os.path.join(out, "shader_map.tsv"), encoding="utf-8") as f:
            names = [line.split("\t")[1] for line in f.read().splitlines() if line]
        if data[:4] != b"NXSP":
            return shaders
        at = 12
        for name in names[:struct.unpack_from("<I", data, 8)[0]]:
            size = struct.unpack_from("<I", data, at)[0]
            shaders.append((name, data[at + 4:at + 4 + size]))
            at += 4 + size
    except (OSError, IndexError, struct.error):
        pass
    return shaders


def write_pack(out, shaders):
    with open(os.path.join(out, "shaders.pak"), "wb") as f:
        f.write(b"NXSP" + struct.pack("<II", 1, len(shaders)))
        for _, data in shaders:
            f.write(struct.pack("<I", len(data)) + data)
    with open(os.path.join(out, "shader_map.tsv"), "w", encoding="utf-8") as f:
        for n, (name, data) in enumerate(shaders):
            f.write("%d\t%s\t%d\n" % (n, name, len(data)))


def add_to_pack(out, sources, args):
    """Translates the sources into the existing pack; a shader already there is replaced."""
    shaders = dict(read_pack(out))
    shaders.update(translate(sources, args, args.work))
    write_pack(out, sorted(shaders.items()))


def romfs_shaders(out):
    romfs = os.path.join(out, "RomFS")
    return [(os.path.relpath(p, romfs).replace(os.sep, "/"), p)
            for p in files_under(romfs) if p.endswith(SHADER_EXT)]


def stamp_ready(out):
    here = os.path.dirname(os.path.abspath(__file__))
    with open(os.path.join(here, "shader_chain"), encoding="utf-8") as f:
        chain = f.readline().strip()
    with open(os.path.join(out, "ready"), "w", encoding="utf-8") as f:
        f.write(chain + "\n")


def shaders_step(out, args, cur, total):
    sources = romfs_shaders(out)
    say("STEP %d/%d Translating %d shaders" % (cur, total, len(sources)))
    write_pack(out, translate(sources, args, args.work))
    say("STEP %d/%d Finishing" % (total, total))
    stamp_ready(out)


def needed_bytes(pairs, resume):
    total = 0
    for src, dst in pairs:
        for path in files_under(src):
            target = os.path.join(dst, os.path.relpath(path, src))
            if not whole(path, target, resume):
                total += os.path.getsize(path)
    return total


def full_setup(args):
    out = args.out
    say("STEP 1/6 Checking your files")
    exefs, romfs = args.exefs, args.romfs
    if not exefs or not os.path.isfile(os.path.join(exefs, "main")):
        fail("%s has no file named main: it is not an ExeFS folder" % exefs)
    if not romfs or not os.path.isdir(romfs) or not os.listdir(romfs):
        fail("the RomFS folder %s is empty" % romfs)
    tid = program_id(os.path.join(exefs, "main.npdm"))
    if tid:
        say("GAME " + tid)
        out = out_for(tid, args)
    os.makedirs(out, exist_ok=True)
    pairs = [(romfs, os.path.join(out, "RomFS"))]
    pairs += [(d, os.path.join(out, "dlc", os.path.basename(os.path.normpath(d)))) for d in args.dlc_dir]
    if not args.move:
        free = os.environ.get("DM_STANDIN_FREE_BYTES")
        free = int(free) if free else shutil.disk_usage(out).free
        if free < needed_bytes(pairs, args.resume):
            say("OFFER move")
            fail("there is not enough free space for a copy of your game files")
    else:
        say("MOVING")
    say("STEP 2/6 Copying the RomFS")
    transfer(pairs[0][0], pairs[0][1], args.move, args.resume)
    say("STEP 3/6 Copying the DLC")
    for src, dst in pairs[1:]:
        transfer(src, dst, args.move, args.resume)
    say("STEP 4/6 Patching the game")
    os.makedirs(os.path.join(out, "patched"), exist_ok=True)
    shutil.copyfile(os.path.join(exefs, "main"), os.path.join(out, "patched", "main.patched.bin"))
    args.work = os.path.join(out, "setup_work")
    shaders_step(out, args, 5, 6)


def find_installed(src):
    """The exefs and romfs folders in an installed app's folder (or one level below it)."""
    for top in [src] + [os.path.join(src, d) for d in sorted(os.listdir(src))]:
        if os.path.isdir(top) and child(top, "exefs") and child(top, "romfs"):
            return child(top, "exefs"), child(top, "romfs")
    fail("no exefs and romfs folders in " + src)


def mod_shaders(args):
    roots = [r for r in args.mod_shaders.split(":") if r]
    index = os.path.join(args.out, "mods", ".trinity_index")
    say("STEP 1/1 Reading the shaders of your mods")
    sources = []
    for root in roots:
        sources += [("mods/%s/%s" % (os.path.basename(os.path.dirname(root)),
                                     os.path.relpath(p, root).replace(os.sep, "/")), p)
                    for p in files_under(root) if p.endswith(SHADER_EXT)]
    if sources:
        add_to_pack(args.out, sources, args)
    if roots:
        with open(index, "w", encoding="utf-8") as f:
            f.writelines(name + "\n" for name, _ in sources)
    elif os.path.exists(index):
        os.remove(index)


def main():
    p = argparse.ArgumentParser()
    p.add_argument("--exefs")
    p.add_argument("--romfs")
    p.add_argument("--dlc-dir", action="append", default=[])
    p.add_argument("--installed")
    p.add_argument("--move", action="store_true")
    p.add_argument("--resume", action="store_true")
    p.add_argument("--shaders-only", action="store_true")
    p.add_argument("--captures")
    p.add_argument("--live")
    p.add_argument("--mod-shaders")
    p.add_argument("--flat-normals", action="store_true")
    p.add_argument("--out", required=True)
    p.add_argument("--work", required=True)
    p.add_argument("--bin", required=True)
    p.add_argument("--scratch")
    p.add_argument("--games")
    p.add_argument("--root")
    p.add_argument("--ext-font")
    args = p.parse_args()
    os.makedirs(args.work, exist_ok=True)
    if args.captures:
        say("STEP 1/1 Adding the captured shaders")
        caps = [(os.path.basename(f), f) for f in files_under(args.captures) if f.endswith(CAPTURE_EXT)]
        add_to_pack(args.out, caps, args)
        if args.live:
            os.makedirs(args.live, exist_ok=True)
            for name, data in read_pack(args.out):
                if name in dict(caps):
                    with open(os.path.join(args.live, name + ".spv"), "wb") as f:
                        f.write(data)
    elif args.mod_shaders is not None:
        mod_shaders(args)
    elif args.flat_normals:
        say("STEP 1/1 Preparing the ground's lighting")
        os.makedirs(os.path.join(args.out, "flat_normals"), exist_ok=True)
        open(os.path.join(args.out, "flat_normals", "done"), "w").close()
    elif args.shaders_only:
        if not os.path.isdir(os.path.join(args.out, "RomFS")):
            fail("the game's extracted files are gone: set it up again")
        shaders_step(args.out, args, 5, 6)
    else:
        if args.installed:
            args.exefs, args.romfs = find_installed(args.installed)
        full_setup(args)


if __name__ == "__main__":
    main()
