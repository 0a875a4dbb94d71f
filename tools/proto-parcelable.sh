#!/bin/bash
# Makes the protobuf messages the app puts in Bundles (Device, Group, Rule, ActionAddress, Schedule) Parcelable: at
# protoc's insertion points of the generated RiscoProtoBuffer.java, each gets "implements android.os.Parcelable" and
# the members that write it to a Parcel as its wire bytes and read it back with parseFrom.
# Usage: proto-parcelable.sh <generated sources folder>
set -e
f="$1/com/fendavel/irisco/wuws/RiscoProtoBuffer.java"
[ -f "$f" ] || exit 0
grep -q "android.os.Parcelable" "$f" && exit 0
for m in Device Group Rule ActionAddress Schedule; do
  members="$(mktemp)"
  cat > "$members" <<JAVA
    @java.lang.Override
    public int describeContents() { return 0; }
    @java.lang.Override
    public void writeToParcel(android.os.Parcel dest, int flags) { dest.writeByteArray(toByteArray()); }
    public static final android.os.Parcelable.Creator<$m> CREATOR = new android.os.Parcelable.Creator<$m>() {
      @java.lang.Override
      public $m createFromParcel(android.os.Parcel in) {
        try {
          return parseFrom(in.createByteArray());
        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
          throw new IllegalArgumentException(e);
        }
      }
      @java.lang.Override
      public $m[] newArray(int size) { return new $m[size]; }
    };
JAVA
  sed -i -e "s|^\( *\)\(// @@protoc_insertion_point(message_implements:risco.smarthome.$m)\)$|\1\2\n\1android.os.Parcelable,|" \
         -e "/@@protoc_insertion_point(class_scope:risco.smarthome.$m)\$/r $members" "$f"
  rm -f "$members"
done
