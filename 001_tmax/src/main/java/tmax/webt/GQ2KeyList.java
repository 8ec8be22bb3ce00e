/*
 * A plain holder for one key's name, type, key length, data length and offset: each setter stores
 * its argument unchanged and each getter returns the last stored value, with no checks between
 * fields.
 */
package tmax.webt;

/**
 * GQ2 키 하나의 이름, 타입, 길이, 데이터 길이, 오프셋 정보를 담는 클래스입니다.
 */
public class GQ2KeyList{
    private String keyname;
    private int keyType;
    private int keyLen;
    private int dataLen;
    private int keyoffset;
    public void setKey(String key){
	keyname = key;
    }
    public String getKey(){return keyname;}
    public int getKeyType(){return keyType;}
    public void setKeyType(int keyType) {
	this.keyType = keyType;
    }
    public int getDataLen(){ return dataLen;}
    public void setDataLen(int dataLen) {
	this.dataLen = dataLen;
    }
    public int getKeyLen(){ return keyLen;}
    public void setKeyLen(int keyLen) {
	this.keyLen = keyLen;
    }
    public int getKeyoffset(){ return keyoffset;}
    public void setKeyoffset(int keyoffset) {
	this.keyoffset = keyoffset;
    }
}
