package xDB_9_0_1;

import com.minetra.error.MinetraException;

import java.util.Arrays;
import java.util.zip.Adler32;

import javax.transaction.xa.Xid;

/**
 * An XA transaction identifier.
 */
public final class XaTransactionId implements Xid {
	private byte[] globalTxId;
	private byte[] branchQualifier;
	private int formatId;

	/**
	 * Adler32 over the global id and then the branch qualifier, narrowed from long to int. The
	 * format id is not mixed in, so ids that differ only in format id share a hash and are told
	 * apart by equals.
	 */
	private final int hashValue;

	/**
	 * Construct an XA transaction id from the given Xid.
	 * 
	 * @param xid
	 *            the Xid to copy
	 */
	public XaTransactionId(Xid xid) {
		// The other constructor clones the Xid's arrays, so later changes to them do not reach
		// this id.
		this(xid.getGlobalTransactionId(), xid.getBranchQualifier(), xid
				.getFormatId());
	}

	/**
	 * Construct an XA transaction id from the given parts.
	 * 
	 * @param gtridIn
	 *            the global transaction id
	 * @param bqualIn
	 *            the branch qualifier
	 * @param formatIdIn
	 *            the format id
	 */
	public XaTransactionId(byte[] gtridIn, byte[] bqualIn, int formatIdIn) {
		// Checked before cloning; the format id accepts any int.
		if (gtridIn == null || bqualIn == null) {
			throw new MinetraException(100,
					"global transaction identifier or branch qualifier cannot be null");
		}

		// Copy the byte arrays to prevent changes.
		this.globalTxId = gtridIn.clone();
		this.branchQualifier = bqualIn.clone();

		this.formatId = formatIdIn;

		// Precompute the hash code.
		Adler32 hash = new Adler32();
		hash.update(this.globalTxId);
		hash.update(this.branchQualifier);
		this.hashValue = (int) hash.getValue();
	}

	/**
	 * Get the format identifier of this XA transaction id.
	 * 
	 * @return the format identifier
	 */
	public int getFormatId() {
		return this.formatId;
	}

	/**
	 * Get the global transaction identifier of this XA transaction identifier.
	 * 
	 * @return the global trnasaction identifier
	 */
	public byte[] getGlobalTransactionId() {
		// A copy is returned so a caller cannot change the bytes behind the precomputed hash.
		return this.globalTxId.clone();
	}

	/**
	 * Get the branch qualifier of this XA transaction identifier.
	 * 
	 * @return the branch qualifier
	 */
	public byte[] getBranchQualifier() {
		return this.branchQualifier.clone();
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		return this.hashValue;
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof XaTransactionId) {
			XaTransactionId xid = (XaTransactionId) o;
			// The cached hash is compared first, as a cheap rejection before the byte-by-byte
			// comparisons.
			return this.hashValue == xid.hashValue
					&& Arrays.equals(this.globalTxId, xid.globalTxId)
					&& Arrays.equals(this.branchQualifier, xid.branchQualifier)
					&& this.formatId == xid.formatId;
		}
		return false;
	}
}
