#!/bin/bash
# run.sh COMMAND ARGS... : starts the server stand-in, runs COMMAND, stops the stand-in and exits
# with COMMAND's status. The stand-in's output goes to $STANDIN_LOG (default /tmp/stand-in.log).
# The first run makes tls/: a certificate for every host of stubs/hosts, its key, and a trust store
# holding the certificate, which the JVM is given in pom.xml.
dir=$(cd "$(dirname "$0")" && pwd)
log=${STANDIN_LOG:-/tmp/stand-in.log}
if [ ! -d "$dir/node_modules" ]; then
	(cd "$dir" && npm ci --no-audit --no-fund) || exit 1
fi
if [ ! -f "$dir/tls/truststore.p12" ]; then
	mkdir -p "$dir/tls"
	names=$(awk '/^[0-9]/ { printf "%sDNS:%s", sep, $2; sep = "," }' "$dir/../hosts")
	openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=stand-in -addext "subjectAltName=$names" \
		-keyout "$dir/tls/key.pem" -out "$dir/tls/cert.pem" 2>/dev/null &&
	keytool -importcert -noprompt -alias stand-in -file "$dir/tls/cert.pem" -storetype PKCS12 \
		-keystore "$dir/tls/truststore.p12" -storepass changeit >/dev/null || exit 1
fi
node "$dir/server.js" >"$log" 2>&1 &
pid=$!
trap 'kill $pid 2>/dev/null; wait $pid 2>/dev/null' EXIT
up() { (exec 3<>/dev/tcp/127.0.0.1/6789 && exec 4<>/dev/tcp/127.0.0.1/80 && exec 5<>/dev/tcp/127.0.0.1/443) 2>/dev/null; }
for i in $(seq 100); do
	up || ! kill -0 $pid 2>/dev/null && break
	sleep 0.2
done
if ! up; then
	echo "stand-in server did not start:" >&2; cat "$log" >&2; exit 1
fi
"$@"
rc=$?
exit $rc
