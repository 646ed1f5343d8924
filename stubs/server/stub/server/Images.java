// Backend stand-in: image upload and the /image* endpoints of the stand-in server. Uploaded files are
// kept in memory and served back scaled or cropped; unknown filenames get a generated solid
// placeholder. Not part of the app.
package stub.server;

import static stub.server.Backend.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

public final class Images {

	private Images() {}

	public static void register() {
		route("/image/upload.htm", r -> {
			if (r.body == null || r.body.length == 0) return json(fail("上传文件为空"));
			String ext = r.header("ext");
			ext = ext == null || !ext.matches("\\.[A-Za-z0-9]{1,5}") ? ".png" : ext.toLowerCase();
			String filename = "u" + State.id() + ext;
			State.files.put(filename, r.body);
			return json(ok(data("filename", filename)));
		});
		route("/other/httpTakeFile.htm", r -> json(ok()));
		route("/image.htm", r -> {
			byte[] b = State.files.get(r.str("filename"));
			if (b != null && read(b) != null) return new Raw(b, r.str("filename").endsWith(".png") ? "image/png" : "image/jpeg");
			return png(load(r.str("filename"), 480, 360));
		});
		route("/image/reduce.htm", r -> {
			BufferedImage src = load(r.str("filename"), size(r, "width", 160), size(r, "height", 160));
			double k = Math.min(size(r, "width", src.getWidth()) / (double) src.getWidth(), size(r, "height", src.getHeight()) / (double) src.getHeight());
			return png(cover(src, Math.max(1, (int) (src.getWidth() * k)), Math.max(1, (int) (src.getHeight() * k))));
		});
		route("/image/center.htm", r -> png(cover(load(r.str("filename"), 160, 160), size(r, "width", 160), size(r, "height", 160))));
		route("/image/rounded.htm", r -> {
			int d = size(r, "diameter", 80);
			return png(clip(cover(load(r.str("filename"), d, d), d, d), new Ellipse2D.Double(0, 0, d, d)));
		});
		route("/image/topRound.htm", r -> {
			int w = size(r, "width", 160), h = size(r, "height", 160), rad = (int) Math.max(0, Math.min(r.num("radius"), Math.min(w, h) / 2));
			BufferedImage img = cover(load(r.str("filename"), w, h), w, h);
			// Rounded top corners only: a rounded rectangle taller than the image by the radius.
			return png(clip(img, new RoundRectangle2D.Double(0, 0, w, h + rad * 2, rad * 2, rad * 2)));
		});
	}

	/** The upload reply: plain JSON, as FileUtil.upload reads it (no gzip). */
	static Raw json(Object envelope) { return new Raw(envelope.toString(), "application/json; charset=utf-8"); }

	static int size(Req r, String k, int def) {
		long v = r.num(k);
		return (int) (v <= 0 ? def : Math.min(v, 2048));
	}

	static BufferedImage read(byte[] b) {
		try {
			return ImageIO.read(new ByteArrayInputStream(b));
		} catch (Exception e) {
			return null;
		}
	}

	/** The uploaded image, or a solid placeholder of w×h whose colour follows the filename. */
	static BufferedImage load(String filename, int w, int h) {
		byte[] b = State.files.get(filename);
		BufferedImage img = b == null ? null : read(b);
		if (img != null) return img;
		img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.getHSBColor((filename.hashCode() & 0xff) / 255f, 0.45f, 0.85f));
		g.fillRect(0, 0, w, h);
		g.dispose();
		return img;
	}

	/** Scales to cover w×h and crops the centre. */
	static BufferedImage cover(BufferedImage src, int w, int h) {
		double k = Math.max(w / (double) src.getWidth(), h / (double) src.getHeight());
		int sw = (int) Math.ceil(src.getWidth() * k), sh = (int) Math.ceil(src.getHeight() * k);
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(src, (w - sw) / 2, (h - sh) / 2, sw, sh, null);
		g.dispose();
		return out;
	}

	/** Keeps only the pixels inside the shape; the rest turns transparent. */
	static BufferedImage clip(BufferedImage src, java.awt.Shape shape) {
		BufferedImage out = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(Color.WHITE);
		g.fill(shape);
		g.setComposite(java.awt.AlphaComposite.SrcIn);
		g.drawImage(src, 0, 0, null);
		g.dispose();
		return out;
	}

	static Raw png(BufferedImage img) throws Exception {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		ImageIO.write(img, "png", bo);
		return new Raw(bo.toByteArray(), "image/png");
	}
}
