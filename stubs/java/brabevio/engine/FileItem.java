/*
 * Stand-in for the upload engine library, which can't be had: written from this project's calls only.
 */
package brabevio.engine;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.commons.fileupload2.core.DiskFileItem;
import org.springframework.web.multipart.MultipartFile;

/**
 * One uploaded file part, parsed by the upload filter, that can save itself to the repository.
 */
public class FileItem implements MultipartFile {

	private final DiskFileItem part;
	private final UploadEnvironment environment;
	private String lastSavedFilePath;

	public FileItem(DiskFileItem part, UploadEnvironment environment) {
		this.part = part;
		this.environment = environment;
	}

	public UploadEnvironment getEnviroment() {
		return environment;
	}

	public String getFieldName() {
		return part.getFieldName();
	}

	/**
	 * The client's file name without any folder part, or "" when no file was chosen.
	 */
	public String getFilename() {
		String name = part.getName() == null ? "" : part.getName();
		return name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
	}

	public long getFileSize() {
		return part.getSize();
	}

	public String getLastSavedFilePath() {
		return lastSavedFilePath;
	}

	/**
	 * Saves into the default repository under the file's name.
	 */
	public void save() {
		saveTo(new File(environment.getDefaultRepository()));
	}

	public void save(FileSaveOption option) {
		saveTo(new File(option.getTargetDirectoryPath()));
	}

	private void saveTo(File directory) {
		File target = new File(directory, getFilename()).getAbsoluteFile();
		try {
			transferTo(target);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		lastSavedFilePath = target.getPath();
	}

	@Override
	public String getName() {
		return getFieldName();
	}

	@Override
	public String getOriginalFilename() {
		return part.getName();
	}

	@Override
	public String getContentType() {
		return part.getContentType();
	}

	@Override
	public boolean isEmpty() {
		return getFilename().isEmpty() || part.getSize() == 0;
	}

	@Override
	public long getSize() {
		return part.getSize();
	}

	@Override
	public byte[] getBytes() throws IOException {
		return part.get();
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return part.getInputStream();
	}

	@Override
	public void transferTo(File dest) throws IOException {
		try (InputStream in = part.getInputStream()) {
			Files.copy(in, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
