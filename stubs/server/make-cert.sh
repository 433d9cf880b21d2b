#!/bin/sh
# Makes the self-signed certificate of the control-plane stand-in (stubs/controlplane/ControlPlaneStub.java)
# with the JDK's keytool: <outdir>/stub-keystore.p12 (its key), stub-truststore.p12 (the certificate as a
# trusted entry, for -Djavax.net.ssl.trustStore) and stub-cert.pem. Its SANs name every host in ./hosts but localhost.
set -eu
out=${1:?usage: make-cert.sh <outdir>}
keytool=${JAVA_HOME:+$JAVA_HOME/bin/}keytool
san=dns:gateway.vpn-service.example,dns:updates.service.example,dns:speedtest-node.vpn-service.example
san=$san,dns:api.ipify.org,dns:ifconfig.me,dns:icanhazip.com,ip:127.0.0.1
mkdir -p "$out"
rm -f "$out/stub-keystore.p12" "$out/stub-truststore.p12" "$out/stub-cert.pem"
"$keytool" -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=gateway.vpn-service.example \
    -ext "SAN=$san" -storetype PKCS12 -keystore "$out/stub-keystore.p12" -storepass changeit -keypass changeit
"$keytool" -exportcert -rfc -alias stub -keystore "$out/stub-keystore.p12" -storepass changeit -file "$out/stub-cert.pem"
"$keytool" -importcert -noprompt -alias stub -file "$out/stub-cert.pem" -storetype PKCS12 \
    -keystore "$out/stub-truststore.p12" -storepass changeit
