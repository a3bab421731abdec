/*
 * Stand-in for the upload engine library, which can't be had: written from this project's calls only.
 */
package brabevio.engine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs files into a new zip archive.
 */
public class CompressUtil {

	/**
	 * Writes a new, uniquely named .zip into targetDirectory (made if missing), each file under its
	 * name, entry names in charsetName. A name already packed is not added again.
	 * @param storeOnly true: the entries are stored without compression
	 * @param deleteSources true: the packed files are deleted afterwards
	 */
	public File zip(List<File> files, File targetDirectory, String charsetName, boolean storeOnly, boolean deleteSources) {
		try {
			targetDirectory.mkdirs();
			File zipFile = File.createTempFile("compress_", ".zip", targetDirectory);
			Set<String> names = new HashSet<>();
			try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile), Charset.forName(charsetName))) {
				out.setLevel(storeOnly ? Deflater.NO_COMPRESSION : Deflater.DEFAULT_COMPRESSION);
				for (File file : files) {
					if (!names.add(file.getName())) continue;
					out.putNextEntry(new ZipEntry(file.getName()));
					Files.copy(file.toPath(), out);
					out.closeEntry();
				}
			}
			if (deleteSources) files.forEach(File::delete);
			return zipFile;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
