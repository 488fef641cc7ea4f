#!/bin/sh
# Stand-in for the app's bundled Python interpreter (installed as libpython_exe.so in the native
# library folder): runs the script with this machine's python3. PYTHONHOME and PYTHONPATH point at
# the stand-in python.zip and its shims, which this python3 must not use, so they are dropped.
unset PYTHONHOME PYTHONPATH
exec python3 "$@"
