package xDB_9_0_1;

import com.minetra.error.xquery.MinetraXQueryTypeException;

import java.util.Arrays;
import java.util.Base64;

/**
 * An xs:base64Binary (334) or xs:hexBinary (335) value: a sequence of octets. Two values of one
 * of these types compare by their octets.
 */
public class BinaryValue extends AtomicValue {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	private final byte[] octets;

	private final short type;

	public BinaryValue(byte[] octets, short type) {
		this.octets = octets;
		this.type = type;
	}

	/**
	 * Parses the lexical form of the type; FORG0001 when the text is not one.
	 */
	public static BinaryValue parse(String text, short type) {
		String s = text.trim();
		try {
			if (type == 334) {
				return new BinaryValue(Base64.getDecoder().decode(s.replaceAll("\\s", "")), type);
			}
			if (s.length() % 2 != 0) {
				throw new IllegalArgumentException();
			}
			byte[] octets = new byte[s.length() / 2];
			for (int i = 0; i < octets.length; i++) {
				int high = Character.digit(s.charAt(2 * i), 16);
				int low = Character.digit(s.charAt(2 * i + 1), 16);
				if (high < 0 || low < 0) {
					throw new IllegalArgumentException();
				}
				octets[i] = (byte) (high << 4 | low);
			}
			return new BinaryValue(octets, type);
		} catch (IllegalArgumentException e) {
			throw new MinetraXQueryTypeException(null, "FORG0001", "\"" + text + "\" is not a valid "
					+ getTypeName(type));
		}
	}

	/**
	 * The same octets as a value of the other binary type.
	 */
	public BinaryValue withType(short targetType) {
		return new BinaryValue(octets, targetType);
	}

	public short getNodeType() {
		return type;
	}

	@Override
	public short getTypeCode() {
		return type;
	}

	@Override
	public String asString() {
		if (type == 334) {
			return Base64.getEncoder().encodeToString(octets);
		}
		StringBuilder hex = new StringBuilder(octets.length * 2);
		for (byte b : octets) {
			hex.append(HEX[(b >> 4) & 15]).append(HEX[b & 15]);
		}
		return hex.toString();
	}

	@Override
	public int compareValue(Item other, StringCollation collator) {
		if (other instanceof BinaryValue && other.getTypeCode() == type) {
			return Arrays.compareUnsigned(octets, ((BinaryValue) other).octets);
		}
		return super.compareValue(other, collator);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(octets);
	}
}
