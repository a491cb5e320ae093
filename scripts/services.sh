#!/bin/bash
# Starts what the app needs on this machine (run as root; safe to run again).
#   scripts/services.sh        MariaDB and Redis (installed with apt-get if missing),
#                              DB user from db.properties, schema.sql + data.sql loaded once
#   scripts/services.sh reset  the same, reloading schema.sql + data.sql (tests start from known data)
#   scripts/services.sh mongo  the MongoDB stand-in (stubs/stub/mongo/MongoStub.java) on
#                              127.0.0.1:27017; assumes the build has written target/classes
#                              and target/classpath.txt (dependency:build-classpath)
#   scripts/services.sh platform the platform stand-in (stubs/stub/platform/PlatformStub.java) on the
#                              port of the setting platform_url (18080); same assumption
set -e
ROOT=$(cd "$(dirname "$0")/.." && pwd)
RES=$ROOT/src/main/resources

prop() { sed -n "s/^$1=//p" "$RES/db.properties" | tr -d '\r'; }

wait_for() { # command..., up to 60 s
	for i in $(seq 60); do "$@" >/dev/null 2>&1 && return 0; sleep 1; done
	echo "timed out: $*" >&2; return 1
}

base() {
	if ! command -v mariadbd >/dev/null || ! command -v redis-server >/dev/null; then
		apt-get update
		DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server redis-server
	fi

	# The code names tables in mixed case (billNo, re_User_role, easypay_Acc_Bankcard).
	cat > /etc/mysql/mariadb.conf.d/99-erp.cnf <<-EOF
	[mysqld]
	bind-address = 127.0.0.1
	lower_case_table_names = 1
	character-set-server = utf8mb4
	EOF
	if mysqladmin ping >/dev/null 2>&1; then
		[ "$(mysql -N -e 'select @@lower_case_table_names')" = 1 ] || service mariadb restart
	else
		service mariadb start
	fi
	wait_for mysqladmin ping

	if ! redis-cli -h 127.0.0.1 -p 6379 ping >/dev/null 2>&1; then
		redis-server --bind 127.0.0.1 --port 6379 --daemonize yes
	fi
	wait_for redis-cli -h 127.0.0.1 -p 6379 ping

	local user pass s
	user=$(prop username); pass=$(prop password)
	for h in localhost 127.0.0.1; do
		mysql -e "CREATE USER IF NOT EXISTS '$user'@'$h' IDENTIFIED BY '$pass';
			ALTER USER '$user'@'$h' IDENTIFIED BY '$pass';"
		for s in $(prop schemas | tr ',' ' '); do
			mysql -e "CREATE DATABASE IF NOT EXISTS \`$s\`; GRANT ALL PRIVILEGES ON \`$s\`.* TO '$user'@'$h';"
		done
	done
	if [ "$RESET" = 1 ] || [ -z "$(mysql -N -e "show tables from basic like 'employee'")" ]; then
		mysql < "$RES/sql/schema.sql"
		mysql < "$RES/sql/data.sql"
	fi
	echo "MariaDB and Redis ready, schema loaded"
}

mongo() {
	local port=27017
	if ! (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null; then
		nohup java -cp "$ROOT/target/classes:$(cat "$ROOT/target/classpath.txt")" \
			stub.mongo.MongoStub $port > "$ROOT/target/mongo-stub.log" 2>&1 &
		echo $! > "$ROOT/target/mongo-stub.pid"
	fi
	wait_for bash -c "exec 3<>/dev/tcp/127.0.0.1/$port"
	echo "Mongo stand-in ready on 127.0.0.1:$port"
}

platform() {
	local port
	port=$(sed -n 's/^platform_url=.*:\([0-9]*\).*/\1/p' "$RES/global.properties")
	if ! (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null; then
		nohup java -cp "$ROOT/target/classes:$(cat "$ROOT/target/classpath.txt")" stub.platform.PlatformStub \
			$port "$ROOT/stubs/stub/platform/platform.properties" > "$ROOT/target/platform-stub.log" 2>&1 &
		echo $! > "$ROOT/target/platform-stub.pid"
	fi
	wait_for bash -c "exec 3<>/dev/tcp/127.0.0.1/$port"
	echo "platform stand-in ready on 127.0.0.1:$port"
}

for job in "${@:-base}"; do
	case $job in
		base) base ;;
		reset) RESET=1 base ;;
		mongo) mongo ;;
		platform) platform ;;
		*) echo "usage: $0 [base|reset] [mongo] [platform]" >&2; exit 2 ;;
	esac
done
