/*
 * Stores string data as bytes padded with zeros up to a multiple of 4, plus a separate logical
 * length. Whole-value getters decode only the first length bytes. Byte setters cut the input at
 * its first zero byte. serialize writes the header and then one of two forms. The newer form is a
 * section head, the type names, the length, the padded data and a trailer. The older form is just
 * the length and the padded data. deserialize reads the same forms back, and the array it
 * allocates is sized from the length and checked against the available input.
 */
package tmax.jtc.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import tmax.webt.WebtBufferException;
import tmax.webt.WebtSystem;
import tmax.webt.util.MessageUtil;

public class TuxStringBuffer extends TuxBuffer {

    /**
     * May be longer than length because of padding. It is null after the charset constructor and
     * after clear(), and getters then return empty results.
     */
    private byte[] stringData = new byte[0];
    private int length =0;

    public TuxStringBuffer(String charset){
        super(3);
        // Starts with no data, so getString returns "" and getBytes returns an empty array until a
        // setter runs.
        this.stringData = null;
        this.setDefaultCharset(charset);
    }

    public TuxStringBuffer(TuxHeader header){
        super(header);
        this.setDefaultCharset(WebtSystem.getDefaultCharset());
    }

    @Override
    public void setString(String value, String charset) throws WebtBufferException {
        // A null value and an empty string are stored the same way: an empty array with length 0.
        if(value==null || value.equals("")){
        	this.stringData = new byte[0];
        	this.length =0;
        }
        else{
            byte[] tmp = null;
            if (charset == null) {
                tmp = value.getBytes();
            }
            else{
                try{
                    tmp = value.getBytes(charset);
                }catch(UnsupportedEncodingException uee){
                    tmp = value.getBytes();
                }
            }
            // For example, 5 encoded bytes give padlen 1 and an array of (5/4+1)*4 = 8, with
            // length 5 and three trailing zeros. A multiple of 4 is stored as-is without copying.
            int padlen = tmp.length % 4;
            if (padlen > 0) {
                this.stringData = new byte[(tmp.length / 4 + 1) * 4];
                System.arraycopy(tmp, 0, this.stringData, 0, tmp.length);
                this.length = tmp.length;
            }
            else {
                this.stringData = tmp;
                this.length = tmp.length;
            }
        }
    }

    @Override
    public String getString(String charset) throws WebtBufferException {
        if(this.stringData==null)
            return "";
        if (charset == null) {
            // Only the first length bytes are decoded, so padding zeros never show up in the
            // returned string.
            return new String(this.stringData, 0, this.length);
        } else {
            try{
                return new String(this.stringData, 0, this.length, charset);
            }catch(UnsupportedEncodingException  uee){
                return new String(this.stringData, 0, this.length);
            }
        }
    }

    private String getString(int length)
    {
        String s = getString();
        // Truncates to at most length characters; toString uses this to keep its output short.
        return s.length() > length ? s.substring(0, length) : s;
    }

    @Override
    public void setBytes(byte[] val) throws WebtBufferException {
        this.setBytes(val,true);
    }

    @Override
    public void setBytes(byte[] val, boolean doCopy) throws WebtBufferException {
        
        if(val==null){
            this.stringData = new byte[0];
            this.length=0;
        }else{
            this.setBytes0(val, 0, val.length,  doCopy);
        }
    }

    @Override
    public byte[] getBytes() throws WebtBufferException {
        return this.getBytes(true);
    }

    @Override
    public byte[] getBytes(boolean doCopy) throws WebtBufferException {
    
    	if(this.stringData==null){
            return new byte[0];
        }
		
        // The internal array is handed out only when no copy is requested and it carries no
        // padding. For example, length 5 in an 8-byte array still gets a 5-byte copy.
        if(!doCopy && this.stringData.length<=this.length){
            return stringData;
        }
        else{
            byte[] tmp = new byte[this.length];
            System.arraycopy(stringData,0,tmp,0,this.length );
            return tmp;
        }
    }

    @Override
    public byte[] getBytes(int off, int len) throws WebtBufferException {
        // Returns null when there is no data, unlike getString(int, int), which returns "" in that
        // case.
        if(stringData==null)    return null;
		
        int dataLen = this.stringData.length;
        // Bounds are checked against the padded array length, not the logical length. With length
        // 5 in an 8-byte array, off 4 and len 4 passes and returns one data byte followed by three
        // zeros. An empty array rejects every offset.
        if(off>=dataLen || len>dataLen || len>dataLen-off){
            throw new WebtBufferException(MessageUtil.getText("" ,5001, 
                                          String.valueOf(dataLen), String.valueOf(off),String.valueOf(this.length))); 
        }
        byte[] result = new byte[len];
        System.arraycopy(stringData,off,result,0,len);
        return result;	
    }

    @Override
    public String getString(int off, int len) throws WebtBufferException {

    	if(this.stringData==null)   return "";     
        int dataLen = this.stringData.length;
        if(off>=dataLen || len > dataLen || len>dataLen-off){
            throw new WebtBufferException(MessageUtil.getText("" ,5001, 
                                          String.valueOf(dataLen), String.valueOf(off),String.valueOf(this.length)));
        }
        // Decodes with the buffer's own charset field, because this overload has no charset
        // parameter.
        String charset = this.charset;

        String result;
        byte[] value = new byte[len];
          
        System.arraycopy(stringData,off,value,0,len);
                 
        if (charset != null) {
            try{
                result = new String(value, charset);      
            }catch(UnsupportedEncodingException  uee){
                result = new String(value);
            }
        }else{
            result = new String(value);
        }

        return result;
    }
  
    @Override
    public int setBytes(int offset, byte[] value) throws WebtBufferException {
        // Here offset is a start position inside value, not in this buffer; the bytes from offset
        // to the end of value are stored.
        if(value==null){
            this.stringData = new byte[0];
            this.length=0;
            return 0;
        } else
            return setBytes0(value, offset, value.length-offset, true);
    }

    @Override
    public int setBytes(byte[] value, int off, int len) throws WebtBufferException {
        return setBytes0(value, off, len, true);
    }

    /**
     * Copies the bytes before the first zero in value[off, off+len), pads the copy to a multiple
     * of 4, and returns how many bytes were stored.
     */
    private int setBytes0(byte[] value, int off, int len, boolean doCopy) throws WebtBufferException {
        if(value==null){
            this.stringData = new byte[0];
            this.length=0;
            return 0;
        }
        
        if(off<0 || len<0 || off+len>value.length){
            throw new WebtBufferException(MessageUtil.getText("" ,5001, String.valueOf(len), 
                                               String.valueOf(off), String.valueOf(this.length)));
        }
        int i,realLength;
        int padlen=0;
        int ind =  off+len;
        for(i=off;i<ind;i++){
            if(value[i]==0)
				break;
        }
        // '\0' at the start: empty string
        if(i == off){
			this.stringData = new byte[0];	
			this.length =0;
			return 0;
        }
        else{			
			// For example, {'a','b','c',0,'x'} with off 0 and len 5 stops at i = 3, giving
			// realLength 3, padlen 3 and a 4-byte array.
			realLength = i - off;
			padlen = realLength % 4;
		}
		
        // value is kept without copying only when copying was declined, no padding is needed and
        // the whole array was used up to its end with no zero inside.
        if(padlen<=0 && !doCopy && realLength>=value.length){
            this.stringData = value;
            this.length = realLength;            
        }
        else{
            if (padlen > 0) {
                this.stringData = new byte[(realLength / 4 + 1) * 4];
            }
            else {
                this.stringData = new byte[realLength];
            }
	        System.arraycopy(value,off,stringData,0,realLength);
            this.length=realLength;
        }
        return realLength;
    }
    
    @Override
    public int setString(int offset, String value) throws WebtBufferException {
        if (value == null || value.equals("")) {
            this.stringData = new byte[0];
            this.length = 0;
            return 0;
        } 
        else {
			byte[] valueByte = null;
			if (this.charset != null) {
				try {
                            valueByte = value.getBytes(charset);
                } catch (UnsupportedEncodingException uee) {
                            valueByte = value.getBytes();
                }
			} 
			else {
				valueByte = value.getBytes();
			}
			
            // offset skips leading bytes of the encoded text. "abcd" with offset 2 stores "cd". An
            // offset beyond the encoded length makes len negative, and setBytes0 then throws.
            return setBytes0(valueByte, offset, valueByte.length-offset, true);
        }
    }

    @Override
    public void clear(){
        super.clear();
        // Clearing to null makes the getters return empty results. serialize then writes no data
        // bytes.
        this.stringData = null;
    }

    @Override
    public void serialize(DataOutputStream out) throws IOException {
        // write header
        this.header.serialize(out);

        if(this.header.isNewer()){

                // additional header
                setSerializedHeaderSize(out.size() - 12);

                String typeString = header.getBufferTypeString();
            String subTypeString = header.getSubBufferTypeString();

            // Each name takes ((n + 3) / 4 + 1) * 4 bytes, or 4 when it is null. For example, a
            // 6-character name takes (2 + 1) * 4 = 12.
            int typeSize = typeString == null ? 4 : (((typeString.length() + 3) / 4) + 1) * 4;
            int subTypeSize = subTypeString == null ? 4 : (((subTypeString.length() + 3) / 4) + 1) * 4;

            // buffer head
            out.writeInt(0);                                                                // 0
            // The declared size adds 12 for the three ints of this head, the two name sizes, 4 for
            // the length int and the padded data length.
            out.writeInt(12+typeSize+subTypeSize+4+(this.stringData==null?0:this.stringData.length));                      // string type buffer size
            out.writeInt(4656);                                                             // buffer type

            // String type buffer
            writeString(out, header.getBufferTypeString());
            writeString(out, header.getSubBufferTypeString());
            // The logical length is written, but the full padded array follows it, so padding
            // bytes go on the wire.
            out.writeInt(this.length);
            if (this.stringData != null)
                out.write(this.stringData);

            header.serializeTrailer(out);

        }else{
            setSerializedHeaderSize(out.size());

                out.writeInt(this.length);
                if (this.stringData != null)
                    out.write(this.stringData);

        }
    }


    @Override
    public void deserialize(DataInputStream in) throws IOException {

            header.getTotalSize();

            if (header.isNewer()) {
                // Sections are read until available() reports no more buffered bytes.
                while (in.available() > 0) {
                    // The high 16 bits of each section's first int give its type, so 0x00010000
                    // gives 1. Type 0 is the string body, and every other type is passed to the
                    // header's trailer handling.
                    int type = (in.readInt() >> 16);
                    switch (type) 
                    {
                        case 0 : {

                            // buffer head
                            in.readInt();
                            in.readInt();

                            // buffer type name
                            this.header.setBufferTypeString(readString(in));
                            this.header.setSubBufferTypeString(readString(in));

                            // read string length, data
                            this.length = in.readInt();
                            // The array is sized to the padded length, so readFully also consumes
                            // the padding that serialize wrote.
                            this.stringData = allocateData(in, this.length);
                            in.readFully(this.stringData);
                            break;
                        }

                        default : {
                            header.deserializeTrailer(type, in);
                        }
                    }
                }
                // Runs once after all sections have been consumed.
                header.deserializeTrailer();
        }
        else{
            this.length = in.readInt() ;
            this.stringData = allocateData(in, this.length);
            in.readFully(this.stringData);
        }

    }

    private byte[] allocateData(DataInputStream in, int length) throws IOException {
        int padlen = length % 4;
        // The long arithmetic keeps a length near Integer.MAX_VALUE from overflowing before the
        // check. For example, length 5 allocates 8 bytes; a negative length, or a padded size
        // larger than the available input, throws IOException.
        long totallen = padlen > 0 ? ((long) length / 4 + 1) * 4 : length;
        if (length < 0 || totallen > in.available()) {
            throw new IOException("invalid string buffer length: " + length);
        }
        return new byte[(int) totallen];
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        sb.append("[String Type Buffer] ");
        sb.append("length[").append(this.getDataLength()).append("] ");
        // Shows at most 16 characters of the data.
        sb.append("data[").append(getString(16)).append("]");

        return sb.toString();
    }
}
