#!/bin/bash
# Starts what the app needs on this machine (run as root; safe to run again).
#   scripts/services.sh        MariaDB and Redis (installed with apt-get if missing),
#                              DB user from db.properties, schema.sql + data.sql loaded once
#   scripts/services.sh reset  the same, reloading schema.sql + data.sql (tests start from known data)
#   scripts/services.sh mongo  the MongoDB stand-in (stubs/stub/mongo/MongoStub.java) on
#                              127.0.0.1:27017; assumes the build has written target/classes
#                              and target/classpath.txt (dependency:build-classpath)
#   scripts/services.sh ldap   the LDAP stand-in (stubs/stub/ldap/LdapStub.java) on 127.0.0.1:389, root
#                              dc=erp,dc=local, admin bind as sand.ldap.LdapAdmin makes it; needs the build, as mongo does
#   scripts/services.sh wechat the WeChat API stand-in (stubs/stub/wechat/WeChatStub.java) on the
#                              port of the wechat_api setting (18081), same assumption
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

ldap() {
	local pw
	pw=$(sed -n 's/^\s*String password = "\(.*\)";/\1/p' "$ROOT/src/main/java/sand/ldap/LdapAdmin.java")
	if ! (exec 3<>/dev/tcp/127.0.0.1/389) 2>/dev/null; then
		nohup java -cp "$ROOT/target/classes:$(cat "$ROOT/target/classpath.txt")" \
			stub.ldap.LdapStub 389 dc=erp,dc=local "$pw" > "$ROOT/target/ldap-stub.log" 2>&1 &
		echo $! > "$ROOT/target/ldap-stub.pid"
	fi
	wait_for bash -c "exec 3<>/dev/tcp/127.0.0.1/389"
	echo "LDAP stand-in ready on 127.0.0.1:389 (dc=erp,dc=local)"
}

wechat() {
	local port
	port=$(sed -n 's/^wechat_api=.*:\([0-9]*\).*/\1/p' "$RES/global.properties")
	if ! (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null; then
		nohup java -cp "$ROOT/target/classes:$(cat "$ROOT/target/classpath.txt")" \
			stub.wechat.WeChatStub $port > "$ROOT/target/wechat-stub.log" 2>&1 &
		echo $! > "$ROOT/target/wechat-stub.pid"
	fi
	wait_for bash -c "exec 3<>/dev/tcp/127.0.0.1/$port"
	echo "WeChat API stand-in ready on 127.0.0.1:$port"
}

for job in "${@:-base}"; do
	case $job in
		base) base ;;
		reset) RESET=1 base ;;
		mongo) mongo ;;
		ldap) ldap ;;
		wechat) wechat ;;
		*) echo "usage: $0 [base|reset] [mongo] [ldap] [wechat]" >&2; exit 2 ;;
	esac
done
