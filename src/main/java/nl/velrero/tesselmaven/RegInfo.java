/*
 * Reads a registration file, checks its layout, decrypts its content block, decodes the content
 * fields and verifies a DSA signature over the encrypted block using built-in key values. Parse
 * runs these three stages in order and stops at the first failure. mValid is -1 before Parse, 0 on
 * success, or a code naming the failing step. The user-info getters return placeholders unless the
 * result is valid.
 */
package nl.velrero.tesselmaven;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.DSAPublicKeySpec;

/*--- Registration content layout
* Registration time :                                           4 Bytes
* Expired time :                                                4 Bytes
* Identifier :        fixed "Tissellator"                      11 Bytes
* Registration Ver :  Major.Minor                               2 Bytes
* reserved :                                                    2 Bytes
* Program Ver :       Major.Minor                               2 Bytes
* reserved :                                                    2 Bytes
* User :                                                        8 Bytes
* UserInfoSize :                                                2 Bytes
* reserved :                                                    2 Bytes
* UserInfo :                                                    n Bytes
*/
public class RegInfo {

  /**
   * Error codes are 10-110 for the file header, 200-330 for the content and 900 or 990 for the
   * signature; ErrorMsg gives code 205 its own message.
   */
  private int mValid = 0;  //OK

  /**
   * The expected format version. ParseFile overwrites it from the file header, and ParseContent
   * then requires the content's version to match it.
   */
  private int mRegVersionMajor = 1, mRegVersionMinor = 0;
  private int mProgramVersionMajor = 0, mProgramVersionMinor = 0;

  private long mRegistrationTime = 0, mExpiredTime = 0;
  private byte[] mEncryptedContent;
  private byte[] mContent;
  private byte[] mAuthentication;

  private User mUser;
  private String[] msaUserInfo;

  /**
   * Hex-encoded DSA key values, read with radix 16 in CheckAuthentication.
   */
  private static final String bi_g = "678471b27a9cf44ee91a49c5147db1a9aaf244f05a434d6486931d2d14271b9e35030b71fd73da179069b32e2935630e1c2062354d0da20a6c416e50be794ca4";
  private static final String bi_p = "fca682ce8e12caba26efccf7110e526db078b05edecbcd1eb4a208f3ae1617ae01f35b91a47e6df63413c5e12ed0899bcd132acd50d99151bdc43ee737592e17";
  private static final String bi_q = "962eddcc369cba8ebb260ee6b6a126d9346e38c5";
  private static final String bi_y = "351f1026f4a18d624c9d983ce551f4c1d9fa2067c4646b78768ca2e12a0eec1232d28bbb47b8c6ad1ce70417d4365fffee81e3cf0bd089c46b6e923c88dc8515";

  public RegInfo() {
    mValid = -1;
    mUser = new User();
  }

  public boolean IsValid() {
    return mValid == 0;
  }

  /**
   * Each stage runs only while mValid is still 0, so after an early failure the later fields keep
   * their earlier values.
   */
  public void Parse(byte[] data) {
    mValid = 0;
    ParseFile(data);
    if (mValid == 0) {
      ParseContent(mContent);
      if (mValid == 0) {
        CheckAuthentication(mEncryptedContent);
      }
    }
  }


  public String ErrorMsg() {
    String s = "";
    switch (mValid) {
      case 205:
        s = "Sorry, your registration has expired...";
        break;
      default:
        s = "Sorry, invalid Registration-File...";
        break;
    }
    return (s);
  }


  /**
   * Reads fields at a growing offset dix, following the layout above; the two times are
   * little-endian and the size is big-endian.
   */
  private void ParseContent(byte[] data) {
    int length = data.length, dix = 0;
    if (length < dix + 4) {
      mValid = 200;
      return;
    } //not enough bytes anymore
    mRegistrationTime = 0;
    for (int j = 0; j < 4; j++) { //0,1,2,3
      int hb = Gen.b2i(data[dix++]);
      // Example: bytes 01 02 00 00 give 1 + 2*256 = 513.
      mRegistrationTime += hb << (8 * j);
    }
    mExpiredTime = 0;
    for (int j = 0; j < 4; j++) { //0,1,2,3
      int hb = Gen.b2i(data[dix++]);
      mExpiredTime += hb << (8 * j);
    }
    if (mRegistrationTime < mExpiredTime)
      if (System.currentTimeMillis() > mRegistrationTime) {
        // The only code that ErrorMsg reports as an expired registration.
        mValid = 205;
        return;
      } //Expired !
    int l1 = "Tissellator".length();
    String s1 = new String(data, dix, l1);
    if (!s1.equals("Tissellator")) {
      mValid = 210;
      return;
    }
    dix += l1;
    if (length < dix + 2) {
      mValid = 220;
      return;
    }
    int iRegVersionMajor = Gen.b2i(data[dix++]);
    int iRegVersionMinor = Gen.b2i(data[dix++]);
    if (iRegVersionMajor != mRegVersionMajor) {
      mValid = 230;
      return;
    }
    if (iRegVersionMinor != mRegVersionMinor) {
      mValid = 240;
      return;
    }
    if (length < dix + 2) {
      mValid = 250;
      return;
    }
    // Skips the two reserved bytes that follow the registration version.
    dix += 2;
    if (length < dix + 2) {
      mValid = 260;
      return;
    }
    mProgramVersionMajor = Gen.b2i(data[dix++]);
    mProgramVersionMinor = Gen.b2i(data[dix++]);
    if (length < dix + 2) {
      mValid = 270;
      return;
    }
    dix += 2;
    if (length < dix + 8) {
      mValid = 280;
      return;
    }
    byte[] ba2 = new byte[8];
    Gen.ByteCopy(8, dix, data, 0, ba2);
    dix += 8;
    // The 8-byte user field must pass the User's own CRC check and report itself as registered.
    mUser = new User(ba2);
    if (!mUser.CrcCheck()) {
      mValid = 290;
      return;
    }
    if (!mUser.Registered()) {
      mValid = 300;
      return;
    }

    if (length < dix + 2) {
      mValid = 310;
      return;
    }
    int h31 = Gen.b2i(data[dix++]);
    int h32 = Gen.b2i(data[dix++]);
    // Example: bytes 01 2C give a user-info size of 300.
    int sizeUserInfo = (h31 << 8) + h32;
    if (length < dix + 2) {
      mValid = 320;
      return;
    }
    dix += 2;
    String sui = new String(data, dix, sizeUserInfo);
    dix += sizeUserInfo;
    msaUserInfo = sui.split("\n");
    int nu = msaUserInfo.length;
    for (int i = 0; i < nu; i++) {
      msaUserInfo[i] = msaUserInfo[i].trim();
    }
    // The getters read indices 0 through 6, so at least seven lines are needed.
    if (nu < 7) {
      mValid = 330;
      return;
    }

  } //ParseContent(byte[])


  /**
   * Header layout: identifier, two version bytes, three big-endian 16-bit sizes (content,
   * signature, padding) and 12 skipped bytes, followed by the content and signature blocks; the
   * padding is only checked for length.
   */
  private void ParseFile(byte[] data) {
    int length = data.length, dix = 0;
    int l1 = "Tissellator".length();
    if (length < dix + l1) {
      mValid = 10;
      return;
    }
    String s1 = new String(data, dix, l1);
    if (!s1.equals("Tissellator")) {
      mValid = 20;
      return;
    }
    dix += l1;
    if (length < dix + 2) {
      mValid = 30;
      return;
    }
    mRegVersionMajor = Gen.b2i(data[dix++]);
    mRegVersionMinor = Gen.b2i(data[dix++]);
    if (length < dix + 2) {
      mValid = 40;
      return;
    }
    int h21 = Gen.b2i(data[dix++]);
    int h22 = Gen.b2i(data[dix++]);
    int sizeRegContent = (h21 << 8) + h22;
    if (length < dix + 2) {
      mValid = 50;
      return;
    }
    int h31 = Gen.b2i(data[dix++]);
    int h32 = Gen.b2i(data[dix++]);
    int sizeRegAuthentication = (h31 << 8) + h32;
    if (length < dix + 2) {
      mValid = 60;
      return;
    }
    int h41 = Gen.b2i(data[dix++]);
    int h42 = Gen.b2i(data[dix++]);
    int sizePadding = (h41 << 8) + h42;
    if (length < dix + 12) {
      mValid = 70;
      return;
    }
    dix += 12;
    if (length < dix + sizeRegContent) {
      mValid = 90;
      return;
    }
    mEncryptedContent = new byte[sizeRegContent];
    Gen.ByteCopy(sizeRegContent, dix, data, 0, mEncryptedContent);
    dix += sizeRegContent;
    mContent = new byte[sizeRegContent];
    // ParseContent reads the decrypted copy, while the encrypted bytes are kept because the
    // signature is checked against them.
    Gen.Decrypt(19, mContent, 0, mEncryptedContent);
    if (length < dix + sizeRegAuthentication) {
      mValid = 100;
      return;
    }
    mAuthentication = new byte[sizeRegAuthentication];
    Gen.ByteCopy(sizeRegAuthentication, dix, data, 0, mAuthentication);
    dix += sizeRegAuthentication;
    if (length < dix + sizePadding) {
      mValid = 110;
      return;
    }

  } //ParseFile(byte[])


  /**
   * Builds a public key from the hex values and verifies mAuthentication over the given bytes; a
   * mismatch gives 900, and any exception, such as a malformed signature, gives 990.
   */
  private void CheckAuthentication(byte[] data) {
    int radix = 16;
    try {
      DSAPublicKeySpec pub_ks =
        new DSAPublicKeySpec(new BigInteger(bi_y, radix),
          new BigInteger(bi_p, radix),
          new BigInteger(bi_q, radix),
          new BigInteger(bi_g, radix));
      KeyFactory kf = KeyFactory.getInstance("DSA");
      PublicKey pubkey = kf.generatePublic(pub_ks);
      java.security.Signature signature =
        java.security.Signature.getInstance("DSA");
      // 2. Initialize for verification
      signature.initVerify(pubkey);
      // 3. "Update" the data
      signature.update(data);
      // 4. Verify the signature
      if (!signature.verify(mAuthentication)) {
        mValid = 900;
        return;
      }
    } catch (Exception e) {
      e.printStackTrace();
      mValid = 990;
      return;
    }
  }


  /**
   * User-info lines are read in this order: email, name, street, city, zip code, state, country.
   */
  public String GetEmailAddress() {
    if (mValid != 0) return ("<< not registered >>");
    return (msaUserInfo[0]);
  }

  public String GetFullName() {
    if (mValid != 0) return ("-");
    return (msaUserInfo[1]);
  }

  public String GetStreetAndNr() {
    if (mValid != 0) return ("-");
    return (msaUserInfo[2]);
  }

  public String GetCity() {
    if (mValid != 0) return ("-");
    return (msaUserInfo[3]);
  }

  public String GetZipcode() {
    if (mValid != 0) return ("-");
    return (msaUserInfo[4]);
  }

  public String GetState() {
    if (mValid != 0) return ("-");
    return (msaUserInfo[5]);
  }

  public String GetCountry() {
    if (mValid != 0) return ("-");
    return (msaUserInfo[6]);
  }

  /**
   * Returned even when the result is invalid, so it may be the default User or one from a failed
   * check.
   */
  public User GetUser() {
    return (mUser);
  }
}
