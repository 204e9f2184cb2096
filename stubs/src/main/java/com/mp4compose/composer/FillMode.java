/*
 * Small replacement for com.mp4compose.composer.FillMode from the mp4compose video library,
 * written for this project: how a frame is fitted into the output size.
 */
package com.mp4compose.composer;

/**
 * How the source frame is placed into the output size.
 */
public enum FillMode {
	/** The whole frame is shown, scaled to fit, keeping its aspect ratio. */
	PRESERVE_ASPECT_FIT
}
