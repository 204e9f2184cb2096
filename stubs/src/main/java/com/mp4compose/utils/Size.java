/*
 * Small replacement for com.mp4compose.utils.Size from the mp4compose video library, written for
 * this project: a width and a height in pixels.
 */
package com.mp4compose.utils;

/**
 * A video frame size in pixels.
 */
public class Size {
	private final int width;
	private final int height;

	public Size(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
