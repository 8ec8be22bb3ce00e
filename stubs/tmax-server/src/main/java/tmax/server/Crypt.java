/*
 * Part of the Tmax server stand-in: the server half of the client's encrypted channel
 * (tmax.webt.io.TmaxDHClient, WebtTransceiver.negotiate). Two exchanges in 77777777 frames:
 * 0x30 -> 0x31 + prime P (hex), 0x32 + client Y (hex) -> 0x33 + server Y (hex), g = 5. The shared
 * secret gives, in order, the client's write MAC key (20), 3DES key (24), IV (8), then its read
 * MAC key, key and IV. Each frame: data + SHA MAC over (key, pad, sequence, length, data) + padding,
 * DESede/CBC/NoPadding, the IV chained from the last cipher block.
 */
package tmax.server;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.*;

class Crypt {
  // 1024-bit MODP prime (RFC 2409 group 2): the client's reply buffer holds at most 256 hex digits
  static final BigInteger P = new BigInteger(
      "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DD"
    + "EF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED"
    + "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381FFFFFFFFFFFFFFFF", 16);
  static final BigInteger G = BigInteger.valueOf(5);

  private KeyPair pair;
  private byte[] rMac, wMac, rIv, wIv;
  private Key rKey, wKey;
  private final byte[] rSeq = new byte[8], wSeq = new byte[8];
  boolean ready;

  /** One handshake step: the reply body to a 0x30 or 0x32 request. */
  byte[] step(byte[] in) throws GeneralSecurityException {
    String reply;
    if (in[0] == 0x30) {
      KeyPairGenerator gen = KeyPairGenerator.getInstance("DH");
      gen.initialize(new DHParameterSpec(P, G));
      pair = gen.generateKeyPair();
      reply = "1" + P.toString(16);
    } else {
      KeyAgreement ka = KeyAgreement.getInstance("DH");
      ka.init(pair.getPrivate());
      String y = TmaxServer.cstr(in, 4, in.length - 4);
      ka.doPhase(KeyFactory.getInstance("DH").generatePublic(new DHPublicKeySpec(new BigInteger(y, 16), P, G)), true);
      byte[] m = ka.generateSecret();
      rMac = Arrays.copyOfRange(m, 0, 20);
      rKey = new SecretKeySpec(Arrays.copyOfRange(m, 20, 44), "DESede");
      rIv = Arrays.copyOfRange(m, 44, 52);
      wMac = Arrays.copyOfRange(m, 52, 72);
      wKey = new SecretKeySpec(Arrays.copyOfRange(m, 72, 96), "DESede");
      wIv = Arrays.copyOfRange(m, 96, 104);
      ready = true;
      reply = "3" + ((DHPublicKey) pair.getPublic()).getY().toString(16);
    }
    byte[] hex = reply.substring(1).getBytes(StandardCharsets.US_ASCII);
    byte[] out = new byte[4 + hex.length];
    out[0] = (byte) (reply.charAt(0) == '1' ? 0x31 : 0x33);
    System.arraycopy(hex, 0, out, 4, hex.length);
    return out;
  }

  byte[] encrypt(byte[] data) throws GeneralSecurityException {
    int pad = 8 - (data.length + 20) % 8;
    byte[] in = Arrays.copyOf(data, data.length + 20 + pad);
    System.arraycopy(mac(data, wMac, wSeq), 0, in, data.length, 20);
    in[in.length - 1] = (byte) (pad - 1);
    Cipher c = Cipher.getInstance("DESede/CBC/NoPadding");
    c.init(Cipher.ENCRYPT_MODE, wKey, new IvParameterSpec(wIv));
    byte[] out = c.doFinal(in);
    wIv = Arrays.copyOfRange(out, out.length - 8, out.length);
    return out;
  }

  byte[] decrypt(byte[] in) throws GeneralSecurityException {
    Cipher c = Cipher.getInstance("DESede/CBC/NoPadding");
    c.init(Cipher.DECRYPT_MODE, rKey, new IvParameterSpec(rIv));
    byte[] out = c.doFinal(in);
    rIv = Arrays.copyOfRange(in, in.length - 8, in.length);
    byte[] data = Arrays.copyOf(out, out.length - (1 + out[out.length - 1] + 20));
    if (!MessageDigest.isEqual(mac(data, rMac, rSeq), Arrays.copyOfRange(out, data.length, data.length + 20)))
      throw new GeneralSecurityException("bad MAC");
    return data;
  }

  private static byte[] mac(byte[] data, byte[] key, byte[] seq) throws GeneralSecurityException {
    MessageDigest d = MessageDigest.getInstance("SHA");
    d.update(key);
    for (int i = 0; i < 40; i++) d.update((byte) 0x36);
    d.update(seq);
    d.update(new byte[] {(byte) (data.length >>> 8), (byte) data.length});
    d.update(data);
    byte[] inner = d.digest();
    d.update(key);
    for (int i = 0; i < 40; i++) d.update((byte) 0x5c);
    d.update(inner);
    for (int j = 7; j >= 0 && ++seq[j] == 0; j--) { }
    return d.digest();
  }
}
