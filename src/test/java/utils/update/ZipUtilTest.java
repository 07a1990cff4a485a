package utils.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ZipUtilTest {
	@Test
	public void packedFolderUnpacksWithNestedFiles() throws Exception {
		new updateSequence().deleteFold(new File("pack"));
		new updateSequence().deleteFold(new File("out"));
		new File("pack/sub").mkdirs();
		Files.write(new File("pack/a.txt").toPath(), "中文 a".getBytes("UTF-8"));
		Files.write(new File("pack/sub/b.bin").toPath(), new byte[] {0, 1, (byte) 255});

		assertTrue(ZipUtil.doZip("pack", "pack.zip"));
		assertTrue(ZipUtil.unZip("pack.zip", "out"));

		assertArrayEquals("中文 a".getBytes("UTF-8"), Files.readAllBytes(new File("out/pack/a.txt").toPath()));
		assertArrayEquals(new byte[] {0, 1, (byte) 255}, Files.readAllBytes(new File("out/pack/sub/b.bin").toPath()));
	}
}
