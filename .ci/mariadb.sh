#!/usr/bin/env bash
# Starts the MariaDB server that conf/xpush_config.xml (DbcpService) names: 127.0.0.1:3306 with
# lower_case_table_names=1 (the SQL writes table names in both cases), database xpush, user xpush / password xpush.
# Run as root. Installs mariadb-server where it is absent. A server already answering on 127.0.0.1:3306 is kept
# when it has lower_case_table_names=1, otherwise stopped. Data directory: $XPUSH_DB_DIR (default /var/lib/xpush-mariadb).
set -euo pipefail

DATADIR=${XPUSH_DB_DIR:-/var/lib/xpush-mariadb}
SOCKET=$DATADIR/mariadb.sock
SETUP="CREATE DATABASE IF NOT EXISTS xpush CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'xpush'@'%' IDENTIFIED BY 'xpush';
CREATE USER IF NOT EXISTS 'xpush'@'localhost' IDENTIFIED BY 'xpush';
GRANT ALL ON xpush.* TO 'xpush'@'%';
GRANT ALL ON xpush.* TO 'xpush'@'localhost';"
export PATH=$PATH:/usr/sbin

if ! command -v mariadbd >/dev/null || ! command -v ss >/dev/null; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server iproute2
fi

listener() { ss -Hltnp 'sport = :3306' | sed -n 's/.*pid=\([0-9]*\).*/\1/p' | head -1; }
root_sql() { mariadb --socket="$1" -uroot -N -B -e "$2"; }

pid=$(listener)
if [ -n "$pid" ]; then
    # the server's own unix socket (listed per network namespace), to ask it as root
    sock=$(ss -Hxlp | awk -v p="pid=$pid," 'index($0, p) { print $5; exit }')
    lctn=$([ -n "$sock" ] && root_sql "$sock" 'SELECT @@lower_case_table_names' 2>/dev/null || true)
    if [ "$lctn" = 1 ]; then
        root_sql "$sock" "$SETUP"
        echo "MariaDB on 127.0.0.1:3306 (lower_case_table_names=1): database and user xpush ready"
        exit 0
    fi
    echo "MariaDB on 127.0.0.1:3306 has lower_case_table_names=${lctn:-unknown}: stopping it (pid $pid)"
    kill "$pid"
    for _ in $(seq 60); do [ -z "$(listener)" ] && break; sleep 1; done
    [ -z "$(listener)" ] || { echo "127.0.0.1:3306 is still taken" >&2; exit 1; }
fi

mkdir -p "$DATADIR"
if [ ! -d "$DATADIR/mysql" ]; then
    mariadb-install-db --no-defaults --user=root --datadir="$DATADIR" --lower-case-table-names=1 \
        >"$DATADIR/install.log" 2>&1 || { cat "$DATADIR/install.log" >&2; exit 1; }
fi
mariadbd --no-defaults --user=root --datadir="$DATADIR" --socket="$SOCKET" --pid-file="$DATADIR/mariadb.pid" \
    --bind-address=127.0.0.1 --port=3306 --lower-case-table-names=1 \
    --character-set-server=utf8mb4 --collation-server=utf8mb4_general_ci \
    --log-error="$DATADIR/error.log" </dev/null >/dev/null 2>&1 &
for _ in $(seq 60); do
    mariadb-admin --socket="$SOCKET" -uroot ping >/dev/null 2>&1 && break
    kill -0 $! 2>/dev/null || { tail -20 "$DATADIR/error.log" >&2; exit 1; }
    sleep 1
done
root_sql "$SOCKET" "$SETUP"
echo "MariaDB started on 127.0.0.1:3306 (lower_case_table_names=1, data in $DATADIR): database and user xpush ready"
