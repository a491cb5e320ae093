/*
 * Loads an image file into memory once and writes re-encoded copies of it: render overwrites the
 * source, and resizeFix writes a scaled copy next to it. Both draw through copy onto a fresh RGB
 * or ARGB canvas, stamp the watermark when it is enabled, and then encode through write in a
 * format taken from the source extension. The static isPicture and isImage check a name's
 * extension or a file's readable dimensions without keeping the image.
 */
package sand.depot.business.document;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.log4j.Logger;

/**
 * 图片缩放/二次渲染。render() 按原格式重新编码原文件(去掉图片中夹带的其它数据);
 * resizeFix(w,h,idx) 等比缩放到 w×h 以内,存为同目录的 文件名_idx.扩展名。
 * 水印图片为 Document.WATERMARK_PATH,不存在时不加水印。
 */
public class Thumbnail {

	private static Logger logger = Logger.getLogger(Thumbnail.class);

	private static final String[] PICTURE_SUFFIX = { "jpg", "jpeg", "png", "gif", "bmp" };

	private File src;

	private BufferedImage image;

	private boolean watermark = false;

	public Thumbnail(File f) throws IOException {
		this.src = f;
		this.image = ImageIO.read(f);
		// ImageIO.read returns null when no reader recognises the file, so that case becomes an
		// IOException and image is never null afterwards.
		if (image == null) {
			throw new IOException("不是有效图片文件 " + f.getName());
		}
	}

	/**
	 * 按扩展名判断是否图片文件
	 */
	public static boolean isPicture(String filename) {
		String suffix = suffix(filename);
		for (String s : PICTURE_SUFFIX) {
			if (s.equals(suffix)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 按内容判断是否可读的图片
	 */
	public static boolean isImage(File f) {
		if (f == null || !f.isFile()) {
			return false;
		}
		try (ImageInputStream in = ImageIO.createImageInputStream(f)) {
			if (in == null) {
				return false;
			}
			Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
			if (!readers.hasNext()) {
				return false;
			}
			// Only the first matching reader is used, and only the size of image 0 is read; any
			// exception, including truncated data, counts as not an image.
			ImageReader reader = readers.next();
			try {
				reader.setInput(in);
				return reader.getWidth(0) > 0 && reader.getHeight(0) > 0;
			} finally {
				reader.dispose();
			}
		} catch (Exception e) {
			logger.info("不是有效图片文件 " + f.getName() + " " + e.getMessage());
			return false;
		}
	}

	public void setWatermark(boolean watermark) {
		this.watermark = watermark;
	}

	public int getSrcWidth() {
		return image.getWidth();
	}

	/**
	 * 二次渲染,覆盖原文件
	 */
	public File render() throws IOException {
		write(copy(image, image.getWidth(), image.getHeight()), src);
		return src;
	}

	/**
	 * 等比缩放到width×height以内(不放大),存为 文件名_idx.扩展名
	 */
	public File resizeFix(int width, int height, int idx) throws IOException {
		int w = image.getWidth();
		int h = image.getHeight();
		// The smaller ratio wins and is capped at 1 so images never grow; 2000x1000 into 400x400
		// gives min(0.2, 0.4) = 0.2, which is 400x200.
		double scale = Math.min(1.0, Math.min((double) width / w, (double) height / h));
		// Very thin images could round to 0, so each side is at least 1 pixel.
		int nw = Math.max(1, (int) Math.round(w * scale));
		int nh = Math.max(1, (int) Math.round(h * scale));
		String name = src.getName();
		int dot = name.lastIndexOf('.');
		// The index goes before the last dot, so photo.png with idx 2 becomes photo_2.png; names
		// with no dot, or only a leading dot, get _idx appended.
		String target = dot > 0 ? name.substring(0, dot) + "_" + idx + name.substring(dot) : name + "_" + idx;
		File out = new File(src.getParentFile(), target);
		write(copy(image, nw, nh), out);
		return out;
	}

	private BufferedImage copy(BufferedImage img, int w, int h) {
		String format = format();
		// Alpha is kept only when the source has it and the target format is not jpg or bmp.
		boolean alpha = img.getColorModel().hasAlpha() && !format.equals("jpg") && !format.equals("bmp");
		BufferedImage out = new BufferedImage(w, h, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		try {
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			// Opaque canvases are filled with white first, so transparent source pixels come out
			// white instead of the canvas default black.
			if (!alpha) {
				g.setColor(Color.WHITE);
				g.fillRect(0, 0, w, h);
			}
			g.drawImage(img, 0, 0, w, h, null);
			if (watermark) {
				drawWatermark(g, w, h);
			}
		} finally {
			g.dispose();
		}
		return out;
	}

	private void drawWatermark(Graphics2D g, int w, int h) {
		BufferedImage mark = null;
		try {
			File f = new File(Document.WATERMARK_PATH);
			if (f.isFile()) {
				mark = ImageIO.read(f);
			}
		} catch (Throwable t) {
			logger.info("no watermark: " + t);
		}
		// The watermark is skipped when it is absent or unreadable, or when it is larger than the
		// output in either dimension.
		if (mark == null || mark.getWidth() > w || mark.getHeight() > h) {
			return;
		}
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
		// Drawn at 50% opacity with a 5-pixel margin from the bottom-right corner, clamped to 0;
		// width 400 with a 100-wide mark gives x = 295.
		g.drawImage(mark, w - mark.getWidth() - 5 > 0 ? w - mark.getWidth() - 5 : 0,
				h - mark.getHeight() - 5 > 0 ? h - mark.getHeight() - 5 : 0, null);
	}

	private void write(BufferedImage img, File out) throws IOException {
		String format = format();
		// ImageIO.write returns false when no writer handles the format, and that result is raised
		// as an IOException.
		if (!ImageIO.write(img, format, out)) {
			throw new IOException("无法写入图片格式 " + format);
		}
	}

	private String format() {
		String suffix = suffix(src.getName());
		// jpeg and extensionless names map to jpg, listed suffixes keep their own format, and
		// anything else falls back to jpg.
		if (suffix.equals("jpeg") || suffix.equals("")) {
			return "jpg";
		}
		for (String s : PICTURE_SUFFIX) {
			if (s.equals(suffix)) {
				return suffix;
			}
		}
		return "jpg";
	}

	private static String suffix(String filename) {
		if (filename == null) {
			return "";
		}
		int dot = filename.lastIndexOf('.');
		// No dot or a trailing dot gives an empty suffix; otherwise the text after the last dot is
		// lower-cased, so A.JPG gives jpg.
		if (dot < 0 || dot == filename.length() - 1) {
			return "";
		}
		return filename.substring(dot + 1).toLowerCase();
	}
}
