#!/bin/bash
# Makes the stub servers' https key (target/stub-keys.p12) for schemes.example and
# downloads.example, and a trust store holding its certificate (target/stub-trust.p12), which the
# JVM is pointed at with -Djavax.net.ssl.trustStore. Run by Maven before the tests.
set -euo pipefail
cd target
[ -f stub-trust.p12 ] && exit 0
rm -f stub-keys.p12 stub.pem
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -dname CN=stub -validity 3650 \
  -ext SAN=dns:schemes.example,dns:downloads.example -keystore stub-keys.p12 -storetype PKCS12 \
  -storepass changeit
keytool -exportcert -alias stub -keystore stub-keys.p12 -storepass changeit -rfc -file stub.pem
keytool -importcert -noprompt -alias stub -file stub.pem -keystore stub-trust.p12 \
  -storetype PKCS12 -storepass changeit
