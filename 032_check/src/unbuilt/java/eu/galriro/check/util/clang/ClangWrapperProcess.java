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
 * A live clang wrapper process running in its {@code --serve} mode.
 * <p>
 * The {@code --serve} mode speaks a length-prefixed binary protocol over the
 * process' standard streams: every message is a 1-byte type, a 4-byte
 * little-endian payload length and the payload itself. After a {@code HELLO}
 * handshake, {@code PARSE} requests are answered with {@code DUMP} responses
 * (the flat binary AST dump decoded by {@link ClangWrapperOutputParser}), one
 * after the other, until the client sends {@code SHUTDOWN}.
 *
 * <pre>
 * client messages:  PARSE (0x80)    payload: uint8 languageId
 *                                   | int32 pathByteLen | path UTF-8
 *                                   | int32 contentByteLen | content bytes
 *                   SHUTDOWN (0x81) payload: empty
 * server messages:  HELLO (0x01)    payload: int32 protocolVersion
 *                                   | int32 libclangVersionByteLen | string UTF-8
 *                   DUMP (0x02)     payload: the flat binary AST dump
 * </pre>
 */
public class ClangWrapperProcess implements AutoCloseable {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The protocol version this client speaks. */
	private static final int EXPECTED_PROTOCOL_VERSION = 1;

	/* Message types. */
	private static final int MSG_HELLO = 0x01;

	private static final int MSG_DUMP = 0x02;

	private static final int MSG_PARSE = 0x80;

	private static final int MSG_SHUTDOWN = 0x81;

	/**
	 * The languageId values the wrapper accepts. The numeric ids are part of
	 * the protocol, hence the explicit mapping instead of the enum order of
	 * {@link ELanguage}.
	 */
	private static final Map<ELanguage, Integer> WIRE_PROTOCOL_LANGUAGE_IDS = Map.ofEntries(
			Map.entry(ELanguage.C, 0),
			Map.entry(ELanguage.CPP, 1),
			// C++/CLI is sent as C++.
			Map.entry(ELanguage.CPP_MS_CLI, 1),
			Map.entry(ELanguage.OBJECTIVE_C, 2),
			Map.entry(ELanguage.OBJECTIVE_CPP, 3)
	);

	/** How long to wait for the wrapper to exit after sending SHUTDOWN. */
	private static final int SHUTDOWN_TIMEOUT_SECONDS = 5;

	/** A message received from the wrapper. */
	private record Frame(int type, byte[] payload) {
	}

	private final Process process;

	private final OutputStream toWrapper;

	private final InputStream fromWrapper;

	private final String libclangVersion;

	/**
	 * Starts the wrapper binary in {@code --serve} mode and performs the
	 * {@code HELLO} handshake.
	 *
	 * @param executablePath the absolute path of the native binary
	 */
	public ClangWrapperProcess(String executablePath) throws IOException {
		// Only stdin and stdout carry frames; stderr is drained separately so the wrapper never
		// blocks on a full error pipe.
		this.process = new ProcessBuilder(executablePath, "--serve").start();
		this.toWrapper = process.getOutputStream();
		this.fromWrapper = process.getInputStream();

		// Started before the handshake read, since a wrapper that logs heavily on startup could
		// otherwise stall before sending HELLO.
		drainStandardError(process);

		try {
			Frame hello = readFrame();
			if (hello.type() != MSG_HELLO) {
				throw new ClangWrapperCrashException("Expected HELLO from clang wrapper but got message type 0x"
						+ Integer.toHexString(hello.type()));
			}

			// A HELLO payload shorter than eight bytes plus the version string throws
			// BufferUnderflowException, not ClangWrapperCrashException.
			ByteBuffer payload = ByteBuffer.wrap(hello.payload()).order(ByteOrder.LITTLE_ENDIAN);
			int protocolVersion = payload.getInt();
			if (protocolVersion != EXPECTED_PROTOCOL_VERSION) {
				throw new ClangWrapperCrashException("clang wrapper speaks protocol version " + protocolVersion
						+ " but this client expects " + EXPECTED_PROTOCOL_VERSION);
			}

			int versionLength = payload.getInt();
			byte[] versionBytes = new byte[versionLength];
			payload.get(versionBytes);
			this.libclangVersion = new String(versionBytes, StandardCharsets.UTF_8);
		} catch (RuntimeException e) {
			process.destroyForcibly();
			throw e;
		}
	}

	/** Returns the libclang version the wrapper reported during the handshake. */
	public String getLibclangVersion() {
		return libclangVersion;
	}

	/** Returns whether the wrapper process is still running. */
	public boolean isAlive() {
		return process.isAlive();
	}

	/**
	 * Parses a single file at the given path/content. Blocking.
	 *
	 * @param uniformPath the uniform path of the file to analyze
	 * @param language    the language of the file to analyze
	 * @param sourceBytes the raw (unmodified) bytes of the file to analyze
	 * @return the decoded AST dump
	 */
	public ClangAst parse(String uniformPath, ELanguage language, byte[] sourceBytes) {
		Integer wireLanguageId = WIRE_PROTOCOL_LANGUAGE_IDS.get(language);
		if (wireLanguageId == null) {
			throw new IllegalArgumentException("The clang wrapper cannot analyze the language " + language + ".");
		}

		byte[] pathBytes = uniformPath.getBytes(StandardCharsets.UTF_8);
		// The size is one language byte plus two four-byte length prefixes plus both bodies; for
		// example, a 10-byte path and 100-byte content give 1+4+10+4+100 = 119 bytes.
		ByteBuffer request = ByteBuffer.allocate(1 + 4 + pathBytes.length + 4 + sourceBytes.length)
				.order(ByteOrder.LITTLE_ENDIAN);
		request.put((byte) wireLanguageId.intValue());
		request.putInt(pathBytes.length);
		request.put(pathBytes);
		request.putInt(sourceBytes.length);
		request.put(sourceBytes);

		writeFrame(MSG_PARSE, request.array());

		Frame response = readFrame();
		if (response.type() != MSG_DUMP) {
			throw new ClangWrapperCrashException("Expected DUMP from clang wrapper but got message type 0x"
					+ Integer.toHexString(response.type()));
		}

		return ClangWrapperOutputParser.parse(response.payload());
	}

	/**
	 * Asks the wrapper to exit and waits for it (best effort). If the wrapper
	 * does not comply (e.g. because it crashed), its process is destroyed.
	 */
	@Override
	public void close() {
		try {
			writeFrame(MSG_SHUTDOWN, new byte[0]);
			// Closing stdin signals end of input, which also lets a wrapper that ignored SHUTDOWN
			// reach EOF.
			toWrapper.close();
		} catch (ClangWrapperCrashException | IOException e) {
			// The wrapper is already gone (e.g. it crashed earlier); just
			// make sure the process is reaped below.
		}

		try {
			if (!process.waitFor(SHUTDOWN_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
				process.destroyForcibly();
			}
		} catch (InterruptedException e) {
			// Destroyed before restoring the interrupt flag so the child is never left running
			// when the wait is abandoned.
			process.destroyForcibly();
			Thread.currentThread().interrupt();
		}
	}

	/** Writes a single length-prefixed message to the wrapper. */
	private void writeFrame(int type, byte[] payload) {
		ByteBuffer header = ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN);
		header.put((byte) type);
		header.putInt(payload.length);
		try {
			toWrapper.write(header.array());
			toWrapper.write(payload);
			toWrapper.flush();
		} catch (IOException e) {
			throw new ClangWrapperCrashException("Failed to send to clang wrapper; it may have crashed", e);
		}
	}

	/** Reads a single length-prefixed message from the wrapper (blocks until it is complete). */
	private Frame readFrame() {
		int type;
		try {
			type = fromWrapper.read();
		} catch (IOException e) {
			throw new ClangWrapperCrashException("Failed to read from clang wrapper; it may have crashed", e);
		}
		if (type < 0) {
			throw new ClangWrapperCrashException("clang wrapper closed its output; it may have crashed");
		}

		byte[] lengthBytes = readExactly(4);
		// Decoded by hand as little-endian; for example, the bytes 0x10 0x00 0x00 0x00 give a
		// length of 16.
		int payloadLength = (lengthBytes[0] & 0xFF) | (lengthBytes[1] & 0xFF) << 8
				| (lengthBytes[2] & 0xFF) << 16 | (lengthBytes[3] & 0xFF) << 24;
		// A length of zero yields an empty payload, as for SHUTDOWN.
		return new Frame(type, readExactly(payloadLength));
	}

	/** Reads exactly the given number of bytes, or fails if the stream ends prematurely. */
	private byte[] readExactly(int byteCount) {
		byte[] bytes;
		try {
			bytes = fromWrapper.readNBytes(byteCount);
		} catch (IOException e) {
			throw new ClangWrapperCrashException("Failed to read from clang wrapper; it may have crashed", e);
		}
		// readNBytes returns fewer bytes only at end of stream, which means the wrapper exited
		// mid-frame.
		if (bytes.length != byteCount) {
			throw new ClangWrapperCrashException("clang wrapper output ended mid-frame; it may have crashed");
		}
		return bytes;
	}

	/** Forwards the wrapper's standard error to the debug log. */
	private static void drainStandardError(Process process) {
		Thread drainer = new Thread(() -> {
			try (BufferedReader reader = new BufferedReader(
					new InputStreamReader(process.getErrorStream(), StandardCharsets.UTF_8))) {
				for (String line = reader.readLine(); line != null; line = reader.readLine()) {
					LOGGER.debug("clang wrapper: {}", line);
				}
			} catch (IOException e) {
				// Reading stops once the stream fails; nothing else to do.
			}
		}, "clang-wrapper-stderr");
		// As a daemon, the drainer never keeps the JVM alive; it ends by itself when the wrapper's
		// stderr closes.
		drainer.setDaemon(true);
		drainer.start();
	}
}
