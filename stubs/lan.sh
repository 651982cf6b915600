#!/usr/bin/env bash
# Stand-in for the shop's LAN: two network namespaces joined by a veth pair, the tablet
# (caisse-tablet, 10.55.0.2/24) and a network printer (caisse-printer, 10.55.0.9/24), loopback up
# in both and no default route, so nothing sent inside them leaves. The tablet's loopback also
# holds 10.55.1.2, a private host outside its /24 for the tests of extra targets. Sets them up
# when missing; run as root.
set -euo pipefail

exec 9>/run/caisse-lan.lock
flock 9

has() { ip -n "caisse-$1" -4 addr show dev "$2" 2>/dev/null | grep -q "inet $3"; }

if ! has tablet veth-tablet 10.55.0.2/24 || ! has tablet lo 10.55.1.2/32 || ! has printer veth-printer 10.55.0.9/24; then
    ip netns del caisse-tablet 2>/dev/null || true
    ip netns del caisse-printer 2>/dev/null || true
    ip netns add caisse-tablet
    ip netns add caisse-printer
    ip link add veth-tablet netns caisse-tablet type veth peer name veth-printer netns caisse-printer
    ip -n caisse-tablet addr add 10.55.0.2/24 dev veth-tablet
    ip -n caisse-printer addr add 10.55.0.9/24 dev veth-printer
    ip -n caisse-tablet addr add 10.55.1.2/32 dev lo
    for side in tablet printer; do
        ip -n "caisse-$side" link set lo up
        ip -n "caisse-$side" link set "veth-$side" up
    done
fi
