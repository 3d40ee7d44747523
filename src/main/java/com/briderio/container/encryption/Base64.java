/*
 * Converts bytes to and from Base64 text with the A-Z, a-z, 0-9, '+', '/' alphabet and '='
 * padding. Encoding splits each 3-byte group into four 6-bit values, maps them to characters and
 * pads the tail; decoding maps characters back to 6-bit values and regroups them into bytes.
 */
package com.briderio.container.encryption;

public class Base64 {
	private Base64() {
	}

	public static final String encode(byte[] ibuf) {
		if (ibuf == null) {
			return null;
		}
		// Two extra zero bytes let the last group read ipos+1 and ipos+2 past the end of the input
		// without going out of bounds.
		byte[] ubuf = new byte[ibuf.length + 2];
		System.arraycopy(ibuf, 0, ubuf, 0, ibuf.length);
		byte[] obuf = new byte[(ubuf.length / 3) * 4];
		int ipos = 0;
		int opos = 0;
		while (ipos < ibuf.length) {
			obuf[opos] = (byte) ((ubuf[ipos] >>> 2) & 63);
			obuf[opos + 1] = (byte) (((ubuf[ipos] << 4) & 63)
					| ((ubuf[ipos + 1] >>> 4) & 15));
			obuf[opos + 2] = (byte) (((ubuf[ipos + 1] << 2) & 63) | ((ubuf[ipos + 2] >>> 6) & 3));
			obuf[opos + 3] = (byte) (ubuf[ipos + 2] & 63);

			ipos += 3;
			opos += 4;
		}
		for (int i = 0; i < obuf.length; i++) {
			if (obuf[i] < 26) {
				obuf[i] = (byte) (obuf[i] + 65);
			} else if (obuf[i] < 52) {
				obuf[i] = (byte) (obuf[i] + 97 - 26);
			} else if (obuf[i] < 62) {
				obuf[i] = (byte) (obuf[i] + 48 - 52);
			} else if (obuf[i] < 63) {
				obuf[i] = 43;
			} else {
				obuf[i] = 47;
			}
		}
		// Indexes above length*4/3 hold only padding bits: 1 input byte gives 1, so indexes 2 and
		// 3 become '='; 2 bytes give 2, so only index 3 does.
		for (int i = obuf.length - 1; i > ibuf.length * 4 / 3; i--) {
			obuf[i] = 61;
		}
		return new String(obuf);
	}

	public static final String encode(String s) {
		return encode(s.getBytes());
	}

	public static final byte[] decode(String s) {
		if (s == null) {
			return null;
		}
		return decode(s.getBytes());
	}

	/**
	 * Overwrites the caller's array in place with 6-bit values.
	 */
	public static final byte[] decode(byte[] ibuf) {
		int idx = ibuf.length;
		while (ibuf[(idx - 1)] == 61) {
			idx--;
		}
		// Output length is characters minus padding minus a quarter of the length: "xxx=" gives
		// 3-1 = 2 bytes and "xxxx" gives 4-1 = 3.
		idx -= ibuf.length / 4;

		byte[] ubuf = new byte[idx];

		for (int i = 0; i < ibuf.length; i++) {
			if (ibuf[i] == 61) {
				ibuf[i] = 0;
			} else if (ibuf[i] == 47) {
				ibuf[i] = 63;
			} else if (ibuf[i] == 43) {
				ibuf[i] = 62;
			} else if ((ibuf[i] >= 48) && (ibuf[i] <= 57)) {
				ibuf[i] = (byte) (ibuf[i] + 4);
			} else if ((ibuf[i] >= 97) && (ibuf[i] <= 122)) {
				ibuf[i] = (byte) (ibuf[i] - 71);
			} else if ((ibuf[i] >= 65) && (ibuf[i] <= 90)) {
				ibuf[i] = (byte) (ibuf[i] - 65);
			}
		}
		int sidx = 0;
		int didx=0;

		// Only whole 3-byte groups are written here; the one or two bytes of a padded final group
		// are written by the checks below.
		for (; didx < ubuf.length - 2; didx += 3) {
			ubuf[(didx)] = (byte) (((ibuf[sidx] << 2 & 0xFF) | ibuf[(sidx + 1)] >>> 4 & 0x3));

			ubuf[(didx + 1)] = (byte) (((ibuf[(sidx + 1)] << 4 & 0xFF) | ibuf[(sidx + 2)] >>> 2 & 0xF));

			ubuf[(didx + 2)] = (byte) (((ibuf[(sidx + 2)] << 6 & 0xFF) | ibuf[(sidx + 3)] & 0x3F));

			sidx += 4;
		}
		if (didx < ubuf.length) {
			ubuf[didx] = (byte) ((ibuf[sidx] << 2 & 0xFF | ibuf[(sidx + 1)] >>> 4 & 0x3));
		}
		didx++;
		if (didx < ubuf.length) {
			ubuf[didx] = (byte) ((ibuf[(sidx + 1)] << 4 & 0xFF | ibuf[(sidx + 2)] >>> 2 & 0xF));
		}
		return ubuf;
	}
}
