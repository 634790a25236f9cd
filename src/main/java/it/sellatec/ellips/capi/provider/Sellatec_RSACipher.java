/*
 * Implements the JCE cipher engine for RSA. engineInit picks the path from the key and clears any
 * earlier state, engineUpdate only buffers, and engineDoFinal runs the whole buffer once. That run
 * goes either through the BouncyCastle cipher made at init or through the token's doDecrypt under
 * the key's alias. After a successful init exactly one of deviceKey and software is set.
 */
package it.sellatec.ellips.capi.provider;

import it.sellatec.ellips.capi.core.CapiError;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.core.Sellatec_PrivateKey;
import it.sellatec.ellips.capi.core.TokenSpi;

import java.io.ByteArrayOutputStream;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * RSA cipher, ECB mode with PKCS#1 v1.5 padding. A token key decrypts on its crypto device through
 * doDecrypt; software keys are handed to BouncyCastle. The input is collected until doFinal, as RSA
 * works on one block.
 */
public class Sellatec_RSACipher extends CipherSpi {

  /**
   * Reset by init and by each doFinal, so one instance can run several operations in turn.
   */
  private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
  /**
   * Set only for a token key; its crypto device and alias do the decryption.
   */
  private Sellatec_PrivateKey deviceKey;
  /**
   * BouncyCastle cipher for every other key, already initialised with the caller's mode and key.
   */
  private Cipher software;

  protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
    // ECB and NONE are both accepted and change nothing, since the cipher has a single behaviour;
    // any other mode fails.
    if (!"ECB".equalsIgnoreCase(mode) && !"NONE".equalsIgnoreCase(mode)) {
      throw new NoSuchAlgorithmException("Unsupported mode " + mode);
    }
  }

  protected void engineSetPadding(String padding) throws NoSuchPaddingException {
    if (!"PKCS1Padding".equalsIgnoreCase(padding)) {
      throw new NoSuchPaddingException("Unsupported padding " + padding);
    }
  }

  protected int engineGetBlockSize() {
    // Zero is the JCE answer for a cipher that is not a block cipher.
    return 0;
  }

  protected int engineGetOutputSize(int inputLen) {
    // With a software key, BouncyCastle sizes the result for the buffered plus the new input. On
    // the device path the input length is returned, which a PKCS#1 decryption never exceeds: for
    // example, a 256-byte block yields at most 245 bytes.
    return software != null ? software.getOutputSize(buffer.size() + inputLen)
        : buffer.size() + inputLen;
  }

  protected byte[] engineGetIV() {
    return null;
  }

  protected AlgorithmParameters engineGetParameters() {
    return null;
  }

  /**
   * A token key (a Sellatec_PrivateKey that is not a PureSWKey) can only decrypt.
   */
  protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
    // Clearing the buffer and both paths first means a re-init never mixes input or keys from a
    // previous use.
    buffer.reset();
    deviceKey = null;
    software = null;
    // PureSWKey is excluded so that its wrapped software key goes down the BouncyCastle path.
    if (key instanceof Sellatec_PrivateKey && !(key instanceof PureSWKey)) {
      if (opmode != Cipher.DECRYPT_MODE) {
        throw new InvalidKeyException("A token key only decrypts");
      }
      deviceKey = (Sellatec_PrivateKey) key;
      return;
    }
    try {
      software = Cipher.getInstance("RSA/ECB/PKCS1Padding", ProvUtils.bcProvider);
    } catch (GeneralSecurityException e) {
      // Provider lookup failures surface as InvalidKeyException because that is the only checked
      // exception this method may throw.
      throw new InvalidKeyException(e);
    }
    // A PureSWKey is unwrapped to its software key; any other key, such as an RSA public key for
    // encryption, is passed to BouncyCastle as given.
    software.init(opmode, key instanceof PureSWKey ? ((PureSWKey) key).getPrivateKeySpi() : key,
        random);
  }

  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params,
      SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
    if (params != null) {
      // Only null parameters are allowed; init then proceeds as if none were given.
      throw new InvalidAlgorithmParameterException("RSA takes no parameters");
    }
    engineInit(opmode, key, random);
  }

  protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    if (params != null) {
      throw new InvalidAlgorithmParameterException("RSA takes no parameters");
    }
    engineInit(opmode, key, random);
  }

  protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
    buffer.write(input, inputOffset, inputLen);
    // An empty array, because no output exists until doFinal.
    return new byte[0];
  }

  protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output,
      int outputOffset) {
    buffer.write(input, inputOffset, inputLen);
    // Nothing is written to output, so zero bytes are reported.
    return 0;
  }

  protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
      throws IllegalBlockSizeException, BadPaddingException {
    // Null input is allowed, as when doFinal is called with no arguments after some updates.
    if (input != null) {
      buffer.write(input, inputOffset, inputLen);
    }
    byte[] data = buffer.toByteArray();
    // The buffer is cleared before the operation runs, so the next call starts empty even if this
    // one fails.
    buffer.reset();
    if (software != null) {
      return software.doFinal(data);
    }
    try {
      // Token errors become the unchecked CapiError, as this method may only throw block-size and
      // padding exceptions.
      return deviceKey.getCryptoDev().doDecrypt(data, deviceKey.getAlias(), TokenSpi.PKCS1_PADDING);
    } catch (CapiException e) {
      throw new CapiError(e);
    }
  }

  protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output,
      int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
    // The result is computed first because its length is known only afterwards; an output array
    // with too little room then fails with ShortBufferException.
    byte[] result = engineDoFinal(input, inputOffset, inputLen);
    if (output.length - outputOffset < result.length) {
      throw new ShortBufferException("The output needs " + result.length + " bytes");
    }
    System.arraycopy(result, 0, output, outputOffset, result.length);
    return result.length;
  }
}
