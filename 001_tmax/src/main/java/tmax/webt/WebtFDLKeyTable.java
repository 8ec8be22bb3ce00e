/*
 * Reads a binary field-definition file into two maps, one from field name to key and one from key
 * to name, and answers lookups from them. The file holds a 4-byte magic that selects the byte
 * order, a 4-byte hash count and a 4-byte field count. After those come hashcount slots, each a
 * 48-byte zero-terminated name followed by a 4-byte key. Every public method is synchronized.
 * After one load succeeds, later loadFDLKeys calls do nothing, and getKey returns -1 until that
 * load has happened. A key holds its type in the top 6 bits, as makeFDLKey builds it.
 */
package tmax.webt;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import tmax.webt.util.MessageUtil;

public class WebtFDLKeyTable {
  private static final int MAX_FLDNAME_SIZE = 48;
  /**
   * Set by checkEndian from the magic of the file this instance loads.
   */
  private boolean littleEndian = true; // default is little-endian not big-endian 
  /**
   * This is the magic as bytes appear in a little-endian file; BFDL_MAGIC is the same four bytes
   * reversed.
   */
  private static final byte[] LFDL_MAGIC = {(byte)0xb8, (byte)0x22, (byte)0x00, (byte)0x00};

  private static final byte[] BFDL_MAGIC = {(byte)0x00, (byte)0x00, (byte)0x22, (byte)0xb8};

  /**
   * These are the name-to-key entries; fieldNameTable holds the reverse. A repeated name or key
   * overwrites the earlier entry in its map.
   */
  private Map fieldKeyTable = new HashMap();
  private Map fieldNameTable = new HashMap();
  /**
   * This is set only after every slot is parsed, so when a load throws, the next call reads the
   * file again.
   */
  private boolean loaded;

  public synchronized int size() {
    return fieldKeyTable.size();
  }

  public synchronized void loadFDLKeys(String filepath) throws IOException {
    // A second call returns at once, even when filepath names a different file.
    if (loaded) {
      // FDL key table already loaded. can't load twice at the same time.
      return;
    }

    InputStream in = getTableStream(filepath);
    try {
    int ret;
    byte[] hdr = new byte[4];
    // A file shorter than 4 bytes ends here with the EOFException thrown by readFully.
    ret = readFully(in, hdr);
    if (ret != 4) {
      throw(new IOException(MessageUtil.getText("", 5100, filepath)));
    }
    // checkEndian also sets littleEndian, which readInt uses for every later integer, so it must
    // run before the counts are read.
    if (!checkEndian(hdr)) {
      // The message shows the four magic bytes as one hex number in file order.
      throw(new IOException(MessageUtil.getText("", 5101, "0x"+Integer.toHexString(((hdr[0]&0xff)<<24)|((hdr[1]&0xff)<<16)|((hdr[2]&0xff)<<8)|(hdr[3]&0xff)), filepath)));
    }

    // Number of Hash
    ret = readFully(in, hdr);
    if (ret != 4) {
      throw(new IOException(MessageUtil.getText("", 5100, filepath)));
    }
    int hashcount = readInt(hdr, 0); 

    // Number of Field Key
    ret = readFully(in, hdr);
    if (ret != 4) {
      throw(new IOException(MessageUtil.getText("", 5100, filepath)));
    }
    int fldcount = readInt(hdr, 0); 

    // Each slot takes 48 + 4 = 52 bytes, so a hashcount of 100 reads 5200 bytes.
    int size = hashcount * (MAX_FLDNAME_SIZE + 4);
    byte[] keys = new byte[size];
    ret = readFully(in, keys);
    if (ret < size) {
      throw(new IOException(MessageUtil.getText("", 5102, String.valueOf(size), String.valueOf(ret))));
    }

    int pos = 0;
    int nullpos;
    String fnameStr;
    Integer fldid;
    byte[] fname = new byte[MAX_FLDNAME_SIZE];

    // each entry: zero-terminated field name followed by a 4-byte field key
    while (pos < size) {
      System.arraycopy(keys, pos, fname, 0, MAX_FLDNAME_SIZE);
      pos += MAX_FLDNAME_SIZE;
      // nullpos stops at the first zero byte, or reaches 48 when the name fills the whole slot
      // with no terminator.
      for (nullpos=0; nullpos <MAX_FLDNAME_SIZE; nullpos++) {
        if (fname[nullpos] == 0) {
          break;
        }
      }
      // An empty slot still skips its 4 key bytes, which keeps pos on 52-byte slot boundaries.
      if (nullpos == 0) {
        // empty line
        pos += 4;
        continue;
      }
      // The name bytes are decoded with the platform default charset.
      fnameStr = new String(fname, 0, nullpos);
      fldid = new Integer(readInt(keys, pos));
      fieldKeyTable.put(fnameStr, fldid);
      fieldNameTable.put(fldid, fnameStr);
      pos += 4;
    }
    loaded = true;
    } finally {
      // The finally block closes the stream on success and on every exception thrown above.
      in.close();
    }
  }

  private synchronized InputStream getTableStream(String filepath) throws IOException {
    InputStream in;
    File fdlfile;
    // A path starting with the separator, or one with a colon after its first character (such as
    // "C:\\fdl\\app.fdl"), is opened as a file. Anything else is read from the classpath root, so
    // "conf/app.fdl" becomes "/conf/app.fdl".
    if (filepath.startsWith(File.separator) || filepath.indexOf(":") > 0) {
      // absolute file path 
      fdlfile = new File(filepath);
      in = new FileInputStream(fdlfile);
    } else {
      // loading as a classpath resource
      in = getClass().getResourceAsStream("/"+filepath);
    }
  
    // getResourceAsStream returns null when the resource is absent; FileInputStream throws
    // instead.
    if (in == null) {
      throw(new IOException(MessageUtil.getText("", 5104, filepath)));
    }
    return (in);
  }

  private int readFully(InputStream is, byte[] b) throws IOException {
    int len = b.length;
    int n = 0;
  
    // read may deliver fewer bytes than asked for, so this loops until b is full; the method then
    // returns b.length.
    while (n < len) {
      int count = is.read(b, n, len - n);
      if (count < 0) {
        throw new EOFException();
      }
      n += count;
    }
    return (n);
  }

  /**
   * When the bytes match neither magic, this returns false and leaves littleEndian as it was.
   */
  private boolean checkEndian(byte[] magic) {
    boolean valid = true;
    for (int i = 0; i < 4; i++) {
      if (magic[i] != LFDL_MAGIC[i]) {
        valid = false;
        break;
      }
    }

    if (valid) {
      // Magic number is little-endian format
      littleEndian = true;
      return(valid);
    }

    valid = true;
    for (int i = 0; i < 4; i++) {
      if (magic[i] != BFDL_MAGIC[i]) {
        valid = false;
        break;
      }
    }

    if (valid) {
      // Magic number is big-endian format
      littleEndian = false;
      return(valid);
    }
    return(valid);
  }

  private int readInt(byte[] b, int pos) {
    // The bytes 01 00 00 00 give 1 here; in big-endian order they give 16777216.
    if (littleEndian) {
      return((b[pos]&0xff) +
             ((b[pos+1]&0xff)<<8) +
             ((b[pos+2]&0xff)<<16) +
             ((b[pos+3]&0xff)<<24));
    } else {
      return(((b[pos]&0xff)<<24) +
             ((b[pos+1]&0xff)<<16) +
             ((b[pos+2]&0xff)<<8) +
             (b[pos+3]&0xff));
    }
  }

  public synchronized String getKeyName(int fldkey) {
    // Unlike getKey, this does not check loaded; an unknown key gives null.
    return((String)fieldNameTable.get(new Integer(fldkey)));
  }

  /**
   * Returns -1 both before loading and for an unknown name.
   */
  public synchronized int getKey(String keyString) {
    if (!loaded) {
      return(-1);
    }
    Integer key = (Integer)fieldKeyTable.get(keyString);
    if (key == null) {
      return(-1);
    } else {
      return(key.intValue());
    }
  }

  public synchronized int getType(String keyString) {
    int key = getKey(keyString);
    if (key < 0) {
      return(-1);
    } else {
      // Keys are non-negative here, since negatives returned -1 above; the type is the top 6
      // bits, as makeFDLKey builds it.
      return(key >> 26);
    }
  }

  public static int makeFDLKey(int type, int no) {
    // For example, type 2 and no 5 give (2<<26) + 5 = 134217733. no must stay below 2^26, or it
    // adds into the type bits.
    return((type<<26) + no);
  }
}
