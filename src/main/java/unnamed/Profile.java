/*
 * What the player and the server leave on the phone: the account (kept only while 保存以上设置 is
 * on), the ids the server gave, the server list, the match and lobby settings and the last
 * notice. It lives in one record of the RecordStore GLPROFILE.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

/**
 * Holds the account, the server ids and list, the settings and the last notice in memory, and
 * stores them as record 1 of the store. load reads that record once and fills a fresh profile;
 * save writes every stored field again and overwrites record 1, or adds it when the store is
 * empty. write and read must list the fields in the same order, because the record holds no tags:
 * byte arrays carry a length prefix, and -1 marks null. matchNameBytes, matchPasswordBytes,
 * chatEnabled, allowSpectators, memberFlag, serverFlag, active and counter are not stored, so they
 * return to their defaults on each start.
 */
public final class Profile
{
  private static final String STORE = "GLPROFILE";

  public byte[] nameBytes;
  public byte[] passwordBytes;
  public byte[] matchNameBytes;
  public byte[] matchPasswordBytes;
  public boolean autoLogin = true;
  public boolean autoReady;
  public boolean chatEnabled = true;
  public boolean allowSpectators = true;
  public boolean memberFlag;
  public boolean serverFlag;
  public boolean active = true;
  public int loginType;
  public int counter;
  public int userId;
  public int clientId;
  public int level;
  public int serverId;
  public int serverCount;
  public byte[] serverListData;
  public int loginCount;
  public int lastNewsId;
  public int noticeId;
  public byte[] noticeData;
  public byte[] noticeExtra;
  private byte[] matchTarget;

  /**
   * The profile kept on the phone, or a new one when there is none.
   */
  public static Profile load()
  {
    Profile profile = new Profile();
    // Every failure, a record too short for read among them, is swallowed: fields read before the
    // failure keep their new values and the rest keep their defaults.
    try
    {
      RecordStore store = RecordStore.openRecordStore(STORE, true);
      try
      {
        if (store.getNumRecords() > 0)
          profile.read(new DataInputStream(new ByteArrayInputStream(store.getRecord(1))));
      }
      finally
      {
        store.closeRecordStore();
      }
    }
    catch (Exception e)
    {
    }
    return profile;
  }

  public final void save()
  {
    // Failures to open or write the store are swallowed, so the caller cannot tell whether the
    // data was saved.
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      write(new DataOutputStream(bytes));
      byte[] record = bytes.toByteArray();
      RecordStore store = RecordStore.openRecordStore(STORE, true);
      try
      {
        if (store.getNumRecords() > 0)
          store.setRecord(1, record, 0, record.length);
        else
          store.addRecord(record, 0, record.length);
      }
      finally
      {
        store.closeRecordStore();
      }
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Writes the whole profile, not just the notice fields.
   */
  public final void saveNotice()
  {
    save();
  }

  public final String getUserName()
  {
    // With no saved name, App.readString gets null and returns an empty string.
    return App.readString(nameBytes, 0, nameBytes == null ? 0 : nameBytes.length);
  }

  public final String getPassword()
  {
    return App.readString(passwordBytes, 0, passwordBytes == null ? 0 : passwordBytes.length);
  }

  public final String getMatchUserName()
  {
    // Unlike getUserName, this returns null rather than an empty string when nothing is set.
    return matchNameBytes == null ? null : App.readString(matchNameBytes, 0, matchNameBytes.length);
  }

  public final String getMatchTarget()
  {
    return matchTarget == null ? null : App.readString(matchTarget, 0, matchTarget.length);
  }

  public final void setUsername(byte[] name)
  {
    nameBytes = name;
  }

  public final void setPassword(byte[] password)
  {
    passwordBytes = password;
  }

  public final void setMatchTarget(byte[] target)
  {
    matchTarget = target;
  }

  public final void setLoginType(int type)
  {
    loginType = type;
  }

  public final void setActive(boolean active)
  {
    this.active = active;
  }

  public final void setCounter(int counter)
  {
    this.counter = counter;
  }

  public final void setUserId(int id)
  {
    userId = id;
  }

  public final void setClientId(int id)
  {
    clientId = id;
  }

  public final void setLevel(int level)
  {
    this.level = level;
  }

  public final void setLoginCount(int count)
  {
    loginCount = count;
  }

  /**
   * For a profile with every array null, the record comes to 62 bytes: six -1 prefixes of 4 bytes,
   * 2 booleans, then 9 ints of 4 bytes.
   */
  private void write(DataOutputStream out) throws IOException
  {
    // The name and password are stored only while autoLogin is on; otherwise they are written as
    // null, so the next load reads them as null, while the values in memory stay as they are.
    writeBytes(out, autoLogin ? nameBytes : null);
    writeBytes(out, autoLogin ? passwordBytes : null);
    writeBytes(out, matchTarget);
    writeBytes(out, serverListData);
    writeBytes(out, noticeData);
    writeBytes(out, noticeExtra);
    out.writeBoolean(autoLogin);
    out.writeBoolean(autoReady);
    out.writeInt(loginType);
    out.writeInt(userId);
    out.writeInt(clientId);
    out.writeInt(level);
    out.writeInt(serverId);
    out.writeInt(serverCount);
    out.writeInt(loginCount);
    out.writeInt(lastNewsId);
    out.writeInt(noticeId);
  }

  /**
   * Must mirror write field by field; a record shorter than this order expects ends in an
   * EOFException, which load swallows.
   */
  private void read(DataInputStream in) throws IOException
  {
    nameBytes = readBytes(in);
    passwordBytes = readBytes(in);
    matchTarget = readBytes(in);
    serverListData = readBytes(in);
    noticeData = readBytes(in);
    noticeExtra = readBytes(in);
    autoLogin = in.readBoolean();
    autoReady = in.readBoolean();
    loginType = in.readInt();
    userId = in.readInt();
    clientId = in.readInt();
    level = in.readInt();
    serverId = in.readInt();
    serverCount = in.readInt();
    loginCount = in.readInt();
    lastNewsId = in.readInt();
    noticeId = in.readInt();
  }

  private static void writeBytes(DataOutputStream out, byte[] bytes) throws IOException
  {
    // -1 keeps null apart from a zero-length array, which is written as length 0 with no bytes.
    out.writeInt(bytes == null ? -1 : bytes.length);
    if (bytes != null)
      out.write(bytes);
  }

  private static byte[] readBytes(DataInputStream in) throws IOException
  {
    int length = in.readInt();
    if (length < 0)
      return null;
    byte[] bytes = new byte[length];
    in.readFully(bytes);
    return bytes;
  }
}
