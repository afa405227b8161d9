#!/bin/sh
# Starts or stops the S3 stand-in (S3Proxy, settings in stubs/s3proxy.properties) on
# https://127.0.0.1:443, with its keystore and store under /tmp/s3-stand-in. Run from the project root.
set -e
DIR=/tmp/s3-stand-in
if [ "$1" = stop ]; then
    kill "$(cat $DIR/pid)" && rm -f $DIR/pid
    exit 0
fi
mkdir -p $DIR/store/test-bradaria-logs
[ -f $DIR/keystore.jks ] || keytool -genkeypair -alias localhost -keyalg RSA -dname CN=localhost \
    -ext SAN=dns:localhost,ip:127.0.0.1 -validity 3650 -keystore $DIR/keystore.jks \
    -storepass stand-in -keypass stand-in
mvn -q dependency:build-classpath -DincludeScope=test -Dmdep.outputFile=$DIR/classpath.txt
java -cp "$(cat $DIR/classpath.txt)" org.gaul.s3proxy.Main --properties stubs/s3proxy.properties \
    >$DIR/log 2>&1 &
echo $! >$DIR/pid
for i in $(seq 60); do
    grep -q 'Started' $DIR/log && exit 0
    kill -0 "$(cat $DIR/pid)" || break
    sleep 1
done
cat $DIR/log
exit 1
