/*
 * Streams an MP3 into a WAV one MP3 frame at a time. Each decoded frame is mixed to the output
 * channel count and appended to src. Every output frame whose source frames are all buffered is
 * then resampled and written, and source frames no longer needed are dropped. A 44-byte
 * placeholder goes first, and writeHeader fills it once the frame count is known. The callback
 * gets onStart before decoding, onProgress after each MP3 frame and onCompleted from convert.
 */
package com.dalvolix.libandroid.audio;

import com.dalvolix.util.Log2;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

/**
 * Converts an MP3 file into a WAV file (44-byte header, PCM 16-bit little-endian) at the sample
 * rate and channel count it was built with. duration is the output's length in milliseconds: the
 * output ends there (a shorter MP3 gives a shorter file); 0 or less converts the whole MP3, and
 * the callbacks then get the MP3's own length, in output frames, as total.
 */
public class AudioConverter {
	private static final String TAG = "AudioConverter";
	private final int sampleRate;
	private final int channels;
	private final ConverterCallback callback;

	public AudioConverter(int sampleRate, int channels, ConverterCallback callback) {
		this.sampleRate = sampleRate;
		this.channels = channels;
		this.callback = callback;
	}

	// True when the whole wanted length was written; false when stopped or failed.
	public boolean convert(String inputPath, String outputPath, int duration) {
		boolean finished = false;
		try {
			finished = decode(inputPath, outputPath, duration);
		} catch (Exception e) {
			Log2.log(TAG, e);
		}
		// Runs on every path, so the callback always hears the outcome, even after an exception.
		callback.onCompleted(finished);
		return finished;
	}

	private boolean decode(String inputPath, String outputPath, int duration) throws Exception {
		// Output frames wanted: for example, 2000 ms at 22050 Hz is 44100 frames; 0 means no
		// limit.
		long total = duration > 0 ? (long) duration * sampleRate / 1000 : 0;
		InputStream in = new BufferedInputStream(new FileInputStream(inputPath));
		RandomAccessFile out = new RandomAccessFile(outputPath, "rw");
		Bitstream bitstream = new Bitstream(in);
		try {
			out.setLength(0);
			// Reserves the header space; setLength(0) above drops any older contents of the file
			// first.
			out.write(new byte[44]);
			Header header = bitstream.readFrame();
			if (header == null)
				throw new IOException("no MP3 frame in " + inputPath);
			int srcRate = header.frequency();
			long shown = total > 0 ? total
					: (long) (header.total_ms((int) new File(inputPath).length()) * sampleRate / 1000);
			if (!callback.onStart(sampleRate, srcRate, 0, (int) shown))
				return false;
			Decoder decoder = new Decoder();
			// src holds the decoded frames, mixed to the output channels, from frame srcBase on.
			short[] src = new short[4096 * channels];
			int srcLen = 0;
			long srcBase = 0;
			long n = 0;
			while (header != null && (total == 0 || n < total)) {
				SampleBuffer buffer = (SampleBuffer) decoder.decodeFrame(header, bitstream);
				int srcChannels = buffer.getChannelCount();
				int frames = buffer.getBufferLength() / srcChannels;
				// Grows to twice the needed size, so growing stays rare as frames keep arriving.
				if ((srcLen + frames) * channels > src.length) {
					short[] grown = new short[(srcLen + frames) * channels * 2];
					System.arraycopy(src, 0, grown, 0, srcLen * channels);
					src = grown;
				}
				short[] samples = buffer.getBuffer();
				for (int f = 0; f < frames; f++) {
					for (int c = 0; c < channels; c++) {
						int v = 0;
						if (channels == 1) {
							for (int s = 0; s < srcChannels; s++)
								v += samples[f * srcChannels + s];
							// Mono output averages the source channels; for example, left 100 and
							// right 300 give 200.
							v /= srcChannels;
						} else {
							// When the output has more channels than the source, the last source
							// channel repeats, so a mono source fills both stereo channels.
							v = samples[f * srcChannels + Math.min(c, srcChannels - 1)];
						}
						src[(srcLen + f) * channels + c] = (short) v;
					}
				}
				srcLen += frames;
				bitstream.closeFrame();

				// Output frame n covers source frames [a, b); going down in rate it is their average,
				// going up it lies between frames a and a + 1.
				int start = (int) n;
				// Room for every output frame the buffered source can still give, plus two spare,
				// at two bytes a sample.
				byte[] bytes = new byte[(int) ((long) srcLen * sampleRate / srcRate + 2) * channels * 2];
				int len = 0;
				while (total == 0 || n < total) {
					long a = n * srcRate / sampleRate;
					long b = (n + 1) * srcRate / sampleRate;
					// Defers the rest to the next MP3 frame until source frame max(b, a + 1) is
					// buffered, so averaging and interpolation never read past srcLen.
					if (Math.max(b, a + 1) >= srcBase + srcLen)
						break;
					int i = (int) (a - srcBase) * channels;
					for (int c = 0; c < channels; c++) {
						int v;
						if (srcRate >= sampleRate) {
							long sum = 0;
							for (long k = a; k < b; k++)
								sum += src[(int) (k - srcBase) * channels + c];
							// For example, 44100 Hz into 22050 Hz gives a = 2n and b = 2n + 2, so
							// each output sample is the mean of two source samples.
							v = (int) (sum / (b - a));
						} else {
							int s0 = src[i + c];
							int s1 = src[i + channels + c];
							// For example, 22050 Hz into 44100 Hz with n = 3 gives a = 1 and a
							// fraction of 66150 % 44100 / 44100, one half, so the value lies
							// midway between frames 1 and 2.
							v = s0 + (int) ((s1 - s0) * (n * srcRate % sampleRate) / sampleRate);
						}
						// Low byte first, the little-endian order that WAV PCM needs.
						bytes[len++] = (byte) v;
						bytes[len++] = (byte) (v >> 8);
					}
					n++;
				}
				out.write(bytes, 0, len);
				// Source frames before the next output frame's a are no longer needed, so they are
				// shifted out and srcBase moves up by the same count.
				int drop = (int) (n * srcRate / sampleRate - srcBase);
				System.arraycopy(src, drop * channels, src, 0, (srcLen - drop) * channels);
				srcLen -= drop;
				srcBase += drop;
				if (!callback.onProgress(n, shown, start, (int) n))
					return false;
				header = bitstream.readFrame();
			}
			// Reached when the MP3 runs out or when total frames are written; both count as
			// finished.
			writeHeader(out, n * channels * 2);
			return true;
		} finally {
			bitstream.close();
			in.close();
			out.close();
		}
	}

	private void writeHeader(RandomAccessFile out, long dataSize) throws IOException {
		out.seek(0);
		out.writeBytes("RIFF");
		// RandomAccessFile writes big-endian, hence reverseBytes throughout; the RIFF size counts
		// everything after its own 8 bytes, which is the data plus 36.
		out.writeInt(Integer.reverseBytes((int) dataSize + 36));
		out.writeBytes("WAVEfmt ");
		out.writeInt(Integer.reverseBytes(16));
		out.writeShort(Short.reverseBytes((short) 1));
		out.writeShort(Short.reverseBytes((short) channels));
		out.writeInt(Integer.reverseBytes(sampleRate));
		// Byte rate; for example, 22050 Hz stereo gives 88200 bytes a second.
		out.writeInt(Integer.reverseBytes(sampleRate * channels * 2));
		out.writeShort(Short.reverseBytes((short) (channels * 2)));
		out.writeShort(Short.reverseBytes((short) 16));
		out.writeBytes("data");
		out.writeInt(Integer.reverseBytes((int) dataSize));
	}
}
