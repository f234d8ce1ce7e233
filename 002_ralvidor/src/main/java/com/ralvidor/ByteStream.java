/*
 * Reads and writes little-endian integers and bytes through either a byte-array window (start
 * offset plus limit) or an InputStream/OutputStream. Reads use the buffer when one is set and fall
 * back to the input stream. Writes go to the buffer and to the output stream when both are set.
 * I/O failures are not thrown: they are stored in error, and the read methods return 0, so callers
 * check error after reading. setBuffer and setInput call reset first, which closes any open
 * streams and clears the previous error.
 */
package com.ralvidor;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ByteStream {
	public byte[] buffer;
	/**
	 * Index of the next byte, relative to offset, so the byte at position is buffer[offset +
	 * position].
	 */
	public int offset;
	/**
	 * Number of bytes usable from offset; a buffer access fails with EOF once position would pass
	 * it.
	 */
	private int limit;
	public int position;
	public InputStream input;
	public OutputStream output;
	public IOException error;

	public final void setBuffer(byte[] buf, int off, int lim) {
		reset();
		buffer = buf;
		offset = off;
		limit = lim;
		position = 0;
	}

	public final void setInput(InputStream in) {
		reset();
		input = in;
	}

	public final void reset() {
		if (input != null) {
			try { input.close(); } catch (IOException ex) { }
			input = null;
		}
		if (output != null) {
			try { output.close(); } catch (IOException ex) { }
			output = null;
		}
		buffer = null;
		offset = 0;
		limit = 0;
		position = 0;
		error = null;
	}

	public final void close() {
		reset();
	}

	public final byte readByte() {
		try {
			if (buffer != null) {
				// The index is taken before position moves, and the check comes after it: with
				// limit 4 and position 3, position becomes 4, which is not > 4, so
				// buffer[offset+3] is returned.
				int i = offset + position;
				position++;
				// On EOF, position has already been advanced past limit when 0 is returned.
				if (position > limit) throw new EOFException();
				return buffer[i];
			}
			if (input != null) {
				// End of stream from read() is -1: it is stored as an EOF error, not returned as 0xFF.
				int b = input.read();
				if (b < 0) throw new EOFException();
				return (byte) b;
			}
		} catch (IOException e) {
			error = e;
			return 0;
		}
		// Reached only when neither a buffer nor an input stream is set.
		throw new NullPointerException();
	}

	public final short readUnsignedByte() {
		try {
			if (buffer != null) {
				int i = offset + position;
				position++;
				if (position > limit) throw new EOFException();
				return (short) (buffer[i] & 0xFF);
			}
			if (input != null) {
				int b = input.read();
				if (b < 0) throw new EOFException();
				return (short) b;
			}
		} catch (IOException e) {
			error = e;
			return 0;
		}
		throw new NullPointerException();
	}

	public final void writeByte(byte b) {
		try {
			if (buffer != null) {
				int i = offset + position;
				position++;
				if (position > limit) throw new EOFException();
				buffer[i] = b;
			}
			if (output != null) {
				output.write(b);
			}
		} catch (IOException e) {
			error = e;
		}
	}

	public final void writeLowByte(short s) {
		try {
			if (buffer != null) {
				int i = offset + position;
				position++;
				if (position > limit) throw new EOFException();
				buffer[i] = (byte) (s & 0xFF);
			}
			if (output != null) {
				output.write((byte) (s & 0xFF));
			}
		} catch (IOException e) {
			error = e;
		}
	}

	public final int readInt() {
		try {
			if (buffer != null) {
				int i = offset + position;
				// Example: position 0 and limit 3 gives position 4 > 3, so an EOFException is
				// stored in error and 0 is returned.
				position += 4 ;
				if (position > limit) throw new EOFException();
				// Lowest address holds the lowest byte: bytes 01 02 03 04 give 0x04030201.
				return (buffer[i+3] & 0xFF) << 24 |
					(buffer[i+2] & 0xFF) << 16 |
					(buffer[i+1] & 0xFF) << 8 |
					(buffer[i  ] & 0xFF);
			}
			if (input != null) {
				return (input.read() & 0xFF) |
					((input.read() & 0xFF) << 8) |
					((input.read() & 0xFF) << 16) |
					((input.read() & 0xFF) << 24);
			}
		} catch (IOException e) {
			error = e;
			return 0;
		}
		throw new NullPointerException();
	}

	public final short readShort() {
		try {
			if (buffer != null) {
				int i = offset + position;
				position += 2;
				if (position > limit) throw new EOFException();
				return (short) ((buffer[i+1] & 0xFF) << 8 |
						(buffer[i] & 0xFF));
			}
			if (input != null) {
				return (short) ((input.read() & 0xFF) |
						((input.read() & 0xFF) << 8));
			}
		} catch (IOException e) {
			error = e;
			return 0;
		}
		throw new NullPointerException();
	}

	public final char readChar() {
		// The cast sign-extends the short and then truncates it, so short -1 becomes char 0xFFFF.
		return (char) readShort();
	}

	public final long readUnsignedInt() {
		try {
			if (buffer != null) {
				int i = offset + position;
				position += 4 ;
				if (position > limit) throw new EOFException();
				// The long mask undoes sign extension: bytes FF FF FF FF form int -1, which
				// becomes 4294967295.
				return ((buffer[i+3] & 0xFF) << 24 |
					(buffer[i+2] & 0xFF) << 16 |
					(buffer[i+1] & 0xFF) << 8 |
					(buffer[i  ] & 0xFF)) & 0xFFFFFFFFL;
			}
			if (input != null) {
				return ((input.read() & 0xFF) |
					((input.read() & 0xFF) << 8) |
					((input.read() & 0xFF) << 16) |
					((input.read() & 0xFF) << 24)) & 0xFFFFFFFFL;
			}
		} catch (IOException e) {
			error = e;
			return 0;
		}
		throw new NullPointerException();
	}

	public final int readUnsignedShort() {
		try {
			if (buffer != null) {
				int i = offset + position;
				position += 2;
				if (position > limit) throw new EOFException();
				return (buffer[i] & 0xFF) |
					((buffer[i+1] & 0xFF) << 8);
			}
			if (input != null) {
				return (input.read() & 0xFF) |
					((input.read() & 0xFF) << 8);
			}
		} catch (IOException e) {
			error = e;
			return 0;
		}
		throw new NullPointerException();
	}

	public final void writeInt(int i) {
		try {
			if (buffer != null) {
				int j = offset + position;
				position += 4 ;
				if (position > limit) throw new EOFException();
				buffer[j] = (byte) (i&0xFF);
				buffer[j+1] = (byte) ((i&0xFF00)>>8);
				buffer[j+2] = (byte) ((i&0xFF0000)>>16);
				// The right shift may fill the high bits with ones, but the byte cast keeps only
				// the low eight bits, so the top byte is stored unchanged.
				buffer[j+3] = (byte) ((i&0xFF000000)>>24);
			}
			if (output != null) {
				output.write((byte) (i&0xFF));
				output.write((byte) ((i&0xFF00)>>8));
				output.write((byte) ((i&0xFF0000)>>16));
				output.write((byte) ((i&0xFF000000)>>24));
			}
		} catch (IOException e) {
			error = e;
		}
	}

	public final void writeShort(short s) {
		try {
			if (buffer != null) {
				int i = offset + position;
				position += 2 ;
				if (position > limit) throw new EOFException();
				buffer[i] = (byte) (s & 0xFF);
				buffer[i+1] = (byte) ((s & 0xFF00) >> 8);
			}
			if (output != null) {
				output.write((byte) (s & 0xFF));
				output.write((byte) ((s & 0xFF00) >> 8));
			}
		} catch (IOException e) {
			error = e;
		}
	}

	public final void readBytes(byte[] b) {
		try {
			readFully(b);
		} catch (IOException e) {
			error = e;
		}
	}

	// Only buffer-backed streams can be repositioned.
	public final void setPosition(int i) {
		if (buffer != null) {
			// No range check is made here; the next read or write compares the new position
			// against limit.
			position = i;
		}
	}

	public final void skip(int i) {
		// With only an input stream set, this changes nothing and consumes no bytes.
		setPosition(position + i);
	}

	private void readFully(byte[] dst) throws IOException {
		readFullyAt(dst, 0, dst.length);
		if (error != null) throw error;
	}

	private void readFullyAt(byte[] dst, int off, int len) throws IOException {
		if (buffer != null) {
			// The length is checked before the copy, so on EOF nothing is copied and position
			// stays where it was.
			if (len > limit - position) throw new EOFException();
			System.arraycopy(buffer, offset + position, dst, off, len);
			position += len;
		}
		if (input != null) {
			int readLen;
			// A single read() call may return fewer bytes than requested even before end of
			// stream, so reads repeat until len bytes arrive; only end of stream is EOF.
			while (len > 0) {
				readLen = input.read(dst, off, len);
				if (readLen < 0) throw new EOFException();
				off += readLen;
				len -= readLen;
			}
		}
		// This also rethrows an error stored by an earlier call, even when this read succeeded.
		if (error != null) throw error;
	}

}
