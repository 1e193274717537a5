#!/bin/bash
# Makes the self-signed stub certificate, its key and a PKCS12 trust store in stubs/run/.
set -e
cd "$(dirname "$0")" && mkdir -p run && cd run
[ -f cert.pem ] && [ -f key.pem ] || openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -keyout key.pem -out cert.pem \
  -subj /CN=irc.talkline.example -addext subjectAltName=DNS:irc.talkline.example,DNS:chat.community.example,DNS:localhost 2>/dev/null
[ -f truststore.p12 ] || keytool -importcert -noprompt -alias stubs -file cert.pem -keystore truststore.p12 -storetype PKCS12 -storepass changeit
