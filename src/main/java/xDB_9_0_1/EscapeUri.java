/*
 * Percent-encodes a string. Letters, digits and the marks - _ . ! ~ * ' ( ) are copied as they
 * are. The reserved characters ; / ? : @ & = + $ , # [ ] are copied only when the second argument
 * is false. Every other character is written as its UTF-8 bytes, each in the form %XX with
 * uppercase hex.
 */
package xDB_9_0_1;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class EscapeUri extends FunctionCallExpr {

	private static final SequenceType[] argumentTypes = {
			SequenceType.ofSchemaTypeCardinality( (short) 318, (short) 3 ),
			SequenceType.ofSchemaType( (short) 301 ) };
	
	public boolean acceptsArgCount( int nargs ) {
		return nargs == 2;
	}

	@Override
	public Item compute( XQueryStackTraceElementImpl info,
		XQueryContext context, Item[] args ) {
		
		// A missing first argument gives an empty string rather than an error.
		if (args[0] == null) {
			return new StringAtomicValue("");
		}
		
		StringBuilder result = new StringBuilder();
		String uriPart = args[0].asString();
		boolean escapeReserved = args[1].asBoolean();
		
		try {
			for (int i = 0; i < uriPart.length(); i++) {
				char c = uriPart.charAt( i );

				if (c == '%') {
					// an existing escape is kept, a stray '%' is dropped
					if (i < uriPart.length()-2 && Character.isLetterOrDigit( uriPart.charAt( i+1) ) 
							&& Character.isLetterOrDigit( uriPart.charAt( i+2) )) {
						result.append( c );
					}

				} else if (Character.isLetterOrDigit( c ) || c == '-' || c == '_' ||
										c == '.' || c == '!' || c == '~' || c == '*' || c == '\''||
										c == '(' || c == ')') {

					// isLetterOrDigit is Unicode-aware, so letters and digits outside ASCII, such
					// as 'é', are copied unescaped too.
					result.append( c );

				} else if (!escapeReserved && 
										(c == ';' || c == '/' || c == '?' || c == ':' || c == '@' ||
												c == '&' || c == '=' || c == '+' || c == '$' || c == ',' ||
												c == '#' || c == '[' || c == ']' ) ) {

					result.append( c );
				} else {
					// Each character is encoded on its own, a surrogate pair as one code point. For example, 'é' gives the bytes C3 A9 and
					// so "%C3%A9", and a space gives "%20".
					int len = (Character.isHighSurrogate( c ) && i+1 < uriPart.length()
							&& Character.isLowSurrogate( uriPart.charAt( i+1 ) )) ? 2 : 1;
					byte[] utf8bytes = uriPart.substring( i, i+len ).getBytes( "UTF-8" );
					// Skips the low surrogate that was already encoded together with its high
					// surrogate; the loop then adds the final 1.
					i += len - 1;
					for (byte b : utf8bytes) {
						result.append('%');
						// Masking turns the signed byte into 0 to 255, so -61 becomes 195, which
						// toHexString gives as "c3" and is written as "C3".
						String hex = Integer.toHexString(b & 0xff); 
						// A single hex digit gets a leading zero, so the byte 0x0A becomes %0A.
						if (hex.length() == 1) {
							result.append('0');
						}
						result.append( hex.toUpperCase( Locale.ENGLISH ) );
					}
				}
			}
		} catch (UnsupportedEncodingException ue) {
			// should not happen, utf-8 is always available
		}		
		
		return new StringAtomicValue(result.toString());
	}

	@Override
	public boolean acceptsNullArgs() {
		return false;
	}

	public SequenceType getSignature() {
		return SequenceType.ofSchemaType( (short) 318 );
	}

	@Override
	public SequenceType[] getArgumentTypes( int argc ) {
		return argumentTypes;
	}
}
