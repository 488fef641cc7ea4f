#!/usr/bin/env python3
# Stand-in for the shader translator (installed as libdmsh_xlate.so, run as bin/dmsh_xlate): the
# real one turns the game's GPU shaders into Vulkan ones, a renderer's work that is not rebuilt
# here. This one reads a shader file and writes its "translation": the SPIR-V magic word, the
# source's length and its SHA-256, then the source bytes. Usage: dmsh_xlate IN OUT
import hashlib
import struct
import sys

if len(sys.argv) != 3:
    sys.exit("usage: dmsh_xlate IN OUT")
with open(sys.argv[1], "rb") as f:
    data = f.read()
with open(sys.argv[2], "wb") as f:
    f.write(struct.pack("<II", 0x07230203, len(data)) + hashlib.sha256(data).digest() + data)
