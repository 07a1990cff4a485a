/*
 * Tests ZipUtil against real files in the working directory. The first test zips a folder with a
 * subfolder and unzips it, and the extracted files must match byte for byte, including UTF-8 text
 * and the byte 255. The second builds an archive whose entry name climbs out with "../" and
 * expects unZip to return false and write nothing outside the target.
 */
package utils.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class ZipUtilTest {
	@Test
	public void packedFolderUnpacksWithNestedFiles() throws Exception {
		// Folders left from an earlier run are removed first so that stale files cannot make the
		// checks pass.
		new updateSequence().deleteFold(new File("pack"));
		new updateSequence().deleteFold(new File("out"));
		new File("pack/sub").mkdirs();
		Files.write(new File("pack/a.txt").toPath(), "中文 a".getBytes("UTF-8"));
		Files.write(new File("pack/sub/b.bin").toPath(), new byte[] {0, 1, (byte) 255});

		assertTrue(ZipUtil.doZip("pack", "pack.zip"));
		assertTrue(ZipUtil.unZip("pack.zip", "out"));

		// Files come out under out/pack/, so doZip is expected to keep the source folder's name as
		// the root of every entry.
		assertArrayEquals("中文 a".getBytes("UTF-8"), Files.readAllBytes(new File("out/pack/a.txt").toPath()));
		assertArrayEquals(new byte[] {0, 1, (byte) 255}, Files.readAllBytes(new File("out/pack/sub/b.bin").toPath()));
	}

	@Test
	public void entryOutsideTargetFolderIsNotWritten() throws Exception {
		new File("slip.txt").delete();
		new File("out").mkdirs();
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream("slip.zip"));
		zos.putNextEntry(new ZipEntry("../slip.txt"));
		zos.write('x');
		zos.close();
		assertFalse(ZipUtil.unZip("slip.zip", "out"));
		assertFalse(new File("slip.txt").exists());
	}
}
