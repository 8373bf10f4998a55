#!/bin/sh
# Stand-in: makes the self-signed certificate of the AWS stand-in (AwsStandIn) and the trust store
# that points the AWS SDK at it, in the folder given ($1). Run by the build.
set -e
mkdir -p "$1"
cd "$1"
[ -f trust.p12 ] && exit 0
rm -f server.p12 server.crt
keytool -genkeypair -alias aws -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12 \
  -keystore server.p12 -storepass stand-in -keypass stand-in -dname "CN=AWS stand-in" \
  -ext "SAN=dns:cognito-identity.us-east-1.amazonaws.com,dns:sts.amazonaws.com,dns:s3.amazonaws.com,dns:*.s3.amazonaws.com,dns:localhost" >/dev/null 2>&1
keytool -exportcert -alias aws -keystore server.p12 -storepass stand-in -storetype PKCS12 -file server.crt >/dev/null 2>&1
keytool -importcert -noprompt -alias aws -file server.crt -keystore trust.p12 -storepass stand-in -storetype PKCS12 >/dev/null 2>&1
