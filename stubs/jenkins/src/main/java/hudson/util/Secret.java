// Stand-in for Jenkins core's hudson.util.Secret: a value stored encrypted with a key kept under JENKINS_HOME/secrets.
package hudson.util;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import jenkins.model.Jenkins;

public final class Secret {
  private static final SecureRandom RANDOM = new SecureRandom();
  private final String value;

  private Secret(String value) {
    this.value = value;
  }

  /** "{" + Base64(iv + AES-GCM ciphertext) + "}". */
  public String getEncryptedValue() {
    try {
      byte[] iv = new byte[12];
      RANDOM.nextBytes(iv);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
      byte[] data = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
      // No version byte or IV-length header comes before the IV here, so this format differs from
      // the one Jenkins writes and reads.
      return "{" + Base64.getEncoder().encodeToString(ByteBuffer.allocate(12 + data.length).put(iv).put(data).array()) + "}";
    } catch (Exception e) {
      throw new IllegalStateException("Failed to encrypt a secret", e);
    }
  }

  /** Decrypts data in the encrypted form; anything else is taken as the plain value. */
  public static Secret fromString(String data) {
    data = data == null ? "" : data;
    if (data.length() > 2 && data.startsWith("{") && data.endsWith("}")) {
      try {
        byte[] bytes = Base64.getDecoder().decode(data.substring(1, data.length() - 1));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, bytes, 0, 12));
        return new Secret(new String(cipher.doFinal(bytes, 12, bytes.length - 12), StandardCharsets.UTF_8));
      } catch (IllegalArgumentException | GeneralSecurityException e) {
        // not in the encrypted form
      } catch (Exception e) {
        throw new IllegalStateException("Failed to decrypt a secret", e);
      }
    }
    return new Secret(data);
  }

  public static String toString(Secret s) {
    return s == null ? "" : s.value;
  }

  private static synchronized SecretKeySpec key() throws java.io.IOException {
    File file = new File(Jenkins.get().getRootDir(), "secrets/hudson.util.Secret");
    if (!file.exists()) {
      byte[] key = new byte[16];
      RANDOM.nextBytes(key);
      file.getParentFile().mkdirs();
      // The key is written unprotected, where Jenkins keeps it encrypted with secrets/master.key.
      Files.write(file.toPath(), key);
    }
    return new SecretKeySpec(Files.readAllBytes(file.toPath()), "AES");
  }

  @Override
  public String toString() {
    return value;
  }
}
