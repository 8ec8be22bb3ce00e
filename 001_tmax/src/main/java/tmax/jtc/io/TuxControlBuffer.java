/*
 * Carries only a header with no body data. serialize writes the header, plus its trailer in the
 * newer layout. deserialize walks the tagged records, taking the type and subtype strings from a
 * body record and skipping the rest of that record.
 */
package tmax.jtc.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class TuxControlBuffer extends TuxBuffer {
	public TuxControlBuffer(int opcode) {
		super(opcode);
	}

	public TuxControlBuffer(int op, int diag) {
		super(op, diag);
	}

	public TuxControlBuffer(TuxHeader header) {
		super(header);
	}

	public void serialize(DataOutputStream stream) throws IOException {
		if (header.isNewer()) {
			header.serialize(stream);
			setSerializedHeaderSize(stream.size() - 12);
			header.serializeTrailer(stream);
		} else {
			header.serialize(stream);
			setSerializedHeaderSize(stream.size());
		}
	}

	public void deserialize(DataInputStream stream) throws IOException {

		if (header.isNewer()) {
			while (stream.available() > 0) {
				int tag = stream.readInt() >> 16;
				switch (tag) {
				// Body
				case 0:
					// read Tuxedo body tag
					int tuxBodyLen = stream.readInt();
					stream.readInt();
					int beforeTypes = stream.available();
					header.setBufferTypeString(readString(stream));
					header.setSubBufferTypeString(readString(stream));
					// Skips the remaining body bytes: the body length, less 12 for the tag, length
					// and marker ints, less the string bytes just read.
					stream.skip(tuxBodyLen - 12 - (beforeTypes - stream.available()));
					break;

				default:
					header.deserializeTrailer(tag, stream);
					break;
				}
			}

			header.deserializeTrailer();
		}
	}
}
