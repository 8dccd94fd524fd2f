/*
 * Tracks whether the user is registered. Check validates a registration file against a
 * 20-character code. On success it saves the code and the file together, encrypted behind two
 * version bytes, through FileSrv. Load reads that record back and repeats the same validation.
 * Both methods replace mRegInfo only when the file and the code match.
 */
package nl.velrero.tesselmaven;

public class Registration {

  /**
   * Required code length, which is also the fixed width of the code at the start of the stored
   * record.
   */
  private final static int L_CODE = 20;
  private static final String S_EXT = "trc";

  public boolean mRegistered = false;
  public boolean mProhibited = true;

  private int mMufVersionMajor = 1, mMufVersionMinor = 0;

  private RegInfo mRegInfo = null;

  public Registration() {
    mRegistered = false;
    mRegInfo = new RegInfo();
  }

  public RegInfo GetRegInfo() {
    return (mRegInfo);
  }


  /**
   * The file is parsed into a local RegInfo, so on any failure one error is shown and the current
   * state stays unchanged.
   */
  public void Check(byte[] baReg, String sCode) {
    RegInfo lRegInfo = new RegInfo();
    lRegInfo.Parse(baReg);
    if (!lRegInfo.IsValid()) {
      Gen.ShowError("Registration", lRegInfo.ErrorMsg());
      return;
    }

    if (sCode.length() != L_CODE) {
      Gen.ShowError("Registration", "Sorry, bad Registration-Code...");
      return;
    }
    User lUser1 = lRegInfo.GetUser();
    User lUser2 = new User(sCode);
    // The user encoded in the file must equal the one built from the code.
    if (!lUser1.equals(lUser2)) {
      Gen.ShowError("Registration", "Sorry, invalid Registration-Code...");
      return;
    }

    mRegistered = true;
    mRegInfo = lRegInfo;

    //--- Start Muffin:
    byte[] baMuf = new byte[L_CODE + 2 + baReg.length];
    int mix = 0;
    Gen.ByteCopy(L_CODE, 0, sCode.getBytes(), mix, baMuf);
    mix += L_CODE;
    baMuf[mix++] = 0;
    baMuf[mix++] = 0;
    Gen.ByteCopy(baReg.length, 0, baReg, mix, baMuf);

    // The first two bytes hold the record version unencrypted, and Encrypt writes the encrypted
    // record from offset 2.
    byte[] baMuf2 = new byte[2 + L_CODE + 2 + baReg.length];
    baMuf2[0] = (byte) (mMufVersionMajor);
    baMuf2[1] = (byte) (mMufVersionMinor);
    Gen.Encrypt(47, baMuf, 2, baMuf2);

    // The old record is deleted first, so only the latest registration is kept.
    FileSrv.MuffinDelete();
    String sName = FileSrv.MuffinName();
    boolean ok = FileSrv.MuffinCreate(sName + "." + S_EXT, baMuf2);
    if (ok) {
      MyUtil.ShowAlertInfo("Registration", "User has been registered successfully !");
      Gen.ShowInfo("Registration", "User has been registered successfully !");
    }
  }

  public void Load() {
    // Reset first, so any early return leaves the user unregistered.
    mRegistered = false;

    String sName = FileSrv.MuffinName();
    byte[] baMuf2 = FileSrv.MuffinRead(sName + "." + S_EXT);
    if (baMuf2 == null) return;
    if (baMuf2.length == 0) return;
    int muffinVersionMajor = Gen.b2i(baMuf2[0]);
    int muffinVersionMinor = Gen.b2i(baMuf2[1]);

    // Reverses Check: it drops the two version bytes, decrypts, takes the first 20 bytes as the
    // code, skips two bytes and treats the rest as the registration file.
    byte[] baMuf = new byte[baMuf2.length - 2];
    Gen.Decrypt(47, baMuf, 2, baMuf2);
    String sCode = new String(baMuf, 0, L_CODE);
    byte[] baReg = new byte[baMuf.length - L_CODE - 2];
    Gen.ByteCopy(baReg.length, 2 + L_CODE, baMuf, 0, baReg);

    RegInfo lRegInfo = new RegInfo();
    lRegInfo.Parse(baReg);
    if (!lRegInfo.IsValid()) {
      Gen.ShowError("Registration", "Sorry, invalid Registered File");
      return;
    }

    User lUser1 = lRegInfo.GetUser();
    User lUser2 = new User(sCode);
    if (!lUser1.equals(lUser2)) {
      Gen.ShowError("Registration", "Sorry, invalid Registered Code");
      return;
    }

    mRegistered = true;
    mRegInfo = lRegInfo;


  }


} //Registration
