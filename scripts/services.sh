#!/bin/bash
# Starts what the app needs on this machine (run as root; safe to run again).
#   scripts/services.sh        MariaDB and Redis (installed with apt-get if missing),
#                              DB user from db.properties, schema.sql + data.sql loaded once
#   scripts/services.sh reset  the same, reloading schema.sql + data.sql (tests start from known data)
#   scripts/services.sh mongo|ldap|wechat|platform ...
#                              the stand-ins from stubs/ (each file says what it stands in for) on 127.0.0.1,
#                              each started only if nothing answers on its port: mongo on 27017; ldap on 389 with
#                              root dc=erp,dc=local and the admin bind sand.ldap.LdapAdmin makes; wechat and platform
#                              on the ports of the settings wechat_api and platform_url. They assume the build has
#                              written target/classes and target/classpath.txt (dependency:build-classpath).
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

# stub NAME CLASS PORT ARGS...: starts a stand-in in the background, its log and pid in target/
stub() {
	local name=$1 class=$2 port=$3
	shift 3
	if ! (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null; then
		nohup java -cp "$ROOT/target/classes:$(cat "$ROOT/target/classpath.txt")" "$class" "$@" \
			> "$ROOT/target/$name-stub.log" 2>&1 &
		echo $! > "$ROOT/target/$name-stub.pid"
	fi
	wait_for bash -c "exec 3<>/dev/tcp/127.0.0.1/$port"
	echo "$name stand-in ready on 127.0.0.1:$port"
}

setting_port() { sed -n "s/^$1=.*:\([0-9]*\).*/\1/p" "$RES/global.properties"; }

for job in "${@:-base}"; do
	case $job in
		base) base ;;
		reset) RESET=1 base ;;
		mongo) stub mongo stub.mongo.MongoStub 27017 27017 ;;
		ldap) stub ldap stub.ldap.LdapStub 389 389 dc=erp,dc=local \
			"$(sed -n 's/^\s*String password = "\(.*\)";/\1/p' "$ROOT/src/main/java/sand/ldap/LdapAdmin.java")" ;;
		wechat) port=$(setting_port wechat_api); stub wechat stub.wechat.WeChatStub $port $port ;;
		platform) port=$(setting_port platform_url)
			stub platform stub.platform.PlatformStub $port $port "$ROOT/stubs/stub/platform/platform.properties" ;;
		*) echo "usage: $0 [base|reset] [mongo] [ldap] [wechat] [platform]" >&2; exit 2 ;;
	esac
done
