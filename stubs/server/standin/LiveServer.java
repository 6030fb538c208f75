// Stands in for a live audio stream (youpeng: links, played by AudioPlayer through LiveMediaPlayer): GET /live/<name>.wav.
package standin;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.NoSuchFileException;

import standin.StandInServer.Exchange;

public final class LiveServer {

	/** What one request gets of the stream: long enough for the player's 30 KB buffer to fill. */
	static final int SECONDS = 10;

	static void register(StandInServer server) {
		server.createContext("/live/", LiveServer::stream);
	}

	/** Ten seconds of an 8 kHz, 8-bit mono WAV of silence; any other name is not on air. */
	static void stream(Exchange ex) throws Exception {
		if (!ex.path.endsWith(".wav")) {
			throw new NoSuchFileException(ex.path);
		}
		int samples = 8000 * SECONDS;
		ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
		wav.put("RIFF".getBytes()).putInt(36 + samples).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(samples);
		while (wav.hasRemaining()) {
			wav.put((byte) 128);
		}
		// The reply ends after ten seconds, unlike a real live stream.
		ex.reply(200, "audio/wav", wav.array());
	}
}
