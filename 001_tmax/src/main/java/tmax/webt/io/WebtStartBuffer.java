/*
 * Builds and parses the fixed-layout start message body. The body holds four 18-byte
 * zero-terminated fields (user name, domain name, domain password, user password) followed by a
 * 4-byte int flag. The five-argument constructor fills the header and fields for sending.
 * serialize writes the header and then the body. deserialize reads only the body back into the
 * same fields, in the same order. setBytes and getBytes just hold a raw array, which neither
 * serialize nor deserialize uses.
 */
package tmax.webt.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import tmax.webt.WebtBufferException;

/** 
 * WebtStartBuffer represents tpstart message 
 */
public class WebtStartBuffer extends WebtBufferImpl {
    private static final short MAXTIDENT = 18;
    private static final short MAX_PASSWD_LENGTH = 18;
    /**
     * 18 × 4 + 4 = 76 bytes: four string fields plus the int flag.
     */
    private static final short TPSTART_DATA_LEN = MAXTIDENT + MAXTIDENT + MAXTIDENT + MAXTIDENT + 4;

    private String userName;
    private String userPassword;
    private String domainName;
    private String domainPassword;
    private int flag;

    private byte[] data;

	/** 
	 * construct an instance with the given information.
	 * @param username the username
	 * @param userpwd  the userpassword
	 * @param domainname the domainname
	 * @param domainpwd the domainpassword 
	 * @param flag flag value
	  */
    public WebtStartBuffer(String username, String userpwd, String domainname, String domainpwd, int flag) {
        super(5, TPSTART_DATA_LEN);
        header.setMessageType(1);
        // The body length in the header matches the 76 bytes that serialize writes after it.
        header.setSvciLen(TPSTART_DATA_LEN);
        header.setSvciName("_tpstart");
        this.userName = username;
        this.userPassword = userpwd;
        this.domainName = domainname;
        this.domainPassword = domainpwd;
        this.flag = flag;
    }
    public WebtStartBuffer(WebtHeader header) {
        super(header);
    }

	/** set byte array */
    public void setBytes(byte[] val) throws WebtBufferException {
        data = val;
    }

	/** return byte array */
    public byte[] getBytes() throws WebtBufferException {
        return data;
    }
	/*** read deserializing bytes from inputstream */
    public void deserialize(DataInputStream in) throws IOException {
		/* get 4 strings and set to corresponding variable */
        byte buf[] = new byte[MAX_PASSWD_LENGTH];
        boolean isAllNull = false;

        // Each field is read into the same 18-byte array. If a field has no zero byte at all, all
        // 18 bytes become the string.
        in.readFully(buf);
        addNullTrem(buf);
        // The string is built from the bytes before the first zero, so the padding is dropped.
        userName = new String(buf, 0, nullPos(buf));

        in.readFully(buf);
        addNullTrem(buf);
        domainName = new String(buf, 0, nullPos(buf));

        in.readFully(buf);
        addNullTrem(buf);
        domainPassword = new String(buf, 0, nullPos(buf));

        in.readFully(buf);
        addNullTrem(buf);
        userPassword = new String(buf, 0, nullPos(buf));

        // Read as a big-endian int, matching writeInt in serialize.
        flag = in.readInt();
    }

	/** returns the index of the first null, or the buffer length if there is none */
    private static int nullPos(byte[] buf) {
        for (int i = 0; i < buf.length; i++) {
            if (buf[i] == 0)
                return i;
        }
        return buf.length;
    }

	/** called in deserialize; zeroes every byte after the first null */
    private void addNullTrem(byte[] buf) {
        boolean isAllNull = false;
        for (int i = 0; i < buf.length; i++) {
            if (isAllNull)
                buf[i] = 0;
            else if (buf[i] == 0)
                isAllNull = true;
        }
    }

	/** write 4 strings to outputstream (ex. username, domainname, domainpassword, userpassword, ...)*/
    public void serialize(DataOutputStream out) throws IOException {
        // The header goes out first, with svciCd set to 1, followed by the 76-byte body.
        header.setSvciCd(1);
        header.serialize(out);

		/* serialize buffer */
        byte[] buf = new byte[MAX_PASSWD_LENGTH];

		/* userName */
        if (userName != null) {
            byte[] value;
            try {
                // ISO-8859-1 gives one byte per character. If that charset is unavailable, the
                // platform default is used instead.
                value = userName.getBytes("8859_1");
            } catch (UnsupportedEncodingException uee) {
                value = userName.getBytes();
            }
            int length = value.length;
            // Values are cut to 17 bytes so the terminator always fits. For example, "scott"
            // copies 5 bytes and sets buf[5] to 0, while a 20-character name copies 17 bytes and
            // sets buf[17] to 0.
            if (length >= MAX_PASSWD_LENGTH)
                length = MAX_PASSWD_LENGTH - 1;
            System.arraycopy(value, 0, buf, 0, length);
            buf[length] = 0;
        } else
            buf[0] = 0;
        // Every field takes the full 18 bytes on the wire regardless of value length. A null value
        // just puts a zero in the first byte.
        out.write(buf);

		/* domainName */
        if (domainName != null) {
            byte[] value;
            try {
                value = domainName.getBytes("8859_1");
            } catch (UnsupportedEncodingException uee) {
                value = domainName.getBytes();
            }
            int length = value.length;
            if (length >= MAX_PASSWD_LENGTH)
                length = MAX_PASSWD_LENGTH - 1;
            System.arraycopy(value, 0, buf, 0, length);
            buf[length] = 0;
        } else
            buf[0] = 0;
        out.write(buf);

		/* domainPassword */
        if (domainPassword != null) {
            byte[] value;
            try {
                value = domainPassword.getBytes("8859_1");
            } catch (UnsupportedEncodingException uee) {
                value = domainPassword.getBytes();
            }
            int length = value.length;
            if (length >= MAX_PASSWD_LENGTH)
                length = MAX_PASSWD_LENGTH - 1;
            System.arraycopy(value, 0, buf, 0, length);
            buf[length] = 0;
        } else
            buf[0] = 0;
        out.write(buf);

		/* userPassword */
        if (userPassword != null) {
            byte[] value;
            try {
                value = userPassword.getBytes("8859_1");
            } catch (UnsupportedEncodingException uee) {
                value = userPassword.getBytes();
            }
            int length = value.length;
            if (length >= MAX_PASSWD_LENGTH)
                length = MAX_PASSWD_LENGTH - 1;
            System.arraycopy(value, 0, buf, 0, length);
            buf[length] = 0;
        } else
            buf[0] = 0;
        // The user password is written last of the four strings, matching the read order in
        // deserialize.
        out.write(buf);

		/* flag */
        out.writeInt(flag);
    }

  /**
   * These return what the constructor stored or what deserialize parsed, without the zero padding.
   */
  public String getDomainName() {
    return this.domainName;
   }
  public String getDomainPassword() {
    return this.domainPassword;
  }  
  public String getUserName() {
    return this.userName;
  }  
  public String getUserPassword() {
    return this.userPassword;
  } 
}
