/*
 * Stand-in for com.mp4compose.composer.GPUMp4Composer from the mp4compose video library, written
 * for this project. The real class re-encodes video through an OpenGL renderer, which is not part
 * of this build: this one reads the source's metadata and reports through the listener that it
 * could not transcode, so callers fall back to the original file.
 */
package com.mp4compose.composer;

import android.media.MediaMetadataRetriever;

import com.mp4compose.utils.Size;

/**
 * Builder for one video conversion from srcPath to destPath. start() never writes destPath; it
 * calls {@link Listener#onFailed(Exception)} once, on the calling thread.
 */
public class GPUMp4Composer {
	/**
	 * Progress and outcome of a conversion. Exactly one of onCompleted, onCanceled and onFailed
	 * ends it.
	 */
	public interface Listener {
		void onProgress(double progress);

		void onCompleted(String destPath);

		void onCanceled();

		void onFailed(Exception exception);
	}

	private final String srcPath;
	private final String destPath;
	private Size outputSize;
	private int bitrate = -1;
	private FillMode fillMode = FillMode.PRESERVE_ASPECT_FIT;
	private Listener listener;

	public GPUMp4Composer(String srcPath, String destPath) {
		this.srcPath = srcPath;
		this.destPath = destPath;
	}

	/** Output frame size in pixels. */
	public GPUMp4Composer size(int width, int height) {
		this.outputSize = new Size(width, height);
		return this;
	}

	/** Output video bitrate in bits per second. */
	public GPUMp4Composer videoBitrate(int bitrate) {
		this.bitrate = bitrate;
		return this;
	}

	public GPUMp4Composer fillMode(FillMode fillMode) {
		this.fillMode = fillMode;
		return this;
	}

	public GPUMp4Composer listener(Listener listener) {
		this.listener = listener;
		return this;
	}

	/**
	 * Reports at once through onFailed that this build cannot transcode, naming the requested
	 * settings. destPath is not created.
	 */
	public GPUMp4Composer start() {
		String target = outputSize == null ? "source size" : outputSize.getWidth() + "x" + outputSize.getHeight();
		UnsupportedOperationException failure = new UnsupportedOperationException("GPUMp4Composer: video transcoding is not available in this build, "
				+ srcPath + " was not converted to " + destPath + " (" + target + ", bitrate " + bitrate + ", " + fillMode + ")");
		if (listener != null) {
			listener.onFailed(failure);
		}
		return this;
	}

	/**
	 * Width and height from the file's metadata, or null when they cannot be read.
	 */
	public static Size getVideoResolution(String path) {
		String width = readMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
		String height = readMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
		try {
			return new Size(Integer.parseInt(width), Integer.parseInt(height));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Bitrate in bits per second from the file's metadata, or -1 when unknown.
	 */
	public static int getVideoBitrate(String path) {
		try {
			return Integer.parseInt(readMetadata(path, MediaMetadataRetriever.METADATA_KEY_BITRATE));
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** One metadata value of the file, or null when the file or the key cannot be read. */
	private static String readMetadata(String path, int key) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			return retriever.extractMetadata(key);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
				// nothing left to free
			}
		}
	}
}
