/*
 * Runs the client side of a three-message Diffie-Hellman exchange, then protects records with
 * triple-DES in CBC mode plus a keyed SHA digest. Calls must go in order: _1stStepOf3Steps builds
 * the opening message, _2stStepOf3Steps takes the reply carrying the prime and returns the
 * client's public value, and _3stStepOf3Steps takes the server's public value and derives the
 * keys, MAC keys and IVs that encrypt and decrypt use. Each direction keeps its own sequence
 * counter and IV, both updated on every call, so records must be handled in the order the peer
 * sent them.
 */
package tmax.webt.io;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import tmax.common.util.logging.Journal;
import tmax.webt.util.MessageUtil;
import tmax.webt.util.Utility;
import tmax.webt.util.WebtConnectionID;

public class TmaxDHClient {
    /**
     * Generator shared with the peer; the prime arrives in the handshake.
     */
    public static final BigInteger paramG   = BigInteger.valueOf(5);
    public static final String     DEFAULT_CIPHER = "DESEDE/CBC/NoPadding";
    public static final String     DEFAULT_KEY = "DESEDE";
    public static final int        BLOCKSIZE = 8;
    public static final int        DIGESTSIZE = 20;
    
    /**
     * Type markers placed in the first byte of each handshake message.
     */
    private static byte FIRST_PHASE = 0x30;
    private static byte FIRST_PHASE_ACK = 0x31;
    private static byte SECOND_PHASE = 0x32;
    private static byte SECOND_PHASE_ACK = 0x33;
  	
    private final WebtConnectionID connectionID;
    private MessageDigest digestor;
    
    private KeyAgreement     keyAgree;
    private KeyPairGenerator keyGen;
    private KeyFactory keyFactory;
    private PrivateKey privateKey;
    
    private Cipher    encryptor;
    private Cipher    decryptor;

    private byte[]    wMACKey;
    private byte[]    rMACKey;
  	
    /**
     * Big-endian 8-byte counters mixed into every digest; they start at zero and advance by one
     * per record.
     */
    private byte[]    wSeq = new byte[] {0,0,0,0,0,0,0,0};
    private byte[]    rSeq = new byte[] {0,0,0,0,0,0,0,0};

    private BigInteger paramP;
  	
    private DHParameterSpec dhSpec;

    private byte[]    wIV ;
  	
    private byte[]    rIV ;

    private Key       wKey;
    private Key       rKey;
    
    private final Journal logger;

    public TmaxDHClient(WebtConnectionID connectionID) throws GeneralSecurityException{
        digestor   = MessageDigest.getInstance("SHA");
        keyAgree   = KeyAgreement.getInstance("DH");
        keyFactory = KeyFactory.getInstance("DH");
        keyGen     = KeyPairGenerator.getInstance("DH");
        encryptor  = Cipher.getInstance(DEFAULT_CIPHER);
        decryptor  = Cipher.getInstance(DEFAULT_CIPHER);
        this.connectionID = connectionID;
        logger = WebtLogger.getLogger(connectionID);
    }

    /**
     * Opening message: the type byte followed by three zero bytes, with no payload.
     */
    public byte[] _1stStepOf3Steps()
        throws GeneralSecurityException{
  		
        return new byte[] { FIRST_PHASE, 0, 0, 0 };
    }

    /**
     * Expects the type byte FIRST_PHASE_ACK and, from byte 4 onward, the prime P as hexadecimal
     * text. It generates a key pair over P with generator 5, keeps the private key for the third
     * step and returns a 260-byte message whose hex public value starts at byte 4, with the
     * remaining bytes left zero.
     */
    public byte[] _2stStepOf3Steps(byte[] in)
        throws GeneralSecurityException, UnsupportedEncodingException{
        if ( in[0] != FIRST_PHASE_ACK ) throw new GeneralSecurityException(
                                                                           MessageUtil.getText(connectionID, 9500,
                                                                                               Integer.toHexString((int)in[0] & 0xff)));
        String recvValue = new String(in, 4, in.length - 4);
        if (logger.isLoggable(-2147483647))
            logger.log(MessageUtil.getText(connectionID, 9502, recvValue));

        paramP = new BigInteger(recvValue, 16);

        dhSpec = new DHParameterSpec(paramP, paramG);

        try{
            keyGen.initialize(dhSpec);
        }catch( InvalidAlgorithmParameterException ex ){
            ex.printStackTrace();
            throw ex;
        }
        KeyPair dhKey = keyGen.genKeyPair();
        privateKey    = dhKey.getPrivate();

        DHPublicKey pubKey = (DHPublicKey)dhKey.getPublic();
        byte[] out = new byte[256 + 4];
        out[0] = SECOND_PHASE;
        String sendValue = pubKey.getY().toString(16);

        if (logger.isLoggable(-2147483647) &&
            logger.isLoggable(700))
            logger.log(MessageUtil.getText(connectionID, 9504, sendValue));

        byte[] y = sendValue.getBytes("US-ASCII");  
  			
        // A hex public value longer than 256 characters would not fit, and arraycopy would throw.
        System.arraycopy(y, 0, out, 4, y.length);
  			
        return out;
    }
  	
    /**
     * Keeps the low 16 bits in big-endian order, for example 300 becomes 0x01, 0x2C; higher bits
     * are dropped.
     */
    public static byte[] to2Bytes(int i){
        byte[] buf = new byte[2];
  			
        buf[0] = (byte)((i >>> 8) & 0xff);
        buf[1] = (byte)((i) & 0xff);
        return buf;
    }

    public static byte[] to4Bytes(int i){
        byte[] buf = new byte[4];
  			
        buf[0] = (byte)((i >>> 24) & 0xff);
        buf[1] = (byte)((i >>> 16) & 0xff);
        buf[2] = (byte)((i >>> 8) & 0xff);
        buf[3] = (byte)((i) & 0xff);
        return buf;
    }

    /**
     * Builds the server's public key from the hex value after byte 4 and the stored P and G, so
     * _2stStepOf3Steps must have run first. The shared secret is cut in order into the write MAC
     * key (20 bytes), write DESede key (24) and write IV (8), then the same three for reading, 104
     * bytes in all.
     */
    public void _3stStepOf3Steps(byte[] in)
        throws GeneralSecurityException{
        if ( in[0] != SECOND_PHASE_ACK ) throw new GeneralSecurityException(
                                                                            MessageUtil.getText(connectionID, 9501,
                                                                                                Integer.toHexString(((int)in[0]) & 0xff)));
        String recvValue = new String(in, 4, in.length - 4);
        if (logger.isLoggable(-2147483647))
            logger.log(MessageUtil.getText(connectionID, 9503, recvValue));
        
        BigInteger paramY = new BigInteger(recvValue, 16);
  			
        DHPublicKeySpec serverPubKeySpec = new DHPublicKeySpec(paramY, paramP, paramG);
        PublicKey serverPubKey = keyFactory.generatePublic(serverPubKeySpec);
  			
        keyAgree.init(privateKey);
        keyAgree.doPhase(serverPubKey, true);
  			
        byte[] master = keyAgree.generateSecret();
  			
        ByteArrayInputStream bis = new ByteArrayInputStream(master);

        wMACKey  = new byte[DIGESTSIZE];
        bis.read(wMACKey, 0, wMACKey.length);
  			
        byte[] wSKey   = new byte[24];
        bis.read(wSKey, 0, wSKey.length);
        wKey = new SecretKeySpec(wSKey, DEFAULT_KEY);

        wIV = new byte[BLOCKSIZE];
        bis.read(wIV, 0, wIV.length);
     	
        // Read Key
        rMACKey  = new byte[DIGESTSIZE];
        bis.read(rMACKey, 0, rMACKey.length);
  			
        byte[] rSKey   = new byte[24];
        bis.read(rSKey, 0, rSKey.length);
        rKey = new SecretKeySpec(rSKey, DEFAULT_KEY);
  			
        rIV = new byte[BLOCKSIZE];
        bis.read(rIV, 0, rIV.length);
    }

    /**
     * Appends the keyed digest and padding so the total is a multiple of 8, as NoPadding requires.
     * For 10 data bytes, (10 + 20) % 8 is 6, padLen is 2 and input is 32 bytes; an already aligned
     * length still gets a full 8-byte pad. Only the last byte is set, to padLen - 1, and the
     * others stay zero.
     */
    public byte[] encrypt(byte[] data) throws Exception{
        int padLen = BLOCKSIZE - (data.length + DIGESTSIZE) % BLOCKSIZE;
        byte pad = (byte)(padLen - 1);
        byte[] input = new byte[data.length + DIGESTSIZE + padLen];
  			
        byte[] digest = hash(data, wMACKey, wSeq);
  			
        // Adds one to the sequence starting at the last byte; a byte that wraps to zero carries
        // into the byte before it.
        for( int j = 7; j >= 0; j-- ){
            wSeq[j]++;
            if ( wSeq[j] != 0 ) break;
        }
  			
        System.arraycopy(data, 0, input, 0, data.length);
        System.arraycopy(digest, 0, input, data.length, DIGESTSIZE);
  			
        input[input.length - 1] = pad;
  			
        encryptor.init(Cipher.ENCRYPT_MODE, wKey, new IvParameterSpec(wIV));
        byte[] result = encryptor.doFinal(input);
        // The last ciphertext block becomes the IV for the next call, chaining records as one CBC
        // stream.
        if( result != null )
            System.arraycopy(result,
                             result.length - BLOCKSIZE,
                             wIV,
                             0,
                             BLOCKSIZE);
  			
        return result;
    }

    /**
     * Mirrors encrypt: it decrypts with the read key and IV, strips the padding and digest, then
     * compares the recomputed digest with the received one. For 32 decrypted bytes ending in 1,
     * dataLen is 32 - (1 + 1 + 20) = 10.
     */
    public byte[] decrypt(byte[] in) throws Exception{
        decryptor.init(Cipher.DECRYPT_MODE, rKey, new IvParameterSpec(rIV));
        byte[] out = decryptor.doFinal(in);
        // The next IV is the last block of this ciphertext and is taken before the digest check,
        // so it advances even when that check throws.
        System.arraycopy(in,
                         in.length - BLOCKSIZE,
                         rIV,
                         0,
                         BLOCKSIZE);
        int dataLen = out.length - (1 + out[out.length-1] + DIGESTSIZE);
        byte[] data = new byte[dataLen];
        System.arraycopy( out, 0, data, 0, dataLen );
        
        byte[] digest = hash(data, rMACKey, rSeq); 
        
        // The read sequence also advances before the comparison, keeping it in step with the
        // peer's write counter.
        for( int j = 7; j >= 0; j-- ){
            rSeq[j]++;
            if ( rSeq[j] != 0 ) break;
        }
  
        byte[] _digest = new byte[DIGESTSIZE];
        System.arraycopy(out, dataLen, _digest, 0, DIGESTSIZE);
        
        if (logger.isLoggable(-2147483647))
            logger.log(MessageUtil.getText(connectionID, 9513, Utility.getDump(_digest)));
        if (logger.isLoggable(-2147483647))
            logger.log(MessageUtil.getText(connectionID, 9514, Utility.getDump(digest)));
        if( !MessageDigest.isEqual(digest, _digest) ) 
            throw new Exception(MessageUtil.getText(connectionID, 9512));
        return data;
    }
  	
    /**
     * Only the lowest byte of code is kept, in the first position; the other three bytes are zero.
     */
    public static byte[] code2Bytes(int code){
        byte[] buf = new byte[4];
  			
        buf[0] = (byte)(code);
  			
        return buf;
    }

    /**
     * Reads bytes off through end - 1 as a big-endian number; for {0x01, 0x02} with off 0 and end
     * 2 the result is 258.
     */
    public static int toInt(byte[] buf, int off, int end){
        int out = 0;
  			
        for( int i = off; i < end; i++ ){
            out |= (buf[i] & 0xff) << (8 * (end - 1 - i));
        }
  			
        return out;
    }


    /**
     * Two-pass keyed SHA digest: the inner pass covers the key, 40 bytes of 0x36, the sequence,
     * the 2-byte data length and the data; the outer pass covers the key, 40 bytes of 0x5c and the
     * inner result. SHA yields 20 bytes, matching DIGESTSIZE.
     */
    public byte[] hash(byte[] data, byte[] key, byte[] seq){
        final byte ipad = 0x36;
        final byte opad = 0x5c;
        int    npad = 40;
        digestor.reset();
        digestor.update(key);
        for( int i = 0; i < npad; i++ )
            digestor.update(ipad);
  			
        digestor.update(seq);
  			
        byte[] len = to2Bytes(data.length);
        digestor.update(len);
  			
        digestor.update(data);
  			
        byte[] tmp = digestor.digest();
  			
        digestor.reset();
        digestor.update(key);
        for( int i = 0; i < npad; i++ )
            digestor.update(opad);
  			
        digestor.update(tmp);
  			
        byte[] digest = digestor.digest();
        if (logger.isLoggable(-2147483647))
            logger.log(MessageUtil.getText(connectionID, 9511, Utility.getDump(digest)));
  			
        return  digest;
    }
}
