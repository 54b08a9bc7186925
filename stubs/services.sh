#!/usr/bin/env bash
# Starts what the tests and the example talk to, each only when nothing answers on its port:
# Redis (Debian's redis-server, real) on localhost:6379; the DingTalk robot stand-in on 8099
# (its output in ${TMPDIR:-/tmp}/dingtalk-robot.log); the MongoDB stand-in on 27017.
set -e
cd "$(dirname "$0")/.."

answers() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

wait_for() {
  for _ in $(seq 1 60); do answers "$1" && return 0; sleep 0.5; done
  echo "services: nothing answers on port $1" >&2
  return 1
}

if ! answers 6379; then
  if ! command -v redis-server >/dev/null; then
    apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q redis-server
  fi
  redis-server --port 6379 --bind 127.0.0.1 --daemonize yes --save '' --appendonly no
  wait_for 6379
fi

if ! answers 8099; then
  nohup java stubs/DingTalkRobot.java 8099 > "${TMPDIR:-/tmp}/dingtalk-robot.log" 2>&1 &
  wait_for 8099
fi

if ! answers 27017; then
  cp_file="${TMPDIR:-/tmp}/easy-boot-test.classpath"
  mvn -B -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile="$cp_file"
  nohup java -cp "$(cat "$cp_file")" stubs/MongoServer.java > "${TMPDIR:-/tmp}/mongo-server.log" 2>&1 &
  wait_for 27017
fi
