#!/bin/sh
# Starts a WebDAV server for the backup/restore (export/import) of Mandatos: Debian's nginx with its
# dav module, on 127.0.0.1, basic auth, root in a temp dir. Safe to run twice (reloads). Prints the URL.
# Env: WEBDAV_PORT (8081), WEBDAV_USER / WEBDAV_PASSWORD (mandatos/mandatos), WEBDAV_DIR.
# "webdav.sh stop" stops it.
set -e
PORT=${WEBDAV_PORT:-8081}
USER=${WEBDAV_USER:-mandatos}
PASS=${WEBDAV_PASSWORD:-mandatos}
DIR=${WEBDAV_DIR:-${TMPDIR:-/tmp}/mandatos-webdav-$PORT}

if ! command -v nginx >/dev/null 2>&1 && [ ! -x /usr/sbin/nginx ]; then
	apt-get update -qq >&2
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq nginx >&2
fi
PATH=$PATH:/usr/sbin
NGINX="nginx -p $DIR -e $DIR/logs/error.log -c $DIR/nginx.conf"
if [ "$1" = stop ]; then
	[ -f "$DIR/nginx.pid" ] && $NGINX -s stop
	exit 0
fi

mkdir -p "$DIR/root" "$DIR/logs" "$DIR/tmp"
printf '%s:%s\n' "$USER" "$(openssl passwd -apr1 "$PASS")" > "$DIR/htpasswd"
cat > "$DIR/nginx.conf" <<CONF
user root;
worker_processes 1;
pid $DIR/nginx.pid;
events {}
http {
	access_log $DIR/logs/access.log;
	client_body_temp_path $DIR/tmp/body;
	proxy_temp_path $DIR/tmp/proxy;
	fastcgi_temp_path $DIR/tmp/fastcgi;
	uwsgi_temp_path $DIR/tmp/uwsgi;
	scgi_temp_path $DIR/tmp/scgi;
	client_max_body_size 0;
	server {
		listen 127.0.0.1:$PORT;
		root $DIR/root;
		location / {
			dav_methods PUT DELETE MKCOL COPY MOVE;
			create_full_put_path on;
			dav_access user:rw group:rw all:r;
			auth_basic "Mandatos WebDAV";
			auth_basic_user_file $DIR/htpasswd;
		}
	}
}
CONF
if [ -f "$DIR/nginx.pid" ] && kill -0 "$(cat "$DIR/nginx.pid")" 2>/dev/null; then
	$NGINX -s reload
else
	$NGINX
fi
echo "http://127.0.0.1:$PORT"
