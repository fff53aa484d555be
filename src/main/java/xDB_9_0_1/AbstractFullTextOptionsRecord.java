/*
 * Reads and writes one persisted record held in a page slot: two flag bytes, a variable-length
 * integer number, and an optional analyzer class name that runs to the end of the slot. Every
 * accessor first resolves the slot, following a forwarding entry to another page when the first
 * byte is -128 or -127, and then computes field offsets from the record start. Bit 64 of the first
 * flag byte marks a null name. A name whose encoded length exceeds half the page size is stored
 * through storeString and kept in the slot as an 8 byte id. Writers that grow a field may move the
 * slot, so they resolve it again and restore the field's offset relative to the new start.
 */
package xDB_9_0_1;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

public abstract class AbstractFullTextOptionsRecord extends PersistentNode {

	public AbstractFullTextOptionsRecord(Page page, int slot) {
		super(page,slot);
	}

	public static FullTextOptionsRecord at(Page page, int slot) {
		return new FullTextOptionsRecord(page,slot);
	}

	public static FullTextOptionsRecord atTyped(Page page, int slot, int type) {
		return new FullTextOptionsRecord(page,slot);
	}

	/**
	 * Allocates a slot sized for the two flag bytes, the encoded number and the name (or its 8
	 * byte id), then fills it. Example with page size 4096: a name of encoded length 3000 exceeds
	 * 2048, so only 8 bytes are reserved and the text is written through storeString; a null name
	 * reserves nothing and sets flag 64.
	 */
	public static FullTextOptionsRecord newWithFullText(AbstractNode owner, int FullTextOptions, String AnalyzerClassName) {
		// Determine size of allocated slot: two flag bytes followed by the fields
		AbstractSession session=owner.getPageSession();
		int len=2;
		int offsetFullTextOptions=len;
		len+=varIntSize(FullTextOptions);
		int offsetAnalyzerClassName=len;
		int lengthAnalyzerClassName=0;
		boolean bigAnalyzerClassName=false;
		if(AnalyzerClassName!=null) {
			lengthAnalyzerClassName=Page.encodedLength(AnalyzerClassName);
			// Long strings go to overflow pages and are referenced by an 8 byte id
			if(lengthAnalyzerClassName>session.getPageSize()/2) {
				bigAnalyzerClassName=true;
				lengthAnalyzerClassName=8;
			}
			len+=lengthAnalyzerClassName;
		}
		// allocateSpace returns a combined page and slot position, which pageOf and toSlot split
		// apart.
		long ps=allocateSpace(session,owner.getPageId(),len);
		Page page=pageOf(session,ps);
		int slot=toSlot(ps);
		byte[] buf=page.getWritableData();
		int off=slotOffset(buf,slot);
		// The slot directory entry at off holds the record's start offset, and the value two bytes
		// before it holds the record's end.
		int start=Page.readShort(buf,off);
		// Both flag bytes are set before the fields are written; the null flag is ORed into the
		// first byte afterwards.
		buf[start]=63;
		buf[start+1]=-1;
		writeVarInt(buf,start+offsetFullTextOptions,FullTextOptions);
		if(AnalyzerClassName==null)
			// Flag 64 marks a null analyzer class name
			buf[start]|=64;
		else if(bigAnalyzerClassName) {
			long ownerId=owner.getPageId(); // get owner on (possibly) new page
			long stringId=storeString(session,ownerId,AnalyzerClassName);
			// The writable array is fetched again after storeString, so the id is written into the
			// array the page holds after that call.
			buf=page.getWritableData();
			writeReferenceId(buf,start+offsetAnalyzerClassName,stringId);
		} else
			Page.writeString(buf,start+offsetAnalyzerClassName,AnalyzerClassName);
		return new FullTextOptionsRecord(page,slot);
	}

	/**
	 * Flushes the session before reading, then resolves the slot and decodes the number that
	 * starts right after the two flag bytes.
	 */
	private int readNumber() {
		flushSession();
		Page slotpage=this.getPage();
		byte[] buf=slotpage.getData();
		int slot=this.getSlot();
		int off=slotOffset(buf,slot);
		int start=Page.readShort(buf,off);
		int end=Page.readShort(buf,off-2);
		if(end<=start)
			throw new MinetraException(104,this.getClass().getName()+"("+this.getPageId()+", "+this.getSlot()+")");
		// Follow a forwarded slot
		if(buf[start]<=-127) {
			long refps;
			if(buf[start]==-128)
				refps=getOid()+zigzagDecode(readVarLong(buf,start+1));
			else
				refps=getForwardOid();
			slotpage=loadPage(refps);
			buf=slotpage.getData();
			slot=toSlot(refps);
			assert slot<Page.readShort(buf,27):slot;
			off=slotOffset(buf,slot);
			start=Page.readShort(buf,off);
			end=Page.readShort(buf,off-2);
			assert end>start;
		}
		int fs=start;
		fs+=2;
		assert fs<end;
		return readVarInt(buf,fs);
	}

	public int getNumber() {
		this.lockPage();
		return readNumber();
	}

	/**
	 * Replaces the number in place, resizing the field to the new encoded length. Example: if the
	 * stored field takes 3 bytes and the new value needs 1, removeBytes deletes 2 bytes at the
	 * field offset and the bytes after it, including the name, shift down; if it needs more,
	 * insertBytes opens the gap.
	 */
	private void writeNumber(int val) {
		Page slotpage=this.getPage();
		byte[] buf=slotpage.getWritableData();
		int slot=this.getSlot();
		int off=slotOffset(buf,slot);
		int start=Page.readShort(buf,off);
		int end=Page.readShort(buf,off-2);
		if(end<=start)
			throw new MinetraException(104,this.getClass().getName()+"("+this.getPageId()+", "+this.getSlot()+")");
		if(buf[start]<=-127) {
			long refps;
			if(buf[start]==-128)
				refps=getOid()+zigzagDecode(readVarLong(buf,start+1));
			else
				refps=getForwardOid();
			slotpage=loadPage(refps);
			buf=slotpage.getWritableData();
			slot=toSlot(refps);
			assert slot<Page.readShort(buf,27):slot;
			off=slotOffset(buf,slot);
			start=Page.readShort(buf,off);
			end=Page.readShort(buf,off-2);
			assert end>start;
		}
		int f=0, flen=0;
		int fs=start;
		fs+=2;
		f=fs;
		assert f<end;
		flen=varIntLengthAt(buf,f);
		int data_len=varIntSize(val);
		if(data_len<flen) {
			removeBytes(buf,slot,f,flen-data_len);
		} else if(data_len>flen && insertBytes(buf,slot,f,data_len-flen)) {
			// The slot was moved; locate it again
			int relative=f-start;
			// The record is resolved again from this node's current page and slot, including any
			// new forwarding entry.
			slotpage=this.getPage();
			buf=slotpage.getWritableData();
			slot=this.getSlot();
			off=slotOffset(buf,slot);
			start=Page.readShort(buf,off);
			end=Page.readShort(buf,off-2);
			if(end<=start)
				throw new MinetraException(104,this.getClass().getName()+"("+this.getPageId()+", "+this.getSlot()+")");
			if(buf[start]<=-127) {
				long refps;
				if(buf[start]==-128)
					refps=getOid()+zigzagDecode(readVarLong(buf,start+1));
				else
					refps=getForwardOid();
				slotpage=loadPage(refps);
				buf=slotpage.getWritableData();
				slot=toSlot(refps);
				assert slot<Page.readShort(buf,27):slot;
				off=slotOffset(buf,slot);
				start=Page.readShort(buf,off);
				end=Page.readShort(buf,off-2);
				assert end>start;
			}
			f=start+relative;
		}
		// Written only after resizing, so the encoded value fills exactly the bytes reserved for
		// it.
		writeVarInt(buf,f,val);
	}

	private void setNumber(int val) {
		writeNumber(val);
	}

	/**
	 * Returns null when flag 64 is set; otherwise the name occupies everything from after the
	 * number to the record end, read inline or, for an overflow id, through readString.
	 */
	private String readAnalyzerClassName() {
		flushSession();
		Page slotpage=this.getPage();
		byte[] buf=slotpage.getData();
		int slot=this.getSlot();
		int off=slotOffset(buf,slot);
		int start=Page.readShort(buf,off);
		int end=Page.readShort(buf,off-2);
		if(end<=start)
			throw new MinetraException(104,this.getClass().getName()+"("+this.getPageId()+", "+this.getSlot()+")");
		if(buf[start]<=-127) {
			long refps;
			if(buf[start]==-128)
				refps=getOid()+zigzagDecode(readVarLong(buf,start+1));
			else
				refps=getForwardOid();
			slotpage=loadPage(refps);
			buf=slotpage.getData();
			slot=toSlot(refps);
			assert slot<Page.readShort(buf,27):slot;
			off=slotOffset(buf,slot);
			start=Page.readShort(buf,off);
			end=Page.readShort(buf,off-2);
			assert end>start;
		}
		if((buf[start]&64)!=0)
			return null;
		int fs=start;
		fs+=2;
		// NB! numeric fields occupy multiple bytes (they have var length
		// encoding) so use this functionality to determine how long
		// they occupy
		fs+=varIntLengthAt(buf,fs);
		int stringend=end;
		assert fs<=end;
		assert stringend<=end;
		// A 0 byte marks a string stored separately on overflow pages,
		// referenced by an 8 byte id
		if(buf[fs]==0&&(stringend>fs)) {
			assert stringend-fs==8;
			long stringId=readReferenceId(buf,fs);
			return readString(this.getPageSession(),stringId);
		}
		return Page.readString(buf,fs,stringend);
	}

	public String getAnalyzerClassName() {
		this.lockPage();
		return readAnalyzerClassName();
	}

	/**
	 * Handles each change of storage form: null to value inserts bytes after the number, value to
	 * null sets flag 64 and removes the old bytes, large to large rewrites the existing overflow
	 * string under the same id, inline to large stores a new string and writes its id, and large
	 * to inline frees the old overflow chain before writing the text.
	 */
	private void writeAnalyzerClassName(String val) {
		Page slotpage=this.getPage();
		byte[] buf=slotpage.getWritableData();
		int slot=this.getSlot();
		int off=slotOffset(buf,slot);
		int start=Page.readShort(buf,off);
		int end=Page.readShort(buf,off-2);
		if(end<=start)
			throw new MinetraException(104,this.getClass().getName()+"("+this.getPageId()+", "+this.getSlot()+")");
		if(buf[start]<=-127) {
			long refps;
			if(buf[start]==-128)
				refps=getOid()+zigzagDecode(readVarLong(buf,start+1));
			else
				refps=getForwardOid();
			slotpage=this.loadPage(refps);
			buf=slotpage.getWritableData();
			slot=toSlot(refps);
			assert slot<Page.readShort(buf,27):slot;
			off=slotOffset(buf,slot);
			start=Page.readShort(buf,off);
			end=Page.readShort(buf,off-2);
			assert end>start;
		}
		// f and flen stay 0 while the old name is null; the later f==0 check then computes where a
		// new name starts.
		int f=0, flen=0;
		// Stays 0 unless the current name is an overflow reference, whose id is then needed to
		// update or free that string.
		long wasBigString=0L;
		// Determine old length and offset of string
		if((buf[start]&64)!=0) {
			// String is null; clear the flag
			buf[start]&=~64;
		} else {
			int fs=start;
			fs+=2;
			fs+=varIntLengthAt(buf,fs);
			f=fs;
			int slen=end-f;
			int stringstart=f;
			flen=slen;
			assert slen>=0;
			assert stringstart<=end;
			if(buf[stringstart]==0&&slen>0) {
				assert slen==8:slen;
				wasBigString=readReferenceId(buf,stringstart);
			}
		}
		if(val==null) {
			buf[start]|=64;
			if(flen!=0)
				removeBytes(buf,slot,f,flen);
		} else {
			if(f==0) {
				int fs=start;
				fs+=2;
				fs+=varIntLengthAt(buf,fs);
				f=fs;
			}
			int data_len=Page.encodedLength(val);
			boolean bigString=false;
			// As in newWithFullText, a name longer than half the page size is kept as an 8 byte
			// id; when both old and new names are ids, data_len equals flen and no bytes move.
			if(data_len>this.getPageSize()/2) {
				bigString=true;
				data_len=8;
			}
			if(data_len<flen)
				removeBytes(buf,slot,f,flen-data_len);
			else if(data_len>flen&&insertBytes(buf,slot,f,data_len-flen)) {
				// The slot was moved; locate it again
				int relative=f-start;
				slotpage=this.getPage();
				buf=slotpage.getWritableData();
				slot=this.getSlot();
				off=slotOffset(buf,slot);
				start=Page.readShort(buf,off);
				end=Page.readShort(buf,off-2);
				if(end<=start)
					throw new MinetraException(104,this.getClass().getName()+"("+this.getPageId()+", "+this.getSlot()+")");
				if(buf[start]<=-127) {
					long refps;
					if(buf[start]==-128)
						refps=getOid()+zigzagDecode(readVarLong(buf,start+1));
					else
						refps=getForwardOid();
					slotpage=loadPage(refps);
					buf=slotpage.getWritableData();
					slot=toSlot(refps);
					assert slot<Page.readShort(buf,27):slot;
					off=slotOffset(buf,slot);
					start=Page.readShort(buf,off);
					end=Page.readShort(buf,off-2);
					assert end>start;
				}
				f=start+relative;
			}
			if(bigString) {
				if(wasBigString!=0L) {
					updateString(this.getPageSession(),this.getOwnerId(),wasBigString,val);
				} else {
					long stringId=storeString(this.getPageSession(),this.getOwnerId(),val);
					writeReferenceId(slotpage.getWritableData(),f,stringId);
				}
			} else {
				if(wasBigString!=0L) {
					freeStringChain(this.getPageSession(),this.getOwnerId(),wasBigString);
					// The writable array is fetched again after the chain is freed, before the
					// inline text is written into it.
					buf=slotpage.getWritableData();
				}
				Page.writeString(buf,f,val);
			}
		}
	}

	private void setAnalyzerClassName(String val) {
		writeAnalyzerClassName(val);
	}

	/**
	 * Frees the overflow string chain when the name is stored as an id, before the record itself
	 * is released; inline and null names need no extra work.
	 */
	@Override
	public void beforeFree() {
		Page slotpage=this.getPage();
		byte[] buf=slotpage.getData();
		int slot=this.getSlot();
		int off=slotOffset(buf,slot);
		int start=Page.readShort(buf,off);
		int end=Page.readShort(buf,off-2);
		if(end<=start)
			throw new MinetraException(104,this.getClass().getName()+"("+this.getPageId()+", "+this.getSlot()+")");
		if(buf[start]<=-127) {
			long refps;
			if(buf[start]==-128)
				refps=getOid()+zigzagDecode(readVarLong(buf,start+1));
			else
				refps=getForwardOid();
			slotpage=loadPage(refps);
			buf=slotpage.getData();
			slot=toSlot(refps);
			assert slot<Page.readShort(buf,27):slot;
			off=slotOffset(buf,slot);
			start=Page.readShort(buf,off);
			end=Page.readShort(buf,off-2);
			assert end>start;
		}
		int fs=start+2;
		fs+=varIntLengthAt(buf,fs);
		// Release a string stored on overflow pages
		if((buf[start]&64)==0) {
			int stringstart=fs;
			int slen=end-stringstart;
			assert stringstart<=end;
			if((buf[stringstart]==0)&&(slen>0)) {
				assert slen==8:slen;
				long stringId=readReferenceId(buf,stringstart);
				freeStringChain(this.getPageSession(),getOwnerId(),stringId);
			}
		}
	}

	/**
	 * Flushes this record's page, then opens the page with the same id in the given session and
	 * binds a new record to the same slot.
	 */
	@Override
	public FullTextOptionsRecord cloneFor(AbstractSession session) {
		Page origPage=this.getPage();
		origPage.flush();
		Page clonePage=session.getPage(origPage.getPageId());
		return new FullTextOptionsRecord(clonePage,this.getSlot());
	}

	/**
	 * Emits the two flag bytes, the number's raw encoded bytes and, unless flag 64 is set, the
	 * name as text, expanding an overflow id into the stored string through writeStringChain.
	 * serializeExtra runs last and the stack is returned unchanged.
	 */
	@Override
	public ChainedStage serializeValue(Serializer serializer, ChainedStage stack) throws IOException {
		Page slotpage=this.getPage();
		byte[] buf=slotpage.getData();
		int slot=this.getSlot();
		int off=slotOffset(buf,slot);
		int start=Page.readShort(buf,off);
		int end=Page.readShort(buf,off-2);
		if(end<=start)
			throw new MinetraException(104,this.getClass().getName()+"("+this.getPageId()+", "+this.getSlot()+")");
		if(buf[start]<=-127) {
			long refps;
			if(buf[start]==-128)
				refps=getOid()+zigzagDecode(readVarLong(buf,start+1));
			else
				refps=getForwardOid();
			slotpage=loadPage(refps);
			buf=slotpage.getData();
			slot=toSlot(refps);
			assert slot<Page.readShort(buf,27):slot;
			off=slotOffset(buf,slot);
			start=Page.readShort(buf,off);
			end=Page.readShort(buf,off-2);
			assert end>start;
		}
		int fs=start;
		// Flag bytes
		int value=buf[fs];
		serializer.writeByte((byte) value);
		fs++;
		int value1=buf[fs];
		serializer.writeByte((byte) value1);
		fs++;
		assert fs<end;
		// NB! numeric fields occupy multiple bytes (they have var
		// length encoding) so use this functionality to determine
		// how long they occupy
		int len=varIntLengthAt(buf,fs);
		serializer.writeRawBytes(buf,fs,len);
		fs+=len;
		if((buf[start]&64)==0) {
			int len1=end-fs;
			assert fs<=end;
			// A 0 byte marks a string stored separately on overflow pages
			if(buf[fs]==0&&len1>0) {
				// Assumes 8 bytes length
				assert len1==8;
				long stringId=readReferenceId(buf,fs);
				writeStringChain(serializer,this.getPageSession(),stringId);
			} else {
				serializer.writeStringBytes(buf,fs,len1);
			}
			fs+=len1;
		}
		serializeExtra(serializer);
		return stack;
	}

	@Override
	public DeserializeStack deserializeValue(Deserializer deserializer, DeserializeStack stack) throws IOException {
		// Rebuilds the record in a new slot under the deserializer's owner: it restores the flags,
		// moves this node to the new slot with reposition, and sets the fields through the
		// setters, which grow the slot as needed.
		int numflags=2;
		byte[] flags=new byte[numflags];
		for(int i=0;i<numflags;i++)
			flags[i]=deserializer.readByte();
		AbstractSession session=deserializer.getSession();
		// Only three bytes are allocated, the two flags plus one byte for the number; setNumber
		// and setAnalyzerClassName insert any further bytes.
		int len=2;
		len++;
		PersistentNode owner=deserializer.getOwner();
		long ps=allocateSpace(session,owner.getPageId(),len);
		Page page=pageOf(session,ps);
		int slot=toSlot(ps);
		byte[] buf=page.getWritableData();
		int off=slotOffset(buf,slot);
		int start=Page.readShort(buf,off);
		for(int i=0;i<numflags;i++)
			buf[start+i]=flags[i];
		// Must come before the setters, since they locate the record through this node's page and
		// slot.
		this.reposition(page,slot);
		int value=deserializer.readInt();
		this.setNumber(value);
		// The name is read only when the restored flags mark it non-null, matching what
		// serializeValue writes.
		if((flags[0] & 64)==0) {
			String value1=deserializer.readString();
			this.setAnalyzerClassName(value1);
		}
		deserializeExtra(deserializer);
		return stack;
	}

	/**
	 * Reachability is handled entirely by collectTodo.
	 */
	@Override
	public void collectReachable(Set<Long> seen, Collection<PersistentNode> todo) {
		collectTodo(seen,todo);
	}
}
