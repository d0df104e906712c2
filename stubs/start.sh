#!/bin/bash
# Starts the stand-ins for the app's servers: the cloud API (cloud.py, port 443), the home
# server (home.py, port 8000) and Debian's mosquitto (mosquitto.conf, ports 8883 and 1883).
# Makes run/ca.p12, the trust store that the app's JVM is given. "start.sh stop" stops them.
set -e
cd "$(dirname "$0")"
if [ -f run/pids ]; then kill $(cat run/pids) 2>/dev/null || true; rm -f run/pids; fi
[ "$1" = stop ] && exit 0
rm -rf run && mkdir run
python3 cloud.py > run/cloud.log 2>&1 & echo $! >> run/pids
for i in $(seq 100); do [ -f run/ready ] && break; sleep 0.2; done
[ -f run/ready ] || { cat run/cloud.log; exit 1; }
python3 home.py > run/home.log 2>&1 & echo $! >> run/pids
mosquitto -c mosquitto.conf > run/mosquitto.log 2>&1 & echo $! >> run/pids
keytool -importcert -noprompt -alias ca -file run/ca.pem -keystore run/ca.p12 -storetype PKCS12 -storepass changeit > /dev/null 2>&1
sleep 1
for pid in $(cat run/pids); do kill -0 $pid; done || { cat run/*.log; exit 1; }
echo "stand-ins up: cloud API https://api.service.example (127.0.0.1:443), home server :8000, MQTT :8883 (TLS) and :1883"
