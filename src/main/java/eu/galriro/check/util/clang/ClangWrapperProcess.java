/*
 * Runs a child process in serve mode and exchanges binary frames with it over its standard input
 * and output; each frame is a one-byte type, a four-byte little-endian payload length and the
 * payload. The constructor starts the process, starts a thread that logs its standard error, and
 * reads a HELLO frame whose protocol version must match; the process is killed if that handshake
 * fails. Each parse call writes one PARSE frame and then blocks until it reads one DUMP frame, so
 * requests and responses pair up only if calls are not interleaved. close sends SHUTDOWN, closes
 * the child's input and waits, killing it on timeout or interrupt.
 */
package eu.galriro.check.util.clang;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Drives the {@code clang-wrapper --serve} child process: performs the HELLO handshake, sends
 * files for parsing and reads back the resulting AST dump.
 */
public class ClangWrapperProcess implements AutoCloseable {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final int EXPECTED_PROTOCOL_VERSION = 1;

	/**
	 * Types the wrapper sends to this client, checked by readHandshake and parse.
	 */
	private static final int MSG_HELLO = 0x01;
	private static final int MSG_DUMP = 0x02;

	/**
	 * Types this client writes to the wrapper.
	 */
	private static final int MSG_PARSE = 0x80;
	private static final int MSG_SHUTDOWN = 0x81;

	/**
	 * CPP and CPP_MS_CLI share id 1; a language missing from this map makes parse throw before
	 * anything is written.
	 */
	private static final Map<ELanguage, Integer> WIRE_PROTOCOL_LANGUAGE_IDS = Map.ofEntries(
			Map.entry(ELanguage.C, 0),
			Map.entry(ELanguage.CPP, 1),
			Map.entry(ELanguage.CPP_MS_CLI, 1),
			Map.entry(ELanguage.OBJECTIVE_C, 2),
			Map.entry(ELanguage.OBJECTIVE_CPP, 3));

	private static final int SHUTDOWN_TIMEOUT_SECONDS = 5;

	/**
	 * Upper bound of 268,435,456 bytes on an incoming payload, checked by readFrame before it
	 * allocates the buffer.
	 */
	private static final int MAX_FRAME_BYTES = 256 * 1024 * 1024;

	private final Process process;
	private final OutputStream toWrapper;
	private final InputStream fromWrapper;
	private final String libclangVersion;

	/**
	 * Starts {@code clang-wrapper --serve} and performs the HELLO handshake.
	 */
	public ClangWrapperProcess(String executablePath) throws IOException {
		this.process = new ProcessBuilder(executablePath, "--serve").start();
		this.toWrapper = this.process.getOutputStream();
		this.fromWrapper = this.process.getInputStream();
		// Reading standard error continuously keeps the child from blocking on a full pipe;
		// starting it before the handshake also logs anything the child prints while starting up.
		drainStandardError(this.process);
		// The flag lets the finally block kill the child when readHandshake throws, while the
		// exception still propagates to the caller.
		boolean handshakeSucceeded = false;
		try {
			this.libclangVersion = readHandshake();
			handshakeSucceeded = true;
		} finally {
			if (!handshakeSucceeded) {
				this.process.destroyForcibly();
			}
		}
	}

	private String readHandshake() {
		Frame hello = readFrame();
		if (hello.type != MSG_HELLO) {
			throw new ClangWrapperProtocolException("Expected HELLO from clang wrapper but got message type 0x"
					+ Integer.toHexString(hello.type));
		}
		ByteBuffer payload = ByteBuffer.wrap(hello.payload).order(ByteOrder.LITTLE_ENDIAN);
		// The HELLO payload is a four-byte version, a four-byte string length and that many UTF-8
		// bytes, so eight bytes is the minimum; version 1 with a five-byte string gives 13 bytes.
		if (payload.remaining() < 8) {
			throw new ClangWrapperProtocolException("clang wrapper sent a HELLO of only "
					+ hello.payload.length + " bytes");
		}
		int protocolVersion = payload.getInt();
		if (protocolVersion != EXPECTED_PROTOCOL_VERSION) {
			throw new ClangWrapperProtocolException("clang wrapper speaks protocol version " + protocolVersion
					+ " but this client expects " + EXPECTED_PROTOCOL_VERSION);
		}
		int versionLength = payload.getInt();
		// A negative length or one larger than the bytes left is rejected; any bytes after the
		// string are ignored.
		if (versionLength < 0 || versionLength > payload.remaining()) {
			throw new ClangWrapperProtocolException("clang wrapper announced a libclang version of "
					+ versionLength + " bytes in its HELLO but sent " + payload.remaining());
		}
		byte[] versionBytes = new byte[versionLength];
		payload.get(versionBytes);
		return new String(versionBytes, StandardCharsets.UTF_8);
	}

	/**
	 * @return the libclang version string announced in the HELLO handshake.
	 */
	public String getLibclangVersion() {
		return libclangVersion;
	}

	public boolean isAlive() {
		return this.process.isAlive();
	}

	/**
	 * Sends the given file to the wrapper and returns the parsed dump.
	 *
	 * @param uniformPath The uniform path of the file, sent along with its content.
	 * @param language    The language of the file, must be one the wrapper supports.
	 * @param content     The raw bytes of the file to analyze.
	 */
	public ClangAst parse(String uniformPath, ELanguage language, byte[] content) {
		Integer wireLanguageId = WIRE_PROTOCOL_LANGUAGE_IDS.get(language);
		if (wireLanguageId == null) {
			throw new IllegalArgumentException("The clang wrapper cannot analyze the language " + language + ".");
		}
		byte[] pathBytes = uniformPath.getBytes(StandardCharsets.UTF_8);
		// Layout is one language byte, path length, path, content length, content; a three-byte
		// path and ten bytes of content give 1 + 4 + 3 + 4 + 10 = 22 bytes.
		ByteBuffer payload = ByteBuffer.allocate(1 + 4 + pathBytes.length + 4 + content.length)
				.order(ByteOrder.LITTLE_ENDIAN);
		payload.put(wireLanguageId.byteValue());
		payload.putInt(pathBytes.length);
		payload.put(pathBytes);
		payload.putInt(content.length);
		payload.put(content);
		writeFrame(MSG_PARSE, payload.array());
		Frame response = readFrame();
		// Any reply other than DUMP is reported as a crash, since the wrapper's state is then
		// unknown.
		if (response.type != MSG_DUMP) {
			throw new ClangWrapperCrashException("Expected DUMP from clang wrapper but got message type 0x"
					+ Integer.toHexString(response.type));
		}
		return ClangWrapperOutputParser.parse(response.payload);
	}

	/**
	 * Sends SHUTDOWN and reaps the process, killing it if it does not exit within
	 * {@value #SHUTDOWN_TIMEOUT_SECONDS} seconds.
	 */
	@Override
	public void close() {
		try {
			writeFrame(MSG_SHUTDOWN, new byte[0]);
			// Closing the child's input signals end of input in case it did not act on the
			// SHUTDOWN frame.
			this.toWrapper.close();
		} catch (ClangWrapperCrashException | IOException e) {
			// the process has likely crashed already, it will be reaped below
		}
		try {
			if (!this.process.waitFor(SHUTDOWN_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
				this.process.destroyForcibly();
			}
		} catch (InterruptedException e) {
			// The interrupt flag is set again after killing so callers further up still see the
			// interruption.
			this.process.destroyForcibly();
			Thread.currentThread().interrupt();
		}
	}

	private void writeFrame(int type, byte[] payload) {
		ByteBuffer header = ByteBuffer.allocate(1 + 4).order(ByteOrder.LITTLE_ENDIAN);
		header.put((byte) type);
		header.putInt(payload.length);
		try {
			this.toWrapper.write(header.array());
			this.toWrapper.write(payload);
			this.toWrapper.flush();
		} catch (IOException e) {
			throw new ClangWrapperCrashException("Failed to send to clang wrapper; it may have crashed", e);
		}
	}

	/**
	 * @throws ClangWrapperCrashException If the wrapper's output ends (e.g. because it crashed).
	 */
	private Frame readFrame() {
		int type;
		try {
			// read returns -1 at end of stream, which the check below turns into a crash
			// exception.
			type = this.fromWrapper.read();
		} catch (IOException e) {
			throw new ClangWrapperCrashException("Failed to read from clang wrapper; it may have crashed", e);
		}
		if (type < 0) {
			throw new ClangWrapperCrashException("clang wrapper closed its output; it may have crashed");
		}
		byte[] lengthBytes = readExactly(4);
		// Bytes are combined low byte first: 0x10 0x00 0x00 0x00 yields 16.
		int length = (lengthBytes[0] & 0xFF) | ((lengthBytes[1] & 0xFF) << 8) | ((lengthBytes[2] & 0xFF) << 16)
				| ((lengthBytes[3] & 0xFF) << 24);
		// A length with its top bit set is negative as an int; toUnsignedString prints bytes FF FF
		// FF FF as 4294967295.
		if (length < 0 || length > MAX_FRAME_BYTES) {
			throw new ClangWrapperProtocolException("clang wrapper announced a frame of "
					+ Integer.toUnsignedString(length) + " bytes; it is not speaking this protocol");
		}
		return new Frame(type, readExactly(length));
	}

	private byte[] readExactly(int length) {
		byte[] buffer;
		try {
			// readNBytes returns fewer bytes than asked only when the stream ends, which the
			// length check below detects.
			buffer = this.fromWrapper.readNBytes(length);
		} catch (IOException e) {
			throw new ClangWrapperCrashException("Failed to read from clang wrapper; it may have crashed", e);
		}
		if (buffer.length != length) {
			throw new ClangWrapperCrashException("clang wrapper output ended mid-frame; it may have crashed");
		}
		return buffer;
	}

	private static void drainStandardError(Process process) {
		Thread drainer = new Thread(() -> {
			try (BufferedReader reader = new BufferedReader(
					new InputStreamReader(process.getErrorStream(), StandardCharsets.UTF_8))) {
				String line = reader.readLine();
				while (line != null) {
					LOGGER.debug("clang wrapper: {}", line);
					line = reader.readLine();
				}
			} catch (IOException e) {
				// the stream is gone, nothing left to drain
			}
		}, "clang-wrapper-stderr");
		// As a daemon the drainer never keeps the JVM running after the rest of the program ends.
		drainer.setDaemon(true);
		drainer.start();
	}

	/**
	 * type holds the raw first byte, 0 to 255, as returned by InputStream.read.
	 */
	private record Frame(int type, byte[] payload) {
	}

}
