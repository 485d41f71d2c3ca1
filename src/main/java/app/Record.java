/*
 * Holds one entry with a bit-packed attributes word, a name, a label, two small integers and a
 * char array, and serializes it through DataPacket. The attributes word drives everything: getType
 * and the is* tests decode its bit fields, and createFor uses it to choose between Record and
 * ByteBlock, so copy and readFrom produce the same class for the same attributes. readFrom
 * consumes the 4-byte attributes first and then calls read for the rest, which is why read itself
 * never touches attributes.
 */
package app;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Record {
	public String name;
	public String label;
	public int index;
	public int options;
	public char[] data;
	public int attributes;

	/**
	 * The copy is built through createFor so it has the same class as the source; attributes pass
	 * through its constructor.
	 */
	public Record copy() {
		Record copy;
		(copy = createFor(attributes)).name = name;
		copy.label = label;
		copy.index = index;
		copy.options = options;
		if (data == null)
			copy.data = null;
		else {
			// The char array is copied element by element, so the copy and the source never share
			// data.
			copy.data = new char[data.length];
			for (int i = 0; i < data.length; i++)
				copy.data[i] = data[i];
		}
		return copy;
	}

	public final boolean isSelectable() {
		// Bit 8 (value 256) of options marks the entry as selectable.
		if ((options & 256) == 256)
			return true;
		return false;
	}

	public final int getType() {
		int type = -1;
		// 58720256 masks bits 23 to 25; for example bits 23 and 24 together (25165824) map to type
		// 4.
		int typeBits = attributes & 58720256;
		int systemBit;
		// Bit 27 overrides the type bits and yields type 7; combinations the switch does not list,
		// such as bits 24 and 25 together, leave -1.
		if ((systemBit = attributes & 134217728) == 0) {
			switch (typeBits) {
				case 0:
					type = 1;
					break;
				case 8388608:
					type = 2;
					break;
				case 16777216:
					// With only bit 24 set, bit 21 splits the result into type 8 or type 3.
					if ((attributes & 2097152) != 0)
						type = 8;
					else
						type = 3;
					break;
				case 25165824:
					type = 4;
					break;
				case 33554432:
					type = 5;
					break;
				case 41943040:
					type = 6;
					break;
			}
		} else if (systemBit == 134217728)
			type = 7;
		else
			type = 0;
		return type;
	}

	public final boolean hasFlags(int flags) {
		if ((attributes & flags) == flags)
			return true;
		return false;
	}

	public final boolean isFolder() {
		// The mask covers bits 23, 24, 25 and 27, so this is true exactly when getType returns 4.
		int mask = 192937984;
		int expectedFlags = 25165824;
		if ((attributes & mask) == expectedFlags)
			return true;
		return false;
	}

	public final boolean isLink() {
		// This mask adds bits 17 to 19 to the folder mask; the type-4 pattern must hold and those
		// three bits must equal bit 18 alone.
		int expectedFlags = 25427968;
		int mask = 193855488;
		if ((attributes & mask) == expectedFlags)
			return true;
		return false;
	}

	public final boolean isExecutable() {
		int expectedFlags = 25821184;
		int mask = 193855488;
		if ((attributes & mask) == expectedFlags)
			return true;
		return false;
	}

	public final boolean isSystem() {
		// Only bits 17 to 19 are tested here, requiring bits 17 and 19 set and bit 18 clear,
		// independent of the type bits.
		int expectedFlags = 655360;
		int mask = 917504;
		if ((attributes & mask) == expectedFlags)
			return true;
		return false;
	}

	public final boolean isHidden() {
		int expectedFlags = 25296896;
		int mask = 193855488;
		if ((attributes & mask) == expectedFlags)
			return true;
		return false;
	}

	public final boolean isReadOnly() {
		if ((attributes & 65536) == 65536)
			return true;
		return false;
	}

	/**
	 * Bit 67108864 marks the page of an index (as opposed to a single stock).
	 */
	public final boolean isIndex() {
		if ((attributes & 67108864) != 0)
			return true;
		return false;
	}

	public final int getLength() {
		if (data == null)
			return 0;
		return data.length;
	}

	private static Record createFor(int attributes) {
		// Bit 29 forces a ByteBlock whatever the type bits are.
		if ((attributes & 536870912) == 536870912) {
			return new ByteBlock(attributes);
		}
		// Otherwise a ByteBlock is chosen for type bits 23+25, or for other type patterns only
		// when their extra bit (21, 22 or 16) is set.
		switch (attributes & 58720256) {
			case 0:
				if ((attributes & 2097152) != 0)
					return new ByteBlock(attributes);
				break;
			case 8388608:
				if ((attributes & 4194304) != 0)
					return new ByteBlock(attributes);
				break;
			case 25165824:
				if ((attributes & 65536) == 65536)
					return new ByteBlock(attributes);
				break;
			case 41943040:
				return new ByteBlock(attributes);
		}
		return new Record(attributes);
	}

	public Record(int attributes) {
		init(attributes, 0, -1, null, null, null);
	}

	public Record() {
		init(0, 0, -1, null, null, null);
	}

	public Record(int attributes, String name, String label, char[] data) {
		init(attributes, 0, -1, name, label, data);
	}

	/**
	 * The second and third arguments are not stored: options always starts at 0 and index at -1.
	 */
	private void init(int attributes, int unusedFlags, int unusedIndex, String name, String label, char[] data) {
		this.attributes = attributes;
		options = 0;
		index = -1;
		this.name = name;
		this.label = label;
		this.data = data;
	}

	/**
	 * Layout: attributes in 4 bytes, index and options in 2 each, name and label, then a 2-byte
	 * count and 2 bytes per char; a null array is written as count 0.
	 */
	public boolean write(OutputStream stream) throws IOException {
		DataPacket.writeInt(stream, attributes, 4);
		DataPacket.writeInt(stream, index, 2);
		DataPacket.writeInt(stream, options, 2);
		DataPacket.writeString(stream, name);
		DataPacket.writeString(stream, label);
		if (data != null) {
			DataPacket.writeInt(stream, data.length, 2);
			for (int i = 0; i < data.length; i++)
				DataPacket.writeInt(stream, data[i], 2);
		} else
			DataPacket.writeInt(stream, 0, 2);
		return true;
	}

	public boolean read(InputStream stream) throws IOException {
		// Reads everything write emits after the attributes, in the same order.
		index = DataPacket.readInt(stream, 2);
		options = DataPacket.readInt(stream, 2);
		name = DataPacket.readString(stream);
		label = DataPacket.readString(stream);
		int length;
		// With a count of 0 the existing array is kept, so a fresh record read this way keeps null
		// data.
		if ((length = DataPacket.readInt(stream, 2)) > 0) {
			data = new char[length];
			for (int i = 0; i < length; i++)
				data[i] = (char) DataPacket.readInt(stream, 2);
		}
		return true;
	}

	/**
	 * The attributes are read first so createFor can pick the class before the rest of the stream
	 * is parsed into it.
	 */
	public static Record readFrom(InputStream stream) throws IOException {
		Record record;
		(record = createFor(DataPacket
				.readInt(stream, 4))).read(stream);
		return record;
	}
}
