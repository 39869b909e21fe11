/*
 * Uses ImageIO to check that content decodes as an image within a size limit, and renders a base
 * image with optional dimming and up to four corner overlays into PNG bytes. getImageInfo buffers
 * the whole stream and puts a fresh stream back onto the TeamContent, so the same content can
 * later be sent or read again by createOverlay. ImageInfo carries the check result and any
 * rendered bytes for caching. OverlayInfo carries the corner contents and the dim flag, and
 * compares them by content id.
 */
package com.ibm.team.workitem.service.internal;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.transport.TeamContent;
import com.ibm.team.workitem.common.internal.util.StreamUtils;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;

import javax.imageio.ImageIO;

public class ImageHelper {

	private static final String FORMAT_PNG = "PNG"; //$NON-NLS-1$
	private static final String CONTENT_TYPE_PNG = "image/png"; //$NON-NLS-1$

	/**
	 * Immutable once built. fTimestamp records the creation time and is reported as the
	 * last-modified time of rendered bytes.
	 */
	public static class ImageInfo {
		private final boolean fIsValid;
		private final UUID fContentId;
		private final byte[] fCachedOverlay;
		private final String fContentType;
		private final long fTimestamp;

		/**
		 * Has no rendered bytes, so hasImage() is false and getSize() is 0.
		 */
		public ImageInfo(boolean isValid, UUID contentId) {
			this(isValid, contentId, null, null);
		}
		
		public ImageInfo(boolean isValid, UUID contentId, byte[] overlay, String contentType) {
			this.fIsValid = isValid;
			this.fContentId = contentId;
			this.fCachedOverlay = overlay;
			this.fContentType = contentType;
			this.fTimestamp = System.currentTimeMillis();
		}

		public boolean isValid() {
			return fIsValid;
		}
		
		/**
		 * Two null ids match, and one null id against a non-null id does not.
		 */
		public boolean matchesContentId(UUID contentId) {
			if (fContentId != null && contentId != null) {
				return this.fContentId.equals(contentId);
			}
			return (fContentId == contentId);
		}

		public boolean hasImage() {
			return (fCachedOverlay != null);
		}

		/**
		 * Returns a new stream on each call, so the cached array can be read repeatedly.
		 */
		public InputStream getImageInputStream() {
			if (fCachedOverlay == null) {
				return null;
			}
			return new ByteArrayInputStream(fCachedOverlay);
		}

		public String getContentType() {
			return fContentType;
		}

		public int getSize() {
			return (fCachedOverlay == null) ? 0 : fCachedOverlay.length;
		}

		public Timestamp getLastModified() {
			return new Timestamp(fTimestamp);
		}
	}

	/**
	 * NO_OVERLAY has all corners null and dimming false. Requests are compared against it with
	 * equals.
	 */
	public static class OverlayInfo {
		public static OverlayInfo NO_OVERLAY = new OverlayInfo();
		public TeamContent topLeft;
		public TeamContent topRight;
		public TeamContent bottomLeft;
		public TeamContent bottomRight;
		public boolean dimming;

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof OverlayInfo) {
				OverlayInfo other = (OverlayInfo) obj;
				return
					equalContent(this.topLeft, other.topLeft) &&
					equalContent(this.topRight, other.topRight) &&
					equalContent(this.bottomLeft, other.bottomLeft) &&
					equalContent(this.bottomRight, other.bottomRight) &&
					this.dimming == other.dimming;
			}
			return false;
		}

		/**
		 * Two non-null contents are equal when their content ids are equal; otherwise both must be
		 * null.
		 */
		private boolean equalContent(TeamContent tc1, TeamContent tc2) {
			if (tc1 != null && tc2 != null) {
				return tc1.getContentId().equals(tc2.getContentId());
			}
			return tc1 == tc2;
		}
	}

	/**
	 * Undecodable content (ImageIO returns null), an oversized image and any read failure all give
	 * an invalid ImageInfo. The copy consumes the original stream, which is why a new one is set
	 * back.
	 */
	public static ImageInfo getImageInfo(TeamContent teamContent) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			StreamUtils.copyStream(teamContent.getInputStream(), out);
			byte[] array = out.toByteArray();
			// we need to reset the team content object
			teamContent.setInputStream(new ByteArrayInputStream(array));
			// check the content
			BufferedImage image = readImage(new ByteArrayInputStream(array));
			return new ImageInfo(image != null, teamContent.getContentId());
		} catch (IOException e) {
			return new ImageInfo(false, teamContent.getContentId());
		}
	}
	
	/**
	 * Each side may be at most 1000 pixels. A 1000x1000 image is accepted, while 1200x800 throws.
	 */
	private static BufferedImage readImage(InputStream input) throws IOException {
		final int maxSize = 1000;
		BufferedImage image = ImageIO.read(input);
		// ImageIO returns null for content it cannot decode
		if (image != null && (image.getWidth() > maxSize || 
			image.getHeight() > maxSize)) {
			throw new IOException("Image too large"); //$NON-NLS-1$
		}
		return image;
	}

	/**
	 * Set after the first NoClassDefFoundError, so later failures skip the log call but still
	 * throw IOException.
	 */
	private static boolean fgIsOverlayImageErrorLogged = false;
	/**
	 * The content stream must not have been read yet. The canvas is cleared to transparent ARGB,
	 * the base image is drawn, optionally dimmed, and then each corner image is drawn at its
	 * anchor. The result is encoded as PNG.
	 */
	public static ImageInfo createOverlay(TeamContent content,
			OverlayInfo info) throws IOException {

		BufferedImage image =  readImage(content.getInputStream());
		
		// create off screen image
		int width = image.getWidth();
		int height = image.getHeight();
		BufferedImage offscreenImage = new BufferedImage(width, height,
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D offscreenGraphics;
		try {
			offscreenGraphics = offscreenImage.createGraphics();
		} catch (java.lang.NoClassDefFoundError e) {
			if (!fgIsOverlayImageErrorLogged) {
				WorkItemServicePlugin.getDefault().log("Error creating overlay images: Cannot create graphics", e); //$NON-NLS-1$
				fgIsOverlayImageErrorLogged = true;
			}
			throw new IOException(e.getMessage());
		}
		try {
			// clear to a transparent background
			offscreenGraphics.setComposite(AlphaComposite.getInstance(
					AlphaComposite.CLEAR, 0.0f));
			offscreenGraphics.fillRect(0, 0, width, height);

			// draw original image
			offscreenGraphics.setComposite(AlphaComposite.getInstance(
					AlphaComposite.SRC_OVER, 1.0f));
			offscreenGraphics.drawImage(image, 0, 0, null);

			// dim
			if (info.dimming) {
				Composite originalComposite = offscreenGraphics.getComposite();
				offscreenGraphics.setColor(Color.WHITE);
				offscreenGraphics.setComposite(AlphaComposite.getInstance(
						AlphaComposite.DST_OUT, 0.5f));
				offscreenGraphics.fillRect(0, 0, width, height);
				// restore composite
				offscreenGraphics.setComposite(originalComposite);
			}

			if (info.topLeft != null) {
				BufferedImage topLeft = readImage(info.topLeft.getInputStream());
				offscreenGraphics.drawImage(topLeft, 0, 0, null);
			}

			// A right-anchored corner starts at width minus its own width; a 16-wide base with an
			// 8-wide overlay gives x = 8. An overlay wider than the base gets a negative x and is
			// clipped.
			if (info.topRight != null) {
				BufferedImage topLeft = readImage(info.topRight.getInputStream());
				int x = width - topLeft.getWidth();
				int y = 0;
				offscreenGraphics.drawImage(topLeft, x, y, null);
			}

			if (info.bottomLeft != null) {
				BufferedImage topLeft = readImage(info.bottomLeft.getInputStream());
				int x = 0;
				int y = height - topLeft.getHeight();
				offscreenGraphics.drawImage(topLeft, x, y, null);
			}

			if (info.bottomRight != null) {
				BufferedImage topLeft = readImage(info.bottomRight.getInputStream());
				int x = width - topLeft.getWidth();
				int y = height - topLeft.getHeight();
				offscreenGraphics.drawImage(topLeft, x, y, null);
			}
			
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(offscreenImage, FORMAT_PNG, out);
			byte[] array = out.toByteArray();
			// The result keeps the base content's id, so handleContent's matchesContentId check
			// accepts it on later requests for the same base.
			return new ImageInfo(true, content.getContentId(), array, CONTENT_TYPE_PNG);
		} finally {
			offscreenGraphics.dispose();
		}
	}

}
