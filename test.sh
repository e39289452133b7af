#!/usr/bin/env bash
# Builds RestoPV and runs every test under Robolectric. Dependencies are fetched first, outside;
# the tests then run inside a network namespace made here: loopback plus a veth pair with the
# test hosts 10.77.0.1 and 10.77.0.2, so LAN serving and broadcasts never leave it.
# Extra arguments go on to Maven, e.g. ./test.sh -Dtest=StoreTest#startsTheApp
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test -Dtest=none -Dsurefire.failIfNoSpecifiedTests=false
ns="restopv-test-$$"
ip netns add "$ns"
trap 'ip netns del "$ns"' EXIT
ip netns exec "$ns" ip link set lo up
ip netns exec "$ns" ip link add veth-a type veth peer name veth-b
ip netns exec "$ns" ip addr add 10.77.0.1/24 brd + dev veth-a
ip netns exec "$ns" ip addr add 10.77.0.2/24 brd + dev veth-b
ip netns exec "$ns" ip link set veth-a up
ip netns exec "$ns" ip link set veth-b up
ip netns exec "$ns" mvn -B -o test "$@"
