/*
 * Represents one chime as parsed from a device payload, holding its name, its MAC (as raw bytes
 * and as an uppercase hex string), an online flag and a protocol version. parse turns a payload
 * into a list of chimes, binaryArray2mac makes the string form, and toNewNameArray builds a
 * MAC-plus-name record for renaming. The static vdbSSD and vdbPWDMode values are shared across the
 * whole process. The pairing screen compares the entered password with getVDBPWD, and the result
 * screen compares the connected Wi-Fi name with getVDBSSID.
 */
package com.fendavel.irisco.chimesetup;

import com.bribevel.doorbell.network.DataConversion;

import java.io.Serializable;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class RiscoChime implements Serializable {
  private static final String TAG = "RiscoChime";
  private String name;
  private String mac;
  private byte[] macBytes;
  private boolean online;
  int version;
  private static String vdbSSD, vdbPWDMode;

  public RiscoChime(String name, byte[] mac, byte online, int version) {
    this.name = name;
    // Only the byte value 1 counts as online, so any other value means offline.
    this.online =  (online == 1);
    macBytes = mac;
    this.version = version;
    // The string form is derived once here; setMac later changes only this string, never macBytes.
    this.mac = binaryArray2mac(macBytes);
  }

  public static void setVDBSSID(String ssid){
    vdbSSD = ssid;
  }

  public static void setVDBPWD(String pwd){
    vdbPWDMode = pwd;
  }

  public static String getVDBSSID(){
    return vdbSSD;
  }

  public static String getVDBPWD(){
    return vdbPWDMode;
  }

  @Override public String toString() {
    return "RiscoChime{" +
        "name='" + name + '\'' +
        ", mac='" + mac + '\'' +
        ", online='" + online + '\'' +
        '}';
  }
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }
  public String getMac() {
    return mac;
  }

  public byte[] getMacBytes() {
    return macBytes;
  }

  public void setMac(String mac) {
    this.mac = mac;
  }

  /**
   * The payload is one count byte followed by that many entries, each made of 6 MAC bytes, a
   * name-length byte, the name bytes, an online byte and a version byte. For example, {1, six MAC
   * bytes, 3, 'A','B','C', 1, 2} yields one online chime named "ABC" with version 2. Null or empty
   * input gives an empty list.
   */
  public static ArrayList<RiscoChime> parse(byte[] payloadBytes) {
    ArrayList<RiscoChime> result = new ArrayList<>();
    if (payloadBytes == null || payloadBytes.length < 1) {
      return result;
    }
    int pos = 1;
    byte number = payloadBytes[0];
    for (int i = 0; i < number; i++) {
      byte[] macBytes = new byte[6];
      // The next entry needs the 6 MAC bytes plus its length byte; a truncated entry ends parsing
      // and keeps the chimes already read.
      if (pos + macBytes.length + 1 > payloadBytes.length) {
        break;
      }
      System.arraycopy(payloadBytes, pos, macBytes, 0, macBytes.length);
      pos += macBytes.length;
      DataConversion.printHexString("chime mac: ", macBytes);
      int nameLen = payloadBytes[pos++] & 0xff;
      // The name must be followed by the online and version bytes. In the example, pos is 8 and 8
      // + 3 + 2 = 13 fits a 13-byte payload exactly.
      if (pos + nameLen + 2 > payloadBytes.length) {
        break;
      }
      byte[] devName = new byte[nameLen];
      System.arraycopy(payloadBytes, pos, devName, 0, devName.length);
      pos += devName.length;
      byte online = payloadBytes[pos++];
      int protocolVersion = payloadBytes[pos++] & 0xff;
      // An entry whose name conversion or construction throws is dropped, and parsing continues
      // with the next entry.
      try {
        String nameDev = DataConversion.UTF8ByteToString(devName, devName.length);
        RiscoChime chime = new RiscoChime(nameDev, macBytes, online, protocolVersion);
        result.add(chime);
      } catch (Exception ignored) {}
    }
    return result;
  }

  /**
   * Each byte becomes two uppercase hex digits with no separator, so {0x0A, 0xFF} gives "0AFF".
   */
  public static String binaryArray2mac(byte[] data) {
    StringBuffer buffer = new StringBuffer();
    for (byte b : data) {
      String macbyte = Integer.toHexString(b & 0xFF);
      if (macbyte.length() == 1) {
        // A single digit is padded because int-plus-String concatenation yields "0" followed by
        // the digit.
        macbyte = 0 + macbyte;
      }
      buffer.append(macbyte.toUpperCase());
    }

    return buffer.toString();
  }

  public boolean online() {
    return online;
  }

  /**
   * The record is the 6 MAC bytes, one length byte capped at 32, and then the name bytes.
   */
  public byte[] toNewNameArray(String newName) {
    ByteBuffer buffer = ByteBuffer.allocate(macBytes.length + 1 + (newName.length() < 32 ? newName.length() : 32));
    ((Buffer) buffer).position(0);
    buffer.put(macBytes);
    buffer.put((byte) (newName.length() < 32 ? newName.length() : 32));
    buffer.put((newName.length() >= 32 ? newName.substring(0, 31) : newName).getBytes());
    return buffer.array();
  }
}
