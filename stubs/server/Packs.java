package server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The packs the replacement server offers: stickers (type 2), emoji (type 3) and papers (type 4),
 * a free one and a priced one of each. Each is held as files in its own folder, TYPE/ID/:
 * pack_ID.zip with its images, icon.png and preview_1.png, preview_2.png. They are made at start,
 * as small solid-colour PNGs, in a temporary folder.
 *
 * A sticker or emoji zip holds its images at the top, 1.png to 4.png, and a 1@2x.png that the
 * app drops; a paper zip holds one folder per paper with icon.png, wallpaper-header-android.png,
 * wallpaper-footer.png and an icon@2x.png, as the diary reads a paper.
 */
public class Packs {
	/** The kinds of the bought-pack map, by type: 1 theme, 2 card, 3 face, 4 paper. */
	public static final String[] KINDS = { null, "theme", "card", "face", "paper" };

	/** One pack; its price is "0" when it is free. */
	public static final class Pack {
		public final int id;
		public final int type;
		public final String name;
		public final String price;
		final File dir;

		Pack(int id, int type, String name, String price, File dir) {
			this.id = id;
			this.type = type;
			this.name = name;
			this.price = price;
			this.dir = dir;
		}

		public boolean isFree() {
			return "0".equals(price);
		}

		public String zipName() {
			return "pack_" + id + ".zip";
		}

		public File file(String name) {
			return new File(dir, name);
		}
	}

	private final List<Pack> packs = new ArrayList<Pack>();

	/** Makes the packs' files in a new temporary folder. */
	public Packs() throws IOException {
		File root = Files.createTempDirectory("moments-packs").toFile();
		add(root, 201, 2, "Stickers", "0", 0xE57373);
		add(root, 202, 2, "Gold Stickers", "0.99", 0xFFD54F);
		add(root, 301, 3, "Smiles", "0", 0x81C784);
		add(root, 302, 3, "Party Faces", "0.99", 0xBA68C8);
		add(root, 401, 4, "Spring Paper", "0", 0xAED581);
		add(root, 402, 4, "Night Paper", "0.99", 0x5C6BC0);
	}

	public synchronized List<Pack> all() {
		return new ArrayList<Pack>(packs);
	}

	public synchronized List<Pack> ofType(int type) {
		List<Pack> list = new ArrayList<Pack>();
		for (Pack pack : packs) {
			if (pack.type == type) {
				list.add(pack);
			}
		}
		return list;
	}

	/** @return the pack, or null */
	public synchronized Pack find(int id) {
		for (Pack pack : packs) {
			if (pack.id == id) {
				return pack;
			}
		}
		return null;
	}

	private void add(File root, int id, int type, String name, String price, int rgb) throws IOException {
		File dir = new File(root, type + File.separator + id);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("cannot make " + dir);
		}
		Pack pack = new Pack(id, type, name, price, dir);
		Files.write(pack.file("icon.png").toPath(), png(rgb));
		Files.write(pack.file("preview_1.png").toPath(), png(rgb ^ 0x202020));
		Files.write(pack.file("preview_2.png").toPath(), png(rgb ^ 0x404040));
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pack.file(pack.zipName())));
		try {
			if (type == 4) {
				for (int i = 1; i <= 2; i++) {
					String paper = "paper_" + id + "_" + i + "/";
					entry(zip, paper + "icon.png", png(rgb + i * 0x10));
					entry(zip, paper + "icon@2x.png", png(rgb + i * 0x10));
					entry(zip, paper + "wallpaper-header-android.png", png(rgb ^ 0x303030));
					entry(zip, paper + "wallpaper-footer.png", png(rgb ^ 0x101010));
				}
			} else {
				for (int i = 1; i <= 4; i++) {
					entry(zip, i + ".png", png(rgb + i * 0x0C0C0C));
				}
				entry(zip, "1@2x.png", png(rgb));
			}
		} finally {
			zip.close();
		}
		packs.add(pack);
	}

	private static void entry(ZipOutputStream zip, String name, byte[] data) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(data);
		zip.closeEntry();
	}

	/** A 16 x 16 PNG of one colour (0xRRGGBB). */
	static byte[] png(int rgb) throws IOException {
		int size = 16;
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < size; y++) {
			raw.write(0);
			for (int x = 0; x < size; x++) {
				raw.write(rgb >> 16 & 0xFF);
				raw.write(rgb >> 8 & 0xFF);
				raw.write(rgb & 0xFF);
			}
		}
		ByteArrayOutputStream pixels = new ByteArrayOutputStream();
		DeflaterOutputStream deflater = new DeflaterOutputStream(pixels);
		deflater.write(raw.toByteArray());
		deflater.close();
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream h = new DataOutputStream(header);
		h.writeInt(size);
		h.writeInt(size);
		h.write(new byte[] { 8, 2, 0, 0, 0 });
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(png);
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
		chunk(out, "IHDR", header.toByteArray());
		chunk(out, "IDAT", pixels.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes("US-ASCII"));
		crc.update(data);
		out.writeInt(data.length);
		out.writeBytes(type);
		out.write(data);
		out.writeInt((int) crc.getValue());
	}
}
