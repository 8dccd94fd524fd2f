/*
 * Encodes and decodes an 8-byte user code. Bytes 0 to 3 hold a user number and a 2-bit type,
 * scrambled with an XOR and a rotation whose amount comes from bytes 4 and 5. Bytes 6 and 7 hold a
 * checksum of bytes 0 to 5. Create builds the bytes from these parts, and TypeGet recovers the
 * type and number and caches them in mType and mNr. MakeCode turns a letter key into the bytes,
 * and the static users Super, None and Swap are built once when the class loads.
 */
package nl.velrero.tesselmaven;

public class User {
	public final static int N = 8;
	public final static int IX_SUPER = 255;
	public final static int IX_NONE = 254;
	public final static int IX_SWAP	=	253;
	public final static int IX_OWNER	=	252;
	public final static int IX_MAX	=	250;
	
	public final static int NONE = -1;
	public final static int UNREG = 0;
	public final static int REG = 1;
	public final static int PAID = 2;
		
	
	public static User None;

	
	private byte []	maU;
	private int		mType=-1;
	private int		mNr=0;
	
	private static boolean	mbReg = false;
	
	// user types:
	// 0 unregistered
	// 1 registered
	// 2 paid
	
	// special user numbers:
	// 252 owner
	// 253 Swap
	// 254 none
	// 255 super user
	
	public static User Super;
	public static User Swap;
	
// legitimation checks	

	public User() {
		maU = new byte[8];
		// Number IX_NONE with type NONE is stored as type 0, so these bytes match the static None
		// and IsNone returns true.
		Create(0,0, 0xfe,NONE);
	}

	public User(byte [] aBytes) {
		maU = new byte [N];
		Gen.ByteCopy(8, 0, aBytes, 0, maU);
		TypeGet();
	}
	
	public User(String sKey) {
		maU = MakeCode(sKey);
		TypeGet();
	}
	
	public User(User oUser) {
		maU = new byte [N];
		Gen.ByteCopy(8, 0, oUser.maU, 0, maU);
		TypeGet();
	}
	
	
	public static User Test() {
		User lUser = new User();
		lUser.Create(1, 2, Gen.mRandom.nextInt(16)+100001, PAID);
		return lUser;
	}
	
	public boolean equals(User oUser) {
		for (int i=0; i<N; i++)
			if (maU[i] != oUser.maU[i]) return false;
		return true;
	}
	
	public boolean CrcCheck() {
		byte [] laCRC = CrcGet();
		// Compares the checksum stored in bytes 6 and 7 with one recomputed from bytes 0 to 5.
		return laCRC[0] == maU[6] && laCRC[1] == maU[7];
	}
	public byte [] CrcGet() {
		int p=0;
		int q=0;
		for (int i=0; i<6; i++) {
			p ^= maU[i];
			q += maU[i];
			q = q * 13 + 17;
		}
		byte [] laCRC = new byte[2];
		laCRC[0] = (byte) (p & 0xff);
		laCRC[1] = (byte) (q & 0xff);
		return laCRC;		
	}
	public void CrcSet() {
		byte [] laCRC = CrcGet();
		maU[6] = laCRC[0];
		maU[7] = laCRC[1];
	}

	public int TypeGet() {
		// mType stays -1 until the bytes are decoded; Create sets mType directly without setting
		// mNr.
		if (mType != -1) return mType;
		long v = 0;
		for (int i=0; i<4; i++) {
			int b = Gen.b2i(maU[i]);
			v = (v << 8) + b;
		}
		int s0 = Gen.b2i(maU[4]);
		int s1 = Gen.b2i(maU[5]);
		int s2 = s0+s1;
		int s3 = s2 % 32;
		// Undoes Create's left rotation; for example v=5 and w=30 give 35 % 32 = 3, so the bits
		// rotate right by 3.
		if (s3 != 0) {
			long v1 = (v >> s3 ) & 0xffffffff;
			long v2 = (v << (32-s3)) & 0xffffffff;
			v = v1+v2;
		}
		// Bits 24 and 25 hold the type, which Create places in the low two bits of L1, the top
		// byte.
		mType = (int) ((v >> 24) & 3);
		// unscramble the user number
		
		
		long L, L1,L2,L3,L4;
		L1 = v >> 26;
		L1 = (L1 & 0x3f);
		L2 = v >> 18;
		L2 = (L2 & 0x3f);
		L3 = v >> 10;
		L3 = (L3 & 0x3f);	
		L4 = v >> 2;
		L4 = (L4 & 0x3f);
		// Rebuilds the number from four 6-bit groups with L1 lowest, mirroring how Create slices
		// m.
		L = (((((L4 << 6) + L3) << 6) + L2)<<6) + L1;
		L ^= 0x2184ac;	// anti-copy fiddle
		
		mNr = (int) L;
		return mType;
	}
		
	public void Create(int v, int w, int r) {
		Create(v,w,r,0);
	}
	public void Create ( int v, int w, int r, int iType) {
		int lType = iType;
		if (lType == NONE) lType = 0;
		long L1,L2,L3,L4;
		maU[4] = (byte) (v & 0xff);
		maU[5] = (byte) (w & 0xff);
		
		int m = r;
		m ^= 0x2184ac;	// anti-copy fiddle
		
		
		// Each 6-bit slice is shifted left by 2, which leaves the low two bits of the first byte
		// free for the type.
		L1 = (((m      ) & 0x3f) << 2) + lType;
		L2 = (((m >>  6) & 0x3f) << 2);
		L3 = (((m >> 12) & 0x3f) << 2);
		L4 = (((m >> 18) & 0x3f) << 2);
		
		// pack the four 6-bit groups into 32 bits
		long L = L1;
		L = (L <<  8) + L2;
		L = (L <<  8) + L3;
		L = (L <<  8) + L4;		
		
		// TypeGet reads the rotation amount back from bytes 4 and 5 to undo it; bits above 32 are
		// dropped when the bytes are written.
		int S = (v+w) % 32;
		if (S != 0) { // rotate
			long L6 = L << S;
			long L7 = L >> (32-S);
			L = L6 + L7;
		}
		
		for (int i=3; i>=0; i--) {
			maU[i] = (byte) (L & 0xff);
			L = L >> 8;
		}
		byte [] crc = CrcGet();
		maU[6] = crc[0];
		maU[7] = crc[1];
		
		mType = iType;
	}
	
	public boolean Registered() {
		boolean b 	= false;
		if (mType==-1) TypeGet();
		switch (mType) {
		case REG:
		case PAID:
			b = true;
			break;
		}
		return b; 
	}
	public boolean IsNone() {
		return this.equals(None);
	}


	public byte[]	MakeCode(String sKey) {
		// decode a letter key: letters 8..11 are the seed,
		// the other 16 letters carry the code as hex digits
		int [] crnd =new int[4];
		for (int i=0; i<4; i++)	{
			// Each character is taken as an offset from 'A'. Indices up to 19 are read, so a key
			// shorter than 20 characters throws.
			char c = sKey.charAt(8+i);
			crnd[i] = c-'A';
		}
		int [] cout = new int[16];		
		int q=0;
		int p=0;
		for (int t=0; t<4; t++) {
			int d = crnd[t];
			for (int j=0; j<4; j++) {
				d += crnd[j]; 
				char c = sKey.charAt(p++);
				int e = c - 'A';
				// 104 is a multiple of 26, so adding it raises the difference without changing the
				// result mod 26.
				cout[q++] = (e+104-d) % 26;
			}
			if (t==1) p+=4;	// skip the seed letters
		}
		// pack pairs of hex digits into bytes
		byte [] rv = new byte[8];
		q=0;
		for (int i=0; i<8; i++) {
			rv[i] = (byte) ((cout[q] << 4) + cout[q+1]);
			q=q+2;
		}
		return rv;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		
		char [] cs = new char[2];
		for (int i=0; i<8; i++) {
			int v = Gen.b2i(maU[i]);
			for (int j=1; j>=0; j--) {
				char c = (char) (v & 0xf);
				v = v >> 4;
				c += '0';
				// Adding 7 moves the values 10 to 15 from just past '9' to 'A' to 'F'.
				if (c > '9') c += 7;
				cs[j] = c;
			}
			sb.append(cs);
			sb.append(' ');
		}
		sb.append(mType);
		sb.append(' ');
		sb.append(mNr);
		return sb.toString();
	}
	
	static {
		// The three-argument Create stores type 0 for each of these special users.
		Super = new User();
		Super.Create(0,0,255);
		None = new User();
		None.Create(0,0,IX_NONE);
		Swap = new User();
		Swap.Create(0,0,IX_SWAP);

	}
}
