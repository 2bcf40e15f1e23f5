package util;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.*;

class UtilTest {

	@Test
	void replaceIsLiteral() {
		assertEquals("a $1 \\b a $1 \\b", StringUtil.replace("$X $X", "$X", "a $1 \\b"));
		assertEquals("1.2.3", StringUtil.replaceAll("1x2x3", "x", "."));
	}

	@Test
	void formatBytesSteps() {
		assertEquals("1023 B", StringUtil.formatBytes(1023));
		assertEquals("1.0 KB", StringUtil.formatBytes(1024));
		assertEquals("1.5 MB", StringUtil.formatBytes(1536L * 1024));
	}

	@Test
	void archiveRoundTripKeepsFilteredFiles(@TempDir File tmp) throws Exception {
		File src = new File(tmp, "proj");
		new File(src, "projectCfg").mkdirs();
		Files.write(new File(src, "projectCfg/project.properties").toPath(), "a=1".getBytes());
		Files.write(new File(src, "skip.bak").toPath(), "x".getBytes());
		File zip = ArchiveUtil.createArchive(src, new File(tmp, "out/p.zip"), f -> !f.getName().endsWith(".bak"), null);

		File dest = new File(tmp, "dest");
		ArchiveUtil.extractArchive(zip, dest, null, null);
		assertEquals("a=1", new String(Files.readAllBytes(new File(dest, "projectCfg/project.properties").toPath())));
		assertFalse(new File(dest, "skip.bak").exists());
	}
}
