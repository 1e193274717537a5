#!/bin/bash
# Stops the stand-ins; SIGKILL because Debian's inspircd 3.15 segfaults on SIGTERM with ssl_gnutls.
cd "$(dirname "$0")"
for f in run/inspircd.pid run/site.pid; do
  [ -f $f ] && pid=$(cat $f) && kill -KILL $pid 2>/dev/null && while kill -0 $pid 2>/dev/null; do sleep 0.1; done
  rm -f $f
done
