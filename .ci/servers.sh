#!/bin/bash
# Starts the local servers that the SMB, DLNA and Drive tests talk to, on loopback only:
#  - Samba's smbd on 127.0.0.1:445, share "photos" (user gfoliotest / gfoliotest)
#  - MiniDLNA on 127.0.0.1:8200 (device description http://127.0.0.1:8200/rootDesc.xml)
# Both serve a folder holding the test JPEG (src/test/resources/photos/tiny.jpg) as a.jpg and
# album/b.jpg, and a green one (photos/green.jpg) as album/green.jpg.
#  - the Drive and sign-in replacement (stubs/drive/DriveReplacement.java) on 127.0.0.1:8300, user
#    gfoliotest@example.com, over $D/drive filled from src/test/resources/drive (mydrive = My Drive,
#    shared = shared with me); it runs detached, its log is $D/drive.log.
# Run as root. Idempotent: a second run leaves running servers as they are.
set -euo pipefail
cd "$(dirname "$0")/.."
D=${GFOLIO_SERVERS_DIR:-/tmp/gfolio-servers}
SMB_PORT=445
DLNA_PORT=8200
DRIVE_PORT=8300

if ! command -v smbd >/dev/null || ! command -v smbpasswd >/dev/null || ! command -v minidlnad >/dev/null; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq samba minidlna >/dev/null
fi

mkdir -p "$D"/media/album "$D"/smb/private "$D"/smb/lock "$D"/smb/state "$D"/smb/cache "$D"/smb/pid "$D"/smb/log "$D"/dlna
cp src/test/resources/photos/tiny.jpg "$D"/media/a.jpg
cp src/test/resources/photos/tiny.jpg "$D"/media/album/b.jpg
cp src/test/resources/photos/green.jpg "$D"/media/album/green.jpg
chmod -R a+rX "$D"/media
mkdir -p "$D"/drive
cp -r src/test/resources/drive/. "$D"/drive/
# the replacement can't take a video's frame for a thumbnail: the clip is its folder's oldest item, so
# the folder's cover (its newest item) is a photo, as Drive would show it
touch -d 2020-01-01 "$D"/drive/mydrive/Holidays/clip.mp4

port_open() { (exec 3<>/dev/tcp/127.0.0.1/$1) 2>/dev/null; }
http_get() { (exec 3<>/dev/tcp/127.0.0.1/$1 && printf 'GET %s HTTP/1.0\r\nHost: 127.0.0.1\r\n\r\n' "$2" >&3 && timeout 5 cat <&3) 2>/dev/null; }

cat > "$D"/smb/smb.conf <<EOF
[global]
  server role = standalone server
  interfaces = 127.0.0.1
  bind interfaces only = yes
  smb ports = $SMB_PORT
  disable netbios = yes
  load printers = no
  printcap name = /dev/null
  private dir = $D/smb/private
  lock directory = $D/smb/lock
  state directory = $D/smb/state
  cache directory = $D/smb/cache
  pid directory = $D/smb/pid
  ncalrpc dir = $D/smb/state/ncalrpc
  log file = $D/smb/log/smbd.log
  passdb backend = tdbsam
[photos]
  path = $D/media
  read only = yes
  valid users = gfoliotest
EOF

if ! port_open $SMB_PORT; then
  id gfoliotest >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin gfoliotest
  printf 'gfoliotest\ngfoliotest\n' | smbpasswd -c "$D"/smb/smb.conf -s -a gfoliotest >/dev/null
  rm -f "$D"/smb/pid/smbd.pid
  smbd -D -s "$D"/smb/smb.conf
fi

cat > "$D"/dlna/minidlna.conf <<EOF
port=$DLNA_PORT
network_interface=lo
media_dir=P,$D/media
db_dir=$D/dlna/db
log_dir=$D/dlna
friendly_name=gfolio test
inotify=no
notify_interval=60
EOF

if ! port_open $DLNA_PORT; then
  rm -f "$D"/dlna/minidlna.pid
  minidlnad -f "$D"/dlna/minidlna.conf -P "$D"/dlna/minidlna.pid -R
fi

if ! port_open $DRIVE_PORT; then
  setsid java stubs/drive/DriveReplacement.java $DRIVE_PORT "$D"/drive gfoliotest@example.com >"$D"/drive.log 2>&1 </dev/null &
fi

for i in $(seq 1 60); do
  if port_open $SMB_PORT && port_open $DLNA_PORT && port_open $DRIVE_PORT \
     && http_get $DLNA_PORT /rootDesc.xml | grep -q ContentDirectory \
     && grep -q 'Scanning .* finished' "$D"/dlna/minidlna.log; then
    echo "servers.sh: smbd on 127.0.0.1:$SMB_PORT, minidlna on 127.0.0.1:$DLNA_PORT and the Drive replacement on 127.0.0.1:$DRIVE_PORT are up"
    exit 0
  fi
  sleep 1
done
echo "servers.sh: servers did not come up; logs in $D" >&2
exit 1
