package app;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Record whose fields are followed by a two-byte length and that many bytes in payload; payload
 * stays null when the length is zero or negative.
 */
final class ByteBlock extends Record {
	public byte[] payload = null;

	public Record copy() {
		ByteBlock copy = (ByteBlock) super.copy();
		if (payload == null) {
			copy.payload = null;
		} else {
			// Deep copy so the clone never shares the byte array with the original.
			copy.payload = new byte[payload.length];
			for (int i = 0; i < payload.length; i++) {
				copy.payload[i] = payload[i];
			}
		}
		return copy;
	}

	public ByteBlock(int attributes) {
		super(attributes);
	}

	public boolean read(InputStream is) throws IOException {
		if (super.read(is)) {
			// 两字节长度，后跟数据
			short len = (short) DataPacket.readInt(is, 2);
			if (len > 0) {
				payload = new byte[len];
				// A single read call may return fewer than len bytes: read on to the last one.
				new DataInputStream(is).readFully(payload, 0, len);
			}
			return true;
		} else {
			return false;
		}
	}

	public boolean write(OutputStream os) throws IOException {
		super.write(os);
		if (payload != null) {
			byte[] bytes = payload;
			int len = bytes.length;
			// Length is written in two bytes, so arrays longer than a short can hold do not
			// round-trip through read.
			DataPacket.writeInt(os, len, 2);
			os.write(bytes, 0, len);
		} else {
			// A null payload is written as length 0, which read turns back into null.
			DataPacket.writeInt(os, 0, 2);
		}
		return true;
	}
}
