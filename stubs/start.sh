#!/bin/bash
# Starts the local stand-ins: Debian's inspircd (wss 8000, ircs 6697) and community_site.py (https 443).
set -e
cd "$(dirname "$0")"
[ -x /usr/sbin/inspircd ] || apt-get install -y inspircd || { apt-get update && apt-get install -y inspircd; }
bash make-cert.sh
/usr/sbin/inspircd --config "$PWD/inspircd.conf" --runasroot >/dev/null
python3 community_site.py >run/site.log 2>&1 & echo $! >run/site.pid
for port in 443 8000 6697; do
  n=0; until (echo >/dev/tcp/127.0.0.1/$port) 2>/dev/null; do n=$((n+1)); [ $n -lt 100 ] || { echo "port $port is not open" >&2; exit 1; }; sleep 0.1; done
done
